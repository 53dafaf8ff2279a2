/*
 * Builds an in-app campaign list from a JSON payload, along with an optional frequency-capping
 * object and a schema version. The string constructor parses the text and delegates to the
 * JSONObject constructor. That constructor reads the version from "config" and passes it to
 * InAppCampaign.fromJson for each "amp" entry. empty() gives a payload with no campaigns and null
 * capping.
 */
package com.localytics.androidx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CampaignPayload {
    private int schemaVersion;
    private final List<InAppCampaign> campaigns;
    private JSONObject frequencyCapping;

    /**
     * Leaves schemaVersion at 0 and frequencyCapping null.
     */
    private CampaignPayload() {
        campaigns = new ArrayList<>();
    }

    List<Integer> getCampaignIds() {
        List<Integer> cids = new ArrayList<>();
        for (InAppCampaign c: campaigns) {
            cids.add(c.getCampaignId());
        }
        return cids;
    }

    CampaignPayload(final String payload, final LocalyticsStorage storage, final Logger logger) throws JSONException {
        this(new JSONObject(payload), storage, logger);
    }

    CampaignPayload(final JSONObject json, final LocalyticsStorage storage, final Logger logger) throws JSONException {
        campaigns = new ArrayList<>();
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            // Without "config", schemaVersion stays 0. With "config" but no "schema_version", it
            // becomes 1.
            schemaVersion = config.optInt("schema_version", 1);
        }
        frequencyCapping = json.optJSONObject("frequency_capping");
        JSONArray ampCampaingsArray = json.optJSONArray("amp");
        if (ampCampaingsArray != null) {
            for (int i = 0; i < ampCampaingsArray.length(); i++) {
                // A non-object entry makes getJSONObject throw, so the whole payload fails rather
                // than skipping that entry.
                JSONObject campaignJson = ampCampaingsArray.getJSONObject(i);
                logger.log(Logger.LogLevel.DEBUG, "Dumping In-app campaign payload: " + campaignJson);
                InAppCampaign campaign = InAppCampaign.fromJson(campaignJson, schemaVersion, storage, logger);
                // Entries that fromJson rejects with null are dropped, so the list can be shorter
                // than the array.
                if (campaign != null) {
                    campaigns.add(campaign);
                }
            }
        }
    }

    static CampaignPayload empty() {
        return new CampaignPayload();
    }

    List<InAppCampaign> getCampaigns() {
        return campaigns;
    }

    JSONObject getFrequencyCapping() {
        return frequencyCapping;
    }
}
