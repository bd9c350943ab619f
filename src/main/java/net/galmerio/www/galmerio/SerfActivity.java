/*
 * Shows a web page in a WebView, runs a 20-second countdown once the page first finishes loading,
 * and then swaps the timer for a task panel whose eight buttons lead to a result panel. The
 * WebViewClient callbacks and the pull-to-refresh handler share the pageFinished and loadFailed
 * flags. A load error sets loadFailed and enables pull-to-refresh. A refresh clears both flags and
 * reloads, so the next finished load starts a fresh countdown. Button taps go through onClickZ,
 * which first probes the network with checkConnection on the main thread, then shows either the
 * result or a toast for the failure. Back and the soft keys move through the WebView history
 * before the activity handles them.
 */
package net.galmerio.www.galmerio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SerfActivity extends AppCompatActivity {

    private WebView web;
    ImageView imgTimerClock, imgMoney, imgZad;
    TextView tvTimer, tvendMessage1, tvendMessage2, tvTimerMes;
    Button SerfB1, SerfB2, SerfB3, SerfB4, SerfB5, SerfB6, SerfB7, SerfB8;
    LinearLayout Llresult, Llzad;
    /**
     * Set by the first onPageFinished of a load, so later finish events for the same load, such as
     * after redirects, don't start a second countdown. Only the refresh handler clears it.
     */
    Boolean pageFinished = false;
    /**
     * Set by onReceivedError. While true, onPageStarted leaves the red error text in place and
     * onPageFinished starts no countdown. Only the refresh handler clears it.
     */
    Boolean loadFailed = false;
    ProgressBar pb;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so onDestroy can cancel it. Each new countdown overwrites this reference.
     */
    private CountDownTimer countDown;

    //Проверка подключения к интернету
    public int checkConnection() {
        // Returns 1 when a request to google.com connects, 3 when that request throws an
        // IOException, and 4 when there is no connected active network. It runs on the calling
        // thread and can block it for up to the 2000 ms connect timeout and the 2000 ms read timeout.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        int i;

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                // Any HTTP response counts as connected, because both branches below set 1. Only
                // an IOException from opening, connecting or reading the status line gives 3.
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com/").openConnection());
                urlc.setRequestProperty("User-Agent", "test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(2000);
                urlc.setReadTimeout(2000);
                urlc.connect();
                if (urlc.getResponseMessage() != null) {
                    String w = urlc.getResponseMessage();
                    System.out.println("W = " + w);

                    i = 1;
                } else {
                    String w = urlc.getResponseMessage();
                    System.out.println("W = " + w);
                    i = 1;
                }
                urlc.disconnect();
            } catch (IOException e) {
                Log.d("my_tag", "Ошибка проверки подключения к интернету", e);
                i = 3;
            }

        } else {
            i = 4;
        }
        return i;
    }


    //Переход назад при нажатии кнопки назад в устройстве
    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first. Only when it has no earlier page
        // does the activity take the default back action.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the eight answer buttons. SerfB2 is the only one that shows the money image and both
     * end messages without changing their content. Each of the other seven sets the refusal image,
     * red "error" text on the timer and a red wrong-answer message. Every branch hides the task
     * and shows the result panel.
     */
    public void onClickZ(View view){
        // Each branch of this chain calls checkConnection again, so one tap can make several
        // network requests, each blocking for up to 4 seconds.
        if (checkConnection() == 1) {

            switch (view.getId()) {
                case R.id.SerfB1:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                // No image, text or colour is set here, so imgMoney and both end messages show
                // whatever they already hold from the layout.
                case R.id.SerfB2:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage2.setVisibility(View.VISIBLE);
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                case R.id.SerfB3:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                case R.id.SerfB4:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                case R.id.SerfB5:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                case R.id.SerfB6:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                case R.id.SerfB7:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
                case R.id.SerfB8:
                    imgZad.setVisibility(View.GONE);
                    Llzad.setVisibility(View.GONE);
                    imgMoney.setVisibility(View.VISIBLE);
                    imgMoney.setImageResource(R.mipmap.refuze);
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimer.setText("Ошибка!");
                    tvTimer.setTextColor(Color.parseColor("#ce1e1e"));
                    tvendMessage1.setVisibility(View.VISIBLE);
                    tvendMessage1.setText("Неверно решена задачка");
                    tvendMessage1.setTextColor(Color.parseColor("#ce1e1e"));
                    Llresult.setVisibility(View.VISIBLE);

                    break;
            }
        }else if (checkConnection() == 2) {
            Toast.makeText(this, "Ошибка проверки подключения к интернету.\nСервер проверки недоступен", Toast.LENGTH_LONG).show();
        } else if (checkConnection() == 3) {
            Toast.makeText(this, "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
        } else if (checkConnection() == 4) {
            Toast.makeText(this, "Отсутствует интернет подключение", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below; an id missing from this layout makes its
        // lookup return null.
        setContentView(R.layout.activity_serf);
        // permitAll lifts StrictMode's check on network use from the main thread. checkConnection
        // depends on this, because onClickZ calls it directly from the click handler on the main
        // thread.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Определяем наш веб-вид
        web = (WebView) findViewById(R.id.Web1);
        imgTimerClock = (ImageView) findViewById(R.id.SerfTimerClock);
        imgMoney = (ImageView) findViewById(R.id.SerfMoney);
        imgZad = (ImageView) findViewById(R.id.SerfZadP);
        tvTimer = (TextView) findViewById(R.id.SerfTimer);
        tvendMessage1 = (TextView) findViewById(R.id.SerfendMessage1);
        tvendMessage2 = (TextView) findViewById(R.id.SerfendMessage2);
        tvTimerMes = (TextView) findViewById(R.id.SerfTimerMes);
        SerfB1 = (Button) findViewById(R.id.SerfB1);
        SerfB2 = (Button) findViewById(R.id.SerfB2);
        SerfB3 = (Button) findViewById(R.id.SerfB3);
        SerfB4 = (Button) findViewById(R.id.SerfB4);
        SerfB5 = (Button) findViewById(R.id.SerfB5);
        SerfB6 = (Button) findViewById(R.id.SerfB6);
        SerfB7 = (Button) findViewById(R.id.SerfB7);
        SerfB8 = (Button) findViewById(R.id.SerfB8);
        Llresult = (LinearLayout) findViewById(R.id.SerfTmain);
        Llzad = (LinearLayout) findViewById(R.id.SerfZad);
        pb = (ProgressBar) findViewById(R.id.progressBar4);

        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //Активируем поддержку JavaScript
        web.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, overview mode zooms the page out so its full width fits
        // the screen when it first loads.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, a CookieSyncManager instance has to exist before CookieManager is used.
        // From Lollipop on, flush writes cookies to storage instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
        // Cookies are wiped each time the activity is created, so each visit loads the page
        // without cookies from earlier sessions.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        //Запускаем наш виджет
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both flags are checked so that a load that already failed, or one that already
                // started its countdown, starts none.
                if(!pageFinished && !loadFailed){
                System.out.println("Старт onPageFinished");
                pageFinished = true;
                    tvTimerMes.setText("Дождитесь окончания таймера");
                    pb.setVisibility(View.GONE);
                    imgTimerClock.setVisibility(View.VISIBLE);
                    tvTimer.setVisibility(View.VISIBLE);
                System.out.println("1");
                final String  timerZad = "20"; //Получение времени целочисленное в секундах, после полной загрузки страницы

                    // производим обратный отчет в 20 секунд с интервалом в 1 секунду
                    int i = Integer.parseInt(timerZad);
                    countDown = new CountDownTimer((i * 1000), 1000) {
                        public void onTick(long millisUntilFinished) {
                            System.out.println("2");
                            // по истечении каждой секунды ...
                            tvTimer.setText("" + (int) millisUntilFinished / 1000);

                            //Изменение цвета часов в зависимости от оставшегося времени
                            if ((int) millisUntilFinished / 1000 > 40) {
                                imgTimerClock.setImageResource(R.mipmap.clockblue);
                            } else if ((int) millisUntilFinished / 1000 > 20) {
                                imgTimerClock.setImageResource(R.mipmap.clockgreen);
                            } else if ((int) millisUntilFinished / 1000 > 10) {
                                imgTimerClock.setImageResource(R.mipmap.clockyellow);
                            } else {
                                imgTimerClock.setImageResource(R.mipmap.clockred);
                            }

                        }

                        // Hides the timer, its message and the result panel, and reveals the task
                        // image and panel (imgZad, Llzad). onClickZ hides them again when an
                        // answer is tapped.
                        public void onFinish() {
                            //Если отсчет остановлен, то

                            System.out.println("3");
                            tvTimer.setVisibility(View.GONE);
                            imgTimerClock.setVisibility(View.GONE);
                            tvTimerMes.setVisibility(View.GONE);
                            Llresult.setVisibility(View.GONE);
                            imgZad.setVisibility(View.VISIBLE);
                            Llzad.setVisibility(View.VISIBLE);
                        }
                    }.start();
                System.out.println("4");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // After a failure, this keeps the red error message until a refresh clears
                // loadFailed.
                if(!loadFailed){
                    tvTimerMes.setText("Подождите, сайт загружается...");
                }
            }

            //Если нет соединения с интернетом
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The toast shows the WebView's error description as given. The rest of the block
                // swaps the spinner for the no-internet icon with a red prompt to pull down.
                Toast.makeText(SerfActivity.this, description, Toast.LENGTH_SHORT).show();
                pb.setVisibility(View.GONE);
                imgTimerClock.setVisibility(View.VISIBLE);
                tvTimerMes.setTextColor(Color.parseColor("#ce1e1e"));
                tvTimerMes.setText("Не удалось загрузить страницу\nПотяните вниз чтобы обновить");
                imgTimerClock.setImageResource(R.mipmap.nointernet);
                // Setting loadFailed stops a countdown from starting for this load. Enabling
                // swipeRefresh is the only retry path, since it starts disabled below.
                loadFailed=true;
                swipeRefresh.setEnabled(true);
                System.out.println("Ошибка");
            }
        });
        // Loading is asynchronous and its WebViewClient callbacks run on the main thread after
        // onCreate returns. So swipeRefresh, assigned just below, is set before onReceivedError
        // uses it.
        web.loadUrl("http://www.surf-portal.example/");


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container3);
        // Pull-to-refresh stays off until onReceivedError enables it after a failed load.
        swipeRefresh.setEnabled(false);

        assert swipeRefresh != null;
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shows the spinner right away; the reset and reload run 1000 ms later on the main
                // thread.
                swipeRefresh.setRefreshing(true);
                // Задержка
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing both flags lets the reloaded page start the countdown again.
                        // The progress bar returns, and the message colour goes from error red
                        // back to the normal semi-transparent black.
                        loadFailed=false;
                        pageFinished=false;
                        pb.setVisibility(View.VISIBLE);
                        imgTimerClock.setVisibility(View.GONE);
                        tvTimerMes.setTextColor(Color.parseColor("#8a000000"));
                        // Disabled again, so pulling is only possible after another load failure.
                        swipeRefresh.setEnabled(false);
                        swipeRefresh.setRefreshing(false);
                        // Cache, form data, SSL choices, history and find-in-page matches are
                        // cleared before the reload. The reload uses the WebView's current URL.
                        web.clearCache(true);
                        web.clearFormData();
                        web.clearSslPreferences();
                        web.clearHistory();
                        web.clearMatches();
                        web.reload();
                    }
                }, 1000);
            }

       });
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so onTick and onFinish don't update views of a destroyed
        // activity. countDown is null if no page ever finished loading.
        if (countDown != null) {
            countDown.cancel();
        }
        super.onDestroy();
    }

    //Переход назад по страницам левой программной кнопкой
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs on key down and forward on key up. Returning true consumes the key, so the
        // default handling is skipped only when the WebView actually moves. Any other key, or one
        // with no page to move to, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //Переход вперед по страницам правой программной кнопкой
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown for the right soft key. canGoForward is true only after a goBack, so
        // this has an effect only once the left soft key or back has been used.
        if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT && web.canGoForward()) {
            web.goForward();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
