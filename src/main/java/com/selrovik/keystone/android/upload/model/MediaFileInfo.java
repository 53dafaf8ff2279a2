/*
 * Mutable description of a media file, filled through chained setters that each return this.
 * setMimeType also derives the video and image flags from the type prefix. Equality and hashing
 * use only the file name, size and modification date, so records that differ in id, path, mime
 * type or date added still compare equal.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class MediaFileInfo implements Cloneable {

    private String fileId = "";

    private String fileName = "";

    private long size;

    private long dateAdded;

    private long dateModified;

    private String sourcePath = "";

    private String mimeType = "";

    private boolean isVideo;

    private boolean isImage;

    public final long getSize() {
        return this.size;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final long getDateAdded() {
        return this.dateAdded;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final long getDateModified() {
        return this.dateModified;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        // The class is compared exactly instead of using instanceof, so only MediaFileInfo
        // instances can match.
        if (object != null && Intrinsics.areEqual(MediaFileInfo.class, object.getClass())) {
            MediaFileInfo mediaFileInfo = (MediaFileInfo) object;

            // Returns false as soon as the size, the modification date or the name differs. Every
            // other field is ignored.
            return this.size != mediaFileInfo.size || this.dateModified != mediaFileInfo.dateModified || !Intrinsics.areEqual(this.fileName, mediaFileInfo.fileName) ? false : true;
        }

        return false;
    }

    public final String getSourcePath() {
        return this.sourcePath;
    }

    public final MediaFileInfo setSize(final long size) {
        this.size = size;
        return this;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal objects hashing alike.
        int result = this.fileName.hashCode() + 31;
        long size = this.size;
        long dateModified = this.dateModified;
        // The xor with the value shifted right by 32 folds the high half of each long into its low
        // half. For example, size 5 and date 0 give ((h+31)*31+5)*31, where h is the name's hash.
        return (result * 31 + (int)(size ^ size >>> 32)) * 31 + (int)(dateModified ^ dateModified >>> 32);
    }

    public final MediaFileInfo setFileId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.fileId = id;

        return this;
    }

    public final MediaFileInfo setMimeType(String mimeType) {
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        this.mimeType = mimeType;
        // The prefix match is case-sensitive, so "Video/mp4" sets neither flag. The flags are
        // recomputed on each call, so they always follow the latest type.
        this.isVideo = StringsKt.startsWith(mimeType, "video/", false);
        this.isImage = StringsKt.startsWith(this.mimeType, "image/", false);

        return this;
    }

    public final MediaFileInfo setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
        return this;
    }

    public final MediaFileInfo setFileName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.fileName = name;

        return this;
    }

    public final MediaFileInfo setDateModified(long dateModified) {
        this.dateModified = dateModified;
        return this;
    }

    public final MediaFileInfo setSourcePath(String sourcePath) {
        Intrinsics.checkNotNullParameter(sourcePath, "sourcePath");
        this.sourcePath = sourcePath;

        return this;
    }
}
