/*
 * Pairs a file name with its path. The constructor overwrites both empty-string defaults, and
 * stores null if null is given.
 */
package com.solreno.wdt.shareextension;

class RealPath {
    private String mFileName = "";
    private String mPath = "";

    RealPath(String fileName, String path) {
        this.mFileName = fileName;
        this.mPath = path;
    }

    public String getPath() { return mPath; }

    String getFileName() {
        return mFileName;
    }

}
