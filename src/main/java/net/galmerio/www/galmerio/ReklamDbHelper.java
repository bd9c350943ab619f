/*
 * Opens the app's SQLite database at schema version 1. When the database is first created, it
 * builds a Tasks table in which every field except the autoincrement id is non-null text.
 */
package net.galmerio.www.galmerio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ReklamDbHelper extends SQLiteOpenHelper {

    private static final String TAG = ReklamDbHelper.class.getSimpleName();

    public ReklamDbHelper(Context context) {
        super(context, "dbreklam.db", null, 1);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist. Every column except _id is TEXT NOT
        // NULL, so each insert must supply a value for all of them.
        db.execSQL("CREATE TABLE Tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
                "taskname TEXT NOT NULL, taskkategory TEXT NOT NULL, taskdescribe TEXT NOT NULL, " +
                "ansver TEXT NOT NULL, arbinfo TEXT NOT NULL, urlpl TEXT NOT NULL, pay TEXT NOT NULL, " +
                "tasktehno TEXT NOT NULL, term TEXT NOT NULL, interval TEXT NOT NULL, haveref TEXT NOT NULL," +
                " serfreit TEXT NOT NULL, reputation TEXT NOT NULL, country TEXT NOT NULL, country1 TEXT NOT NULL," +
                " country2 TEXT NOT NULL, country3 TEXT NOT NULL, country4 TEXT NOT NULL, country5 TEXT NOT NULL," +
                " bussines TEXT NOT NULL, familyst TEXT NOT NULL, sex TEXT NOT NULL, agefrom TEXT NOT NULL, ageto TEXT NOT NULL );");

    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so raising the version number leaves the existing table and its rows
        // unchanged.
        Log.d(TAG, "onUpgrade called");
    }
}
