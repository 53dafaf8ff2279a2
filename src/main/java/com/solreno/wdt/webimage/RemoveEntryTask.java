/*
 * Task run by ImageEtagCache.remove that deletes one key from the shared map.
 */
package com.solreno.wdt.webimage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RemoveEntryTask extends Lambda<Object> implements Function0<Object> {
    final String key;

    RemoveEntryTask(String key) {
        super(0);
        this.key = key;
    }

    @Override
    public Object invoke() {
        this.removeEntry();
        return Unit.INSTANCE;
    }


    private void removeEntry() {
        // An empty key is ignored and an unknown key is a no-op. A null key throws
        // NullPointerException.
        if(key.length() > 0) {
                ImageEtagCache.getEntries().remove(key);
        }
    }
}
