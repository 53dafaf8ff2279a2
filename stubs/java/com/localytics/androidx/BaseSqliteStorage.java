// Stand-in for the Localytics SDK's SQLite storage base (the SDK is not served): the database the
// in-tree SqliteStorage opens, named as given, in the app's context. Called members only.
package com.localytics.androidx;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class BaseSqliteStorage {

    final String databaseName;

    SQLiteDatabase database;

    BaseSqliteStorage(LocalyticsStorage storage, String name, Logger logger) {
        databaseName = name;
    }

    abstract boolean hasSpace();

    abstract long getMaxSize();

    abstract static class DbHelper extends SQLiteOpenHelper {

        final Logger logger;

        DbHelper(String name, int version, LocalyticsStorage storage, Logger logger) {
            super(storage.getContext(), name, null, version);
            this.logger = logger;
        }
    }
}
