/*
 * Mutable record of one media item's identity and metadata, with setters that return the object so
 * a record can be filled in one chained expression. Equality and hashing both cover the id, name,
 * source path, creation and modified dates, and size, but not the MIME type, so two records
 * differing only in type count as equal.
 */
package com.selrovik.mycloud.backgroundjob.model;

public class CameraFile {

    private String id;
    private String name;
    private String sourcePath;
    private long creationDate;
    private long modifiedDate;
    private long size;
    private String mimeType;

    public String getId() {
        return id;
    }

    public CameraFile setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public CameraFile setName(String name) {
        this.name = name;
        return this;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public CameraFile setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        return this;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public CameraFile setCreationDate(long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public CameraFile setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
        return this;
    }

    public long getSize() {
        return size;
    }

    public CameraFile setSize(long size) {
        this.size = size;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public CameraFile setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * Primitive fields are compared before the strings, and id, name and sourcePath must be
     * non-null on this object because their equals methods are called on them.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (this == o)
            isEqual = true;
        else if ((o != null) && (getClass() == o.getClass())) {
            CameraFile that = (CameraFile) o;

            if ((this.modifiedDate == that.modifiedDate) && (this.creationDate == that.creationDate) &&
                    (this.size == that.size) && (this.id.equals(that.id)) && (this.name.equals(that.name))) {

                isEqual = this.sourcePath.equals(that.sourcePath);
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Each field's hash is folded in by multiplying the running total by 31, over the same six
        // fields equals compares, so equal records always hash alike.
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + sourcePath.hashCode();
        // The 64-bit value is folded to 32 bits by XORing its high and low halves: 0x1_0000_0001
        // gives high 1 XOR low 1, so it contributes 0.
        result = 31 * result + (int) (creationDate ^ (creationDate >>> 32));
        result = 31 * result + (int) (modifiedDate ^ (modifiedDate >>> 32));
        result = 31 * result + (int) (size ^ (size >>> 32));
        return result;
    }
}
