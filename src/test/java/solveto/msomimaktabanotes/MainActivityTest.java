/*
 * Drives MainActivity under Robolectric and checks what it does through shadows: menu items and
 * the forms popup, device back and its exit dialog, how the web view client routes each URL, load
 * errors, stylesheet injection, the refresh spinner and interstitial ads. Every test starts from a
 * fresh activity built in launch(). launch() also wraps the app's ad listener so that each close
 * is counted before being passed on. Results are read from the shadow web view's last loaded URL
 * and call counters, from started intents, and from the latest dialog shown.
 */
package solveto.msomimaktabanotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asset page the client is expected to load when a page fails; the error-dialog tests also
     * push it into history.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";
    /**
     * Prefix every document link should be rewritten to; the tests append the link through
     * Uri.encode, so the query part must match that encoding exactly.
     */
    private static final String VIEWER = "https://drive.google.com/viewerng/viewer?embedded=true&url=";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private SwipeRefreshLayout srl;
    private InterstitialAd interstitial;
    /**
     * Number of interstitials shown; the stub's show() calls onAdClosed at once, so each show adds
     * exactly one.
     */
    private int adsShown;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so everything done at
        // launch has already happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewer);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        srl = activity.findViewById(R.id.srl);
        // Private fields are read by reflection because neither the activity nor the stub exposes
        // them.
        interstitial = ReflectionHelpers.getField(activity, "mInterstitialAd");
        final AdListener appListener = ReflectionHelpers.getField(interstitial, "listener");
        // The app's own listener is still called after counting, because the stub's show() clears
        // loaded and later assertions expect the ad to be ready again after a close.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adsShown++;
                appListener.onAdClosed();
            }
        });
    }

    @Test
    public void launchLoadsHomeWithRandomUserAgentAndInterstitial() {
        assertEquals("", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.homeurl), shadowWebView.getLastLoadedUrl());
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.UserAgents))
                .contains(webView.getSettings().getUserAgentString()));
        // The exact literal shown as a toast at launch; it changes only together with the
        // activity.
        assertEquals("edu.co.tz", ShadowToast.getTextOfLatestToast());
        // With the stub this can only be true if a unit id was set before loadAd.
        assertTrue(interstitial.isLoaded());
    }

    @Test
    public void formsMenuLoadsEachFormAndHome() {
        int[] items = {R.id.f1, R.id.f2, R.id.f3, R.id.f4, R.id.f5, R.id.f6};
        int[] urls = {R.string.urlf1, R.string.urlf2, R.string.urlf3, R.string.urlf4, R.string.urlf5, R.string.urlf6};
        String[] titles = {"Form One", "Form Two", "Form Three", "Form Four", "Form Five", "Form Six"};
        // Running totals, not counts per click: nothing for Form One, the first ad on Form Two,
        // the second on Form Four, and none after that through Form Six.
        int[] adsAfter = {0, 1, 1, 2, 2, 2};
        for (int i = 0; i < items.length; i++) {
            // Cleared first so that the spinner check below proves this click started it, not an
            // earlier one.
            srl.setRefreshing(false);
            clickPopupItem(items[i]);
            assertEquals(activity.getString(urls[i]), shadowWebView.getLastLoadedUrl());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            assertTrue(srl.isRefreshing());
            assertEquals(adsAfter[i], adsShown);
        }
        clickPopupItem(R.id.hom);
        assertEquals(activity.getString(R.string.homeurl), shadowWebView.getLastLoadedUrl());
        assertEquals("", activity.getSupportActionBar().getTitle().toString());
    }

    private void clickPopupItem(int id) {
        // The forms popup is opened from the filter1 options item; the popup shown last is then
        // the one to use.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.filter1));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // The item listener is called directly with the chosen item, which is what a tap on it
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void shareSendsStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // Matched exactly, including the space before the newline, so any wording change must be
        // made here too.
        assertEquals("DOWNLOAD " + activity.getString(R.string.app_name) + " from this Link \n"
                        + "http://play.google.com/store/apps/details?id=solveto.msomimaktabanotes",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshItemAndPullReload() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item reloads the current page instead of loading a URL.
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertTrue(srl.isRefreshing());

        // The pull-to-refresh listener is read from the support library's private field, since a
        // swipe gesture isn't simulated.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(srl, "mListener");
        pull.onRefresh();
        assertEquals(2, shadowWebView.getReloadInvocations());
        // The menu refresh and the pull together give one ad show in total.
        assertEquals(1, adsShown);
    }

    @Test
    public void backAndForwardItemsStepThroughHistory() {
        // Two entries make it possible to go back; with none, the back item would have no step to
        // take.
        shadowWebView.pushEntryToHistory("https://example.com/a");
        shadowWebView.pushEntryToHistory("https://example.com/b");
        shadowOf(activity).clickMenuItem(R.id.back);
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(srl.isRefreshing());
        srl.setRefreshing(false);
        shadowOf(activity).clickMenuItem(R.id.foward);
        assertEquals(1, shadowWebView.getGoForwardInvocations());
        assertTrue(srl.isRefreshing());
    }

    @Test
    public void deviceBackWithHistoryGoesBack() {
        shadowWebView.pushEntryToHistory("https://example.com/a");
        shadowWebView.pushEntryToHistory("https://example.com/b");
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(srl.isRefreshing());
        // With history, no exit dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deviceBackWithoutHistoryAsksBeforeExit() {
        activity.onBackPressed();
        // An empty history leads to the exit question instead of going back.
        assertEquals("Are you sure you want to exit?", dialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper lets the click and dismiss work that the dialog posts run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentLinksOpenInDriveViewer() {
        for (String url : new String[] {"https://example.com/a.pdf", "https://example.com/a.docx", "https://example.com/a.doc"}) {
            // Each document link is consumed and reloaded through the viewer, and none of them
            // shows an ad.
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertEquals(VIEWER + Uri.encode(url), shadowWebView.getLastLoadedUrl());
        }
        assertEquals(0, adsShown);
    }

    @Test
    public void downloadAndOutsideLinksLeaveTheApp() {
        // The first URL ends in .pdf but also carries do=download; it must leave the app, so the
        // download check has to win over the viewer rule.
        String[] urls = {"https://example.com/a.pdf?x&do=download&f=a.pdf", "https://instagram.com",
                "market://details?id=x", "https://youtube.com/watch?v=1", "https://api.whatsapp.com/send",
                "https://twitter.com/x", "mailto:a@example.com", "https://printerest.com/x"};
        for (String url : urls) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity removes the intent it returns, so each pass checks the intent
            // started by its own URL.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // None of these URLs reached the web view, so the last load is still the home page from
        // launch.
        assertEquals(activity.getString(R.string.homeurl), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void blockedLinkStepsBack() {
        shadowWebView.pushEntryToHistory("https://example.com/a");
        shadowWebView.pushEntryToHistory("https://example.com/b");
        // This link is consumed by stepping back one page in history rather than loading anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.tetea.org/notes"));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals(activity.getString(R.string.homeurl), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void searchAndSocialLinksStayOnThePage() {
        // Search queries and these social links are consumed without loading or starting anything,
        // yet each one shows an interstitial, giving three.
        for (String url : new String[] {"https://example.com/?s=math", "https://facebook.com/x", "https://reddit.com/r/x"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
        }
        assertEquals(activity.getString(R.string.homeurl), shadowWebView.getLastLoadedUrl());
        assertEquals(3, adsShown);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherLinksLoadInPlace() {
        // Any other link is loaded into the same web view and not handed to another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/notes/1"));
        assertEquals("https://example.com/notes/1", shadowWebView.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsErrorPageAndDialogThatGoesBack() {
        shadowWebView.pushEntryToHistory("https://example.com/a");
        // The error callback with the integer code must load the error asset page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/b");
        assertEquals(ERROR_PAGE, shadowWebView.getLastLoadedUrl());
        // Puts the error page on top of the history before the finish callback, which is the state
        // the dialog is tested from.
        shadowWebView.pushEntryToHistory(ERROR_PAGE);
        client.onPageFinished(webView, ERROR_PAGE);
        assertEquals("Internet Connection Error has Occured please try again.", dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // With an ordinary page below the error page, the positive button goes back one step.
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void errorDialogTryAgainWithNowhereToGoBack() {
        // Here every history entry is the error page; the positive button then makes no goBack
        // call and shows a toast instead.
        shadowWebView.pushEntryToHistory(ERROR_PAGE);
        shadowWebView.pushEntryToHistory(ERROR_PAGE);
        client.onPageFinished(webView, ERROR_PAGE);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowWebView.getGoBackInvocations());
        assertEquals("Can not go Back, Please Load Home Page Instead", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorDialogOpensHomePage() {
        // With no history at all, the negative button loads the home page.
        client.onPageFinished(webView, ERROR_PAGE);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.homeurl), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void pagesGetTheStylesheetInjected() throws Exception {
        InputStream css = activity.getAssets().open("style.css");
        // The stylesheet is expected Base64-encoded and decoded in the page by window.atob inside
        // a javascript: URL.
        String encoded = Base64.getEncoder().encodeToString(css.readAllBytes());
        client.onLoadResource(webView, "https://example.com/a.png");
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowWebView.getLastLoadedUrl().contains("window.atob('" + encoded + "')"));
        // Loading a normal URL first changes the last loaded URL, so the check below proves that
        // onPageFinished injected the stylesheet again.
        webView.loadUrl("https://example.com/");
        client.onPageFinished(webView, "https://example.com/");
        assertTrue(shadowWebView.getLastLoadedUrl().contains("window.atob('" + encoded + "')"));
    }

    @Test
    public void spinnerRunsFromPageStartToFinish() {
        // The spinner starts with each page and stops when it finishes.
        client.onPageStarted(webView, "https://example.com/", null);
        assertTrue(srl.isRefreshing());
        client.onPageFinished(webView, "https://example.com/");
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void readyInterstitialShowsOnResumeAndPageFinishThenReloads() {
        // Pausing and resuming with an ad ready shows it; the ad is ready again right after, so
        // each show is followed by a new load.
        controller.pause().resume();
        assertEquals(1, adsShown);
        assertTrue(interstitial.isLoaded());
        client.onPageFinished(webView, "https://example.com/");
        assertEquals(2, adsShown);
        assertTrue(interstitial.isLoaded());
    }
}
