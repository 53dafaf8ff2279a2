/*
 * A mutable holder of one file's name, parent folder, size, retry count and type. Each setter
 * stores its value and returns the same instance, so one call chain builds one object. Strings
 * start as null and numbers as zero, which is how an empty instance describes no file.
 */
package com.selrovik.mycloud.backgroundjob.analytics;

/**
 * The file block of one analytics entry; setters return this so callers can chain them. An empty
 * instance stands for an entry that concerns no file.
 */
public class FileInfo {

    private String fileName;
    private String parentFolder;
    private long fileSize;
    private int retries;
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public FileInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public FileInfo setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
        return this;
    }

    public long getFileSize() {
        return fileSize;
    }

    public FileInfo setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Stored as given with no range check, so a negative count passes through unchanged.
     */
    public FileInfo setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public String getFileType() {
        return fileType;
    }

    public FileInfo setFileType(String fileType) {
        this.fileType = fileType;
        return this;
    }
}
