/*
 * Opens the history database at AppConstants.DATABASE_VERSION. onCreate builds the history table
 * with every current column. onUpgrade brings an older table up to the same set by adding the
 * columns each old version lacks. The columns in the CREATE statement must therefore equal the
 * base columns plus every column added during upgrade; otherwise new and upgraded installs would
 * differ.
 */
package com.galsazo.anxinsao.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A helper class to manage database creation and version management.
 */
public class HistoryDbHelper extends SQLiteOpenHelper {

    public HistoryDbHelper(Context context) {
        super(context, AppConstants.DATABASE_NAME_HISTORY, null, AppConstants.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps the statement from failing on an existing table. In SQLite, _id
        // INTEGER PRIMARY KEY becomes an alias for the rowid.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AppConstants.TABLE_HISTORY + " (_id INTEGER PRIMARY KEY, " + AppConstants.COLUMN_TEXT + " TEXT, "
                + AppConstants.COLUMN_FORMAT + " TEXT, " + AppConstants.COLUMN_DISPLAY + " TEXT, " + AppConstants.COLUMN_TIMESTAMP + " INTEGER, "
                + AppConstants.COLUMN_DETAILS + " TEXT, " + AppConstants.COLUMN_PHISH + " TEXT, " + AppConstants.COLUMN_SIMILAR_URLS + " TEXT, "
                + AppConstants.COLUMN_COMPANY + " TEXT, " + AppConstants.COLUMN_TRUSTWORTHINESS + " TEXT, " + AppConstants.COLUMN_CHILDRATE + " TEXT, "
                + AppConstants.COLUMN_RATE + " TEXT, " + AppConstants.COLUMN_URLSTATE + " INTEGER, " + AppConstants.COLUMN_TITLE + " TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so every later migration step is applied as well
        switch (oldVersion) {
            // Example: from version 3, the three case-3 statements and then the two case-4
            // statements run, adding five columns. From version 4, only urlstate and title are
            // added.
            case 0:
            case 1:
            case 2:
                // SQLite rejects ADD COLUMN for a column that already exists, so each step must
                // add exactly what that version lacked.
                db.execSQL("ALTER TABLE " + AppConstants.TABLE_HISTORY + " ADD COLUMN " + AppConstants.COLUMN_COMPANY + " TEXT;");
            case 3:
                db.execSQL("ALTER TABLE " + AppConstants.TABLE_HISTORY + " ADD COLUMN " + AppConstants.COLUMN_TRUSTWORTHINESS + " TEXT;");
                db.execSQL("ALTER TABLE " + AppConstants.TABLE_HISTORY + " ADD COLUMN " + AppConstants.COLUMN_CHILDRATE + " TEXT;");
                db.execSQL("ALTER TABLE " + AppConstants.TABLE_HISTORY + " ADD COLUMN " + AppConstants.COLUMN_RATE + " TEXT;");
            // The next version's migration belongs after this step, as case 5, before default.
            case 4:
                db.execSQL("ALTER TABLE " + AppConstants.TABLE_HISTORY + " ADD COLUMN " + AppConstants.COLUMN_URLSTATE + " INTEGER;");
                db.execSQL("ALTER TABLE " + AppConstants.TABLE_HISTORY + " ADD COLUMN " + AppConstants.COLUMN_TITLE + " TEXT;");
            // Version 5 and higher do nothing here; newVersion is never read.
            default:
                break;
        }
    }
}
