/*
 * Turns profile attribute changes into JSON live-log records and passes them to the inherited
 * addLogMessage. logProfileChange pairs a readable sentence from buildMessage with metadata: the
 * operation string, attribute name, value (sets converted to JSON arrays by toJsonValue),
 * organization scope and app source. One shared instance is created lazily by getInstance. A
 * JSONException while building the record is logged at error level instead of propagating.
 */
package com.localytics.androidx;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProfileLogger extends Logger
{
    private static ProfileLogger instance;

    /**
     * Sets become JSON arrays of their elements in iteration order; any other value is returned
     * unchanged for JSONObject.put.
     */
    private Object toJsonValue(Object value) {
        if (value instanceof Set) {
            JSONArray set = new JSONArray();
            for (Object obj : ((Set) value)) {
                set.put(obj);
            }
            return set;
        } else {
            return value;
        }
    }

    /**
     * A null value yields an empty value string, so DELETE and value-free messages still format.
     */
    private String buildMessage(final ProfilesHandler.ProfileOperation operation, final String attributeName, final Object attributeValue) {
        String attributeValueString = "";
        if (attributeValue != null) {
            attributeValueString = attributeValue.toString();
        }
        // Overrides the toString text so a set of 1 and 2 reads as "[1,2]" rather than Java's set
        // format.
        if (attributeValue instanceof Set) {
            JSONArray set = new JSONArray();
            for (Object obj : ((Set) attributeValue)) {
                set.put(obj);
            }
            attributeValueString = set.toString();
        }

        switch (operation) {
            case ASSIGN:
                return String.format("Profile value '%s' set for '%s'", attributeValueString, attributeName);
            case DELETE:
                return String.format("Profile attribute '%s' has been deleted", attributeName);
            case SETADD:
                return String.format("Profile values '%s' added to '%s'", attributeValueString, attributeName);
            case SETREMOVE:
                return String.format("Profile values '%s' removed from '%s'", attributeValueString, attributeName);
            case INCREMENT:
                // The sign of intValue picks the verb: 5 gives "incremented by 5", -3 gives
                // "decremented by -3"; non-numbers get the plain incremented sentence.
                if (attributeValue instanceof Number) {
                    return String.format(
                            "Profile attribute '%s' has been %s by %s",
                            attributeName,
                            ((Number) attributeValue).intValue() > 0 ? "incremented" : "decremented",
                            attributeValue
                    );
                }
                return String.format("Profile attribute '%s' has been incremented", attributeName);
            default:
                return "";
        }
    }

    /**
     * The storage argument is used only on the first call; later calls return the existing
     * instance.
     */
    static ProfileLogger getInstance(LocalyticsStorage storage) {
        if (instance == null) {
            instance = new ProfileLogger(storage);
        }
        return instance;
    }


    void logProfileChange(final ProfilesHandler.ProfileOperation operation, final String attributeName, final Object attributeValue, String organization, String app) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "profile");
            data.put("text", buildMessage(operation, attributeName, attributeValue));

            JSONObject metaData = new JSONObject();
            metaData.put("action", operation.getOperationString());
            metaData.put("attribute_name", attributeName);
            // Uses toJsonValue so sets are stored as arrays rather than as objects JSONObject
            // cannot serialize structurally.
            metaData.put("attribute_value", toJsonValue(attributeValue));
            metaData.put("scope", organization);
            metaData.put("source", app);
            data.put("metadata", metaData);

            addLogMessage(data.toString());
        } catch (final JSONException e) {
            log(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    ProfileLogger(LocalyticsStorage storage) {
        super(storage, true);
    }
}
