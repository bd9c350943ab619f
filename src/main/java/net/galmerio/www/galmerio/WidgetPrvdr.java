/*
 * Drives a home-screen widget that shows one account's balances, rating, counts and a bonus
 * marker, with each widget's data stored in a local SQLite table keyed by widget id. onEnabled
 * redraws every stored widget from its saved values and schedules a repeating update alarm for
 * each one. The alarm, the widget's update tap and its clear tap all lead to onUpdate, which
 * builds each widget's views on a background thread through buildUpdate. buildUpdate fetches fresh
 * figures with WidgetApiClient, compares them with the saved row to raise notifications, sounds
 * and change markers, then writes the new values back. onDeleted cancels a widget's alarm and
 * deletes its row, while the fields soundPool, clearCount and retryCount are shared by the
 * callbacks and the update thread.
 */
package net.galmerio.www.galmerio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * As a SoundPool load listener it only logs. The pool itself is built in onEnabled and again on
 * every onUpdate, each time replacing the previous one, and buildUpdate plays soundId from
 * whichever pool is current at that moment.
 */
public class WidgetPrvdr extends AppWidgetProvider implements SoundPool.OnLoadCompleteListener {
    /**
     * Update intervals in minutes; the update column stores an index into this array, not minutes.
     * The alarm period is updateIntervals[update]*60*1000 ms, so index 3 gives 10 minutes or
     * 600000 ms and index 9 gives 720 minutes or 43200000 ms. A stored index outside 0..9 throws
     * ArrayIndexOutOfBoundsException in onEnabled.
     */
    public static int [] updateIntervals = new int []{1, 2, 5, 10, 15, 30, 60, 180, 360, 720};
    public static String uriScheme = "WidgetScheme";
    /**
     * Set in onEnabled and onUpdate and played from buildUpdate on the update thread; if it is
     * still null there, the play calls throw inside their try and are skipped.
     */
    SoundPool soundPool;
    /**
     * Sample id returned by load for R.raw.apd; every play call passes it with full volume on both
     * channels, priority 0, no loop and normal rate.
     */
    int soundId;
    /**
     * Most streams the pool plays at once; several change checks in one buildUpdate can each call
     * play.
     */
    final int maxStreams = 5;

    /**
     * Raised by each clear broadcast in onReceive and never lowered in this class; buildUpdate
     * hides the change markers and cancels notification 1 only while it equals exactly 1.
     */
    int clearCount = 0;
    /**
     * Tries of the signature retry loop; set back to 0 before each widget's loop.
     */
    int retryCount = 0;

    /** A count figure as a number; a figure that is not a whole number counts as 0. */
    static int countOf(String figure) {
        // Example: "7" gives 7 and "-2" gives -2, while "7.5", "" and null all make parseInt throw
        // NumberFormatException and so give 0.
        try {
            return Integer.parseInt(figure);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs when the provider's first widget instance is added. It loads the sound, then for every
     * row in the user table rebuilds that widget's views from stored values only, with no fetch,
     * pushes them and starts the widget's repeating update alarm.
     */
    @Override
    public void onEnabled(Context context) {
        // load is asynchronous, so onLoadComplete reports when R.raw.apd is ready; plays before
        // that point may be silent.
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);
        soundId = soundPool.load(context, R.raw.apd, 1);
        System.out.println("Старт OnEnabled");
        WidgetDatabase dbHelper = new WidgetDatabase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No selection, so every stored widget row is returned; an empty table skips the loop and
        // only closes the cursor and the database.
        Cursor c = db.query(WidgetDatabase.userTable, new String[]{WidgetDatabase.tasksColumn, WidgetDatabase.testColumn, WidgetDatabase.updateColumn, WidgetDatabase.passColumn, WidgetDatabase.tokenColumn, WidgetDatabase.tokenIdColumn, WidgetDatabase.refreshColumn, WidgetDatabase.secretColumn, WidgetDatabase.nameColumn, WidgetDatabase.ratingColumn, WidgetDatabase.balrColumn, WidgetDatabase.balanceColumn, WidgetDatabase.verifyColumn,
                WidgetDatabase.statusColumn, WidgetDatabase.idColumn, WidgetDatabase.iconColumn, WidgetDatabase.bonusColumn, WidgetDatabase.referalsColumn, WidgetDatabase.widgetIdColumn, WidgetDatabase.balanColumn, WidgetDatabase.rBalanColumn, WidgetDatabase.vrfyColumn, WidgetDatabase.rtngColumn, WidgetDatabase.rfrlsColumn, WidgetDatabase.msgsColumn, WidgetDatabase.applColumn, WidgetDatabase.sbalanColumn, WidgetDatabase.srBalanColumn, WidgetDatabase.svrfyColumn, WidgetDatabase.srtngColumn, WidgetDatabase.srfrlsColumn, WidgetDatabase.smsgsColumn, WidgetDatabase.sapplColumn, WidgetDatabase.soundColumn}, null, null, null, null, null);
        // One pass per stored row, each with fresh RemoteViews from the widget layout.
        while (c.moveToNext()) {
            System.out.println("Извлечение данных из БД и присвоение переменным");
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_prvdr);
            // The id column serves as the widget id for the pushed views, the PendingIntent
            // request codes and the alarm URI.
            int appWidgetId = c.getInt(c.getColumnIndex(WidgetDatabase.idColumn));
            String name = c.getString(c.getColumnIndex(WidgetDatabase.nameColumn));
            String rating = c.getString(c.getColumnIndex(WidgetDatabase.ratingColumn));
            String rBalan = c.getString(c.getColumnIndex(WidgetDatabase.balrColumn));
            String balan = c.getString(c.getColumnIndex(WidgetDatabase.balanceColumn));
            // An index into updateIntervals, used for this widget's alarm at the end of the
            // iteration.
            int update = c.getInt((c.getColumnIndex(WidgetDatabase.updateColumn)));
            System.out.println("update = " + update);
            String token = c.getString(c.getColumnIndex(WidgetDatabase.tokenColumn));
            String tokenId = c.getString(c.getColumnIndex(WidgetDatabase.tokenIdColumn));
            String refresh = c.getString(c.getColumnIndex(WidgetDatabase.refreshColumn));
            String secret = c.getString(c.getColumnIndex(WidgetDatabase.secretColumn));
            String vrfy = c.getString(c.getColumnIndex(WidgetDatabase.verifyColumn));
            String messages = c.getString(c.getColumnIndex(WidgetDatabase.statusColumn));
            String id = c.getString(c.getColumnIndex(WidgetDatabase.idColumn));
            String icon = c.getString(c.getColumnIndex(WidgetDatabase.iconColumn));
            String bonus = c.getString(c.getColumnIndex(WidgetDatabase.bonusColumn));
            String referalls = c.getString(c.getColumnIndex(WidgetDatabase.referalsColumn));
            String wid = c.getString(c.getColumnIndex(WidgetDatabase.widgetIdColumn));

            int applFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.applColumn));
            int balanFlag = c.getInt(c.getColumnIndex(WidgetDatabase.balanColumn));
            int rBalanFlag = c.getInt(c.getColumnIndex(WidgetDatabase.rBalanColumn));
            int vrfyFlag = c.getInt(c.getColumnIndex(WidgetDatabase.vrfyColumn));
            int rtngFlag = c.getInt(c.getColumnIndex(WidgetDatabase.rtngColumn));
            int rfrlsFlag = c.getInt(c.getColumnIndex(WidgetDatabase.rfrlsColumn));
            int msgsFlag = c.getInt(c.getColumnIndex(WidgetDatabase.msgsColumn));
            int notifyFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.soundColumn));
            int sBalanFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.sbalanColumn));
            int sRBalanFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.srBalanColumn));
            int sVrfyFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.svrfyColumn));
            int sRtngFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.srtngColumn));
            int sRfrlsFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.srfrlsColumn));
            int sMsgsFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.smsgsColumn));
            int sApplFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.sapplColumn));
            System.out.println("Вывод данных");
            // Each figure has a visibility flag: 0 hides both its text and its icon, any other
            // value shows them. When shown, balan must parse as a float, otherwise
            // Float.parseFloat throws and ends onEnabled.
            if(balanFlag == 0) {
                widgetView.setViewVisibility(R.id.balance, View.GONE);
                widgetView.setViewVisibility(R.id.imageView27, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.balance, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView27, View.VISIBLE);
                    float balance = Float.parseFloat(balan);
                // %(.2f prints two decimals and wraps negatives in parentheses, so 12.345 prints
                // 12.35 and -3.5 prints (3.50).
                widgetView.setTextViewText(R.id.balance, String.format(Locale.ENGLISH, "%(.2f", balance));
                // Above zero the bright icon and light text are used; zero or a negative value
                // gets the dim icon and gray text.
                if(balance>0){
                    widgetView.setImageViewResource(R.id.imageView27, R.mipmap.ballan3);
                    widgetView.setTextColor(R.id.balance, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView27, R.mipmap.ballan);
                    widgetView.setTextColor(R.id.balance, Color.GRAY);
                }
            }
            System.out.println("balan="+balanFlag+" values[8]="+balan);
            if(rBalanFlag == 0) {
                widgetView.setViewVisibility(R.id.rBalance, View.GONE);
                widgetView.setViewVisibility(R.id.imageView28, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.rBalance, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView28, View.VISIBLE);
                // Same scheme as the balance, applied to the rBalance text and icon pair with the
                // value from the balr column.
                float rBal = Float.parseFloat(rBalan);
                widgetView.setTextViewText(R.id.rBalance, String.format(Locale.ENGLISH, "%(.2f", rBal));
                if(rBal>0){
                    widgetView.setImageViewResource(R.id.imageView28, R.mipmap.rballan3);
                    widgetView.setTextColor(R.id.rBalance, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView28, R.mipmap.rballan);
                    widgetView.setTextColor(R.id.rBalance, Color.GRAY);
                }
            }
            System.out.println("rBalan="+rBalanFlag+" values[7]="+rBalan);
            if(vrfyFlag == 0) {
                widgetView.setViewVisibility(R.id.verif, View.GONE);
                widgetView.setViewVisibility(R.id.imageView24, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.verif, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView24, View.VISIBLE);
                widgetView.setTextViewText(R.id.verif, vrfy);
                // vrfy is shown as stored text, but the style goes through countOf, so text that
                // is not a whole number still shows and picks the gray style.
                if(countOf(vrfy)>0){
                    widgetView.setImageViewResource(R.id.imageView24, R.mipmap.newdone3);
                    widgetView.setTextColor(R.id.verif, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView24, R.mipmap.newdone2);
                    widgetView.setTextColor(R.id.verif, Color.GRAY);
                }
            }
            System.out.println("vrfy=" + vrfyFlag + " values[9]="+vrfy);
            if(rtngFlag == 0) {
                widgetView.setViewVisibility(R.id.reit, View.GONE);
                widgetView.setViewVisibility(R.id.imageView26, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.reit, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView26, View.VISIBLE);
                // Shown with one decimal. The icon tiers are: below 100 repg, 100 to under 300
                // repb, 300 to under 500 repo, and 500 or more repr. For example, exactly 300
                // picks repo.
                float rtng = Float.parseFloat(rating);
                widgetView.setTextViewText(R.id.reit, String.format(Locale.ENGLISH, "%(.1f", rtng));
                if (rtng < 100) {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repg);
                } else if (rtng < 300) {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repb);
                } else if (rtng < 500) {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repo);
                } else {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repr);
                }
            }
            System.out.println("rtng=" + rtngFlag + " values[6]="+ rating);
            if(rfrlsFlag== 0) {
                widgetView.setViewVisibility(R.id.rfrls, View.GONE);
                widgetView.setViewVisibility(R.id.imageView22, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.rfrls, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView22, View.VISIBLE);
                widgetView.setTextViewText(R.id.rfrls, referalls);
                // Same rule as vrfy: a referral count of 0 or a non-number gets the dim icon and
                // gray text.
                if(countOf(referalls)>0){
                    widgetView.setImageViewResource(R.id.imageView22, R.mipmap.refs4);
                    widgetView.setTextColor(R.id.rfrls, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView22, R.mipmap.refs2);
                    widgetView.setTextColor(R.id.rfrls, Color.GRAY);
                }
            }
            System.out.println("rfrls=" + rfrlsFlag + " values[14]="+ referalls);
            if(msgsFlag == 0) {
                widgetView.setViewVisibility(R.id.msgs, View.GONE);
                widgetView.setViewVisibility(R.id.imageView23, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.msgs, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView23, View.VISIBLE);
                widgetView.setTextViewText(R.id.msgs, messages);
                // messages comes from the status column; as with vrfy, countOf decides the style,
                // so 0 or a non-number gives the gray mail icon.
                if(countOf(messages)>0){
                    widgetView.setTextColor(R.id.msgs, Color.parseColor("#f3f7f2"));
                    widgetView.setImageViewResource(R.id.imageView23, R.mipmap.mail2);
                } else {
                    widgetView.setImageViewResource(R.id.imageView23, R.mipmap.mail);
                    widgetView.setTextColor(R.id.msgs, Color.GRAY);
                }
            }
            System.out.println("msgs=" + msgsFlag + " values[14]="+ messages);
            // The bonus has an icon only, no text. With its flag set, a bonus count of 0 or a
            // non-number shows apple2, and any other value shows apple.
            if(applFlagOld == 0) {
                widgetView.setViewVisibility(R.id.imageView25, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.imageView25, View.VISIBLE);

                if(countOf(bonus)==0){
                    widgetView.setImageViewResource(R.id.imageView25, R.mipmap.apple2);
                } else {
                    widgetView.setImageViewResource(R.id.imageView25, R.mipmap.apple);
                }
            }
            // The name has no flag, so it is set on every pass.
            widgetView.setTextViewText(R.id.Name, name);
            // Tapping tvPressConfig opens WidgetConfig for this widget id.
            Intent intentConfig = new Intent(context, WidgetConfig.class);
            intentConfig.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intentConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id as request code separates each widget's PendingIntent, since differing
            // extras alone would not.
            widgetView.setOnClickPendingIntent(R.id.tvPressConfig, PendingIntent.getActivity(context, appWidgetId, intentConfig, 0));
            System.out.println("Назначаю onClick кнопок и запускаю апдейт");
            // Tapping tvPressUpdate broadcasts an update for this one id back to this provider,
            // and super.onReceive turns it into onUpdate.
            Intent intentUpdate = new Intent(context, WidgetPrvdr.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            widgetView.setOnClickPendingIntent(R.id.tvPressUpdate, PendingIntent.getBroadcast(context, appWidgetId, intentUpdate, 0));
            // Time of this redraw in 24-hour hours and minutes, using the default locale and time
            // zone.
            widgetView.setTextViewText(R.id.tvTime, new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
            // Views are pushed once the tap handlers and the time are set on widgetView.
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, widgetView);
            // Periodic update alarm, the interval is picked by the stored index
            Intent intent = new Intent(context, WidgetPrvdr.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
            intent.setData(Uri.withAppendedPath(Uri.parse(WidgetPrvdr.uriScheme + "://widget/id/"), String.valueOf(appWidgetId)));
            // Request code 0 is shared by all widgets; the distinct data URI separates the
            // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one with
            // the same identity.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device. The first trigger is
            // now, so an update fires at once and then every interval. Setting an alarm with an
            // equal PendingIntent replaces the older one, so a second onEnabled does not stack
            // alarms.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), updateIntervals[update]*60*1000, pIntent);

            System.out.println("Выполнено.");
        }
        // Closed only after the loop, since every iteration reads from the cursor.
        c.close();
        db.close();
        System.out.println("Конец On enabled");
        super.onEnabled(context);
    }
    /**
     * Builds one widget's full views and, when its row exists, refreshes that row. It waits on
     * WidgetApiClient fetches and on the retry loop's sleeps of up to nine seconds, so onUpdate
     * runs it off the main thread. With no row, the returned views carry only the tap handlers and
     * the time.
     */
    public RemoteViews buildUpdate(Context context, int appWidgetId){
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_prvdr);
        System.out.println("Запускаю метод buildUpdate ");
        Intent intentConfig = new Intent(context, WidgetConfig.class);
        intentConfig.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intentConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetView.setOnClickPendingIntent(R.id.tvPressConfig, PendingIntent.getActivity(context, appWidgetId, intentConfig, 0));
        Intent intentUpdate = new Intent(context, WidgetPrvdr.class);
        intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
        widgetView.setOnClickPendingIntent(R.id.tvPressUpdate, PendingIntent.getBroadcast(context, appWidgetId, intentUpdate, 0));
        // A third handler, on the widget root R.id.widget, sends the clear action with this
        // widget's id to onReceive. Its action differs from the update intent's, so sharing the
        // request code appWidgetId does not merge the two PendingIntents.
        Intent intentClear = new Intent(context, WidgetPrvdr.class);
        intentClear.setAction("net.galmerio.www.galmerio.clear_notification");
        intentClear.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetView.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(context, appWidgetId, intentClear, 0));
        // Time of this redraw, set before any fetch, so it marks when the update began.
        widgetView.setTextViewText(R.id.tvTime, new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
        WidgetDatabase dbHelper = new WidgetDatabase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Selects only the row whose id column equals appWidgetId; the int id is concatenated into
        // the clause.
        Cursor c = db.query(WidgetDatabase.userTable, new String[]{WidgetDatabase.tasksColumn, WidgetDatabase.testColumn, WidgetDatabase.updateColumn, WidgetDatabase.passColumn, WidgetDatabase.tokenColumn, WidgetDatabase.tokenIdColumn, WidgetDatabase.refreshColumn, WidgetDatabase.secretColumn, WidgetDatabase.nameColumn, WidgetDatabase.ratingColumn, WidgetDatabase.balrColumn, WidgetDatabase.balanceColumn, WidgetDatabase.verifyColumn,
                    WidgetDatabase.statusColumn, WidgetDatabase.idColumn, WidgetDatabase.iconColumn, WidgetDatabase.bonusColumn, WidgetDatabase.referalsColumn, WidgetDatabase.widgetIdColumn, WidgetDatabase.balanColumn, WidgetDatabase.rBalanColumn, WidgetDatabase.vrfyColumn, WidgetDatabase.rtngColumn, WidgetDatabase.rfrlsColumn, WidgetDatabase.msgsColumn, WidgetDatabase.applColumn, WidgetDatabase.sbalanColumn, WidgetDatabase.srBalanColumn, WidgetDatabase.svrfyColumn, WidgetDatabase.srtngColumn, WidgetDatabase.srfrlsColumn, WidgetDatabase.smsgsColumn, WidgetDatabase.sapplColumn, WidgetDatabase.soundColumn}, WidgetDatabase.idColumn + " = " + String.valueOf(appWidgetId), null, null, null, null, null);
        System.out.println("Подключение БД завершено");
        // Without a row nothing is fetched or written; the else branch only closes the cursor and
        // database.
        if (c.getCount() != 0) {
            // Collects the columns to write back: the tokens after the fetch and, on a change, the
            // new figures.
            ContentValues contentValues = new ContentValues();
            c.moveToFirst();
            // These stored strings are the old values; each is compared with the fetched value
            // below and replaced when anything has changed.
            String token = c.getString(c.getColumnIndex(WidgetDatabase.tokenColumn));
            String tokenId = c.getString(c.getColumnIndex(WidgetDatabase.tokenIdColumn));
            String refresh = c.getString(c.getColumnIndex(WidgetDatabase.refreshColumn));
            String secret = c.getString(c.getColumnIndex(WidgetDatabase.secretColumn));
            int update = c.getInt((c.getColumnIndex(WidgetDatabase.updateColumn)));
            String rating = c.getString(c.getColumnIndex(WidgetDatabase.ratingColumn));
            String balan = c.getString(c.getColumnIndex(WidgetDatabase.balanceColumn));
            String rBalan = c.getString(c.getColumnIndex(WidgetDatabase.balrColumn));
            String name = c.getString(c.getColumnIndex(WidgetDatabase.nameColumn));
            String vrfy = c.getString(c.getColumnIndex(WidgetDatabase.verifyColumn));
            String messages = c.getString(c.getColumnIndex(WidgetDatabase.statusColumn));
            String id = c.getString(c.getColumnIndex(WidgetDatabase.idColumn));
            String icon = c.getString(c.getColumnIndex(WidgetDatabase.iconColumn));
            String bonus = c.getString(c.getColumnIndex(WidgetDatabase.bonusColumn));
            String referals = c.getString(c.getColumnIndex(WidgetDatabase.referalsColumn));
            String wid = c.getString(c.getColumnIndex(WidgetDatabase.widgetIdColumn));

            System.out.println("БД считано");


            // Layout of the returned array: [0] status, [1..4] token, tokenId, refresh and secret,
            // [5] name, [6] rating, [7] the balr value, [8] balance, [9] vrfy, [10] messages
            // (message count), [12] icon, [13] bonus, [14] referrals. Index 11 is not read here.
            String[] values = new WidgetApiClient().fetchWidgetData(token, tokenId, refresh, secret);
            // STATUS_REFRESH means values[1..4] hold new tokens; one more fetch is made with them
            // in the same order, and its result replaces values entirely.
            if (values[0].equals(WidgetApiClient.STATUS_REFRESH)) {
                System.out.println("Токены обновлены. Начинаю обновление данных");
                values = new WidgetApiClient().fetchWidgetData(values[1], values[2], values[3], values[4]);
            }
            // A STATUS_NO_SAVE result, including one that follows a refresh, enters this branch.
            // Each try waits one second, reads the tokens saved in the row again and fetches with
            // them.
            if (values[0].equals(WidgetApiClient.STATUS_NO_SAVE)) {
                System.out.println("Ошибка авторизации: неверная подпись. Пытаюсь исправить");
                // Retry with the tokens re-read from the database
                retryCount = 0;
                // At most 9 tries: each failure adds 1, while success or a missing row jumps
                // straight to 9, and an interrupted sleep also counts as a try. After the loop,
                // values holds the last fetch's result whatever its status.
                while (retryCount < 9) {
                    System.out.println("Попытка = " + retryCount);
                    try {
                        System.out.println("Жду пока в БД сохранятся новые токены");
                        Thread.sleep(1000);
                        WidgetDatabase dbHelpRead = new WidgetDatabase(context);
                        SQLiteDatabase dbRead = dbHelpRead.getReadableDatabase();
                        Cursor cursor = db.query(WidgetDatabase.userTable, new String[]{WidgetDatabase.tasksColumn, WidgetDatabase.testColumn, WidgetDatabase.updateColumn, WidgetDatabase.passColumn, WidgetDatabase.tokenColumn, WidgetDatabase.tokenIdColumn, WidgetDatabase.refreshColumn, WidgetDatabase.secretColumn, WidgetDatabase.nameColumn, WidgetDatabase.ratingColumn, WidgetDatabase.balrColumn, WidgetDatabase.balanceColumn, WidgetDatabase.verifyColumn,
                                WidgetDatabase.statusColumn, WidgetDatabase.idColumn, WidgetDatabase.iconColumn, WidgetDatabase.bonusColumn, WidgetDatabase.referalsColumn, WidgetDatabase.widgetIdColumn, WidgetDatabase.balanColumn, WidgetDatabase.rBalanColumn, WidgetDatabase.vrfyColumn, WidgetDatabase.rtngColumn, WidgetDatabase.rfrlsColumn, WidgetDatabase.msgsColumn, WidgetDatabase.applColumn, WidgetDatabase.sbalanColumn, WidgetDatabase.srBalanColumn, WidgetDatabase.svrfyColumn, WidgetDatabase.srtngColumn, WidgetDatabase.srfrlsColumn, WidgetDatabase.smsgsColumn, WidgetDatabase.sapplColumn, WidgetDatabase.soundColumn}, WidgetDatabase.idColumn + " = " + String.valueOf(appWidgetId), null, null, null, null, null);
                        System.out.println("Подключение БД завершено");
                        // A count of 0 means the row was deleted meanwhile.
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            String newToken = cursor.getString(cursor.getColumnIndex(WidgetDatabase.tokenColumn));
                            String newTokenId = cursor.getString(cursor.getColumnIndex(WidgetDatabase.tokenIdColumn));
                            String newRefresh = cursor.getString(cursor.getColumnIndex(WidgetDatabase.refreshColumn));
                            String newSecret = cursor.getString(cursor.getColumnIndex(WidgetDatabase.secretColumn));
                            values = new WidgetApiClient().fetchWidgetData(newToken, newTokenId, newRefresh, newSecret);
                            // Only STATUS_OK stops early; any other status, including another
                            // STATUS_NO_SAVE or STATUS_REFRESH, spends a try.
                            if (values[0].equals(WidgetApiClient.STATUS_OK)) {
                                retryCount = 9;
                            } else {
                                retryCount++;
                            }
                            cursor.close();
                            dbRead.close();
                        } else {
                            // No row: the widget is gone, so the loop ends.
                            retryCount = 9;
                            cursor.close();
                            dbRead.close();
                            System.out.println("Ошибка стрроки ");
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep skips the re-read and counts as a failed
                        // try.
                        e.printStackTrace();
                        retryCount++;
                    }
                }

            }

            // The token columns are written from values[1..4] whatever the status, so
            // contentValues always holds these four entries and the write at the end always runs
            // for a found row.
            contentValues.put(WidgetDatabase.tokenColumn, values[1]);
            contentValues.put(WidgetDatabase.tokenIdColumn, values[2]);
            contentValues.put(WidgetDatabase.refreshColumn, values[3]);
            contentValues.put(WidgetDatabase.secretColumn, values[4]);

            // Flags come from the row as it was first read, before any fetch. A display flag of 0
            // turns off both the figure and its alerts; the s-prefixed flags switch sounds, and
            // the sound column switches notifications.
            int applFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.applColumn));
            int balanFlag = c.getInt(c.getColumnIndex(WidgetDatabase.balanColumn));
            int rBalanFlag = c.getInt(c.getColumnIndex(WidgetDatabase.rBalanColumn));
            int vrfyFlag = c.getInt(c.getColumnIndex(WidgetDatabase.vrfyColumn));
            int rtngFlag = c.getInt(c.getColumnIndex(WidgetDatabase.rtngColumn));
            int rfrlsFlag = c.getInt(c.getColumnIndex(WidgetDatabase.rfrlsColumn));
            int msgsFlag = c.getInt(c.getColumnIndex(WidgetDatabase.msgsColumn));
            int notifyFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.soundColumn));
            int sBalanFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.sbalanColumn));
            int sRBalanFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.srBalanColumn));
            int sVrfyFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.svrfyColumn));
            int sRtngFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.srtngColumn));
            int sRfrlsFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.srfrlsColumn));
            int sMsgsFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.smsgsColumn));
            int sApplFlagOld = c.getInt(c.getColumnIndex(WidgetDatabase.sapplColumn));

            // The clear broadcast hides the change markers and removes the notification
            if(clearCount==1){
                System.out.println("clear====================="+clearCount);
                System.out.println("clear====================="+appWidgetId);
                widgetView.setViewVisibility(R.id.textView61, View.GONE);
                widgetView.setViewVisibility(R.id.textView130, View.GONE);
                widgetView.setViewVisibility(R.id.textView135, View.GONE);
                widgetView.setViewVisibility(R.id.textView132, View.GONE);
                widgetView.setViewVisibility(R.id.textView133, View.GONE);
                widgetView.setViewVisibility(R.id.textView134, View.GONE);
                widgetView.setViewVisibility(R.id.textView136, View.GONE);
                // Notification id 1 is the only id this class posts, so cancelling it removes any
                // change alert.
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
            }
            // Only a STATUS_OK result is compared and stored; any other status leaves the display
            // on the stored figures, with the tokens still written as above.
            if (values[0].equals(WidgetApiClient.STATUS_OK)) {

                System.out.println("Проверка на новые данные");
                // A difference in any of the nine shown fields or any of the four tokens enters
                // this block. A token-only change therefore runs the alert and marker checks too,
                // but each check fires only on a change in its own figure.
                if (!values[5].equals(name) || !values[6].equals(rating) || !values[7].equals(rBalan) || !values[8].equals(balan) || !values[9].equals(vrfy) || !values[10].equals(messages) || !values[12].equals(icon) || !values[13].equals(bonus) || !values[14].equals(referals) || !values[1].equals(token) || !values[2].equals(tokenId) || !values[3].equals(refresh) || !values[4].equals(secret)) {
                    // The sound column acts as the notification switch; only a value of exactly 1
                    // allows notifications.
                    if (notifyFlagOld == 1) {
                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // On API 21 and later, notifications are built through the support
                        // library. If anything in this try throws, including an integer parse, the
                        // catch reruns every check from the start using LED-only notifications,
                        // where a count that is not a number counts as 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                // Balance, rBalance, rating and referrals alert on any string
                                // difference, so "10.0" against "10" counts as a change. Verif,
                                // messages and bonus alert only when the count rises, so messages
                                // going from "3" to "5" alerts but "5" to "3" does not.
                                if (balanFlag != 0 && values[8].equals(balan) == false) {
                                    android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                    android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                    // Every alert reuses id 1 and cancels it first, so when
                                    // several checks match, only the last one stays posted; a
                                    // balance change together with new messages leaves the
                                    // messages alert.
                                    mNotifyMgr.cancel(1);
                                    mBuilder.setLights(Color.GREEN, 1000, 500);
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                    mBuilder.setContentTitle("Изменения в основном балансе");
                                    mBuilder.setAutoCancel(true);
                                    mNotifyMgr.notify(1, mBuilder.build());
                                }
                                if (rBalanFlag != 0 && values[7].equals(rBalan) == false) {
                                    android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                    android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                    mNotifyMgr.cancel(1);
                                    mBuilder.setLights(Color.GREEN, 1000, 500);
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                    mBuilder.setContentTitle("Изменения в рекламном балансе");
                                    mBuilder.setAutoCancel(true);
                                    mNotifyMgr.notify(1, mBuilder.build());
                                }

                                int verif = Integer.parseInt(values[9]);
                                    int verifOld = Integer.parseInt(vrfy);
                                    if (vrfyFlag != 0 && verif > verifOld) {
                                        android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                        android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                        mNotifyMgr.cancel(1);
                                        mBuilder.setLights(Color.GREEN, 1000, 500);
                                        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                        mBuilder.setContentTitle("Новые выполнения");
                                        mBuilder.setAutoCancel(true);
                                        mNotifyMgr.notify(1, mBuilder.build());
                                    }

                                if (rtngFlag != 0 && values[6].equals(rating) == false) {
                                    android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                    android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                    mNotifyMgr.cancel(1);
                                    mBuilder.setLights(Color.GREEN, 1000, 500);
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                    mBuilder.setContentTitle("Изменения в рейтинге");
                                    mBuilder.setAutoCancel(true);
                                    mNotifyMgr.notify(1, mBuilder.build());
                                }
                                if (rfrlsFlag != 0 && values[14].equals(referals) == false) {
                                    android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                    android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                    mNotifyMgr.cancel(1);
                                    mBuilder.setLights(Color.GREEN, 1000, 500);
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                    mBuilder.setContentTitle("Изменения в реферальском составе");
                                    mBuilder.setAutoCancel(true);
                                    mNotifyMgr.notify(1, mBuilder.build());
                                }
                                int msgs = Integer.parseInt(values[10]);
                                int msgsOld = Integer.parseInt(messages);
                                if (msgsFlag != 0 && msgs > msgsOld) {
                                    android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                    android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                    mNotifyMgr.cancel(1);
                                    mBuilder.setLights(Color.GREEN, 1000, 500);
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                    mBuilder.setContentTitle("Новые сообщения");
                                    mBuilder.setAutoCancel(true);
                                    mNotifyMgr.notify(1, mBuilder.build());
                                }
                                int appl = Integer.parseInt(values[13]);
                                int applOld =Integer.parseInt(bonus);
                                if (applFlagOld != 0 && appl > applOld) {
                                    android.support.v4.app.NotificationManagerCompat mNotifyMgr = android.support.v4.app.NotificationManagerCompat.from(context);
                                    android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
                                    mNotifyMgr.cancel(1);
                                    mBuilder.setLights(Color.GREEN, 1000, 500);
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                    mBuilder.setContentTitle("Доступен ежедневный бонус рейтинга");
                                    mBuilder.setAutoCancel(true);
                                    mNotifyMgr.notify(1, mBuilder.build());
                                }
                            } catch (Exception e) {
                                // Fallback with the same checks in the same order, using LED-only
                                // notifications with a separate LED colour per kind. A check that
                                // already posted before the exception posts again here.
                                if (balanFlag != 0 && values[8].equals(balan) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    // LED on for 1000 ms and off for 500 ms; FLAG_SHOW_LIGHTS
                                    // makes the ledARGB colour apply, and FLAG_AUTO_CANCEL clears
                                    // the notification when tapped.
                                    notification.ledARGB = Color.GREEN;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                if (rBalanFlag != 0 && values[7].equals(rBalan) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.RED;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                int verif = countOf(values[9]);
                                    int verifOld = countOf(vrfy);
                                    if (vrfyFlag != 0 && verif > verifOld) {
                                        notificationManager.cancel(1);
                                        Notification notification = new Notification();
                                        notification.ledARGB = Color.YELLOW;
                                        notification.ledOnMS = 1000;
                                        notification.ledOffMS = 500;
                                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                        notificationManager.notify(1, notification);
                                    }

                                if (rtngFlag != 0 && values[6].equals(rating) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.BLUE;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                if (rfrlsFlag != 0 && values[14].equals(referals) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.MAGENTA;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                int msgs = countOf(values[10]);
                                int msgsOld = countOf(messages);
                                if (msgsFlag != 0 && msgs > msgsOld) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.CYAN;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                int appl = countOf(values[13]);
                                int applOld =countOf(bonus);
                                if (applFlagOld != 0 && appl > applOld) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.GRAY;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                            }
                        } else {
                            // Before API 21 only LED notifications are used. Here a parse failure
                            // ends the remaining checks, since the catch does nothing.
                            try {
                                if (balanFlag != 0 && values[8].equals(balan) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.GREEN;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                if (rBalanFlag != 0 && values[7].equals(rBalan) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.RED;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                int verif = Integer.parseInt(values[9]);
                                    int verifOld = Integer.parseInt(vrfy);
                                    if (vrfyFlag != 0 && verif > verifOld) {
                                        notificationManager.cancel(1);
                                        Notification notification = new Notification();
                                        notification.ledARGB = Color.YELLOW;
                                        notification.ledOnMS = 1000;
                                        notification.ledOffMS = 500;
                                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                        notificationManager.notify(1, notification);
                                    }

                                if (rtngFlag != 0 && values[6].equals(rating) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.BLUE;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                if (rfrlsFlag != 0 && values[14].equals(referals) == false) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.MAGENTA;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                int msgs = Integer.parseInt(values[10]);
                                int msgsOld = Integer.parseInt(messages);
                                if (msgsFlag != 0 && msgs > msgsOld) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.CYAN;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                                int appl = Integer.parseInt(values[13]);
                                int applOld =Integer.parseInt(bonus);
                                if (applFlagOld != 0 && appl > applOld) {
                                    notificationManager.cancel(1);
                                    Notification notification = new Notification();
                                    notification.ledARGB = Color.GRAY;
                                    notification.ledOnMS = 1000;
                                    notification.ledOffMS = 500;
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                    notificationManager.notify(1, notification);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                    // Sounds follow the same change rules as the notifications, gated by each
                    // figure's s-prefixed flag together with its display flag, not by the sound
                    // column. Each match calls play, so several changes can overlap, and a parse
                    // failure or a null pool skips the rest through the empty catch.
                    try {
                        if (sBalanFlagOld == 1 && balanFlag != 0 && values[8].equals(balan) == false) {
                            soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                        }
                        if (sRBalanFlagOld == 1 && rBalanFlag != 0 && values[7].equals(rBalan) == false) {
                            soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                        }
                        // The counts are parsed only when this sound is on, so a non-integer vrfy
                        // affects only this check and those after it.
                        if (sVrfyFlagOld == 1) {
                            int verify = Integer.parseInt(values[9]);
                            int verifyOld = Integer.parseInt(vrfy);
                            if (vrfyFlag != 0 && verify > verifyOld) {
                                soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                            }
                        }
                        if (sRtngFlagOld == 1 && rtngFlag != 0 && values[6].equals(rating) == false) {
                            soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                        }
                        if (sRfrlsFlagOld == 1 && rfrlsFlag != 0 && values[14].equals(referals) == false) {
                            soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                        }
                        if (sMsgsFlagOld == 1) {
                            int msgsUp = Integer.parseInt(values[10]);
                            int msgsUpOld = Integer.parseInt(messages);
                            if (msgsFlag != 0 && msgsUp > msgsUpOld) {
                                soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                            }
                        }
                        if (sApplFlagOld == 1) {
                            int applUp = Integer.parseInt(values[13]);
                            int applOldUp = Integer.parseInt(bonus);
                            if (applFlagOld != 0 && applUp > applOldUp) {
                                soundPool.play(soundId, 1f, 1f, 0, 0, 1);
                            }
                        }
                    } catch (Exception e) {

                    }



                    // Change markers use the same rules. The clear path above runs earlier, so it
                    // cannot hide a marker raised in this same pass.
                    if (balanFlag != 0 && values[8].equals(balan) == false) {
                        widgetView.setViewVisibility(R.id.textView61, View.VISIBLE);
                    }
                    if (rBalanFlag != 0 && values[7].equals(rBalan) == false) {
                        widgetView.setViewVisibility(R.id.textView130, View.VISIBLE);
                    }
                        // vrfy, messages and bonus that are not integer strings count as 0.
                        int verif = countOf(values[9]);
                        int verifOld = countOf(vrfy);
                        if (vrfyFlag != 0 && verif > verifOld) {
                            widgetView.setViewVisibility(R.id.textView135, View.VISIBLE);
                        }
                    if (rtngFlag != 0 && values[6].equals(rating) == false) {
                        widgetView.setViewVisibility(R.id.textView132, View.VISIBLE);
                    }
                    if (rfrlsFlag != 0 && values[14].equals(referals) == false) {
                        widgetView.setViewVisibility(R.id.textView133, View.VISIBLE);
                    }
                    int msgs = countOf(values[10]);
                    int msgsOld = countOf(messages);
                    if (msgsFlag != 0 && msgs > msgsOld) {
                        widgetView.setViewVisibility(R.id.textView134, View.VISIBLE);
                    }
                    int appl = countOf(values[13]);
                    int applOld =countOf(bonus);
                    if (applFlagOld != 0 && appl > applOld) {
                        widgetView.setViewVisibility(R.id.textView136, View.VISIBLE);
                    }
                    System.out.println("Присваиваю переменным новые данные");
                    // The fetched values become the current ones, both for the display below and
                    // for the row write; values[11] is neither compared nor stored.
                    name = values[5];
                    rating = values[6];
                    rBalan = values[7];
                    balan = values[8];
                    vrfy = values[9];
                    messages = values[10];
                    icon = values[12];
                    bonus = values[13];
                    referals = values[14];
                    // Columns pair as the reads above did: messages goes to the status column and
                    // rBalan to the balr column.
                    contentValues.put(WidgetDatabase.nameColumn, name);
                    contentValues.put(WidgetDatabase.ratingColumn, rating);
                    contentValues.put(WidgetDatabase.balrColumn, rBalan);
                    contentValues.put(WidgetDatabase.balanceColumn, balan);
                    contentValues.put(WidgetDatabase.verifyColumn, vrfy);
                    contentValues.put(WidgetDatabase.statusColumn, messages);
                    contentValues.put(WidgetDatabase.iconColumn, icon);
                    contentValues.put(WidgetDatabase.bonusColumn, bonus);
                    contentValues.put(WidgetDatabase.referalsColumn, referals);

                }

            }

            System.out.println("Вывожу данные ");

            // From here the views show the current figures, new ones after a detected change and
            // stored ones otherwise, with the same display rules as onEnabled.
            widgetView.setTextViewText(R.id.Name, name);


            if(balanFlag == 0) {
                widgetView.setViewVisibility(R.id.balance, View.GONE);
                widgetView.setViewVisibility(R.id.imageView27, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.balance, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView27, View.VISIBLE);
                // As in onEnabled, a set flag requires the value to parse as a float; a failure
                // throws out of buildUpdate and the update thread before the row is written.
                float balance = Float.parseFloat(balan);
                widgetView.setTextViewText(R.id.balance, String.format(Locale.ENGLISH, "%(.2f", balance));
                if(balance>0){
                    widgetView.setImageViewResource(R.id.imageView27, R.mipmap.ballan3);
                    widgetView.setTextColor(R.id.balance, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView27, R.mipmap.ballan);
                    widgetView.setTextColor(R.id.balance, Color.GRAY);
                }
            }
            System.out.println("balan="+balanFlag+" values[8]="+balan);
            if(rBalanFlag == 0) {
                widgetView.setViewVisibility(R.id.rBalance, View.GONE);
                widgetView.setViewVisibility(R.id.imageView28, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.rBalance, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView28, View.VISIBLE);
                float rBal = Float.parseFloat(rBalan);
                widgetView.setTextViewText(R.id.rBalance, String.format(Locale.ENGLISH, "%(.2f", rBal));
                if(rBal>0){
                    widgetView.setImageViewResource(R.id.imageView28, R.mipmap.rballan3);
                    widgetView.setTextColor(R.id.rBalance, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView28, R.mipmap.rballan);
                    widgetView.setTextColor(R.id.rBalance, Color.GRAY);
                }
            }
            System.out.println("rBalan="+rBalanFlag+" values[7]="+rBalan);
            if(vrfyFlag == 0) {
                widgetView.setViewVisibility(R.id.verif, View.GONE);
                widgetView.setViewVisibility(R.id.imageView24, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.verif, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView24, View.VISIBLE);
                widgetView.setTextViewText(R.id.verif, vrfy);
                if(countOf(vrfy)>0){
                    widgetView.setImageViewResource(R.id.imageView24, R.mipmap.newdone3);
                    widgetView.setTextColor(R.id.verif, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView24, R.mipmap.newdone2);
                    widgetView.setTextColor(R.id.verif, Color.GRAY);
                }
            }
            System.out.println("vrfy=" + vrfyFlag + " values[9]="+vrfy);
            if(rtngFlag == 0) {
                widgetView.setViewVisibility(R.id.reit, View.GONE);
                widgetView.setViewVisibility(R.id.imageView26, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.reit, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView26, View.VISIBLE);
                float rtng = Float.parseFloat(rating);
                widgetView.setTextViewText(R.id.reit, String.format(Locale.ENGLISH, "%(.1f", rtng));
                if (rtng < 100) {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repg);
                } else if (rtng < 300) {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repb);
                } else if (rtng < 500) {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repo);
                } else {
                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repr);
                }
            }
            System.out.println("rtng=" + rtngFlag + " values[6]="+ rating);
            if(rfrlsFlag== 0) {
                widgetView.setViewVisibility(R.id.rfrls, View.GONE);
                widgetView.setViewVisibility(R.id.imageView22, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.rfrls, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView22, View.VISIBLE);
                widgetView.setTextViewText(R.id.rfrls, referals);
                if(countOf(referals)>0){
                    widgetView.setImageViewResource(R.id.imageView22, R.mipmap.refs4);
                    widgetView.setTextColor(R.id.rfrls, Color.parseColor("#f3f7f2"));
                } else {
                    widgetView.setImageViewResource(R.id.imageView22, R.mipmap.refs2);
                    widgetView.setTextColor(R.id.rfrls, Color.GRAY);
                }
            }
            System.out.println("rfrls=" + rfrlsFlag + " values[14]="+ referals);
            if(msgsFlag == 0) {
                widgetView.setViewVisibility(R.id.msgs, View.GONE);
                widgetView.setViewVisibility(R.id.imageView23, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.msgs, View.VISIBLE);
                widgetView.setViewVisibility(R.id.imageView23, View.VISIBLE);
                widgetView.setTextViewText(R.id.msgs, messages);
                if(countOf(messages)>0){
                    widgetView.setTextColor(R.id.msgs, Color.parseColor("#f3f7f2"));
                    widgetView.setImageViewResource(R.id.imageView23, R.mipmap.mail2);
                } else {
                    widgetView.setImageViewResource(R.id.imageView23, R.mipmap.mail);
                    widgetView.setTextColor(R.id.msgs, Color.GRAY);
                }
            }
            System.out.println("msgs=" + msgsFlag + " values[14]="+ messages);
            if(applFlagOld == 0) {
                widgetView.setViewVisibility(R.id.imageView25, View.GONE);
            }else{
                widgetView.setViewVisibility(R.id.imageView25, View.VISIBLE);

                    if(countOf(bonus)==0){
                        widgetView.setImageViewResource(R.id.imageView25, R.mipmap.apple2);
                    } else {
                        widgetView.setImageViewResource(R.id.imageView25, R.mipmap.apple);
                    }
            }
            // The read cursor and database are closed before a separate writable connection opens
            // for the update.
            c.close();
            db.close();
            if (contentValues.size() != 0) {
                WidgetDatabase dbHelpWrite = new WidgetDatabase(context);
                SQLiteDatabase dbWrite = dbHelpWrite.getWritableDatabase();
                // Updates only this widget's row; columns not in contentValues, such as the flags
                // and update index, keep their values.
                dbWrite.update(WidgetDatabase.userTable, contentValues, WidgetDatabase.idColumn + " = " + String.valueOf(appWidgetId), null);
                dbWrite.close();
                System.out.println("БД обновлена");


            }
        }else{
            // No row for this id: nothing was fetched, so only the connection is closed.
            c.close();
            db.close();
            System.out.println("Строка = 0 ");

        }

        // Returned even when no row exists, so the caller still pushes views with working taps and
        // the time.
        return widgetView;
    }
    /**
     * Reached from alarm and tap updates through super.onReceive, and called directly by onReceive
     * for a clear. It replaces soundPool with a new pool before starting the worker.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);
        soundId = soundPool.load(context, R.raw.apd, 1);

        System.out.println("Запущен метод OnUpdate");
        // buildUpdate's fetches and retry sleeps run on this thread. Widgets are built and pushed
        // one after another, so a slow one delays the rest. The thread reads soundPool, clearCount
        // and retryCount from this instance.
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i<appWidgetIds.length; i++) {
                    // Each widget is pushed as soon as its own views are built.
                    appWidgetManager.updateAppWidget(appWidgetIds[i], buildUpdate(context, appWidgetIds[i]));
                    System.out.println("Поток обновления выполнен");
                }
            }
        });
        updateThread.start();
        // Called right after start, while the worker may still be running.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    @Override
    public void	onReceive(Context context, Intent intent){
        // super.onReceive handles the standard widget actions first, sending update broadcasts
        // that carry widget ids to onUpdate. The clear action is not one of them and falls through
        // to the check below.
        super.onReceive(context, intent);
        // Compared ignoring case; it must match the action set on the clear tap in buildUpdate.
        if (intent.getAction().equalsIgnoreCase("net.galmerio.www.galmerio.clear_notification")) {
            System.out.println("Сброс");
            Bundle extras = intent.getExtras();
            // A broadcast without extras leaves the id invalid and nothing is refreshed.
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if(extras!=null){
                // A missing extra also yields INVALID_APPWIDGET_ID through the getInt default.
                appWidgetId  = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);}
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Raised before onUpdate so the background buildUpdate sees the new count; going
                // from 0 to 1 gives the one value that hides the markers and cancels the
                // notification.
                clearCount++;
                // Only this one widget is rebuilt, which also fetches its data again.
                onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
                System.out.println("Сброс2 флаг -"+clearCount);
                System.out.println("Сброс2 (ID)-"+appWidgetId);
            }
        }
    }
    /**
     * Left empty; alarms and rows are removed widget by widget in onDeleted.
     */
    @Override
    public void onDisabled(Context context) {

    }
    /**
     * Undoes per-widget setup on a background thread: for each removed id it cancels the repeating
     * alarm and deletes the table row. super.onDeleted is called without waiting for the thread.
     */
    @Override
    public void onDeleted(final Context context,final  int[] appWidgetIds) {

        Thread deleteTask = new Thread(new Runnable() {
            @Override
            public void run() {
                for(int a=0; a<appWidgetIds.length; a++) {
                    // Must match the intent onEnabled scheduled in action, component and data URI,
                    // with request code 0, so that getBroadcast yields the same PendingIntent for
                    // cancel; extras take no part in the match.
                    Intent intent = new Intent(context, WidgetPrvdr.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetIds[a]});
                    intent.setData(Uri.withAppendedPath(Uri.parse(WidgetPrvdr.uriScheme + "://widget/id/"), String.valueOf(appWidgetIds[a])));
                    PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmMgr.cancel(pIntent);

                    WidgetDatabase delDatabase = new WidgetDatabase(context);
                    SQLiteDatabase dbDelete = delDatabase.getWritableDatabase();
                    // Removes this widget's row, so a later buildUpdate for the id finds no row
                    // and draws only the taps and the time.
                    dbDelete.delete(WidgetDatabase.userTable, WidgetDatabase.idColumn + " = " + appWidgetIds[a], null);
                    dbDelete.close();
                }
            }
        });
        deleteTask.start();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Only logs; nothing waits for this callback before play is called.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        System.out.println("onLoadComplete, sampleId = " + sampleId + ", status = " + status);
    }
}
