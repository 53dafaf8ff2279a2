/*
 * Declares the storage contract for influences: reading stored influences and notification ids,
 * saving or removing single influences, saving ids by key, upserting a cached influence by key and
 * integer type, and merging tracked influences under a name.
 */
package app.influence;

import com.onesignal.i3_2;

import java.util.List;
import java.util.Set;

import tracking.TrackedInfluence;

public interface InfluenceRepository {
    List<Influence> getInfluences();

    Set<String> getNotificationIds();

    List<TrackedInfluence> mergeInfluences(String name, List<TrackedInfluence> influences);

    void removeInfluence(Influence influence);

    void saveInfluence(Influence influence);

    void saveInfluenceId(String key, String influenceId);

    void saveNotificationIds(Set<String> notificationIds);

    void saveUniqueInfluence(Influence influence);

    void upsertCachedInfluence(String key, int type, Influence influence, i3_2 callback);
}
