/*
 * Lets the user configure one home-screen app widget and then refreshes it: check boxes choose
 * which figures the widget shows, a switch beside each chosen figure sets a second per-figure
 * flag, and a spinner picks the refresh interval. onCreate loads the stored flags for the widget
 * id from WidgetDatabase into the int fields, sets the controls from them, and attaches listeners
 * that keep those fields in step with the user's clicks. The OK button runs checkConnection on the
 * UI thread and, when it returns 1, starts updateRunnable on workerThread. updateRunnable writes
 * the fields back to the widget's row and asks WidgetApiClient for fresh figures using the stored
 * tokens. It then saves tokens and figures, redraws the widget through RemoteViews, schedules a
 * repeating update alarm and finishes the activity.
 */
package net.galmerio.www.galmerio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts both the configuration screen and the save-and-refresh work. The int and String fields
 * below are the state shared between the UI listeners and updateRunnable on its worker thread. The
 * SoundPool.OnLoadCompleteListener interface is met by onLoadComplete at the end, which only logs.
 */
public class WidgetConfig extends Activity implements SoundPool.OnLoadCompleteListener {
    /**
     * One check box per widget item; checking one sets the matching xFlag to 1, and a flag of 1
     * makes updateRunnable draw that item. notifyCheck has no switch and drives only notifyFlag,
     * which is saved to soundColumn.
     */
    CheckBox verifCheck, balanceCheck, rBalanceCheck, ratingCheck, refsCheck, notifyCheck, appleCheck, msgsCheck;
    /**
     * Each switch is enabled only while its item's check box is checked. Its state is kept in the
     * matching xSwitchFlag and saved to the s-prefixed column; in this class that flag is only
     * saved and restored.
     */
    private SwitchCompat verifSwitch, msgsSwitch, balanceSwitch, rBalanceSwitch, appleSwitch, ratingSwitch, refsSwitch;

    TextView titleText;
    /**
     * Figure texts, either read from the widget's row or copied from a fetch result; the render
     * step in updateRunnable reads these fields, so they stay null when no row was found.
     */
    String nameText, balanceText, verifText, msgsText, ratingText, rBalanceText, refsText, appleText, iconText;
    Context context;
    /**
     * Starts as an unstarted placeholder so its state is NEW on the first OK press; the click
     * handler replaces it only when it is NEW or TERMINATED, so a press while a save is running
     * starts nothing.
     */
    Thread workerThread = new Thread();
    ProgressDialog progressDialog;
    /**
     * The listeners set each flag to 0 or 1, mirroring a control and its database column. All
     * start at 0, so with no stored row every item is unchecked, every switch is off and the
     * spinner sits at position 0. retryCount counts passes of the token retry loop in
     * updateRunnable.
     */
    int retryCount = 0 , spinnerPosition = 0,
            balanceFlag = 0, rBalanceFlag = 0, verifFlag = 0, ratingFlag = 0, refsFlag = 0, msgsFlag = 0, appleFlag = 0, notifyFlag = 0,
            balanceSwitchFlag = 0, rBalanceSwitchFlag = 0, verifSwitchFlag = 0, ratingSwitchFlag = 0, refsSwitchFlag = 0, msgsSwitchFlag = 0, appleSwitchFlag = 0;


    /**
     * Blocks the calling thread. It returns 1 when the request to google.com gets any response,
     * whether or not the response message is null. It returns 3 on an IOException, which includes
     * the 2 second connect and read timeouts, and 4 when there is no active connected network.
     */
    public int checkConnection(){
        // The active network is checked before any HTTP request is made, so an offline device
        // never waits on the timeouts.
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int result = 0;
        // isConnected is tested as well as null because a network can be active while still
        // connecting.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                URL url = new URL("http://www.google.com/");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // Connection: close asks the server not to keep the socket open, so disconnect
                // below releases it at once.
                urlc.setRequestProperty("User-Agent", "test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(2000); /* таймаут 2 сек. */
                urlc.setReadTimeout(2000);
                // connect and getResponseMessage together perform the whole request; a failure in
                // either, including a timeout, lands in the catch and gives 3.
                urlc.connect();
                if (urlc.getResponseMessage()==null){
                    result = 1;
                    String message = urlc.getResponseMessage();
                    System.out.println("W = " + message);
                }
                else
                {
                    String message = urlc.getResponseMessage();
                    System.out.println("W = " + message);
                    result = 1;

                }
                urlc.disconnect();

            } catch (IOException e) {
                Log.d("my_tag", "Ошибка проверки подключения к интернету", e);
                result = 3;
            }
        }else {result = 4;}
  return result;
    }




    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_prvdr_configure);
        // Permits every operation on the UI thread, network included; checkConnection is later
        // called from the OK button on this thread and makes an HTTP request there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        verifCheck = (CheckBox) findViewById(R.id.checkBox3);
        msgsCheck = (CheckBox) findViewById(R.id.checkBox6);
        balanceCheck = (CheckBox) findViewById(R.id.checkBox7);
        rBalanceCheck = (CheckBox) findViewById(R.id.checkBox8);
        ratingCheck = (CheckBox) findViewById(R.id.checkBox9);
        refsCheck = (CheckBox) findViewById(R.id.checkBox10);
        notifyCheck = (CheckBox) findViewById(R.id.checkBox11);
        appleCheck = (CheckBox) findViewById(R.id.checkBox12);

        // Switch ids do not follow the check box order: msgs, for example, pairs checkBox6 with
        // switch4, so match controls by field, not by id number.
        balanceSwitch = (SwitchCompat) findViewById(R.id.switch1);
        rBalanceSwitch = (SwitchCompat) findViewById(R.id.switch2);
        verifSwitch = (SwitchCompat) findViewById(R.id.switch3);
        ratingSwitch = (SwitchCompat) findViewById(R.id.switch5);
        refsSwitch = (SwitchCompat) findViewById(R.id.switch6);
        msgsSwitch = (SwitchCompat) findViewById(R.id.switch4);
        appleSwitch = (SwitchCompat) findViewById(R.id.switch7);

        LinearLayout authFieldsLayout = (LinearLayout) findViewById(R.id.outhfields);
        TextView loginLabel = (TextView) findViewById(R.id.textView129);
        // The login fields and their label are hidden; this screen never shows them.
        authFieldsLayout.setVisibility(View.GONE);
        loginLabel.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.textView64);
        // Every switch starts disabled; the blocks below re-enable one only when its item's stored
        // flag is 1.
        balanceSwitch.setEnabled(false);
        rBalanceSwitch.setEnabled(false);
        verifSwitch.setEnabled(false);
        ratingSwitch.setEnabled(false);
        refsSwitch.setEnabled(false);
        msgsSwitch.setEnabled(false);
        appleSwitch.setEnabled(false);

        System.out.println("Витжет конфиг чендж !!!!" );
        context = WidgetConfig.this;
        // Setting RESULT_CANCELED first means that leaving the screen without a finished save
        // reports cancel to the widget host, which under the app widget contract drops a newly
        // placed widget.
        setResult(RESULT_CANCELED);
        // Shown when the save thread starts and dismissed at the end of updateRunnable.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Сохраняю новые параметры");
        Button btnOk = (Button) findViewById(R.id.submit);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
        // getInt falls back to INVALID_APPWIDGET_ID when no id was passed; with that id, or with
        // no extras at all, the load is skipped and every field keeps its 0 default.
        int widgetid = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        System.out.println("Заношу данные в БД");
        if (widgetid == AppWidgetManager.INVALID_APPWIDGET_ID) {}else{

//        читаем данные виджета из БД
    ContentValues contentValues = new ContentValues();
     WidgetDatabase widgetDatabase = new WidgetDatabase(getApplicationContext());
     SQLiteDatabase db = widgetDatabase.getWritableDatabase();
     // Selects the row whose idColumn equals the widget id; the id is an int, so the concatenated
     // selection holds only digits. All 34 columns are requested, though only the flags and
     // updateColumn are read here.
     Cursor cursor = db.query(WidgetDatabase.userTable, new String[] {WidgetDatabase.tasksColumn, WidgetDatabase.testColumn, WidgetDatabase.updateColumn, WidgetDatabase.passColumn, WidgetDatabase.tokenColumn, WidgetDatabase.tokenIdColumn, WidgetDatabase.refreshColumn, WidgetDatabase.secretColumn, WidgetDatabase.nameColumn, WidgetDatabase.ratingColumn, WidgetDatabase.balrColumn, WidgetDatabase.balanceColumn, WidgetDatabase.verifyColumn, WidgetDatabase.statusColumn, WidgetDatabase.idColumn, WidgetDatabase.iconColumn, WidgetDatabase.bonusColumn, WidgetDatabase.referalsColumn, WidgetDatabase.widgetIdColumn, WidgetDatabase.balanColumn, WidgetDatabase.rBalanColumn , WidgetDatabase.vrfyColumn , WidgetDatabase.rtngColumn, WidgetDatabase.rfrlsColumn, WidgetDatabase.msgsColumn , WidgetDatabase.applColumn , WidgetDatabase.sbalanColumn , WidgetDatabase.srBalanColumn , WidgetDatabase.svrfyColumn , WidgetDatabase.srtngColumn , WidgetDatabase.srfrlsColumn , WidgetDatabase.smsgsColumn , WidgetDatabase.sapplColumn, WidgetDatabase.soundColumn }, WidgetDatabase.idColumn + " = " + String.valueOf(widgetid), null, null, null , null, null);

        System.out.println("Подключение (после настройки) БД завершено");
        // With no matching row every flag stays 0; otherwise only the first row is read.
        if (cursor.getCount() !=0){
       cursor.moveToFirst();
            // Columns are looked up by name with getColumnIndex, so their order in the projection
            // does not matter.
            balanceFlag = cursor.getInt(cursor.getColumnIndex(WidgetDatabase.balanColumn));
            rBalanceFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.rBalanColumn));
            verifFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.vrfyColumn));
            ratingFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.rtngColumn));
            refsFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.rfrlsColumn));
            msgsFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.msgsColumn));
            appleFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.applColumn));
            notifyFlag = cursor.getInt(cursor.getColumnIndex(WidgetDatabase.soundColumn));

            // The s-prefixed columns hold the switch states, one per item except notify.
            balanceSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.sbalanColumn));
            rBalanceSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.srBalanColumn));
            verifSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.svrfyColumn));
            ratingSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.srtngColumn));
            refsSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.srfrlsColumn));
            msgsSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.smsgsColumn));
            appleSwitchFlag =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.sapplColumn));

            // updateColumn holds the spinner position, not a time; updateRunnable later uses it as
            // an index into WidgetPrvdr.updateIntervals.
            spinnerPosition =  cursor.getInt(cursor.getColumnIndex(WidgetDatabase.updateColumn));
            System.out.println("БД для инициализации считано? данные присвоены");
            cursor.close();
           db.close();
     if (contentValues.size() != 0) {
        WidgetDatabase dbHelper = new WidgetDatabase(context);
        db = dbHelper.getWritableDatabase();
        // обновляем по id
        db.update(WidgetDatabase.userTable, contentValues, WidgetDatabase.idColumn + " = " + String.valueOf(widgetid), null);
        db.close();
        System.out.println("БД обновлена");
    }
}
else{
    cursor.close();
    db.close();
    System.out.println("Строка = 0 ");

} }  }
        ((Spinner) findViewById(R.id.update_value)).setSelection(spinnerPosition);
        // Each block below restores one item: check box from xFlag, switch enabled only when the
        // box is checked, and switch state from xSwitchFlag only in that case; with flag 0 the
        // switch is forced off and disabled. Example: balanceFlag 1 with balanceSwitchFlag 0 gives
        // a checked box and an enabled but off switch.
        if (balanceFlag==1){balanceCheck.setChecked(true);
        balanceSwitch.setEnabled(true);
            if ( balanceSwitchFlag==1){
                balanceSwitch.setChecked(true);
            }else{                balanceSwitch.setChecked(false);}
        }else{balanceCheck.setChecked(false); balanceSwitch.setEnabled(false); balanceSwitch.setChecked(false);}

        if (rBalanceFlag==1){rBalanceCheck.setChecked(true);
        rBalanceSwitch.setEnabled(true);
            if ( rBalanceSwitchFlag==1){
                rBalanceSwitch.setChecked(true);
            }else{                rBalanceSwitch.setChecked(false);}
        }else{rBalanceCheck.setChecked(false); rBalanceSwitch.setEnabled(false);rBalanceSwitch.setChecked(false);}

        if (verifFlag==1){verifCheck.setChecked(true);verifSwitch.setEnabled(true);
            if ( verifSwitchFlag==1){
                verifSwitch.setChecked(true);
            }else{                verifSwitch.setChecked(false);}
        }else{verifCheck.setChecked(false); verifSwitch.setEnabled(false);verifSwitch.setChecked(false);}

        if (msgsFlag==1){msgsCheck.setChecked(true); msgsSwitch.setEnabled(true);
            if ( msgsSwitchFlag==1){
                msgsSwitch.setChecked(true);
            }else{                msgsSwitch.setChecked(false);}
        }
        else{msgsCheck.setChecked(false); msgsSwitch.setEnabled(false); msgsSwitch.setChecked(false);}


        if (ratingFlag==1){ratingCheck.setChecked(true); ratingSwitch.setEnabled(true);
            if ( ratingSwitchFlag==1){
                ratingSwitch.setChecked(true);
            }else{                ratingSwitch.setChecked(false);}
        }
        else{ratingCheck.setChecked(false); ratingSwitch.setEnabled(false); ratingSwitch.setChecked(false);}

        if (refsFlag==1){refsCheck.setChecked(true); refsSwitch.setEnabled(true);
            if ( refsSwitchFlag==1){
                refsSwitch.setChecked(true);
            }else{                refsSwitch.setChecked(false);}
        }
        else{refsCheck.setChecked(false); refsSwitch.setEnabled(false); refsSwitch.setChecked(false);}

        // notifyCheck stands alone, with no paired switch to enable.
        if (notifyFlag==1){notifyCheck.setChecked(true);}else{notifyCheck.setChecked(false); }

        if (appleFlag==1){appleCheck.setChecked(true);appleSwitch.setEnabled(true);
            if ( appleSwitchFlag==1){
                appleSwitch.setChecked(true);
            }else{                appleSwitch.setChecked(false);}
        }
        else{appleCheck.setChecked(false); appleSwitch.setEnabled(false); appleSwitch.setChecked(false);}


        // Check box listeners use OnClickListener, which fires on user clicks but not on
        // setChecked. Checking an item enables its switch but leaves it off; unchecking disables
        // and clears the switch and zeroes both of the item's flags, so a hidden item is saved
        // with its switch off.
        balanceCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {balanceFlag = 1; balanceSwitch.setEnabled(true);}else{balanceSwitch.setEnabled(false);balanceSwitch.setChecked(false); balanceFlag = 0; balanceSwitchFlag = 0;}
            }
        });
        rBalanceCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked)  {rBalanceSwitch.setEnabled(true);rBalanceFlag = 1;}else{rBalanceSwitch.setEnabled(false);rBalanceSwitch.setChecked(false);rBalanceFlag = 0; rBalanceSwitchFlag = 0;}
            }
        });
        verifCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {verifSwitch.setEnabled(true); verifFlag = 1;}else
                {verifSwitch.setEnabled(false); verifSwitch.setChecked(false);verifFlag = 0; verifSwitchFlag = 0;}
            }
        });
        msgsCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {msgsSwitch.setEnabled(true); msgsFlag = 1;}else{msgsSwitch.setEnabled(false);msgsSwitch.setChecked(false);msgsFlag = 0; msgsSwitchFlag = 0;}
            }
        });
        ratingCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {ratingSwitch.setEnabled(true); ratingFlag = 1;}else{ratingSwitch.setEnabled(false);ratingSwitch.setChecked(false);ratingFlag = 0; ratingSwitchFlag = 0;}
            }
        });
        refsCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {refsSwitch.setEnabled(true); refsFlag = 1;}else{refsSwitch.setEnabled(false);refsSwitch.setChecked(false);refsFlag = 0; refsSwitchFlag = 0;}
            }
        });
        notifyCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {notifyFlag = 1; }else{notifyFlag = 0;}
            }
        });
        appleCheck.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {appleFlag = 1; appleSwitch.setEnabled(true);}else{appleSwitch.setEnabled(false); appleSwitch.setChecked(false);appleFlag = 0; appleSwitchFlag = 0;}
            }
        });

        // Switch listeners fire on every change, including setChecked(false) from the check box
        // handlers above, so each switch flag follows its switch from here on.
        balanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { balanceSwitchFlag = 1;
                } else {                               balanceSwitchFlag = 0;
                }
            }
        });
        rBalanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { rBalanceSwitchFlag = 1;
                } else {                               rBalanceSwitchFlag = 0;
                }
            }
        });
        verifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { verifSwitchFlag = 1;
                } else {  verifSwitchFlag = 0;
                }
            }
        });
        ratingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { ratingSwitchFlag = 1;
                } else {  ratingSwitchFlag = 0;
                }
            }
        });
        refsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { refsSwitchFlag = 1;
                } else {  refsSwitchFlag = 0;
                }
            }
        });
        msgsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { msgsSwitchFlag = 1;
                } else {  msgsSwitchFlag = 0;
                }
            }
        });
        appleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { appleSwitchFlag = 1;
                } else {  appleSwitchFlag = 0;
                }
            }
        });



// Saves only when checkConnection returns 1. The network test runs here on the UI thread, which
// the thread policy set in onCreate allows, while the database and server work goes to
// workerThread.
btnOk.setOnClickListener(new View.OnClickListener(){
public void onClick(View v) {
    if (checkConnection()==1) {

        // NEW covers the first press and TERMINATED a finished earlier run; any other state means
        // a save is still in progress and the press is ignored.
        if (workerThread.getState() == Thread.State.NEW || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new Thread(updateRunnable);
            workerThread.start();
            // The dialog stays up until updateRunnable dismisses it just before finish.
            progressDialog.show();
        }
    }if (checkConnection()==2) {  Toast toast = Toast.makeText(WidgetConfig.this,
            "Ошибка проверки подключения к интернету.\nСервер проверки недоступен", Toast.LENGTH_LONG);
        toast.show();}
    else if (checkConnection()==3) {Toast toast = Toast.makeText(WidgetConfig.this,
            "Ошибка соединения с сервером", Toast.LENGTH_LONG);
        toast.show();}
    else if (checkConnection()==4) {    Toast toast = Toast.makeText(WidgetConfig.this,
            "Отсутствует интернет подключение", Toast.LENGTH_LONG);
        toast.show();}


    }
    });
    }
    /**
     * Runs on workerThread. It saves the current flags, reads the row back for tokens and stored
     * figures, fetches fresh figures with up to two kinds of retry, writes tokens and figures,
     * redraws the widget and schedules its periodic refresh. The render step must come after the
     * fetch because it reads the text fields the fetch step fills.
     */
    Runnable updateRunnable = new Runnable() {
@Override
public void run() {
        // The spinner position is read first; it is saved to updateColumn and later indexes
        // WidgetPrvdr.updateIntervals for the alarm period.
        int position = ((Spinner) findViewById(R.id.update_value)).getSelectedItemPosition();
        Intent intent = getIntent();
        // извлекаем ID конфигурируемого виджета
        Bundle extras = intent.getExtras();
        if (extras != null) {
        int widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        System.out.println("Заношу данные в БД");
        // With an invalid id nothing is saved, fetched, drawn or scheduled.
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {}else{
        ContentValues cv = new ContentValues();
        // Every setting goes into one ContentValues, the id included. update only changes an
        // existing row for this widget; when no row exists it changes nothing and creates none.
        cv.put(WidgetDatabase.idColumn, widgetID);
        cv.put(WidgetDatabase.balanColumn, balanceFlag);
        cv.put(WidgetDatabase.rBalanColumn, rBalanceFlag);
        cv.put(WidgetDatabase.vrfyColumn, verifFlag);
        cv.put(WidgetDatabase.rtngColumn, ratingFlag);
        cv.put(WidgetDatabase.rfrlsColumn, refsFlag);
        cv.put(WidgetDatabase.msgsColumn, msgsFlag);
        cv.put(WidgetDatabase.applColumn, appleFlag);
        cv.put(WidgetDatabase.sbalanColumn, balanceSwitchFlag);
        cv.put(WidgetDatabase.srBalanColumn, rBalanceSwitchFlag);
        cv.put(WidgetDatabase.svrfyColumn, verifSwitchFlag);
        cv.put(WidgetDatabase.srtngColumn, ratingSwitchFlag);
        cv.put(WidgetDatabase.srfrlsColumn, refsSwitchFlag);
        cv.put(WidgetDatabase.smsgsColumn, msgsSwitchFlag);
        cv.put(WidgetDatabase.sapplColumn, appleSwitchFlag);
        cv.put(WidgetDatabase.soundColumn, notifyFlag);
        cv.put(WidgetDatabase.updateColumn, position);

        WidgetDatabase widgetDatabase = new WidgetDatabase(getApplicationContext());
        SQLiteDatabase db = widgetDatabase.getWritableDatabase();
        System.out.println("onClick назначен, обновляю БД");
        String where = WidgetDatabase.idColumn + "=" + widgetID;
        db.update(WidgetDatabase.userTable, cv, where, null);
        System.out.println("ЗАМЕНА");
        // cv is emptied here so that the same object can carry the token and figure columns
        // written at the end.
        cv.clear();
        System.out.println("Вставка/замена произведена, БД закрыта, параметры CV очищены");
        cv.clear();


        // progressDialog belongs to the UI thread, so its message is changed through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Обновляю параметры");
            }
        });
        // Reads the same row back for its tokens and its last stored figures.
        Cursor cursor = db.query(WidgetDatabase.userTable, new String[] {WidgetDatabase.tasksColumn, WidgetDatabase.testColumn, WidgetDatabase.updateColumn, WidgetDatabase.passColumn, WidgetDatabase.tokenColumn, WidgetDatabase.tokenIdColumn, WidgetDatabase.refreshColumn, WidgetDatabase.secretColumn, WidgetDatabase.nameColumn, WidgetDatabase.ratingColumn, WidgetDatabase.balrColumn, WidgetDatabase.balanceColumn, WidgetDatabase.verifyColumn, WidgetDatabase.statusColumn, WidgetDatabase.idColumn, WidgetDatabase.iconColumn, WidgetDatabase.bonusColumn, WidgetDatabase.referalsColumn, WidgetDatabase.widgetIdColumn, WidgetDatabase.balanColumn, WidgetDatabase.rBalanColumn , WidgetDatabase.vrfyColumn , WidgetDatabase.rtngColumn, WidgetDatabase.rfrlsColumn, WidgetDatabase.msgsColumn , WidgetDatabase.applColumn , WidgetDatabase.sbalanColumn , WidgetDatabase.srBalanColumn , WidgetDatabase.svrfyColumn , WidgetDatabase.srtngColumn , WidgetDatabase.srfrlsColumn , WidgetDatabase.smsgsColumn , WidgetDatabase.sapplColumn, WidgetDatabase.soundColumn }, WidgetDatabase.idColumn + " = " + String.valueOf(widgetID), null, null, null, null, null);
        System.out.println("Подключение (после настройки) БД завершено");
        // Everything from the fetch to the database write runs only when the row exists; with no
        // row the widget is still drawn below from whatever the text fields hold.
        if (cursor.getCount() !=0){
        cursor.moveToFirst();
        // The four token strings are passed to the first fetch exactly as stored.
        String token =  cursor.getString(cursor.getColumnIndex(WidgetDatabase.tokenColumn));
        String tokenID = cursor.getString(cursor.getColumnIndex(WidgetDatabase.tokenIdColumn));
        String refresh =  cursor.getString(cursor.getColumnIndex(WidgetDatabase.refreshColumn));
        String secret = cursor.getString(cursor.getColumnIndex(WidgetDatabase.secretColumn));
        // The stored figures stand until a fetch brings new ones.
        nameText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.nameColumn));
        ratingText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.ratingColumn));
        rBalanceText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.balrColumn));
        balanceText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.balanceColumn));
        verifText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.verifyColumn));
        msgsText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.statusColumn));
        iconText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.iconColumn));
        appleText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.bonusColumn));
        refsText = cursor.getString(cursor.getColumnIndex(WidgetDatabase.referalsColumn));
        System.out.println("БД считано");
        // fetchWidgetData returns a string array: index 0 is a status, indexes 1 to 4 are the
        // token set to keep, and the indexes from 5 up carry the figures copied below.
        String [] values = new WidgetApiClient().fetchWidgetData(token, tokenID, refresh, secret);
           // Тут я проверяю авторизацию и авторизовываю если не получилось

        if (values[0].equals(WidgetApiClient.STATUS_REFRESH)){ // если токен просрочен, повторяю запрос с новыми токенами
            System.out.println("Токены обновлены. Начинаю обновление данных");

            // Only one refresh round is made: the tokens returned in values[1] to values[4] go
            // straight into a second fetch, whose result replaces values.
            values = new WidgetApiClient().fetchWidgetData(values[1], values[2], values[3], values [4]);
        }

        // Если не получилось авторизоваться, то запускается while, в котором перечитываю токены из БД и авторизую заново

        if (values[0].equals(WidgetApiClient.STATUS_NO_SAVE)){
            // STATUS_NO_SAVE starts a wait-and-retry loop: each pass sleeps one second, rereads
            // the four tokens from the widget's row and fetches again with them.
            System.out.println("Ошибка авторизации: неверная подпись. Пытаюсь исправить");
            // At most nine passes run. A STATUS_OK result or a missing row sets retryCount to 9 to
            // leave at once, and an interrupted sleep still counts as a pass. Example: failing
            // every time from 0 gives nine fetches spread over at least nine seconds.
            while (retryCount<9 ){      // не более 9 попыток
                System.out.println("Попытка = " + retryCount);try {
                    System.out.println("Жду пока в БД сохранятся новые токены");
                    Thread.sleep(1000);
                    WidgetDatabase widgetdbHelper = new WidgetDatabase(context);
                    SQLiteDatabase dbRead = widgetdbHelper.getReadableDatabase();
                    Cursor c =  db.query(WidgetDatabase.userTable, new String[] {WidgetDatabase.tasksColumn, WidgetDatabase.testColumn, WidgetDatabase.updateColumn, WidgetDatabase.passColumn, WidgetDatabase.tokenColumn, WidgetDatabase.tokenIdColumn, WidgetDatabase.refreshColumn, WidgetDatabase.secretColumn, WidgetDatabase.nameColumn, WidgetDatabase.ratingColumn, WidgetDatabase.balrColumn, WidgetDatabase.balanceColumn, WidgetDatabase.verifyColumn, WidgetDatabase.statusColumn, WidgetDatabase.idColumn, WidgetDatabase.iconColumn, WidgetDatabase.bonusColumn, WidgetDatabase.referalsColumn, WidgetDatabase.widgetIdColumn, WidgetDatabase.balanColumn, WidgetDatabase.rBalanColumn , WidgetDatabase.vrfyColumn , WidgetDatabase.rtngColumn, WidgetDatabase.rfrlsColumn, WidgetDatabase.msgsColumn , WidgetDatabase.applColumn , WidgetDatabase.sbalanColumn , WidgetDatabase.srBalanColumn , WidgetDatabase.svrfyColumn , WidgetDatabase.srtngColumn , WidgetDatabase.srfrlsColumn , WidgetDatabase.smsgsColumn , WidgetDatabase.sapplColumn, WidgetDatabase.soundColumn }, WidgetDatabase.idColumn + " = " + String.valueOf(widgetID), null, null, null, null, null);
                    System.out.println("Подключение БД завершено");
                    if (c.getCount() !=0){
                        c.moveToFirst();
                        token =  c.getString(c.getColumnIndex(WidgetDatabase.tokenColumn));
                        tokenID = c.getString(c.getColumnIndex(WidgetDatabase.tokenIdColumn));
                        refresh =  c.getString(c.getColumnIndex(WidgetDatabase.refreshColumn));
                        secret = c.getString(c.getColumnIndex(WidgetDatabase.secretColumn));

                        values = new WidgetApiClient().fetchWidgetData(token, tokenID, refresh, secret);
                        if (values[0].equals(WidgetApiClient.STATUS_OK)) {
                            retryCount = 9;}
                        else        retryCount++;
                        c.close();          // Курсор закрываю
                        dbRead.close();        // БД закрываю
                    }else{
                        // No row: the widget is gone, so the loop ends.
                        retryCount = 9;
                        c.close();
                        dbRead.close();
                        System.out.println("Ошибка стрроки ");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retryCount++;              //+1 попытка
                }
            }
        }

        // The token set from the final fetch result is written back whatever its status, so the
        // row ends up holding those four values.
        cv.put(WidgetDatabase.tokenColumn, values[1]);
        cv.put(WidgetDatabase.tokenIdColumn, values[2]);
        cv.put(WidgetDatabase.refreshColumn, values[3]);
        cv.put(WidgetDatabase.secretColumn, values[4]);
        System.out.println( "WidgetToAPIapd.RESULT_OK-" + WidgetApiClient.STATUS_OK);
        // With any other status, the text fields keep the stored figures read above. With no row
        // they stay null: the balances and the rating are hidden, and a count shows empty.
        if (values[0].equals(WidgetApiClient.STATUS_OK )) {             // Если ошибки не вышло, то начинаю вносить нужные данные в соответствующие переменные
            System.out.println("Присваиваю переменным новые данные");
            // The field order here follows the array layout of fetchWidgetData, so any change to
            // that layout must be matched here and in the column writes below.
            nameText = values[5];
            ratingText = values[6];
            rBalanceText = values[7];
            balanceText = values[8];
            verifText = values[9];
            msgsText = values[10];
            iconText = values[12];
            appleText = values[13];
            refsText = values[14];
            // The column names do not match the field names: msgsText goes to statusColumn,
            // appleText to bonusColumn and refsText to referalsColumn.
            // Anything reading those columns must use this mapping.
            cv.put(WidgetDatabase.nameColumn, nameText);
            cv.put(WidgetDatabase.ratingColumn, ratingText);
            cv.put(WidgetDatabase.balrColumn, rBalanceText);
            cv.put(WidgetDatabase.balanceColumn, balanceText);
            cv.put(WidgetDatabase.verifyColumn, verifText);
            cv.put(WidgetDatabase.statusColumn, msgsText);
            cv.put(WidgetDatabase.iconColumn, iconText);
            cv.put(WidgetDatabase.bonusColumn, appleText);
            cv.put(WidgetDatabase.referalsColumn, refsText);
        }       // закрыл данные обновления
        // Закрываю подключение БД
        cursor.close();
        db.close();
        //Открываю соединение с БД чтобы записать данные...
        if (cv.size()!=0) {
            // cv holds the four token columns and, on STATUS_OK, the nine figure columns as well;
            // all of them are written to the widget's row in one update.
            WidgetDatabase widgetdbHelper = new WidgetDatabase(context);
            SQLiteDatabase dbWrite = widgetdbHelper.getWritableDatabase();
            // обновляем по id
            dbWrite.update(WidgetDatabase.userTable, cv, WidgetDatabase.idColumn + " = " + String.valueOf(widgetID), null);
            dbWrite.close();
            System.out.println("БД обновлена");
        }}
        else{
        // No row: both handles are closed and nothing is written, but the widget is still drawn
        // and its alarm set below.
        cursor.close();
        db.close();
        System.out.println("Строка = 0 ");

        }

//        обновляю виджет
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfig.this.getApplicationContext());
        // A fresh RemoteViews passed to updateAppWidget replaces the widget's whole layout, so
        // each item's visibility, text, colour and icon is set here on every run.
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_prvdr);
        System.out.println("Вывожу данные " );
        views.setTextViewText(R.id.Name, nameText);
            // Balance and rating are hidden when their flag is 0 or their text is null, which
            // keeps null away from Float.parseFloat; the count items further down test only their
            // flag.
            if (balanceFlag==0 || balanceText==null) { views.setViewVisibility(R.id.balance, View.GONE);
                views.setViewVisibility(R.id.imageView27, View.GONE);}
            else{
                views.setViewVisibility(R.id.balance, View.VISIBLE);
                views.setViewVisibility(R.id.imageView27, View.VISIBLE);
                // Needs balanceText to be a number string.
                // Locale.ENGLISH forces a dot as the decimal separator, and "%(" puts negatives in
                // parentheses: 12.3 gives "12.30" and -3.5 gives "(3.50)".
                float balan = Float.parseFloat(balanceText); // делаем из текста числовое значение, форматирую и потом присваиваю
                views.setTextViewText(R.id.balance, String.format(Locale.ENGLISH, "%(.2f", balan));

                // A balance above zero gets the bright icon and near-white text; zero or a
                // negative gets the other icon and gray. Example: 0 shows "0.00" in gray.
                if (balan > 0) {
                    views.setImageViewResource(R.id.imageView27, R.mipmap.ballan3);
                    views.setTextColor(R.id.balance, Color.parseColor("#f3f7f2")); }
                else{
                    views.setImageViewResource(R.id.imageView27, R.mipmap.ballan);
                    views.setTextColor(R.id.balance, Color.GRAY);}
                } System.out.println("balan=" + balanceFlag  + " values[8]=" + balanceText);
            // Same rules as the balance: 7.5 shows "7.50" bright, and -2 shows "(2.00)" in gray.
            if (rBalanceFlag==0 || rBalanceText==null) {views.setViewVisibility(R.id.rBalance, View.GONE);
                views.setViewVisibility(R.id.imageView28, View.GONE);}
            else{
                views.setViewVisibility(R.id.rBalance, View.VISIBLE);
                views.setViewVisibility(R.id.imageView28, View.VISIBLE);
                float rbalan = Float.parseFloat(rBalanceText); // делаем из текста числовое значение чтобы зачекать
                views.setTextViewText(R.id.rBalance, String.format(Locale.ENGLISH, "%(.2f", rbalan));
                if (rbalan>0) {views.setImageViewResource(R.id.imageView28, R.mipmap.rballan3);
                    views.setTextColor(R.id.rBalance, Color.parseColor("#f3f7f2")); }
                else{
                    views.setImageViewResource(R.id.imageView28, R.mipmap.rballan);
                    views.setTextColor(R.id.rBalance, Color.GRAY);}
            }System.out.println("rBalan=" + rBalanceFlag  + " values[7]=" + rBalanceText);
            // verif, refs and msgs show their text as stored, with no number formatting, and
            // countOf only chooses their icon and colour.
            if (verifFlag==0) {views.setViewVisibility(R.id.verif, View.GONE);
                views.setViewVisibility(R.id.imageView24, View.GONE);}
            else{
                views.setViewVisibility(R.id.verif, View.VISIBLE);
                views.setViewVisibility(R.id.imageView24, View.VISIBLE);
                views.setTextViewText(R.id.verif, verifText);
                // verifText that is not an integer counts as 0. "3" is shown bright and "0" is shown gray.
                if (WidgetPrvdr.countOf(verifText)>0) {views.setImageViewResource(R.id.imageView24, R.mipmap.newdone3);
                    views.setTextColor(R.id.verif, Color.parseColor("#f3f7f2"));}
                else{
                    views.setImageViewResource(R.id.imageView24, R.mipmap.newdone2);
                    views.setTextColor(R.id.verif, Color.GRAY);}
            }System.out.println("vrfy=" + verifFlag  + " values[9]=" + verifText);
            if (ratingFlag==0 || ratingText==null) {views.setViewVisibility(R.id.reit, View.GONE);
                views.setViewVisibility(R.id.imageView26, View.GONE);}
            else{
                views.setViewVisibility(R.id.reit, View.VISIBLE);
                views.setViewVisibility(R.id.imageView26, View.VISIBLE);
                // Needs ratingText to parse as a float. The rating shows one decimal and picks its
                // icon by range: below 100, below 300, below 500, then the rest. Example: 250
                // shows "250.0" with repb, and 500 shows "500.0" with repr.
                float rat = Float.parseFloat(ratingText); // делаем из текста числовое значение чтобы зачекать
                views.setTextViewText(R.id.reit, String.format(Locale.ENGLISH, "%(.1f", rat));
                if (rat<100){views.setImageViewResource(R.id.imageView26, R.mipmap.repg);}
                else if (rat<300){views.setImageViewResource(R.id.imageView26, R.mipmap.repb);}
                else if (rat<500){views.setImageViewResource(R.id.imageView26, R.mipmap.repo);}
                else views.setImageViewResource(R.id.imageView26, R.mipmap.repr);
            } System.out.println("rtng=" + ratingFlag  + " values[6]=" + ratingText);
            if (refsFlag==0) {views.setViewVisibility(R.id.rfrls, View.GONE);
                views.setViewVisibility(R.id.imageView22, View.GONE);}
            else{
                views.setViewVisibility(R.id.rfrls, View.VISIBLE);
                views.setViewVisibility(R.id.imageView22, View.VISIBLE);
                views.setTextViewText(R.id.rfrls, refsText);
                if (WidgetPrvdr.countOf(refsText)>0) {views.setImageViewResource(R.id.imageView22, R.mipmap.refs4);
                    views.setTextColor(R.id.rfrls, Color.parseColor("#f3f7f2"));}
                else{
                    views.setImageViewResource(R.id.imageView22, R.mipmap.refs2);
                    views.setTextColor(R.id.rfrls, Color.GRAY);}
            }
        System.out.println("rfrls=" + refsFlag  + " values[14]=" + refsText);
            if (msgsFlag==0) {views.setViewVisibility(R.id.msgs, View.GONE);
                views.setViewVisibility(R.id.imageView23, View.GONE);}
            else{
                views.setViewVisibility(R.id.msgs, View.VISIBLE);
                views.setViewVisibility(R.id.imageView23, View.VISIBLE);
                views.setTextViewText(R.id.msgs, msgsText);
                // A message count above zero swaps to mail2 with bright text; zero keeps mail and
                // gray.
                if (WidgetPrvdr.countOf(msgsText)>0) {
                    views.setTextColor(R.id.msgs, Color.parseColor("#f3f7f2"));
                    views.setImageViewResource(R.id.imageView23, R.mipmap.mail2);}
                else{                views.setImageViewResource(R.id.imageView23, R.mipmap.mail);
                    views.setTextColor(R.id.msgs, Color.GRAY);}
            }System.out.println("msgs=" + msgsFlag  + " values[14]=" + msgsText);
            // The apple item is an icon only, with no text: a count of 0 shows apple2 and any
            // other count shows apple.
            if (appleFlag==0) views.setViewVisibility(R.id.imageView25, View.GONE); else{
                    views.setViewVisibility(R.id.imageView25, View.VISIBLE);
                    if (WidgetPrvdr.countOf(appleText)==0){views.setImageViewResource(R.id.imageView25, R.mipmap.apple2);}else{views.setImageViewResource(R.id.imageView25, R.mipmap.apple);}
            }
        // Stamps the time of this refresh in 24-hour form, such as 09:05, using the device's
        // default time zone.
        views.setTextViewText(R.id.tvTime, new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));

            System.out.println("Запускаю Intent" );
        // Pushes the views to this one widget id only; other widgets of the same provider are left
        // as they are.
        appWidgetManager.updateAppWidget(widgetID, views);    //Тут явно вывожу обновленные данные
        // положительный ответ
        Intent resultIntent = new Intent();
        // RESULT_OK carrying the widget id tells the host the configuration succeeded, replacing
        // the RESULT_CANCELED set in onCreate.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(RESULT_OK, resultIntent); // меняем ответ на положительный для активити

        //Начинаю настройку виджета по времени
        System.out.println("Настраиваю счетчики апдейтов" );
        // Builds the periodic update broadcast to WidgetPrvdr, carrying only this widget's id in
        // EXTRA_APPWIDGET_IDS.
        Intent intentUp = new Intent(context, WidgetPrvdr.class);
        intentUp.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {widgetID};
        intentUp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Intents that differ only in extras count as the same PendingIntent, so this per-widget
        // data Uri, ending for example in /widget/id/42, keeps each widget's alarm separate even
        // though the request code is 0 for all of them.
        Uri uriData = Uri.withAppendedPath(Uri.parse(WidgetPrvdr.uriScheme + "://widget/id/"), String.valueOf(widgetID)); // uri делает интент уникальным для этого виджета
        intentUp.setData(uriData);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras
        // with these.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentUp, PendingIntent.FLAG_UPDATE_CURRENT); //объект, который службе будильника скажет, что она должна запустить при прошествии определенного времени или в указанное время
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Cancelling before setting leaves one repeating alarm per widget, so saving the settings
        // twice does not double the refreshes.
        alarmManager.cancel(pIntent); //убиваем старый

        // ELAPSED_REALTIME counts from boot and does not wake the device, so an alarm that falls
        // due during sleep fires on the next wake. The interval is in minutes: if
        // updateIntervals[position] were 30, the first broadcast comes 1,800,000 ms from now and
        // then every 1,800,000 ms.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WidgetPrvdr.updateIntervals[position]  * 60000,
                    WidgetPrvdr.updateIntervals[position]  * 60000, pIntent);
        // закрываем conf активность
        progressDialog.dismiss();
        // Closing the screen hands the RESULT_OK set above back to the host.
        finish();
    }
}
    }

};

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        System.out.println("onLoadComplete, sampleId = " + sampleId + ", status = " + status);}


}
