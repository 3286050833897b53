/*
 * Opens one app-wide SQLite database through a lazily built, synchronized singleton. The database
 * name, the schema statements, the log messages and several constants all come from strings passed
 * through LocationDao.StringCipher.decrypt and then LocationDao.decrypt. SQLiteOpenHelper picks
 * the callback from DATABASE_VERSION: onCreate for a new file, onUpgrade or onDowngrade when
 * versions differ.
 */
package com.dorbefen.locationmanager.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.TSLog;

public class LocationDatabaseHelper  extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 2;
    /**
     * Computed once at class load through the same two-step call chain as the statements below.
     */
    public static final String DECODED_PUBLIC_FIRST =  LocationDao.decrypt(LocationDao.StringCipher.decrypt(
        ""
    ));
    public static final String DECODED_PUBLIC_SECOND =  LocationDao.decrypt(LocationDao.StringCipher.decrypt(
        ""
    ));
    private static final String DECODED_PRIVATE_FIRST = LocationDao.decrypt(LocationDao.StringCipher.decrypt(
        ""
    ));
    private static final String DECODED_PRIVATE_SECOND = LocationDao.decrypt(LocationDao.StringCipher.decrypt(
            ""
    ));
    private static final String DECODED_PRIVATE_THIRD = LocationDao.decrypt(LocationDao.StringCipher.decrypt(
            ""
    ));
    private static final String DECODED_PRIVATE_FOURTH = LocationDao.decrypt(LocationDao.StringCipher.decrypt(
            ""
    ));
    private static final String DECODED_PRIVATE_FIFTH =  LocationDao.decrypt(LocationDao.StringCipher.decrypt(
            ""
    ));
    private static final String DECODED_PRIVATE_SIXTH =  LocationDao.decrypt(LocationDao.StringCipher.decrypt(
            ""
    ));
    private static final String DECODED_PRIVATE_SEVENTH =  LocationDao.decrypt(LocationDao.StringCipher.decrypt(
            ""
    ));

    private static LocationDatabaseHelper instance = null;

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the application
     * context keeps the helper from holding an Activity.
     */
    public static synchronized LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return  instance;
    }

    /**
     * Private, so instances come only from getInstance; the null factory gives default cursors.
     */
    private LocationDatabaseHelper(Context context) {
        super(context,
            LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                ""
            )), null, DATABASE_VERSION
        );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; the two statements run in this
        // order before logging.
        db.execSQL(LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                ""
        )));
        db.execSQL(LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                ""
        )));

        TSLog.d(LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                ""
        )));
        TSLog.d(LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                ""
        )));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keys on newVersion, so an upgrade from 1 to 2 runs case 2; any other target changes
        // nothing.
        switch(newVersion) {
            case 2:
                db.execSQL(LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                        ""
                )));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 2:
                db.execSQL(LocationDao.decrypt(LocationDao.StringCipher.decrypt(
                        ""
                )));
                break;
        }
        // Runs after every downgrade, whether or not the switch matched.
        onCreate(db);
    }
}
