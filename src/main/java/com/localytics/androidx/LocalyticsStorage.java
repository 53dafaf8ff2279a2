/*
 * Declares the contract for the SDK's storage and state layer. It covers session and install
 * queries, profile attribute changes scoped by Localytics.ProfileScope, event recording, customer
 * data, dimensions and tags, and upload and lifecycle control. It also exposes environment values
 * such as the Context, a clock and a Proxy. Every member is abstract, so threading, persistence
 * and null handling are left to implementations.
 */
package com.localytics.androidx;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Having no public modifier, the interface is visible only inside com.localytics.androidx.
 */
interface LocalyticsStorage
{
    Map<String, String> getCustomerDataMap();

    void setLocationEnabled(boolean locationMonitoringEnabled);

    void clearAllData();

    boolean isLocationEnabled();

    void setProfileAttributes(Map<String, Object> attributes);

    void removeTag(String tag);

    void setUploadingEnabled(boolean uploadingIsEnabled);

    int getSessionCount();

    String getCustomerIdentifier();

    Calendar getLastSessionDate();

    boolean isDebugMode();

    void removeProfileAttribute(String attribute, Localytics.ProfileScope scope);

    void setApiKey(String key);

    boolean isLoggingEnabled();

    /**
     * The caller supplies both the timestamp and the session id, so the storage does not decide
     * when an event happened or which session it belongs to.
     */
    void recordEvent(String uri, Map<String, String> attributes, long timestamp, String sessionId);

    void removeAttribute(String key);

    Map<Integer, String> getDimensions();

    void setTestMode(boolean mode);

    void tagScreen(String screen);

    /**
     * String and long arrays each have their own set, add and remove methods, and each of these
     * takes a ProfileScope.
     */
    void setProfileArrayValues(String attribute, String[] values, Localytics.ProfileScope scope);

    boolean isSessionOpen();

    boolean isInitialized();

    String getAppKey();

    long getLastSessionTime();

    void setProfileLongArray(String attribute, long[] values, Localytics.ProfileScope scope);

    void addProfileArrayValues(String attribute, String[] values, Localytics.ProfileScope scope);

    void setUserIdentifier(String newIdentifier);

    boolean isUploadPending();

    void addProfileLongArray(String attribute, long[] values, Localytics.ProfileScope scope);

    /**
     * This returns a Future, so the call itself does not wait for the map; calling get on the
     * Future blocks until the result is ready.
     */
    Future<Map<String, Object>> getProfileAttributesAsync();

    void upload();

    void close();

    void addProfileLong(String attribute, long value, Localytics.ProfileScope scope);

    void removeProfileLong(String attribute, long value, Localytics.ProfileScope scope);

    void removeProfileArrayValues(String attribute, String[] values, Localytics.ProfileScope scope);

    Bitmap getInAppBitmap();

    void removeProfileLongArray(String attribute, long[] values, Localytics.ProfileScope scope);

    void setProfileString(String attribute, String value, Localytics.ProfileScope scope);

    void setProfileLong(String attribute, long value, Localytics.ProfileScope scope);

    void setCustomDimension(int dimension, String value);

    void setFirstRunFlag(boolean flag);

    String getInstallId();

    Localytics.InAppMessageDismissButtonLocation getDismissButtonLocation();

    void addCustomerData(String key, Map<String, String> value);

    Future<Boolean> clearDataAsync();

    void setOptedOut(boolean optedOut);

    String getPushRegistrationId();

    List<CircularRegion> getGeofences();

    Future<String> getInstallIdAsync();

    Context getContext();

    /**
     * Code that reads time here gets whatever clock the implementation supplies.
     */
    long getCurrentTimeMillis();

    Proxy getProxy();

    boolean isFirstRun();

    void addTag(String tag);

    boolean isOptedIn();

    boolean isPushEnabled();
}
