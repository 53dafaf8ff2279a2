/*
 * Holds one snapshot of app and device details that SumoMessages fills with chained setters and
 * later reads when building the phone and app JSON objects.
 */
package app.upload.analytics;

/**
 * Every setter returns this so a snapshot builds in one expression; nothing is validated, and
 * unset fields stay null.
 */
public class SystemInfo {

    private String appBuild;
    private String appVersion;
    private String systemVersion;
    private String manufacturer;
    private String os;
    /**
     * Raw identifier; buildPhoneInfo hashes it with the salt before it goes into a payload.
     */
    private String deviceId;
    private String model;
    /**
     * Preformatted text such as "free 1024MB(25.0%) of 4096MB" from getMemoryText.
     */
    private String memory;
    /**
     * Preformatted text such as "80% (charging)" from formatBatteryStatus.
     */
    private String battery;

    public SystemInfo() {
    }

    public String getAppBuild() {
        return appBuild;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBattery() {
        return battery;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getMemory() {
        return memory;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public SystemInfo setAppBuild(String appBuild) {
        this.appBuild = appBuild;
        return this;
    }

    public SystemInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public SystemInfo setBattery(String battery) {
        this.battery = battery;
        return this;
    }

    public SystemInfo setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public SystemInfo setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public SystemInfo setMemory(String memory) {
        this.memory = memory;
        return this;
    }

    public SystemInfo setModel(String model) {
        this.model = model;
        return this;
    }

    public SystemInfo setOs(String os) {
        this.os = os;
        return this;
    }

    public SystemInfo setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }
}
