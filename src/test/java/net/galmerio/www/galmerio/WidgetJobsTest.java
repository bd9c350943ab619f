/*
 * Robolectric tests of the widget's life cycle: adding it, first configuration in
 * WidgetPrvdrConfigureActivity, reconfiguration in WidgetConfig, periodic updates through
 * WidgetPrvdr, taps and deletion. Each test judges the app by what it leaves behind: the widget's
 * database row read by row, the views the shadow AppWidgetManager renders, scheduled alarms,
 * posted notifications and played sounds. The app works on background threads, so every action
 * that may start one is followed by finishThreads before anything is asserted. setData changes the
 * site's figures between steps to make an update see new values.
 */
package net.galmerio.www.galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

public class WidgetJobsTest extends SiteHostTest {

    AppWidgetManager appWidgetManager() {
        return AppWidgetManager.getInstance(context);
    }

    /** Adds a widget as the launcher does; the host runs the provider's first onUpdate. */
    int addWidget() throws InterruptedException {
        // The shadow manager creates the widget and runs the provider's onUpdate. finishThreads
        // then waits for any thread that update starts.
        int id = shadowOf(appWidgetManager()).createWidget(WidgetPrvdr.class, R.layout.widget_prvdr);
        finishThreads();
        return id;
    }

    /** The configure screen that the host starts for a new widget, with these boxes ticked. */
    WidgetPrvdrConfigureActivity configureScreen(int id, String login, String password, int interval, int... clicks) {
        // The extra tells the screen which widget it configures. Each click toggles a view, so
        // clicking a box that is already checked would uncheck it.
        Intent intent = new Intent(context, WidgetPrvdrConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetPrvdrConfigureActivity activity = Robolectric.buildActivity(WidgetPrvdrConfigureActivity.class, intent).setup().get();
        for (int click : clicks) {
            activity.findViewById(click).performClick();
        }
        ((Spinner) activity.findViewById(R.id.update_value)).setSelection(interval);
        ((EditText) activity.findViewById(R.id.username)).setText(login);
        ((EditText) activity.findViewById(R.id.passw)).setText(password);
        return activity;
    }

    /** A widget configured with balance (sound on), messages and notifications, every 15 minutes. */
    int configuredWidget() throws InterruptedException {
        int id = addWidget();
        // Spinner position 4 is the 15-minute interval, as the first configuration test asserts.
        configureScreen(id, "ivan", "qwerty", 4, R.id.checkBox7, R.id.switch1, R.id.checkBox6, R.id.checkBox11)
                .findViewById(R.id.submit).performClick();
        finishThreads();
        return id;
    }

    ContentValues row(int id) {
        // Looks the row up by idColumn equal to the widget id and returns null when there is none;
        // tests use that null to prove nothing was stored. Each call opens and closes its own
        // connection.
        SQLiteDatabase db = new WidgetDatabase(context).getReadableDatabase();
        Cursor c = db.query(WidgetDatabase.userTable, null, WidgetDatabase.idColumn + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        ContentValues values = null;
        if (c.moveToFirst()) {
            values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
        }
        c.close();
        db.close();
        return values;
    }

    View shown(int id, int viewId) {
        // Inflates the widget's last RemoteViews so their text and visibility can be read.
        return shadowOf(appWidgetManager()).getViewFor(id).findViewById(viewId);
    }

    String text(int id, int viewId) {
        return ((TextView) shown(id, viewId)).getText().toString();
    }

    boolean visible(int id, int viewId) {
        return shown(id, viewId).getVisibility() == View.VISIBLE;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The update broadcast that the alarm and tvPressUpdate send, handled by a new provider as the host does. */
    WidgetPrvdr update(int id) throws InterruptedException {
        // A new provider per broadcast, as the host creates. It is returned so a test can inspect
        // the sounds its soundPool played.
        WidgetPrvdr provider = new WidgetPrvdr();
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        finishThreads();
        return provider;
    }

    @Test
    public void firstConfigurationStoresTheWidgetShowsItsFiguresAndSchedulesIt() throws Exception {
        int id = addWidget();
        WidgetPrvdrConfigureActivity activity = configureScreen(id, "ivan", "qwerty", 4, R.id.checkBox7, R.id.switch1, R.id.checkBox9, R.id.checkBox11);
        assertFalse(activity.findViewById(R.id.switch2).isEnabled());
        activity.findViewById(R.id.submit).performClick();
        finishThreads();

        ContentValues row = row(id);
        // Ticked choices are stored as 1 and unticked ones as 0. The interval column keeps the
        // spinner position 4, while the alarm below repeats every 15 × 60000 ms.
        assertEquals(1, (int) row.getAsInteger(WidgetDatabase.balanColumn));
        assertEquals(1, (int) row.getAsInteger(WidgetDatabase.sbalanColumn));
        assertEquals(1, (int) row.getAsInteger(WidgetDatabase.rtngColumn));
        assertEquals(0, (int) row.getAsInteger(WidgetDatabase.rBalanColumn));
        assertEquals(1, (int) row.getAsInteger(WidgetDatabase.soundColumn));
        assertEquals(4, (int) row.getAsInteger(WidgetDatabase.updateColumn));
        assertEquals("125.75", row.getAsString(WidgetDatabase.balanceColumn));
        assertEquals(32, row.getAsString(WidgetDatabase.secretColumn).length());

        assertEquals("Иван", text(id, R.id.Name));
        assertEquals("125.75", text(id, R.id.balance));
        assertEquals("250.5", text(id, R.id.reit));
        // rBalance and msgs were not ticked here, since checkBox9 was chosen in place of
        // checkBox6, so both stay hidden.
        assertFalse(visible(id, R.id.rBalance));
        assertFalse(visible(id, R.id.msgs));

        // The host keeps a newly added widget only when the screen returns RESULT_OK with the same
        // widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(15 * 60000, alarms().getScheduledAlarms().get(0).getIntervalMs());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goKeyConfiguresWithACyrillicLogin() throws Exception {
        int id = addWidget();
        // AuthClient expects the login with its UTF-8 bytes one per char, so a Cyrillic login
        // checks that conversion. The stored name is the account's name from the site, not the
        // typed login.
        WidgetPrvdrConfigureActivity activity = configureScreen(id, "мария", "пароль", 0, R.id.checkBox12);
        EditText password = activity.findViewById(R.id.passw);
        shadowOf(activity).setCurrentFocus(password);
        // The Go key on the password field must submit just like the button.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        finishThreads();

        assertEquals("Мария", row(id).getAsString(WidgetDatabase.nameColumn));
        assertTrue(visible(id, R.id.imageView25));
        // Spinner position 0 gives a 60000 ms repeat.
        assertEquals(60000, alarms().getScheduledAlarms().get(0).getIntervalMs());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoginsShowWhyAndStoreNothing() throws Exception {
        int id = addWidget();
        WidgetPrvdrConfigureActivity activity = configureScreen(id, "ivan", "wrong", 0, R.id.checkBox7);
        activity.findViewById(R.id.submit).performClick();
        finishThreads();
        // A not_found login shows an error dialog and writes the status into textView64. It stores
        // no row and leaves the screen open for another try.
        assertEquals("Ошибка пользователя", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(AuthClient.statusNotFound, ((TextView) activity.findViewById(R.id.textView64)).getText().toString());
        assertEquals(null, row(id));
        assertFalse(activity.isFinishing());

        // Makes the next captcha check fail, so a correct password still logs nothing in. The
        // screen shows a toast and dismisses its progress dialog.
        com.google.android.gms.safetynet.SafetyNetClient.failNextVerification(7);
        ((EditText) activity.findViewById(R.id.passw)).setText("qwerty");
        activity.findViewById(R.id.submit).performClick();
        finishThreads();
        assertEquals("Связь оборвалась", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(null, row(id));
    }

    @Test
    public void loginRunsOffTheMainThreadSoTheScreenAnswersAndStartsItOnce() throws Exception {
        int id = addWidget();
        WidgetPrvdrConfigureActivity activity = configureScreen(id, "ivan", "qwerty", 0, R.id.checkBox7);
        // The stub answers the login after 1500 ms with a complete answer, so post fills every
        // slot.
        siteAnswering("{\"status\":\"ok\",\"token\":\"t\",\"token_id\":\"i\",\"refresh\":\"r\",\"secret\":\"s\",\"user\":{\"name\":\"Иван\","
                + "\"rating\":\"1\",\"balr\":\"0\",\"balance\":\"5\",\"completions\":\"0\",\"messages\":\"0\",\"notread\":\"0\","
                + "\"icon\":\"0\",\"bonus\":\"0\",\"referrals\":\"0\"}}", "/api/login", 1500);
        activity.findViewById(R.id.submit).performClick();
        activity.worker.join();
        long started = System.nanoTime();
        // Running the main looper must take under a second while the slow login is still in
        // flight, which shows the request is not made on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.nanoTime() - started < 1_000_000_000L);
        assertTrue(activity.worker.isAlive());
        finishThreads();
        // The site sends balance "5" and the widget shows "5.00".
        assertEquals("5.00", text(id, R.id.balance));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionChecksGiveUpOnASiteThatDoesNotAnswer() throws Exception {
        WidgetPrvdrConfigureActivity configure = Robolectric.buildActivity(WidgetPrvdrConfigureActivity.class).setup().get();
        WidgetConfig reconfigure = Robolectric.buildActivity(WidgetConfig.class).setup().get();
        // Both configure screens must give up on a root path that stalls for 3 seconds and return
        // 3.
        siteAnswering("OK", "/", 3000);
        assertEquals(3, configure.checkConnection());
        assertEquals(3, reconfigure.checkConnection());
    }

    @Test
    public void emptyPasswordOrNoNetworkStartsNothing() throws Exception {
        int id = addWidget();
        WidgetPrvdrConfigureActivity activity = configureScreen(id, "ivan", "", 0);
        EditText password = activity.findViewById(R.id.passw);
        shadowOf(activity).setCurrentFocus(password);
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Введите данные для авторизации", ShadowToast.getTextOfLatestToast());
        // An empty password shows a toast and never starts the worker, which is still in the NEW
        // state. The offline case below must likewise start nothing.
        assertEquals(Thread.State.NEW, activity.worker.getState());

        online(false);
        password.setText("qwerty");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("Отсутствует интернет подключение", ShadowToast.getTextOfLatestToast());
        assertEquals(Thread.State.NEW, activity.worker.getState());
    }

    @Test
    public void reconfigurationRestoresAndSavesTheChoices() throws Exception {
        int id = configuredWidget();
        // The account's balr changes before the screen opens, so the save must fetch fresh figures
        // rather than reuse the stored ones.
        setData("account.1.balr", "20.50");
        Intent intent = new Intent(context, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfig screen = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox7)).isChecked());
        assertTrue(((android.widget.CompoundButton) screen.findViewById(R.id.switch1)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox11)).isChecked());
        assertEquals(4, ((Spinner) screen.findViewById(R.id.update_value)).getSelectedItemPosition());

        // Unticks balance, ticks balr and moves the spinner to position 6. After saving, the row
        // and the widget must follow these choices.
        screen.findViewById(R.id.checkBox7).performClick();
        screen.findViewById(R.id.checkBox8).performClick();
        ((Spinner) screen.findViewById(R.id.update_value)).setSelection(6);
        screen.findViewById(R.id.submit).performClick();
        finishThreads();

        ContentValues row = row(id);
        assertEquals(0, (int) row.getAsInteger(WidgetDatabase.balanColumn));
        assertEquals(0, (int) row.getAsInteger(WidgetDatabase.sbalanColumn));
        assertEquals(1, (int) row.getAsInteger(WidgetDatabase.rBalanColumn));
        assertEquals("20.50", row.getAsString(WidgetDatabase.balrColumn));
        assertEquals("20.50", text(id, R.id.rBalance));
        assertFalse(visible(id, R.id.balance));
        // Exactly one alarm remains after saving, now repeating every 60 × 60000 ms.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(60 * 60000, alarms().getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reconfigurationWithoutFreshFiguresShowsTheStoredOnes() throws Exception {
        int id = configuredWidget();
        // Every request now gets the non-JSON body "OK", so post hits a JSONException and returns
        // server_error. The widget must fall back to the figures already stored in its row.
        siteAnswering("OK", "", 0);
        Intent intent = new Intent(context, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfig screen = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
        screen.findViewById(R.id.checkBox9).performClick();
        screen.findViewById(R.id.submit).performClick();
        finishThreads();
        assertEquals("250.5", text(id, R.id.reit));
        assertEquals("125.75", text(id, R.id.balance));
        assertTrue(screen.isFinishing());

        SQLiteDatabase db = new WidgetDatabase(context).getWritableDatabase();
        // With no row left, the screen must still save the choices and finish. Balance, now
        // unticked, is hidden.
        db.delete(WidgetDatabase.userTable, null, null);
        db.close();
        screen = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
        screen.findViewById(R.id.checkBox7).performClick();
        screen.findViewById(R.id.submit).performClick();
        finishThreads();
        assertFalse(visible(id, R.id.balance));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateMarksNotifiesAndSoundsChangedFiguresOnly() throws Exception {
        int id = configuredWidget();
        // Balance and messages both change. Only textView61 is marked, the balance notification is
        // posted and the balance sound plays.
        setData("account.1.balance", "200.00");
        setData("account.1.messages", "1");
        WidgetPrvdr provider = update(id);

        assertTrue(visible(id, R.id.textView61));
        assertFalse(visible(id, R.id.textView134));
        assertEquals("200.00", text(id, R.id.balance));
        assertEquals("1", text(id, R.id.msgs));
        assertEquals("200.00", row(id).getAsString(WidgetDatabase.balanceColumn));
        assertEquals("Изменения в основном балансе", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(provider.soundPool).wasResourcePlayed(R.raw.apd));
    }

    @Test
    public void updateWithUnchangedFiguresMarksNothing() throws Exception {
        int id = configuredWidget();
        // With no figure changed, the update sets no marker, posts no notification and plays no
        // sound.
        WidgetPrvdr provider = update(id);
        assertFalse(visible(id, R.id.textView61));
        assertFalse(visible(id, R.id.textView134));
        assertEquals("125.75", text(id, R.id.balance));
        assertTrue(notifications().isEmpty());
        assertFalse(shadowOf(provider.soundPool).wasResourcePlayed(R.raw.apd));
    }

    @Test
    public void updateWithAnExpiredTokenStoresNewTokensAndStillFetches() throws Exception {
        // The configured tokens expire before the update. The update must store the refreshed
        // tokens and then fetch again with them, so the new balance still shows and is marked.
        setData("token.lifetime.ms", "300");
        int id = configuredWidget();
        String oldToken = row(id).getAsString(WidgetDatabase.tokenColumn);
        Thread.sleep(400);
        setData("token.lifetime.ms", "3600000");
        setData("account.1.balance", "300.00");
        update(id);

        assertNotEquals(oldToken, row(id).getAsString(WidgetDatabase.tokenColumn));
        assertEquals("300.00", text(id, R.id.balance));
        assertTrue(visible(id, R.id.textView61));
    }

    @Test
    public void countsThatAreNotNumbersShowAsSentAndCountAsNothing() throws Exception {
        // An empty completions count and a word as the messages count must be shown as sent and
        // never count as a change. Only the balance change marks and notifies.
        setData("account.1.completions", "");
        setData("account.1.messages", "нет");
        int id = configuredWidget();
        assertEquals("нет", text(id, R.id.msgs));
        setData("account.1.balance", "200.00");
        update(id);
        assertEquals("200.00", text(id, R.id.balance));
        assertTrue(visible(id, R.id.textView61));
        assertFalse(visible(id, R.id.textView134));
        assertFalse(notifications().isEmpty());

        Intent intent = new Intent(context, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfig screen = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
        // Ticking checkBox3 on reconfiguration must make the verif view appear.
        screen.findViewById(R.id.checkBox3).performClick();
        screen.findViewById(R.id.submit).performClick();
        finishThreads();
        assertTrue(visible(id, R.id.verif));

        // The enabled broadcast redraws from the stored row, which still holds the non-numeric
        // messages text.
        new WidgetPrvdr().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals("нет", text(id, R.id.msgs));
    }

    @Test
    public void signatureRetriesStartAfreshForEachWidgetAndEndWhenItIsGone() throws Exception {
        int gone = configuredWidget();
        int kept = configuredWidget();
        String[] login = new AuthClient().authenticate("ivan", "qwerty", "captcha");
        ContentValues rejected = new ContentValues();
        // Both widgets get a token id the site rejects, so the update thread has to retry.
        rejected.put(WidgetDatabase.tokenIdColumn, "rejected");
        SQLiteDatabase db = new WidgetDatabase(context).getWritableDatabase();
        db.update(WidgetDatabase.userTable, rejected, null, null);
        setData("account.1.balance", "200.00");
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        new WidgetPrvdr().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{gone, kept}));
        Thread update = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !earlier.contains(thread) && thread.getName().matches("Thread-\\d+")).findFirst().get();
        // Polls the update thread's stack until it is in a sleep, the wait between retries, before
        // changing any row.
        while (update.isAlive() && !List.of(update.getStackTrace()).toString().contains("sleep")) {
            Thread.sleep(10);
        }
        // Deleting one widget's row mid-retry must end its retries. Writing a fresh login into the
        // other row must let its next retry succeed, which shows the tokens are read again on
        // every attempt.
        db.delete(WidgetDatabase.userTable, WidgetDatabase.idColumn + " = ?", new String[]{String.valueOf(gone)});
        Thread.sleep(2000);
        ContentValues fresh = new ContentValues();
        fresh.put(WidgetDatabase.tokenColumn, login[1]);
        fresh.put(WidgetDatabase.tokenIdColumn, login[2]);
        fresh.put(WidgetDatabase.refreshColumn, login[3]);
        fresh.put(WidgetDatabase.secretColumn, login[4]);
        db.update(WidgetDatabase.userTable, fresh, WidgetDatabase.idColumn + " = ?", new String[]{String.valueOf(kept)});
        db.close();
        update.join(15000);
        // The thread must end within 15 seconds, with the kept widget showing the new balance.
        assertFalse(update.isAlive());
        assertEquals("200.00", text(kept, R.id.balance));
    }

    @Test
    public void enabledDrawsEverySavedWidgetAndSetsItsAlarm() throws Exception {
        int id = configuredWidget();
        SQLiteDatabase db = new WidgetDatabase(context).getWritableDatabase();
        ContentValues saved = new ContentValues();
        saved.put(WidgetDatabase.nameColumn, "Пётр");
        db.update(WidgetDatabase.userTable, saved, WidgetDatabase.idColumn + " = ?", new String[]{String.valueOf(id)});
        db.close();
        // The enabled broadcast draws each widget from its stored row, so the name edited directly
        // in the database appears. It also sets an alarm whose first trigger is already due.
        new WidgetPrvdr().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        assertEquals("Пётр", text(id, R.id.Name));
        assertEquals("125.75", text(id, R.id.balance));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(15 * 60000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime());
    }

    @Test
    public void tapOnTheWidgetClearsMarkersAndNotification() throws Exception {
        int id = configuredWidget();
        setData("account.1.balance", "200.00");
        update(id);
        assertTrue(visible(id, R.id.textView61));
        assertFalse(notifications().isEmpty());

        // A tap on the widget's root view must clear the change marker and remove its
        // notification.
        shown(id, R.id.widget).performClick();
        finishThreads();

        assertFalse(visible(id, R.id.textView61));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void deleteCancelsTheAlarmAndRemovesTheRow() throws Exception {
        int id = configuredWidget();
        // Deletion sends a single widget id and must remove that widget's row and cancel its
        // alarm.
        new WidgetPrvdr().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        finishThreads();
        assertEquals(null, row(id));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
