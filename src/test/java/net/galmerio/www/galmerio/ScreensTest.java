/*
 * Robolectric tests for two WebView screens, SerfActivity and WebVieW. The shadow WebView makes no
 * real load, so the helpers call the installed WebViewClient by hand in the order a device would.
 * pullToRefresh fires the swipe listener directly, and idleFor advances the main looper's clock so
 * the screens' delayed tasks run. The page-visit tests follow the countdown from page load to the
 * question panel and its answers. Both screens share the history-key and refresh checks.
 */
package net.galmerio.www.galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class ScreensTest extends SiteHostTest {

    /**
     * Runs every main-thread task due within the given seconds of looper time, so countdown steps
     * fire without waiting in real time.
     */
    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What a real page load makes the WebView call on its client. */
    static void loadPage(WebView web) {
        // Uses the client the screen installed and calls onPageStarted before onPageFinished,
        // matching the order of a device load.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    static void failPage(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        // Reports the error between start and finish, as a device does. The tests then check that
        // the error state survives the onPageFinished that follows.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** The user's pull: SwipeRefreshLayout calls its listener, the screen reloads a second later. */
    static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container3);
        assertTrue(swipe.isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idleFor(1);
        // One second of looper time lets the delayed reload run, after which the screen has turned
        // the swipe off.
        assertFalse(swipe.isEnabled());
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int imageOf(Activity activity, int id) {
        // The resource id the drawable was created from tells which mipmap the image view shows.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Two entries give the WebView a history, so back can go back instead of finishing the screen.
     */
    static void backThroughHistory(Activity activity, WebView web) {
        shadowOf(web).pushEntryToHistory("http://www.taskboard.example/a");
        shadowOf(web).pushEntryToHistory("http://www.taskboard.example/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Soft right on key up must go forward and soft left on key down must go back. The back
        // count is cumulative, reaching 2 after the earlier back press.
        activity.onKeyUp(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SOFT_RIGHT));
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        activity.onKeyDown(KeyEvent.KEYCODE_SOFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
    }

    SerfActivity serfAfterCountdown() {
        SerfActivity activity = Robolectric.buildActivity(SerfActivity.class).setup().get();
        loadPage(activity.findViewById(R.id.Web1));
        // 21 seconds covers the whole countdown: in the next test the question panel is still
        // hidden at 11 seconds and shown at 21.
        idleFor(21);
        return activity;
    }

    @Test
    public void pageVisitCountsDownThenTheRightAnswerPays() {
        SerfActivity activity = Robolectric.buildActivity(SerfActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.Web1);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("http://www.surf-portal.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(visible(activity, R.id.progressBar4));

        loadPage(web);
        assertFalse(visible(activity, R.id.progressBar4));
        assertTrue(visible(activity, R.id.SerfTimer));
        // Five seconds after load the timer reads 15, so it started at 20. The clock turns red by
        // 5 + 6 = 11 seconds, and the panel appears by 11 + 10 = 21.
        idleFor(5);
        assertEquals("15", ((TextView) activity.findViewById(R.id.SerfTimer)).getText().toString());
        assertEquals(R.mipmap.clockyellow, imageOf(activity, R.id.SerfTimerClock));
        idleFor(6);
        assertEquals(R.mipmap.clockred, imageOf(activity, R.id.SerfTimerClock));
        assertFalse(visible(activity, R.id.SerfZad));
        idleFor(10);
        assertTrue(visible(activity, R.id.SerfZad));
        assertTrue(visible(activity, R.id.SerfZadP));
        assertFalse(visible(activity, R.id.SerfTmain));

        // In this fixture SerfB2 is the right answer and SerfB5 a wrong one.
        activity.findViewById(R.id.SerfB2).performClick();
        assertFalse(visible(activity, R.id.SerfZad));
        assertTrue(visible(activity, R.id.SerfTmain));
        assertTrue(visible(activity, R.id.SerfMoney));
        assertTrue(visible(activity, R.id.SerfendMessage2));
        assertEquals(R.mipmap.money, imageOf(activity, R.id.SerfMoney));
    }

    @Test
    public void wrongAnswerShowsTheRedError() {
        SerfActivity activity = serfAfterCountdown();
        activity.findViewById(R.id.SerfB5).performClick();
        TextView timer = activity.findViewById(R.id.SerfTimer);
        assertEquals("Ошибка!", timer.getText().toString());
        // A wrong answer also recolors the timer red and swaps its text for the error word.
        assertEquals(Color.parseColor("#ce1e1e"), timer.getCurrentTextColor());
        assertEquals("Неверно решена задачка", ((TextView) activity.findViewById(R.id.SerfendMessage1)).getText().toString());
        assertEquals(R.mipmap.refuze, imageOf(activity, R.id.SerfMoney));
    }

    @Test
    public void answerWithoutNetworkKeepsTheTask() {
        SerfActivity activity = serfAfterCountdown();
        // Going offline just before answering must give a toast and keep the question panel, so
        // the answer can be tried again.
        online(false);
        activity.findViewById(R.id.SerfB2).performClick();
        assertEquals("Отсутствует интернет подключение", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(activity, R.id.SerfZad));
    }

    @Test
    public void answerCheckGivesUpOnASiteThatDoesNotAnswer() throws Exception {
        SerfActivity activity = serfAfterCountdown();
        // The stub holds a request for the root path for 3 seconds, and checkConnection must
        // return 3 in that case. The stub ignores the IOException raised when the client has
        // already closed the connection.
        siteAnswering("OK", "/", 3000);
        assertEquals(3, activity.checkConnection());
    }

    @Test
    public void failedPageLoadOffersARefreshThatRunsTheCountdownAgain() {
        SerfActivity activity = Robolectric.buildActivity(SerfActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.Web1);
        failPage(web);
        // The toast shows the error description passed to onReceivedError. The timer is hidden and
        // the clock image becomes the no-network icon.
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals("Не удалось загрузить страницу\nПотяните вниз чтобы обновить", ((TextView) activity.findViewById(R.id.SerfTimerMes)).getText().toString());
        assertEquals(R.mipmap.nointernet, imageOf(activity, R.id.SerfTimerClock));
        assertFalse(visible(activity, R.id.SerfTimer));

        // One pull must cause exactly one reload, and the next successful load brings the
        // countdown timer back.
        pullToRefresh(activity);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        loadPage(web);
        assertTrue(visible(activity, R.id.SerfTimer));
    }

    @Test
    public void pageVisitBackAndSoftKeysMoveThroughHistory() {
        SerfActivity activity = Robolectric.buildActivity(SerfActivity.class).setup().get();
        backThroughHistory(activity, activity.findViewById(R.id.Web1));
    }

    @Test
    public void siteViewLoadsTheTaskBoardAndMovesThroughHistory() {
        WebVieW activity = Robolectric.buildActivity(WebVieW.class).setup().get();
        WebView web = activity.findViewById(R.id.Web);
        // The site view opens the task board root on create.
        assertEquals("http://www.taskboard.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(visible(activity, R.id.progressBar));
        loadPage(web);
        assertFalse(visible(activity, R.id.progressBar));
        // A second finished load must also leave the progress bar hidden.
        loadPage(web);
        assertFalse(visible(activity, R.id.progressBar));
        backThroughHistory(activity, web);
    }

    @Test
    public void siteViewLoadErrorOffersARefresh() {
        WebVieW activity = Robolectric.buildActivity(WebVieW.class).setup().get();
        WebView web = activity.findViewById(R.id.Web);
        failPage(web);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        // After a failed load the bar is hidden, and the refresh's reload shows it again.
        assertFalse(visible(activity, R.id.progressBar));
        pullToRefresh(activity);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(visible(activity, R.id.progressBar));
    }
}
