package com.motorola.downloadservice.download.network;

/**
 * Provide a way to get the status of the network being available.
 */
public interface NetworkTracker {

  /**
   * Indicate if at least one network data interface is connected.
   * @return True if at least one network data interface is available
   * false either.
   */
  public boolean hasNetwork();

}
