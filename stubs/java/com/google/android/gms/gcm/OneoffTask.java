package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for play-services-gcm's OneoffTask (play-services-gcm is not served). The execution
 * window, persistence and network requirement are accepted and not kept: the stand-in manager
 * runs the task at once.
 */
public class OneoffTask extends Task {

    OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras);
    }

    public static class Builder {
        private Class<?> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setExecutionWindow(long startSeconds, long endSeconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int networkState) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
