/*
 * Shows one web page in a WebView with a progress bar and history-based back and forward handling.
 * onCreate configures the view, clears cookies and installs a client whose callbacks update two
 * flags. pageLoaded lets the progress bar be hidden once per load, and hasError freezes the bar
 * and enables pull-to-refresh. A refresh resets both flags, wipes cache and history and reloads
 * the page, and pull-to-refresh stays disabled until the next error.
 */
package net.galmerio.www.galmerio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class WebVieW extends Activity {
    private WebView webView;
    Button button1;
    Button button2;
    LinearLayout mainLayout;
    ProgressBar progressBar;
    /**
     * Set by the first onPageFinished after a start so the bar is hidden only once. onPageStarted
     * clears it.
     */
    Boolean pageLoaded = false;
    /**
     * Once set, onPageStarted and onPageFinished leave the progress bar alone until a refresh
     * clears the flag.
     */
    Boolean hasError = false;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onBackPressed() {
        // Walks back through the page history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // On API levels above Gingerbread, this lifts all StrictMode thread checks, such as the
        // check for network or disk access on the main thread.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        webView = (WebView) findViewById(R.id.Web);
        button1 = (Button) findViewById(R.id.SerfB1);
        button2 = (Button) findViewById(R.id.SerfB2);
        mainLayout = (LinearLayout) findViewById(R.id.SerfTmain);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Renders this view in software instead of using a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager must be created before cookies are used. From
        // Lollipop on, flush writes pending cookies instead.
        if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
        // Every launch starts with no cookies, so cookies stored on earlier visits are discarded.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar only on the first finish after a start, and never after an error.
                if (!pageLoaded&&!hasError) {
                    progressBar.setVisibility(View.GONE);
                    pageLoaded = true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // After an error, new page starts leave the bar hidden and pageLoaded unchanged.
                if (!hasError) {
                    progressBar.setVisibility(View.VISIBLE);
                    pageLoaded = false;
                }
            }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the error description in a short toast.
            Toast.makeText(WebVieW.this, description, Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            // swipeRefresh is assigned later in onCreate. Client callbacks arrive on the main
            // thread after onCreate returns, so the field is set by then.
            hasError = true;
            // allow pull-to-refresh so the user can retry
            swipeRefresh.setEnabled(true);
            System.out.println("Ошибка");
        }
        });
        webView.loadUrl("http://www.taskboard.example/");
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container3);
        // Stays disabled until an error, so pull-to-refresh acts only as a retry gesture.
        swipeRefresh.setEnabled(false);
        assert swipeRefresh != null;
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                // Keeps the spinner showing for 1000 ms before retrying.
                swipeRefresh.postDelayed(new Runnable() {
                    public void run() {
                        // Both flags must clear before the reload so that onPageStarted and
                        // onPageFinished drive the progress bar again.
                        hasError = false;
                        pageLoaded = false;
                        progressBar.setVisibility(View.VISIBLE);
                        swipeRefresh.setEnabled(false);
                        swipeRefresh.setRefreshing(false);
                        // Clearing cache and history makes the retry fetch fresh content and stops
                        // Back from returning to the failed page.
                        webView.clearCache(true);
                        webView.clearFormData();
                        webView.clearSslPreferences();
                        webView.clearHistory();
                        webView.clearMatches();
                        webView.reload();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The soft-left key goes back in history when possible; otherwise the key is handled as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Forward navigation happens when soft-right is released, while back happens when
        // soft-left is pressed.
        if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT && webView.canGoForward()) {
            webView.goForward();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
