/*
 * Maps each constant to a camelCase key string, such as FILE_ID to fileId, read through getTitle.
 */
package com.solreno.wdt.photoview;

public enum Params {
    BASE_IMAGE_URI("baseImageUri"),
    BASE_VIDEO_URI("baseVideoUri"),
    FILE_ID("fileId"),
    HASH("hash"),
    HEIGHT("height"),
    MIME_TYPES("mimeTypes"),
    WIDTH("width");

    private final String title;

    Params(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }
}
