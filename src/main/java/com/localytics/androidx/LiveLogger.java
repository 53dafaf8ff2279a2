package com.localytics.androidx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logger that builds the live-logging messages used by Loguana
 */
class LiveLogger extends Logger {

    /**
     * Shared instance of the logger
     */
    private static LiveLogger instance;

    LiveLogger(LocalyticsStorage storage) {
        super(storage, true);
    }

    /**
     * Lazily created once; the storage argument only matters on the first call.
     */
    static LiveLogger getInstance(LocalyticsStorage storage) {
        if (instance == null) {
            instance = new LiveLogger(storage);
        }
        return instance;
    }

    /**
     * Adds a session close message to log, creating the standard session close format used by Loguana
     * @param queued        true if close was queued instead of executed
     * @param appearance    is it the first session ever?
     * @param upgrade       was this session triggered by an upgrade
     * @param screens       list of the screens in the session
     */
    void logSessionClose(boolean queued, boolean appearance, boolean upgrade, final JSONArray screens) {
        try {
            JSONObject obj = new JSONObject();

            // Add message type
            obj.put("type", "session");

            // Build message string
            obj.put("text", String.format("Session Close%s", queued ? " Queued" : "d"));

            // Build metadata
            JSONObject md = new JSONObject();
            md.put("is_open", false);
            // A queued close is not a true close, so this is always the inverse of queued.
            md.put("is_trueClose", !queued);
            md.put("is_first", appearance);
            md.put("is_upgrade", upgrade);
            // With org.json, a null value removes the key, so null screens leaves it out.
            md.put("screens", screens);

            // Set metadata before adding to log list
            obj.put("metadata", md);

            this.addLogMessage(obj.toString());
        } catch (JSONException e) {
            // On failure only the error is logged and no message is added.
            this.logException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Add a custom dimensions interaction
     * @param dimensions    map of the new custom dimensions
     */
    void setCustomDimensions(final Map<Integer, String> dimensions) {
        // Add set custom dimensions to env data
        Map<String, Object> envData = new HashMap<>();
        // Dimensions are not logged as a message; they only update the environment data.
        envData.put("custom_dimensions", dimensions);
        LiveLogEnvironment.update(envData);
    }

    /**
     * Adds a tagged event message to log
     * @param eventName     name of the event
     * @param attributes    map of attributes associated with event
     * @param clv           customer lifetime value of the event
     * @param source        source of the event
     */
    void logTaggedEvent(final String eventName, final Map<String, String> attributes, final long clv, final String source) {
        try {
            JSONObject obj = new JSONObject();

            // Add message type
            obj.put("type", "event");

            // Build message string
            obj.put("text", String.format("Tagged Event '%s'", eventName));

            // Build metadata
            JSONObject md = new JSONObject();
            md.put("event_name", eventName);
            // Null attributes, like a null source below, leave the key out of metadata.
            md.put("attributes", attributes == null ? null : new JSONObject(attributes));
            md.put("clv", clv);
            md.put("source", source);

            // Set metadata before adding to log list
            obj.put("metadata", md);

            this.addLogMessage(obj.toString());
        } catch (JSONException e) {
            this.logException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Add a set customer identifiers interaction
     * @param identifiers   map of the new identifiers
     * @param customerId    the customer id
     */
    void setCustomerIdentifiers(final Map<String, String> identifiers, final String customerId) {
        // Add set identifiers to env data
        Map<String, Object> envData = new HashMap<>();
        envData.put("identifiers", identifiers);
        envData.put("customer_id", customerId);
        LiveLogEnvironment.update(envData);
    }

    /**
     * Adds a set notifications disabled message to log, will also modify env data
     * @param disabled      indicates if notifications were disabled by the client
     */
    void logNotificationsDisabled(final boolean disabled) {
        try {
            JSONObject obj = new JSONObject();

            // Add message type
            obj.put("type", "push");

            // Build message string
            obj.put("text", String.format("Notifications %s by the client", disabled ? "disabled" : "enabled"));
            // The push message carries no metadata; the state goes into environment data below.
            this.addLogMessage(obj.toString());

            // Add notifications state to env data
            Map<String, Object> envData = new HashMap<>();
            envData.put("notifications_disabled", disabled);
            LiveLogEnvironment.update(envData);
        } catch (JSONException e) {
            this.logException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Adds a session open message to log, creating the standard session open format used by Loguana
     * @param appearance    is it the first session ever?
     * @param upgrade       was this session triggered by an upgrade
     * @param resumed       was this session resumed
     */
    void logSessionOpened(boolean appearance, boolean upgrade, final boolean resumed) {
        try {
            JSONObject obj = new JSONObject();

            // Add message type
            obj.put("type", "session");

            // Build message string
            obj.put("text", String.format("Session Opened"));

            // Build metadata
            JSONObject md = new JSONObject();
            md.put("is_open", true);
            md.put("is_first", appearance);
            md.put("is_upgrade", upgrade);
            md.put("is_resume", resumed);

            // Set metadata before adding to log list
            obj.put("metadata", md);

            this.addLogMessage(obj.toString());
        } catch (JSONException e) {
            this.logException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }
}
