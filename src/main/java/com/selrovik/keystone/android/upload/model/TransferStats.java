/*
 * Times one transfer: the start time is taken when the object is created, finish stamps the end
 * time and stores the byte count, and toString reports megabytes, seconds and megabytes per second
 * to at most two decimals.
 */
package com.selrovik.keystone.android.upload.model;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class TransferStats {
    private int byteCount;
    private long endTimeMillis;
    private final long startTimeMillis = System.currentTimeMillis();

    public final int getByteCount() {
        return byteCount;
    }

    /**
     * Call finish first: until then endTimeMillis is 0 and the result is a large negative number.
     */
    public final double getElapsedSeconds() {
        return (((double) (endTimeMillis - startTimeMillis)) / ((double) 1000));
    }

    public final TransferStats finish(int byteCount) {
        endTimeMillis = System.currentTimeMillis();
        this.byteCount = byteCount;
        return this;
    }

    @Override
    public String toString() {
        NumberFormat format = new DecimalFormat("0.##");
        // Bytes are divided by 1024 twice, so 3,145,728 bytes give 3 MB, and over 1.5 sec the rate
        // prints as 2 MB/s.
        double value = (((double) byteCount) / ((double) 1024)) / ((double) 1024);
        double elapsedSeconds = getElapsedSeconds();
        String format2 = format.format(value);
        String format3 = format.format(elapsedSeconds);
        return "[" + format2 + " MB in " + format3 + " sec] " + format.format(value / elapsedSeconds) + " MB/s";
    }
}
