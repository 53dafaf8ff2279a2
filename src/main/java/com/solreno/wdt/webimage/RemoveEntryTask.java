package com.solreno.wdt.webimage;

import collections.m_2;

import rf.u_2;

final class RemoveEntryTask extends m_2 implements cg.a_2 {
    final String key;

    RemoveEntryTask(String key) {
        super(0);
        this.key = key;
    }

    @Override
    public Object invoke() {
        this.removeEntry();
        return u_2.a;
    }


    private void removeEntry() {
        // Empty keys are skipped. A null key throws here.
        if(key.length() > 0) {
                ImageEtagCache.getEntries().remove(key);
        }
    }
}
