package com.localytics.androidx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * SQLite storage for live monitor logs.
 */
class SqliteStorage extends BaseSqliteStorage {
    /**
     * Creates an instance of SqliteStorage.
     *
     * @param manager The storage manager.
     * @param name The storage name.
     * @param logger The logger instance.
     */
    SqliteStorage(final LocalyticsStorage manager, final String name, final Logger logger) {
        super(manager, name, logger);

        // The version passed here must equal the highest step handled in onUpgrade, or a new step
        // would never run.
        final MonitorLogDbHelper logsDbHelper = new MonitorLogDbHelper(databaseName, 1, manager, logger);

        // Open the database right away so later database calls reuse this connection.
        database = logsDbHelper.getWritableDatabase();
    }

    @Override
    boolean hasSpace() {
        // Compares the size of the database file on disk, not the row count. File.length() returns
        // 0 for a missing file, which reads as having space.
        return new File(database.getPath()).length() < getMaxSize();
    }


    @Override
    long getMaxSize() {
        // Ten times the base database size.
        return Constants.BASE_DATABASE_SIZE * 10L;
    }

    static class MonitorLogDbHelper extends BaseSqliteStorage.DbHelper {
        @Override
        public void onCreate(final SQLiteDatabase db) {
            if (db == null) {
                throw new IllegalArgumentException(
                        "db cannot be null");
            }

            // Enable incremental auto-vacuum so that the file size on disk can shrink
            // after rows are deleted.
            db.execSQL("PRAGMA auto_vacuum = INCREMENTAL;");

            onUpgrade(db, 0, 1);
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);
            logger.log(Logger.LogLevel.VERBOSE, String.format("SQLite library version is: %s", DatabaseUtils.stringForQuery(db, "select sqlite_version()", null)));
        }

        protected void createTable(final SQLiteDatabase db) {
            final String tableSql = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL);", "live_monitor_logs", "_id", "log");
            db.execSQL(tableSql);
        }

        MonitorLogDbHelper(String name, int version, final LocalyticsStorage manager, final Logger logger) {
            super(name, version, manager, logger);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Each schema step is guarded by oldVersion, so later versions add further blocks
            // here.
            if (oldVersion < 1) {
                createTable(db);
            }
        }
    }
}
