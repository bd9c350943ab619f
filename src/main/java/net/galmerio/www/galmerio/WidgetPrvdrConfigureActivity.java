/*
 * Signs a user in from a widget configuration screen, saves the chosen display and notification
 * settings for that widget in the local database, draws the widget's first layout and schedules
 * its periodic refresh. Check boxes and switches set up in onCreate write int flags into fields.
 * The submit button or the keyboard's GO action tests the network with checkConnection and starts
 * authRunnable on the worker thread. authRunnable asks SafetyNet for a reCAPTCHA token, and its
 * success callback starts a second thread that calls AuthClient.authenticate, fills a
 * ContentValues row from the returned array and the flags, builds RemoteViews, sets a repeating
 * alarm and then posts the status string to resultHandler on the main thread. onCreate must run
 * first, since it sets context, progressDialog, resultView and the listeners that the later steps
 * use.
 */
package net.galmerio.www.galmerio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The configuration screen for the {@link WidgetPrvdr WidgetPrvdr} AppWidget.
 */
public class WidgetPrvdrConfigureActivity extends Activity implements SoundPool.OnLoadCompleteListener{
    /**
     * Объявление переменных
                 */
    Context context;
    /**
     * Built in onCreate with the Widget_prepare string as its message; the click handlers, the
     * captcha callbacks and resultHandler all call it without a null check, so it must exist
     * before any auth thread starts.
     */
    ProgressDialog progressDialog;
    /**
     * Set by authRunnable from the login field after the byte re-encoding there (password likewise
     * from the password field), then passed to AuthClient.authenticate by the inner auth thread.
     */
    String username;
    String password;
    /**
     * Taken from the reCAPTCHA success response and kept in a field so the inner auth thread can
     * pass it to authenticate; authentication runs only when it is non-empty.
     */
    String captchaToken;
    /**
     * Given the GO-action listener in onCreate; authRunnable reads the same view again by its id.
     */
    EditText passwordField;
    /**
     * resultHandler makes this visible and puts the raw status string in it whenever the status is
     * not statusOk.
     */
    TextView resultView;
    /**
     * Each box except notifyCheckBox enables its paired switch when checked and disables and
     * clears it when unchecked; each box also writes its display flag, or notifyFlag.
     */
    private CheckBox verifCheckBox, msgsCheckBox, balanceCheckBox, rBalanceCheckBox, reitCheckBox, refsCheckBox,notifyCheckBox, appleCheckBox;
    /**
     * All start disabled in onCreate; their change listeners keep the matching *SwitchFlag fields
     * equal to their checked state.
     */
    private SwitchCompat verifSwitch, msgsSwitch, balanceSwitch, rBalanceSwitch, reitSwitch, refsSwitch, appleSwitch;
    /**
     * Starts as an unstarted Thread, so its state is NEW and the first tap passes the
     * NEW-or-TERMINATED guard; later the guard checks whichever thread was assigned last, first
     * the authRunnable thread, then the inner auth thread.
     */
    Thread worker = new Thread();
    /**
     * Display flags: 0 hides and 1 shows the matching widget field. They are written to the DB and
     * read while building the first layout. notifyFlag turns the widget's notifications on.
     */
    int balanceFlag=0, rBalanceFlag=0, verifFlag=0, reitFlag=0, refsFlag=0, msgsFlag=0, appleFlag=0, notifyFlag=0;
    /**
     * Sound flags, 0 or 1, one per switch. The user can turn one on only while its switch
     * is enabled, that is while the matching display box is checked.
     */
    int balanceSwitchFlag=0, rBalanceSwitchFlag=0, verifSwitchFlag=0, reitSwitchFlag=0, refsSwitchFlag=0, msgsSwitchFlag=0, appleSwitchFlag=0;

    /**
     * Probes connectivity in two steps and returns a code: 4 when the system reports no connected
     * active network, 3 when the network is up but the HTTP probe throws IOException, and 1 when
     * the probe completes. The click handlers call it on the main thread, which the StrictMode
     * policy set in onCreate permits. Any HTTP response, whatever its status, leaves the result at
     * 1, because only an exception lowers it.
     */
    public int checkConnection () { //Метод проверки подключения к интернету и вывода результата
        int result;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // sends that case to code 4.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Provisional value: it stays 1 unless the probe below throws.
            result = 1; //если сеть доступна
            try {
                // Plain HTTP request to a fixed public host; a redirect or an error status still
                // counts as a completed probe.
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com/").openConnection());
                urlc.setRequestProperty("User-Agent", "test");
                urlc.setRequestProperty("Connection", "close");
                // With 2000 ms allowed for connect and 2000 ms for read, one probe can hold the
                // calling thread for about 4 s before the IOException path sets 3.
                urlc.setConnectTimeout(2000); // мсек timeout
                urlc.setReadTimeout(2000);
                urlc.connect();
                // getResponseMessage sends the request and reads the status line, so a read
                // timeout shows up here as a SocketTimeoutException, which the IOException catch
                // handles.
                if (urlc.getResponseMessage() != null) {
                    System.out.println("W = " + urlc.getResponseMessage());
                } else {
                    System.out.println("W = " + urlc.getResponseMessage());
                }
                urlc.disconnect();
            } catch (IOException e) {
                Log.d("my_tag", "Ошибка проверки подключения к интернету", e);
                // Unknown host, refused connection and both timeouts are IOException subclasses,
                // so all of them end here as code 3.
                result = 3;
            }
        } else {
            // Either no active network or one that is not connected; no probe is made in this
            // case.
            result = 4;
        }
        return result;
    }
                /** 
                 * Runnable для запуска функции авторизации в отдельном потоке
                 */
    Runnable authRunnable = new Runnable() { // функция авторизации в отдельном потоке
        // Runs on the worker thread started from submit or the IME GO action. It reads the login
        // fields and the interval spinner, then requests a captcha token. Authentication, DB
        // storage, the first layout and the alarm all happen in a thread that the success callback
        // starts as the new worker, and only when the token is non-empty.
        @Override
        public void run() {
            // These views, like the spinner below, are read by id from the worker thread, and only
            // their current text and position are taken.
            EditText login = (EditText) findViewById(R.id.username);
            EditText pass = (EditText) findViewById(R.id.passw);
            String rus_login = login.getText().toString();
            String rus_pass = pass.getText().toString();
            try {
                // Each UTF-8 byte becomes one char. Cyrillic "д" (bytes 0xD0 0xB4) turns into the
                // two chars U+00D0 and U+00B4, while ASCII text stays unchanged. authenticate
                // therefore receives the UTF-8 bytes packed one per char.
                username = new String(rus_login.getBytes("UTF-8"), "ISO-8859-1");
                password = new String(rus_pass.getBytes("UTF-8"), "ISO-8859-1");
            } catch (final UnsupportedEncodingException e) {
                // Fallback keeps the typed text exactly as entered.
                username = rus_login;
                password = rus_pass;
                e.printStackTrace();
            }
            final Spinner spinner = (Spinner) findViewById(R.id.update_value); //получаем указатель на спиннер
            // pos is captured before the asynchronous captcha call. It is later stored as the
            // updateColumn value and used as the index into WidgetPrvdr.updateIntervals.
            final int pos = spinner.getSelectedItemPosition();
            // Listeners registered with the activity run on the main thread and are removed when
            // the activity stops, so neither callback runs after that point.
            SafetyNet.getClient(WidgetPrvdrConfigureActivity.this)
                    .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY") // от SafetyNet API
                    .addOnSuccessListener(WidgetPrvdrConfigureActivity.this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                            // The token is kept in a field so the inner auth thread can read it.
                            captchaToken = response.getTokenResult();
                            // An empty token skips authentication entirely, closes the progress
                            // dialog and shows the connection toast. No message reaches
                            // resultHandler in that case.
                            if (!captchaToken.isEmpty()) {
                                Toast.makeText(WidgetPrvdrConfigureActivity.this, "Капча пройдена", Toast.LENGTH_LONG).show();
                                System.out.println("Запускаю функцию авторизации");
                                // authenticate does network I/O and this callback runs on the main
                                // thread, so the work moves to a new thread. Assigning that thread
                                // to worker makes the submit guard track it.
                                worker = new Thread(new Runnable() { // авторизация в отдельном потоке
                                    @Override
                                    public void run() {
                                AuthClient wsClient = new AuthClient();
                                // values[0] is the status compared with the AuthClient constants;
                                // the other entries are strings that the code below places into
                                // columns and views by fixed index.
                                String[] values = wsClient.authenticate(username, password, captchaToken);  // Запускаем функцию авторизации
                                System.out.println("Собранные данные ====="+values[0]);
                                String status = values[0];
                                // Only statusOk leads to the database write, the layout and the
                                // alarm; any other status goes straight to the message at the end.
                                if (status.equals(AuthClient.statusOk)) {
                                    Intent intent = getIntent();
                                    Bundle extras = intent.getExtras();
                                    // With no extras, or no valid widget id, nothing is stored or
                                    // drawn. The status still goes to resultHandler, and an OK
                                    // status then finishes the activity with the RESULT_CANCELED
                                    // set in onCreate.
                                    if (extras != null) {
                                        int mAppWidgetId = extras.getInt(
                                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                AppWidgetManager.INVALID_APPWIDGET_ID);
                                        System.out.println("Заношу данные в БД");
                                        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                            ContentValues cv = new ContentValues(); //класс для хранения данных (для занесения их в БД)
                                            // idColumn holds the widget id and is the key that the
                                            // update below filters on.
                                            cv.put(WidgetDatabase.idColumn, mAppWidgetId);
                                            cv.put(WidgetDatabase.nameColumn, values[5]);
                                            cv.put(WidgetDatabase.passColumn, values[0]);
                                            cv.put(WidgetDatabase.tasksColumn, values[0]);
                                            cv.put(WidgetDatabase.testColumn, values[0]);
                                            cv.put(WidgetDatabase.serfingColumn, values[0]);
                                            cv.put(WidgetDatabase.lettersColumn, values[0]);
                                            // Indexes 1 to 4 fill the token, token id, refresh and
                                            // secret columns; 6 to 10 fill rating, reserve
                                            // balance, balance, verification and status; 12 to 14
                                            // fill icon, bonus and referrals.
                                            cv.put(WidgetDatabase.tokenColumn, values[1]);
                                            cv.put(WidgetDatabase.tokenIdColumn, values[2]);
                                            cv.put(WidgetDatabase.refreshColumn, values[3]);
                                            cv.put(WidgetDatabase.secretColumn, values[4]);
                                            cv.put(WidgetDatabase.ratingColumn, values[6]);
                                            cv.put(WidgetDatabase.balrColumn, values[7]);
                                            cv.put(WidgetDatabase.balanceColumn, values[8]);
                                            cv.put(WidgetDatabase.verifyColumn, values[9]);
                                            cv.put(WidgetDatabase.statusColumn, values[10]);
                                            cv.put(WidgetDatabase.iconColumn, values[12]);
                                            cv.put(WidgetDatabase.bonusColumn, values[13]);
                                            cv.put(WidgetDatabase.referalsColumn, values[14]);
                                            cv.put(WidgetDatabase.widgetIdColumn, values[0]);
                                            // Display flags are taken as they stood when this
                                            // thread ran, each 0 or 1.
                                            cv.put(WidgetDatabase.balanColumn, balanceFlag); // для определения отображения баланса
                                            cv.put(WidgetDatabase.rBalanColumn, rBalanceFlag); // для определения отображения резервного  баланса
                                            cv.put(WidgetDatabase.vrfyColumn, verifFlag); // для определения отображения верификации
                                            cv.put(WidgetDatabase.rtngColumn, reitFlag); // для определения отображения рейтинга
                                            cv.put(WidgetDatabase.rfrlsColumn, refsFlag); // для определения отображения рефералов
                                            cv.put(WidgetDatabase.msgsColumn, msgsFlag); // для определения отображения писем
                                            cv.put(WidgetDatabase.applColumn,appleFlag); // для определения отображения иконки apple
                                            // A sound flag can be 1 only where its display flag is
                                            // 1, because unchecking a box also clears its switch.
                                            cv.put(WidgetDatabase.sbalanColumn, balanceSwitchFlag); // для определения уведомления баланса
                                            cv.put(WidgetDatabase.srBalanColumn, rBalanceSwitchFlag); // для определения уведомления резервного баланса
                                            cv.put(WidgetDatabase.svrfyColumn, verifSwitchFlag); // для определения уведомления верификации
                                            cv.put(WidgetDatabase.srtngColumn, reitSwitchFlag); // для определения уведомления рейтинга
                                            cv.put(WidgetDatabase.srfrlsColumn, refsSwitchFlag); // для определения уведомления рефералов
                                            cv.put(WidgetDatabase.smsgsColumn, msgsSwitchFlag); // для определения уведомления писем
                                            cv.put(WidgetDatabase.sapplColumn,appleSwitchFlag); // для определения уведомления apple
                                            // soundColumn takes notifyFlag from notifyCheckBox
                                            // (checkBox11).
                                            cv.put(WidgetDatabase.soundColumn,notifyFlag);
                                            // Stores the spinner position, not the minutes; the
                                            // interval itself is looked up from
                                            // updateIntervals[pos] when the alarm is set below.
                                            cv.put(WidgetDatabase.updateColumn,pos);
                                            System.out.println("Назначение функций onClick на кнопки");
                                            // The first layout is built here from the
                                            // authentication result, so the widget shows data
                                            // before the first alarm fires.
                                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                                            RemoteViews widgetView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_prvdr); //даем виджету редактируемые элементы
                                            // Stamps the build time as 24-hour HH:mm, for example
                                            // 14:05, using the default locale.
                                            widgetView.setTextViewText(R.id.tvTime, new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
                                            Intent configintent = new Intent(context, WidgetConfig.class);
                                            configintent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                                            configintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                                            // Using mAppWidgetId as the request code keeps each
                                            // widget's configure PendingIntent distinct. With
                                            // flags 0, an existing matching PendingIntent is
                                            // reused unchanged.
                                            PendingIntent pIntentConf = PendingIntent.getActivity(context, mAppWidgetId, configintent, 0); //функция конфигурации каждой кнопки
                                            widgetView.setOnClickPendingIntent(R.id.tvPressConfig, pIntentConf);
                                            Intent intentUpdate = new Intent(context, WidgetPrvdr.class);
                                            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
                                            // Tapping tvPressUpdate broadcasts
                                            // ACTION_APPWIDGET_UPDATE for this id only; the
                                            // request code again keeps widgets apart.
                                            PendingIntent pIntentUpdate= PendingIntent.getBroadcast(context, mAppWidgetId, intentUpdate, 0);
                                            widgetView.setOnClickPendingIntent(R.id.tvPressUpdate, pIntentUpdate);
                                            WidgetDatabase dbHelper = new WidgetDatabase(getApplicationContext()); // класс рабты с БД
                                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                                            System.out.println("onClick назначен, обновляю БД");
                                            // insert adds a row for this widget.
                                            // SQLiteDatabase.insert returns -1 instead of throwing
                                            // when the row is rejected, so a constraint conflict
                                            // does not end the thread.
                                            db.insert(WidgetDatabase.userTable, null, cv);
                                            System.out.println("ВСТАВКА");
                                            // The id is an int, so it goes into the WHERE clause
                                            // unquoted, giving a clause that ends in =42 for
                                            // widget 42.
                                            String widgetIDFilter = WidgetDatabase.idColumn + "=" + mAppWidgetId;
                                            // Writes the same cv to every row whose idColumn
                                            // equals this id, so a row left from an earlier
                                            // configuration also ends up holding the new values.
                                            db.update(WidgetDatabase.userTable, cv, widgetIDFilter, null); //обновляем БД
                                            System.out.println("ЗАМЕНА");
                                            db.close();
                                            // cv is not read again; the layout code below uses
                                            // values and the flags directly.
                                            cv.clear();
                                            System.out.println("Вставка/замена произведена, БД закрыта, параметры CV очищены");
                                            // Each field below follows one pattern. Flag 0 hides
                                            // the number and its icon with GONE. Flag 1 shows
                                            // both, sets the text, and picks a bright or a gray
                                            // look from the value.
                                            if (balanceFlag == 0) { // говорим не показывать баланс
                                                widgetView.setViewVisibility(R.id.balance, View.GONE);
                                                widgetView.setViewVisibility(R.id.imageView27, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.balance, View.VISIBLE);
                                                widgetView.setViewVisibility(R.id.imageView27, View.VISIBLE);
                                                // values[8] must parse as a float. The ( flag wraps
                                                // negatives in parentheses, so 7.25 shows as 7.25
                                                // and -3.5 as (3.50). Locale.ENGLISH keeps the
                                                // decimal separator a dot.
                                                float balance = Float.parseFloat(values[8]);
                                                widgetView.setTextViewText(R.id.balance, String.format(Locale.ENGLISH, "%(.2f", balance));
                                                // Only a strictly positive balance gets the bright
                                                // icon and colour; 0.00 and negative balances are
                                                // gray.
                                                if (balance > 0) {
                                                    widgetView.setImageViewResource(R.id.imageView27, R.mipmap.ballan3);
                                                    widgetView.setTextColor(R.id.balance, Color.parseColor("#f3f7f2")); // устанавливаем цвет числа баланса
                                                } else {
                                                    widgetView.setImageViewResource(R.id.imageView27, R.mipmap.ballan);
                                                    widgetView.setTextColor(R.id.balance, Color.GRAY); // устанавливаем цвет числа баланса
                                                }
                                            }
                                            System.out.println("balan=" + balanceFlag + " values[8]=" + values[8]);
                                            if (rBalanceFlag == 0) { // говорим не показывать резервный баланс
                                                widgetView.setViewVisibility(R.id.rBalance, View.GONE);
                                                widgetView.setViewVisibility(R.id.imageView28, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.rBalance, View.VISIBLE);
                                                widgetView.setViewVisibility(R.id.imageView28, View.VISIBLE);
                                                // Same scheme as the balance, read from values[7];
                                                // the Float is unboxed for the comparison below.
                                                Float rBalance = Float.parseFloat(values[7]);
                                                widgetView.setTextViewText(R.id.rBalance, String.format(Locale.ENGLISH, "%(.2f", rBalance));
                                                if (rBalance > 0) {
                                                    widgetView.setImageViewResource(R.id.imageView28, R.mipmap.rballan3); // устанавливаем иконку
                                                    widgetView.setTextColor(R.id.rBalance, Color.parseColor("#f3f7f2")); // устанавливаем цвет числа баланса
                                                } else {
                                                    widgetView.setImageViewResource(R.id.imageView28, R.mipmap.rballan);
                                                    widgetView.setTextColor(R.id.rBalance, Color.GRAY); // устанавливаем цвет числа баланса
                                                }
                                            }
                                            System.out.println("rBalan=" + rBalanceFlag + " values[7]=" + values[7]);

                                            if (verifFlag == 0) { // говорим не показывать верификацию
                                                widgetView.setViewVisibility(R.id.verif, View.GONE);
                                                widgetView.setViewVisibility(R.id.imageView24, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.verif, View.VISIBLE);
                                                widgetView.setViewVisibility(R.id.imageView24, View.VISIBLE);
                                                // The verification text is shown as received. A
                                                // WidgetPrvdr.countOf result above 0 for that text
                                                // selects the bright style.
                                                widgetView.setTextViewText(R.id.verif, values[9]);
                                                if (WidgetPrvdr.countOf(values[9]) > 0) {
                                                    widgetView.setTextColor(R.id.verif, Color.parseColor("#f3f7f2")); // устанавливаем цвет числа верификации
                                                    widgetView.setImageViewResource(R.id.imageView24, R.mipmap.newdone3);
                                                } else {
                                                    widgetView.setImageViewResource(R.id.imageView24, R.mipmap.newdone2);
                                                    widgetView.setTextColor(R.id.verif, Color.GRAY); // устанавливаем цвет числа верификации
                                                }
                                            }
                                            System.out.println("vrfy=" + verifFlag + " values[9]=" + values[9]);

                                            if (reitFlag == 0) { // говорим не показывать рейтинг
                                                widgetView.setViewVisibility(R.id.reit, View.GONE);
                                                widgetView.setViewVisibility(R.id.imageView26, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.reit, View.VISIBLE);
                                                widgetView.setViewVisibility(R.id.imageView26, View.VISIBLE);
                                                // One decimal with the same parenthesis flag. For
                                                // example, 249.96 displays as 250.0, while the band
                                                // test below still uses 249.96 and picks repb.
                                                Float rating = Float.parseFloat(values[6]);
                                                widgetView.setTextViewText(R.id.reit, String.format(Locale.ENGLISH, "%(.1f", rating));
                                                // Icon bands: below 100, 100 up to below 300, 300 up
                                                // to below 500, and 500 and above. A rating of
                                                // exactly 300 falls in the third band.
                                                if (rating < 100) {
                                                    widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repg); // устанавливаем иконку
                                                } else {
                                                    if (rating < 300) {
                                                        widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repb); // устанавливаем иконку
                                                    } else {
                                                        if (rating < 500) {
                                                            widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repo); // устанавливаем иконку
                                                        } else {
                                                            widgetView.setImageViewResource(R.id.imageView26, R.mipmap.repr); // устанавливаем иконку
                                                        }
                                                    }
                                                }

                                            }
                                            System.out.println("rtng=" + reitFlag + " values[6]=" + values[6]);
                                            if (refsFlag == 0) { // говорим не показывать рефералы
                                                widgetView.setViewVisibility(R.id.rfrls, View.GONE);
                                                widgetView.setViewVisibility(R.id.imageView22, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.rfrls, View.VISIBLE);
                                                widgetView.setViewVisibility(R.id.imageView22, View.VISIBLE);
                                                // Referral count from values[14], styled by the same
                                                // countOf test.
                                                widgetView.setTextViewText(R.id.rfrls, values[14]);
                                                if (WidgetPrvdr.countOf(values[14]) > 0) {
                                                    widgetView.setImageViewResource(R.id.imageView22, R.mipmap.refs4);
                                                    widgetView.setTextColor(R.id.rfrls, Color.parseColor("#f3f7f2")); // устанавливаем цвет числа реферальной системы
                                                } else {
                                                    widgetView.setImageViewResource(R.id.imageView22, R.mipmap.refs2);
                                                    widgetView.setTextColor(R.id.rfrls, Color.GRAY); // устанавливаем цвет числа реферальной системы
                                                }
                                            }
                                            System.out.println("rfrls=" + refsFlag + " values[14]=" + values[14]);

                                            if (msgsFlag == 0) { // говорим не показывать письма
                                                widgetView.setViewVisibility(R.id.msgs, View.GONE);
                                                widgetView.setViewVisibility(R.id.imageView23, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.msgs, View.VISIBLE);
                                                widgetView.setViewVisibility(R.id.imageView23, View.VISIBLE);
                                                // The messages field shows values[10], the same
                                                // string stored in statusColumn.
                                                widgetView.setTextViewText(R.id.msgs, values[10]);
                                                if (WidgetPrvdr.countOf(values[10]) > 0) {
                                                    widgetView.setTextColor(R.id.msgs, Color.parseColor("#f3f7f2"));
                                                    widgetView.setImageViewResource(R.id.imageView23, R.mipmap.mail2); // устанавливаем иконку
                                                } else {
                                                    widgetView.setImageViewResource(R.id.imageView23, R.mipmap.mail); // устанавливаем иконку
                                                    widgetView.setTextColor(R.id.msgs, Color.GRAY); // устанавливаем цвет числа
                                                }
                                            }
                                            System.out.println("msgs=" + msgsFlag + " values[14]=" + values[10]);
                                            if (appleFlag == 0) { // говорим не показывать иконку apple
                                                widgetView.setViewVisibility(R.id.imageView25, View.GONE);
                                            } else {
                                                widgetView.setViewVisibility(R.id.imageView25, View.VISIBLE);
                                                // Here a countOf result of 0 selects apple2 and any
                                                // other result selects apple. The fields above
                                                // instead test for a result above 0.
                                                if (WidgetPrvdr.countOf(values[13]) == 0) // проверяем значение values[13]
                                                    widgetView.setImageViewResource(R.id.imageView25, R.mipmap.apple2); // если 0 - иконка без галочки
                                                else
                                                    widgetView.setImageViewResource(R.id.imageView25, R.mipmap.apple); // иконка с галочкой
                                            }
                                            // The name is written on every stored run, whatever
                                            // the flags say.
                                            widgetView.setTextViewText(R.id.Name, values[5]); //Записываем имя в клетку
                                            System.out.println("Запускаю Intent");
                                            // Pushes the complete RemoteViews, replacing any
                                            // layout the host showed for this id.
                                            appWidgetManager.updateAppWidget(mAppWidgetId, widgetView);
                                            Intent resultValue = new Intent();
                                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                                            // The host keeps a new widget only when the configure
                                            // activity returns RESULT_OK with EXTRA_APPWIDGET_ID.
                                            // onCreate set RESULT_CANCELED, so any other exit
                                            // drops the widget.
                                            setResult(RESULT_OK, resultValue);
                                            System.out.println("Настраиваю счетчики апдейтов");
                                            Intent updateIntent = new Intent(context, WidgetPrvdr.class);
                                            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
                                            // Intent.filterEquals ignores extras but compares
                                            // data. This per-widget URI therefore gives each id
                                            // its own PendingIntent even though every widget uses
                                            // request code 0, and FLAG_UPDATE_CURRENT refreshes
                                            // the extras of that one.
                                            updateIntent.setData(Uri.withAppendedPath(
                                                    Uri.parse(WidgetPrvdr.uriScheme + "://widget/id/"), String.valueOf(mAppWidgetId))); //подготовка intent к обновлению виджета
                                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                                                    0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT); //подготовка"ключа" для обновления виджета
                                            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                            // The first fire and the period are both
                                            // updateIntervals[pos] minutes times 60000 ms; a value
                                            // of 30 gives 1,800,000 ms. ELAPSED_REALTIME does not
                                            // wake the device, so a due alarm waits until the
                                            // device is awake. Setting an alarm again for the same
                                            // PendingIntent replaces the earlier one, so
                                            // reconfiguring a widget does not stack timers.
                                            am.setRepeating(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + WidgetPrvdr.updateIntervals[pos]*60000),
                                                    WidgetPrvdr.updateIntervals[pos]*60000, pendingIntent); // установка таймера для обновления с ключем обновления - pendingIntent
                                        }
                                    }
                                }
                                // Reached for every status, including OK and the no-widget-id
                                // case. resultHandler gets one message from this thread unless an
                                // exception ends the thread first.
                                Bundle bundle = new Bundle();
                                bundle.putString("RESULT", values[0]);
                                System.out.println("Витжет 7конфиг");
                           /* Отсылаем сообщение о результате авторизации */
                                Message msg = new Message();
                                msg.setData(bundle);
                                // Delivered to resultHandler on the main thread, where dialogs can
                                // be shown and finish can be called.
                                resultHandler.sendMessage(msg);
                                    }
                                });
                                worker.start();
                            } else {
                                // No auth thread was started, so this branch has to dismiss the
                                // dialog itself.
                                progressDialog.dismiss();
                                Toast.makeText(WidgetPrvdrConfigureActivity.this, "Связь оборвалась", Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .addOnFailureListener(WidgetPrvdrConfigureActivity.this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Exceptions of type ApiException show the
                            // fixed connection toast. Any other exception shows its own message.
                            progressDialog.dismiss();
                            if (e instanceof ApiException) {
                                Toast.makeText(WidgetPrvdrConfigureActivity.this, "Связь оборвалась", Toast.LENGTH_LONG).show();
                                ApiException apiException = (ApiException) e;
                                apiException.getStatusCode();
                            } else {
                                Toast.makeText(WidgetPrvdrConfigureActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    };

    /**
     * Created during field initialisation on the main thread, so the no-argument Handler binds to
     * the main Looper; messages sent from the auth thread are handled there.
     */
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message dismisses the progress dialog first, whatever its status.
            progressDialog.dismiss();
            // Uses the context field, which onCreate sets to this activity; an AlertDialog needs
            // an activity context to be shown.
            AlertDialog.Builder messageBox = new AlertDialog.Builder(WidgetPrvdrConfigureActivity.this.context);
            messageBox.setIcon(android.R.drawable.ic_dialog_alert);
            messageBox.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The status is compared with four AuthClient constants in turn. A status that matches
            // none of them gives a box with only the icon and the OK button, plus the raw text in
            // resultView.
            String result = msg.getData().getString("RESULT");
            System.out.println("Витжет 8конфиг (результат):" + msg.getData().getString("RESULT"));
            if (result.equals(AuthClient.statusNetwork)) {
                messageBox.setTitle("Ошибка сети");
                messageBox.setMessage("Попробуйте позже");
            }

            if (result.equals(AuthClient.statusNotFound)) {
                messageBox.setTitle("Ошибка пользователя");
                messageBox.setMessage("Проверьте имя пользователя");
            }

            if (result.equals(AuthClient.statusServer)) {
                messageBox.setTitle("Ошибка сервера");
                messageBox.setMessage("Попробуйте позже");
            }

            // On OK the activity finishes with the result set last: RESULT_OK when the widget was
            // stored, RESULT_CANCELED otherwise.
            if (result.equals(AuthClient.statusOk)) {
                WidgetPrvdrConfigureActivity.this.finish();
            } else {
                messageBox.show();
                // resultView shows the raw status string next to the dialog.
                WidgetPrvdrConfigureActivity.this.resultView.setVisibility(View.VISIBLE);
                WidgetPrvdrConfigureActivity.this.resultView.setText(msg.getData().getString("RESULT"));
            }

        }
    };


    /**
     * SoundPool load callback. It only logs the sample id and the load status, where a status of 0
     * means the sample loaded.
     */
    public void onLoadComplete(SoundPool soundPool, int sampleId,
                               int status) {
        System.out.println("onLoadComplete, sampleId = " + sampleId +", status = " + status);
    }

                /** 
                 * Функция создания activity  
                 */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.widget_prvdr_configure);
        // permitAll lifts the main-thread network check on versions after GINGERBREAD.
        // checkConnection depends on this, because the click handlers call it on the main thread.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // checkBox11 is notifyCheckBox and checkBox12 gates the apple switch.
        verifCheckBox= (CheckBox) findViewById(R.id.checkBox3); //находим указатели на элементы
        msgsCheckBox= (CheckBox) findViewById(R.id.checkBox6);
        balanceCheckBox= (CheckBox) findViewById(R.id.checkBox7);
        rBalanceCheckBox= (CheckBox) findViewById(R.id.checkBox8);
        reitCheckBox= (CheckBox) findViewById(R.id.checkBox9);
        refsCheckBox= (CheckBox) findViewById(R.id.checkBox10);
        notifyCheckBox= (CheckBox) findViewById(R.id.checkBox11);
        appleCheckBox= (CheckBox) findViewById(R.id.checkBox12);
        balanceSwitch = (SwitchCompat) findViewById(R.id.switch1);
        rBalanceSwitch = (SwitchCompat) findViewById(R.id.switch2);
        verifSwitch = (SwitchCompat) findViewById(R.id.switch3);
        reitSwitch = (SwitchCompat) findViewById(R.id.switch5);
        refsSwitch = (SwitchCompat) findViewById(R.id.switch6);
        msgsSwitch = (SwitchCompat) findViewById(R.id.switch4);
        appleSwitch = (SwitchCompat) findViewById(R.id.switch7);
        resultView = (TextView) findViewById(R.id.textView64);
        // Every switch starts disabled and stays unavailable until its check box is ticked.
        balanceSwitch.setEnabled(false);
        rBalanceSwitch.setEnabled(false); // выключаем switch
        verifSwitch.setEnabled(false);
        reitSwitch.setEnabled(false);
        refsSwitch.setEnabled(false);
        msgsSwitch.setEnabled(false);
        appleSwitch.setEnabled(false);
        System.out.println("Витжет 1конфиг");
        // resultHandler and the intents built in the auth thread use context, so it must be set
        // before any auth thread starts.
        context = this;
        // RESULT_CANCELED stays in place until a successful store, so leaving this screen in any
        // other way drops the widget.
        setResult(RESULT_CANCELED);
        progressDialog = new ProgressDialog(this);
        // Shown when an auth thread starts and dismissed in resultHandler or when the captcha fails.
        progressDialog.setMessage (getApplicationContext().getResources().getString(R.string.Widget_prepare));
        Button submit = (Button) findViewById(R.id.submit);
        balanceCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // onClick fires after the box has toggled, so isChecked already gives the new
                // state.
                if (((CheckBox) v).isChecked()) { // если поставили галочку на баланс - включаем возможность установить switch
                    balanceSwitch.setEnabled(true);
                    balanceFlag=1;
                } else {
                    balanceSwitch.setEnabled(false); // иначе - отключаем
                    // If the switch was on, setChecked(false) fires its change listener, which
                    // resets balanceSwitchFlag to 0.
                    balanceSwitch.setChecked(false);
                    balanceFlag=0;
                }
            }
        });
        // The reserve balance, verification, messages, rating and referral boxes below use the
        // same gating scheme.
        rBalanceCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) {
                    rBalanceSwitch.setEnabled(true);
                    rBalanceFlag=1;
                } else {
                    rBalanceSwitch.setEnabled(false);
                    rBalanceSwitch.setChecked(false);
                    rBalanceFlag=0;
                }
            }
        });
        verifCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) {
                    verifSwitch.setEnabled(true);
                    verifFlag=1;
                } else {
                    verifSwitch.setEnabled(false); // иначе - отключаем
                    verifSwitch.setChecked(false);
                    verifFlag=0;
                }
            }


        });
        msgsCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) {
                    msgsSwitch.setEnabled(true);
                    msgsFlag=1;
                } else {
                    msgsSwitch.setEnabled(false); // иначе - отключаем
                    msgsSwitch.setChecked(false);
                    msgsFlag=0;
                }
            }


        });
        reitCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) {
                    reitSwitch.setEnabled(true);
                    reitFlag=1;
                } else {
                    reitSwitch.setEnabled(false); // иначе - отключаем
                    reitSwitch.setChecked(false);
                    reitFlag=0;
                }
            }


        });
        refsCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) {
                    refsSwitch.setEnabled(true);
                    refsFlag=1;
                } else {
                    refsSwitch.setEnabled(false); // иначе - отключаем
                    refsSwitch.setChecked(false);
                    refsFlag=0;
                }
            }

        });
        // This box gates no switch. It only sets notifyFlag, which is stored in soundColumn.
        notifyCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) {
                    notifyFlag = 1;
                } else {
                    notifyFlag = 0;
                }
            }
        });


        // Same gating for the apple box, except that appleFlag is set before the switch changes
        // state.
        appleCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked()) { // если поставили галочку - включаем возможность установить switch
                    appleFlag = 1;
                    appleSwitch.setEnabled(true);
                } else {
                    appleSwitch.setEnabled(false); // иначе - отключаем
                    appleSwitch.setChecked(false);
                    appleFlag = 0;
                }
            }


        });

        // Each switch listener copies its checked state into a flag. It fires only on an actual
        // change, including the reset made by setChecked(false) in the box listeners.
        balanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { // это функции SwitchCompat для уведомлений
                if (isChecked) {
                    // The toggle is enabled
                    balanceSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    balanceSwitchFlag = 0;
                }
            }
        });

        rBalanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    rBalanceSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    rBalanceSwitchFlag = 0;
                }
            }
        });

        verifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    verifSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    verifSwitchFlag = 0;
                }
            }
        });

        reitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    reitSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    reitSwitchFlag = 0;
                }
            }
        });

        refsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    refsSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    refsSwitchFlag = 0;
                }
            }
        });

        msgsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    msgsSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    msgsSwitchFlag = 0;
                }
            }
        });

        appleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    appleSwitchFlag = 1;
                } else {
                    // The toggle is disabled
                    appleSwitchFlag = 0;
                }
            }
        });

        // This is the same view that authRunnable reads by R.id.passw.
        passwordField = (EditText)findViewById(R.id.passw);
        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() { // Если нажали кнопку ввод на клавиатуре
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only GO is handled; any other IME action returns false, so its default behaviour
                // applies.
                if (actionId == EditorInfo.IME_ACTION_GO) { //чек нажатие кнопку ввода
                    // An empty password shows a toast and starts nothing.
                    if (passwordField.getText().toString().equals("")) {
                        Toast toast = Toast.makeText(WidgetPrvdrConfigureActivity.this,"Введите данные для авторизации" , Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Auth starts only when the probe returns 1 and the previous worker has
                        // not started or has finished. A thread that is running, blocked or
                        // waiting blocks a second start.
                        if (checkConnection()==1 &&(worker.getState() == Thread.State.NEW || worker.getState() == Thread.State.TERMINATED)) {
                            worker = new Thread(authRunnable);
                            worker.start();// Запускаем функцию авторизации в отдельном потоке
                            // The dialog is shown right after the thread starts; it is dismissed
                            // later by resultHandler or by one of the captcha callbacks.
                            progressDialog.show();
                        }

                        // Each comparison calls checkConnection again, so each toast test uses a
                        // fresh probe rather than the one made for the guard above.
                        if (checkConnection()==2) Toast.makeText(WidgetPrvdrConfigureActivity.this, "Ошибка проверки подключения к интернету.\n" +
                                "Сервер проверки недоступен", Toast.LENGTH_LONG).show();
                        else
                        if (checkConnection()==3) Toast.makeText(WidgetPrvdrConfigureActivity.this, "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
                        else
                        if (checkConnection()==4) Toast.makeText(WidgetPrvdrConfigureActivity.this, "Отсутствует интернет подключение", Toast.LENGTH_LONG).show();
                    }
                    InputMethodManager manager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED open. handled is true
                    // for GO even when no thread started, so the IME does not apply its default action.
                    manager.hideSoftInputFromWindow(
                             WidgetPrvdrConfigureActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });


        // функция обработки нажатия на кнопку submit
        submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same guard and toast chain as the GO action, started from the submit button.
                    if (checkConnection()==1 && (worker.getState() == Thread.State.NEW || worker.getState() == Thread.State.TERMINATED)) {        //проверка состояния потока для избежания повторного запуска
                    worker =new Thread(authRunnable);
                    worker.start();// Запускаем функцию авторизации в отдельном потоке
                    progressDialog.show();
                }

                if (checkConnection()==2) Toast.makeText(WidgetPrvdrConfigureActivity.this, "Ошибка проверки подключения к интернету.\n" +
                        "Сервер проверки недоступен", Toast.LENGTH_LONG).show();
                else
                if (checkConnection()==3) Toast.makeText(WidgetPrvdrConfigureActivity.this, "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
                else
                if (checkConnection()==4) Toast.makeText(WidgetPrvdrConfigureActivity.this, "Отсутствует интернет подключение", Toast.LENGTH_LONG).show();
            }
        });
    }
}
