/*
 * Contract for a source of successive retry timeouts, with a unit and a reset.
 */
package com.motorola.downloadservice.download.utils;

import java.util.concurrent.TimeUnit;

public interface BackoffValueProvider {

    public long getNextTimeoutValue();

    public TimeUnit getTimeUnit();

    public void reset();

}
