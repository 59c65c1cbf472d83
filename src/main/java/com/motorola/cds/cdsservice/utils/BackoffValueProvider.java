package com.motorola.cds.cdsservice.utils;

import java.util.concurrent.TimeUnit;

/**
 * Timeout values are in the unit that getTimeUnit returns.
 */
public interface BackoffValueProvider {

    /*backoff value */
    public long getNextTimeoutValue();
    
    /*Units in which the backoff provides timeout*/
    public TimeUnit  getTimeUnit();

    public void reset();

}
