/*
 * Single no-argument, no-result action that a caller invokes through execute.
 */
package com.motorola.modservice.ui;

public interface Callback {

    public void execute();

}
