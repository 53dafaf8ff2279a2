/*
 * A plain mutable holder of seven string fields. Each field has a getter and a setter that store
 * and return the value unchanged, with no conversion or validation. Every field stays null until
 * its setter runs, so callers must fill in whatever the analytics entry needs.
 */
package com.selrovik.mycloud.backgroundjob.analytics;

/**
 * The phone and app block of one analytics entry, read from the running phone or from the device
 * info stored by the React Native side (see AnalyticsUtil.getDeviceInfoObject).
 */
public class DeviceInfoObject {

    /**
     * Null until setId runs, like every field here. The getters never supply a default.
     */
    private String id;
    private String model;
    private String os;
    private String manufacturer;
    private String systemVersion;
    private String appVersion;
    private String appBuild;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }
}
