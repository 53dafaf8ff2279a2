package app.upload.analytics;

/**
 * Plain mutable holder. Fields stay null or 0 until set, and each setter returns this so calls can
 * be chained. Nothing here checks a value or restricts its range.
 */
class ConnectionInfo {
    private String ssid;
    private long bytes;
    private String ipAddress;
    private String carrier;
    private int signalLevel;

    ConnectionInfo() {
    }

    String getSsid() {
        return ssid;
    }

    long getBytes() {
        return bytes;
    }

    String getIpAddress() {
        return ipAddress;
    }

    String getCarrier() {
        return carrier;
    }

    int getSignalLevel() {
        return signalLevel;
    }

    ConnectionInfo setSsid(String value) {
        this.ssid = value;
        return this;
    }

    ConnectionInfo setBytes(long value) {
        this.bytes = value;
        return this;
    }

    ConnectionInfo setIpAddress(String value) {
        this.ipAddress = value;
        return this;
    }

    ConnectionInfo setCarrier(String value) {
        this.carrier = value;
        return this;
    }

    ConnectionInfo setSignalLevel(int value) {
        this.signalLevel = value;
        return this;
    }
}
