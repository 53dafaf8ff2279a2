/*
 * Holds an influence id together with its OneSignal influence channel; the constructor sets both
 * once and getters read them back.
 */
package app.influence;

import com.onesignal.influence.domain.OSInfluenceChannel;

public class InfluenceRecord {
    private final OSInfluenceChannel channel;
    private final String influenceId;

    public InfluenceRecord(String influenceId, OSInfluenceChannel channel) {
        this.influenceId = influenceId;
        this.channel = channel;
    }

    public OSInfluenceChannel getChannel() {
        return this.channel;
    }

    public String getInfluenceId() {
        return this.influenceId;
    }
}
