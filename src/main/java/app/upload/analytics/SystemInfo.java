package app.upload.analytics;

/**
 * Mutable holder for device and app values, built fresh for each message by collectSystemInfo.
 * Setters return this for chaining and do no checks. A field left unset stays null, and the JSON
 * builders then leave its key out of the phone or app object.
 */
class SystemInfo {

    private String appBuild;
    private String appVersion;
    private String systemVersion;
    private String manufacturer;
    private String os;
    private String deviceId;
    private String model;
    private String memory;
    private String battery;

    SystemInfo() {
    }

    String getAppBuild() {
        return appBuild;
    }

    String getAppVersion() {
        return appVersion;
    }

    String getBattery() {
        return battery;
    }

    String getDeviceId() {
        return deviceId;
    }

    String getManufacturer() {
        return manufacturer;
    }

    String getMemory() {
        return memory;
    }

    String getModel() {
        return model;
    }

    String getOs() {
        return os;
    }

    String getSystemVersion() {
        return systemVersion;
    }

    SystemInfo setAppBuild(String appBuild) {
        this.appBuild = appBuild;
        return this;
    }

    SystemInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    SystemInfo setBattery(String battery) {
        this.battery = battery;
        return this;
    }

    SystemInfo setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    SystemInfo setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    SystemInfo setMemory(String memory) {
        this.memory = memory;
        return this;
    }

    SystemInfo setModel(String model) {
        this.model = model;
        return this;
    }

    SystemInfo setOs(String os) {
        this.os = os;
        return this;
    }

    SystemInfo setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }
}
