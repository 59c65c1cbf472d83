/*
 * Turns a comma-separated list of numbers into a cycle of retry timeouts in milliseconds. The
 * constructor parses the list once, and an iterator walks it, wrapping back to the start after the
 * last value. For example, "1000,abc,5000" yields 1000, 5000, 1000, 5000 and so on. reset()
 * restarts the cycle.
 */
package com.motorola.downloadservice.download.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IncrementalDownloadBackoffValueProvider implements BackoffValueProvider {

    private static final TimeUnit backOffTimeUnit = TimeUnit.MILLISECONDS;
    private final List<Long> timeoutValues;
    private Iterator<Long> iterator;

    public IncrementalDownloadBackoffValueProvider(String commaSeperatedTimeOutValues) {
        timeoutValues = parseTimeoutValues(commaSeperatedTimeOutValues);
        iterator = timeoutValues.iterator();
    }

    private List<Long> parseTimeoutValues(String commaSeperatedTimeOutValues) {
        List<Long> timeoutValues = new LinkedList<Long>();
        if (commaSeperatedTimeOutValues != null) {
            List<String> values = Arrays.asList(commaSeperatedTimeOutValues.split(","));
            for(String value : values) {
                try {
                    // Entries that fail to parse are dropped, including ones with surrounding
                    // spaces such as " 500".
                    timeoutValues.add(Long.valueOf(value));
                } catch (NumberFormatException e) {
                    // ignore.
                }
            }
        }
        return timeoutValues;
    }

    @Override
    public long getNextTimeoutValue() {
        // This needs at least one parsed value; with an empty list the fresh iterator is also
        // empty, and next() throws NoSuchElementException.
        if(!iterator.hasNext()) {
            iterator = timeoutValues.iterator();
        }
        return iterator.next();
    }

    @Override
    public TimeUnit getTimeUnit() {
        return backOffTimeUnit;
    }

    @Override
    public void reset() {
        iterator = timeoutValues.iterator();
    }

    public int retLength() {
        return timeoutValues.size();
    }

}
