/*
 * Adds no behaviour of its own: the constructor hands the string to the download library's
 * provider, and the class only joins the two types.
 */
package com.motorola.cds.cdsservice.utils;

import com.motorola.downloadservice.download.utils.IncrementalDownloadBackoffValueProvider;

/**
 * The comma separated backoff list of the download library, seen as the CDS BackoffValueProvider.
 */
public class IncrementalBackoffValueProvider extends IncrementalDownloadBackoffValueProvider
        implements BackoffValueProvider {

    public IncrementalBackoffValueProvider(String commaSeperatedTimeOutValues) {
        super(commaSeperatedTimeOutValues);
    }
}
