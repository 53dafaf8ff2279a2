/*
 * Mutable holder for one connection snapshot: a network name, a byte count, an IP address, a
 * carrier and a signal level. Each setter stores its value and returns the same instance so calls
 * can be chained; unset fields stay null or zero, and ReportEvent carries one instance through
 * setConnectionInfo.
 */
package app.upload.analytics;

public class ConnectionInfo {
    private String ssid;
    private long bytes;
    private String ipAddress;
    private String carrier;
    private int signalLevel;

    public ConnectionInfo() {
    }

    public String getSsid() {
        return ssid;
    }

    public long getBytes() {
        return bytes;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getCarrier() {
        return carrier;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public ConnectionInfo setSsid(String value) {
        this.ssid = value;
        return this;
    }

    public ConnectionInfo setBytes(long value) {
        this.bytes = value;
        return this;
    }

    public ConnectionInfo setIpAddress(String value) {
        this.ipAddress = value;
        return this;
    }

    public ConnectionInfo setCarrier(String value) {
        this.carrier = value;
        return this;
    }

    public ConnectionInfo setSignalLevel(int value) {
        this.signalLevel = value;
        return this;
    }
}
