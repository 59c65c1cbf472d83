/*
 * Abstract base for named uevent handlers that count their users and run hooks as the count
 * changes.
 */
package com.motorola.modservice;

import android.os.Handler;

import com.motorola.fmwkwrapper.UEventObserverWrapper;

public abstract class UEventRefCounter {

  private String name;
  private int refCount;

  public UEventRefCounter(String name) {
    this.name = name;
    this.refCount = 0;
  }

  String getName() {
    return name;
  }

  protected void onIdle() {
  }

  /**
   * Reaching zero calls onIdle; otherwise only a decrement, such as 2 lowered to 1, asks
   * shouldDeactivate whether to call onDeactivate.
   */
  void adjustRefCount(int delta) {

    this.refCount += delta;
    if (refCount == 0) {
      onIdle();
    } else if (delta < 0 && shouldDeactivate()) {
      onDeactivate();
    }
  }

  int getRefCount() {
    return refCount;
  }

  protected boolean shouldDeactivate() {
    return false;
  }

  protected void onDeactivate() {
  }

  public abstract void onUevent(UEventObserverWrapper.UEventWrapper event, Handler handler);
}
