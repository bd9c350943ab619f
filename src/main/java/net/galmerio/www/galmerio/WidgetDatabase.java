/*
 * Defines the SQLite store behind the home-screen widgets: one table, created the first time the
 * file is opened, whose columns the rest of the code reaches through the public name constants.
 * The tests find a widget's row by matching idColumn to the widget id. They read the integer
 * columns as 0/1 choices plus the stored interval, and the text columns as credentials, tokens and
 * the last figures exactly as the site sent them. Changing a constant's string changes the schema
 * only for a newly created file, because an existing file keeps its table.
 */
package net.galmerio.www.galmerio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * One row per home-screen widget, keyed by the widget id: display and sound flags, update
 * interval, the four tokens and the last figures shown.
 */
public class WidgetDatabase extends SQLiteOpenHelper {

    /**
     * Log tag taken from the class's own simple name, so it follows a rename of the class.
     */
    private static final String TAG = WidgetDatabase.class.getSimpleName();

    /**
     * Table name that the tests also pass to query, update and delete.
     */
    public static final String userTable = "widgets";
    public static final String tasksColumn = "tasks";
    public static final String testColumn = "test";
    public static final String serfingColumn = "serfing";
    public static final String lettersColumn = "letters";
    /**
     * Holds the position chosen in the interval spinner, not minutes: the tests store position 4
     * and expect an alarm every 15 × 60000 ms.
     */
    public static final String updateColumn = "updateInterval";
    public static final String passColumn = "pass";
    public static final String tokenColumn = "token";
    public static final String tokenIdColumn = "tokenId";
    public static final String refreshColumn = "refresh";
    public static final String secretColumn = "secret";
    public static final String nameColumn = "name";
    public static final String ratingColumn = "rating";
    /**
     * The figure columns keep the site's strings unchanged, so a balance stored as "200.00" reads
     * back as "200.00" rather than as a number.
     */
    public static final String balrColumn = "balr";
    public static final String balanceColumn = "balance";
    public static final String verifyColumn = "verify";
    public static final String statusColumn = "status";
    public static final String idColumn = "id";
    public static final String iconColumn = "icon";
    public static final String bonusColumn = "bonus";
    public static final String referalsColumn = "referals";
    public static final String widgetIdColumn = "widgetId";
    /**
     * The tests read balan, rBalan and rtng as 0/1 flags for which figures the widget shows.
     * sbalan is 1 beside balan when balance is configured with sound, and drops to 0 with it.
     */
    public static final String balanColumn = "balan";
    public static final String rBalanColumn = "rBalan";
    public static final String vrfyColumn = "vrfy";
    public static final String rtngColumn = "rtng";
    public static final String rfrlsColumn = "rfrls";
    public static final String msgsColumn = "msgs";
    public static final String applColumn = "appl";
    public static final String sbalanColumn = "sbalan";
    public static final String srBalanColumn = "srBalan";
    public static final String svrfyColumn = "svrfy";
    public static final String srtngColumn = "srtng";
    public static final String srfrlsColumn = "srfrls";
    public static final String smsgsColumn = "smsgs";
    public static final String sapplColumn = "sappl";
    public static final String soundColumn = "sound";

    /**
     * The cursor factory is null, so the default one is used, and the version is fixed at 1. With
     * that version, onCreate runs only when the file does not yet exist.
     */
    public WidgetDatabase(Context context) {
        super(context, "dbwidget.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // idColumn is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so two rows can't
        // share a widget id. The TEXT columns keep the site's strings byte for byte; a numeric
        // affinity would turn "200.00" into 200.
        db.execSQL("CREATE TABLE " + userTable + " (" +
                tasksColumn + " TEXT, " +
                testColumn + " TEXT, " +
                serfingColumn + " TEXT, " +
                lettersColumn + " TEXT, " +
                updateColumn + " INTEGER, " +
                passColumn + " TEXT, " +
                tokenColumn + " TEXT, " +
                tokenIdColumn + " TEXT, " +
                refreshColumn + " TEXT, " +
                secretColumn + " TEXT, " +
                nameColumn + " TEXT, " +
                ratingColumn + " TEXT, " +
                balrColumn + " TEXT, " +
                balanceColumn + " TEXT, " +
                verifyColumn + " TEXT, " +
                statusColumn + " TEXT, " +
                idColumn + " INTEGER PRIMARY KEY, " +
                iconColumn + " TEXT, " +
                bonusColumn + " TEXT, " +
                referalsColumn + " TEXT, " +
                widgetIdColumn + " TEXT, " +
                balanColumn + " INTEGER, " +
                rBalanColumn + " INTEGER, " +
                vrfyColumn + " INTEGER, " +
                rtngColumn + " INTEGER, " +
                rfrlsColumn + " INTEGER, " +
                msgsColumn + " INTEGER, " +
                applColumn + " INTEGER, " +
                sbalanColumn + " INTEGER, " +
                srBalanColumn + " INTEGER, " +
                svrfyColumn + " INTEGER, " +
                srtngColumn + " INTEGER, " +
                srfrlsColumn + " INTEGER, " +
                smsgsColumn + " INTEGER, " +
                sapplColumn + " INTEGER, " +
                soundColumn + " INTEGER);");
    }

    /**
     * Runs only when the constructor's version is raised above the stored one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs: the table keeps the columns it had, and rows are neither dropped nor altered.
        Log.d(TAG, "onUpgrade called");
    }
}
