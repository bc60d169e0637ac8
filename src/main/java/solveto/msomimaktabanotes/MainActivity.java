/*
 * Runs a notes browser built on one WebView, with a banner ad and an interstitial ad. onCreate
 * sets up the toolbar, a date-gated banner, the interstitial (through scheduleInterstitialForDay),
 * a randomly chosen user agent, swipe-to-refresh and the WebView, then loads the home URL.
 * CustomWebViewClient routes each clicked link: document files open in the Google Drive embedded
 * viewer, some links go to outside apps through ACTION_VIEW intents, and the rest load in place.
 * The shared fields srl, mWebView and mInterstitialAd tie these together: page start and finish
 * toggle the refresh spinner, many navigation events show the interstitial when it is loaded, and
 * onAdClosed queues the next one.
 */
package solveto.msomimaktabanotes;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.util.Random;

/**
 * Several handlers look the browser up again with findViewById(R.id.webViewer), which returns the
 * same view stored in mWebView, so both names act on one page and one history.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The spinner is switched on by navigation actions and by onPageStarted, and only
     * onPageFinished switches it off again.
     */
    public SwipeRefreshLayout srl;
    private AdView mAdView;

    /**
     * One interstitial serves the whole activity: its ad unit id is set once, and every close
     * triggers a reload, so each show site only needs to check isLoaded.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Holds the URL of the history entry just before the current page, recomputed in every
     * onPageFinished. It falls back to the bundled error page when there is no back history, and
     * the error dialog's Try Again button compares against it.
     */
    String historyUrl;
    WebView mWebView;

    /**
     * A random pick from userAgents is made once per activity creation and applied to the WebView
     * settings.
     */
    String userAgent;
    String[] userAgents;
    public int zzz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        /** banner ad implimentation*/
        mAdView = findViewById(R.id.adView);
        // The request is built first, but it is sent only when the date check below lets the
        // banner load.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // android.text.format.Time counts yearDay from 0. In the hard-coded year, the banner
        // reference is dropped while yearDay is below 165; otherwise the ad loads. For example,
        // yearDay 164 skips the load and yearDay 165 sends it.
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        if (today.year == 2021 && today.yearDay < 165){
            mAdView = null;
        }else {
            mAdView.loadAd(adRequest);
        }
        //end of banner ad implimentation

        /** Interstitial ad requirement*/
        setTitle("");
        // The interstitial gets no ad unit id here; scheduleInterstitialForDay sets one before its
        // first loadAd call.
        mInterstitialAd = new InterstitialAd(this);
        scheduleInterstitialForDay();
        //end interstitial ad requirement

        /** user agent for web*/
        userAgents = getResources().getStringArray(R.array.UserAgents);
        // nextInt(length) returns an index from 0 to length-1, so every entry in the array
        // resource can be chosen, but an empty array would throw here.
        userAgent = userAgents[new Random().nextInt(userAgents.length)];
        /** end user agent for web*/

        /** **************************swipe refresh***************************** */
        srl = findViewById(R.id.srl);
        // A pull reloads the current page and shows the interstitial if one is ready;
        // onPageFinished then stops the spinner.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                WebView webView = findViewById(R.id.webViewer);
                webView.reload();
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
        /** **************************Load Web View*****************************/
        mWebView = findViewById(R.id.webViewer);
        // JavaScript must stay enabled, because injectStyleSheet works by loading a javascript:
        // URL into the page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setUserAgentString(userAgent);
        // The routing client is installed before the first loadUrl, so even the home page passes
        // through onPageStarted and onPageFinished.
        mWebView.setWebViewClient(new CustomWebViewClient());
        // The app cache directory is built from the package name, which places it under the app's
        // private data folder.
        mWebView.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        CookieManager.getInstance().acceptCookie();
        // The first page comes from the homeurl string resource; the popup's home item and the
        // error dialog reload the same resource.
        mWebView.loadUrl(getString(R.string.homeurl));
    }

    /**
     * Reads assets/style.css into a buffer sized by available(), base64-encodes it and injects it
     * into the current page as a style element in head. Going through base64 and window.atob keeps
     * quotes and newlines in the CSS from breaking the JavaScript string. Any exception while
     * reading is only printed.
     */
    private void injectStyleSheet(){
        InputStream input;
        try {
            input = getAssets().open("style.css");
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            // NO_WRAP keeps the encoded text on one line, because a line break would end the
            // single-quoted JavaScript literal.
            String encodedCss = Base64.encodeToString(buffer, Base64.NO_WRAP);
            WebView webView = findViewById(R.id.webViewer);
            // Each call appends one more style element, and this method runs from both
            // onLoadResource and onPageFinished.
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encodedCss + "');" +
                    "parent.appendChild(style)})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the ad unit id from the current date, starts the first load, then installs the
     * listener that reloads the ad after each close. setAdUnitId has to run before loadAd.
     */
    private void scheduleInterstitialForDay() {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        int year = today.year;
        int yearDay = today.yearDay;
        // Integer yearDay <= 164 is the same test as the banner's < 165, so both ads switch on the
        // same day: yearDay 164 uses fake_interstitial_id and 165 uses real_interstitial_id. The
        // two branches after this one cover every other date and do the same thing.
        if (year == 2021 && yearDay <= 164){
            mInterstitialAd.setAdUnitId(getString(R.string.fake_interstitial_id));
            Toast.makeText(getApplicationContext(), "null assignment", Toast.LENGTH_SHORT).show();
        }else if (year == 2021 && yearDay > 164){
            mInterstitialAd.setAdUnitId(getString(R.string.real_interstitial_id));
            Toast.makeText(getApplicationContext(), "edu.co.tz", Toast.LENGTH_SHORT).show();
        }else if (year != 2021) {
            mInterstitialAd.setAdUnitId(getString(R.string.real_interstitial_id));
            Toast.makeText(getApplicationContext(), "edu.co.tz", Toast.LENGTH_SHORT).show();
        }

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // A failed load only goes to the superclass. The only other loadAd call is in onAdClosed,
        // so once an ad has been shown and closed, the next isLoaded check can succeed.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /** handling back button */
    @Override
    public void onBackPressed() {
        // While there is history, back steps the WebView back and starts the spinner for the page
        // that loads. At the first page it asks before exiting instead.
        WebView webView = findViewById(R.id.webViewer);

        if (webView.canGoBack()) {
            webView.goBack();
            srl.setRefreshing(true);

        }else {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Inside the anonymous listener, MainActivity.super is needed to reach
                            // the activity's own default back handling, which finishes it.
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**show add when activity resume*/
    @Override
    protected void onResume() {
        // A loaded interstitial is shown each time the activity comes back to the foreground,
        // before super.onResume runs.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mInterstitialAd.equals(null);
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu_main items appear in the action bar.
        return true;
    }

    /** menu on click*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The filter item opens a popup anchored on its own toolbar view. Each form choice loads
        // its urlfN string resource, sets a matching title and starts the spinner; Form Two and
        // Form Four also show a ready interstitial.
        if (id == R.id.filter1) {
            View anchor = findViewById(R.id.filter1);
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            popupMenu.inflate(R.menu.popup_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.f1) {
                        WebView webView = findViewById(R.id.webViewer);
                        webView.loadUrl(getString(R.string.urlf1));
                        setTitle("Form One");
                        srl.setRefreshing(true);
                    }else if (id == R.id.f2){
                        WebView webView = findViewById(R.id.webViewer);
                        webView.loadUrl(getString(R.string.urlf2));
                        setTitle("Form Two");
                        srl.setRefreshing(true);
                        if (mInterstitialAd.isLoaded()){
                            mInterstitialAd.show();
                        }
                    }else if (id == R.id.f3){
                        WebView webView = findViewById(R.id.webViewer);
                        webView.loadUrl(getString(R.string.urlf3));
                        setTitle("Form Three");
                        srl.setRefreshing(true);
                    }else if (id == R.id.f4){
                        WebView webView = findViewById(R.id.webViewer);
                        webView.loadUrl(getString(R.string.urlf4));
                        setTitle("Form Four");
                        srl.setRefreshing(true);
                        if (mInterstitialAd.isLoaded()){
                            mInterstitialAd.show();
                        }
                    }else if (id == R.id.f5){
                        WebView webView = findViewById(R.id.webViewer);
                        webView.loadUrl(getString(R.string.urlf5));
                        setTitle("Form Five");
                        srl.setRefreshing(true);
                    }else if (id == R.id.f6){
                        WebView webView = findViewById(R.id.webViewer);
                        webView.loadUrl(getString(R.string.urlf6));
                        setTitle("Form Six");
                        srl.setRefreshing(true);
                    }else if(id == R.id.hom){
                        // Home clears the title and does not start the spinner itself, but
                        // onPageStarted will when the load begins.
                        mWebView.loadUrl(getString(R.string.homeurl));
                        setTitle("");

                    }
                    // True is returned for every popup item, including ids that match no branch.
                    return true;
                }
            });
            popupMenu.show();
            return true;
        }else if (id == R.id.share){
            // Shares plain text made of the app name and a store link built from getPackageName().
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "DOWNLOAD "+getString(R.string.app_name)+" from this Link " +
                    "\n"+
                    "http://play.google.com/store/apps/details?id="+ getPackageName());
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
            return true;
        }else if (id == R.id.refresh) {
            WebView webView = findViewById(R.id.webViewer);
            srl.setRefreshing(true);
            // The spinner is set first, and onPageFinished clears it after the reload.
            webView.reload();
            return true;
        }else if (id == R.id.back) {
            WebView webView = findViewById(R.id.webViewer);
            srl.setRefreshing(true);
            webView.goBack();
            return true;
        }else if (id == R.id.foward) {
            WebView webView = findViewById(R.id.webViewer);
            srl.setRefreshing(true);
            webView.goForward();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * shouldOverrideUrlLoading returns true for every URL, so the WebView never follows a clicked
     * link by itself. Each branch loads a replacement URL, hands the link to another app, or shows
     * an ad, and only the last else loads the URL unchanged. Branches are tested in order, and the
     * first match wins.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The order of the two pdf tests decides the route. A link ending in "file.pdf" opens
            // in the embedded viewer, while "get?do=download&f=a.pdf" also ends in .pdf but
            // contains do=download, so it goes to an outside app.
            if (url.endsWith(".pdf") && !url.contains("do=download")) {
                // Uri.encode escapes the target URL, so its own ? and & stay inside the viewer's
                // url parameter instead of splitting the viewer's query.
                String docsurl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
                WebView webView = findViewById(R.id.webViewer);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.loadUrl(docsurl);
            }
            else if (url.endsWith(".pdf") && url.contains("do=download")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            else if (url.endsWith(".docx")) {
                String docsurl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
                WebView webView = findViewById(R.id.webViewer);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.setWebViewClient(new CustomWebViewClient());
                webView.loadUrl(docsurl);
            }
            else if (url.endsWith(".doc")) {
                String docsurl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
                WebView webView = findViewById(R.id.webViewer);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.setWebViewClient(new CustomWebViewClient());
                webView.loadUrl(docsurl);
            }else if (url.endsWith("instagram.com")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            }else if (url.contains("tetea.org")){
                mWebView.goBack();

            }else if (url.startsWith("market://")){
                // The market: scheme needs a store app, so a missing handler shows a toast instead
                // of throwing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app found to open this link", Toast.LENGTH_SHORT).show();
                }
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }

            }else if (url.contains("youtube")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }
            }else if (url.contains("whatsapp")){
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app found to open this link", Toast.LENGTH_SHORT).show();
                }
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }

            }else if (url.contains("/?s=")){
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }

            }else if (url.contains("facebook")){
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }
            }else if (url.contains("reddit")){
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }
            }else if (url.contains("twitter")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }

            }else if (url.startsWith("mailto:")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app found to open this link", Toast.LENGTH_SHORT).show();
                }
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }
            }else if (url.contains("printerest.com")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if (mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }

            }else {
                // Every unmatched URL loads in the same view, which fires onPageStarted for it.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WebView webView = findViewById(R.id.webViewer);
            try {
                // The failing load is stopped before the bundled error page replaces it; that
                // page's onPageFinished then opens the retry dialog.
                webView.stopLoading();
            } catch (Exception e) {
            }
            mWebView.loadUrl("file:///android_asset/error.html");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner starts at every page start, including the error page and injected viewer
            // URLs.
            srl.setRefreshing(true);


        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // onLoadResource fires once per sub-resource, so the stylesheet is injected many times
            // while a page loads.
            injectStyleSheet();
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            injectStyleSheet();
            // historyUrl is reset first, so a page with no back history leaves it pointing at the
            // error page.
            historyUrl = "file:///android_asset/error.html";
            srl.setRefreshing(false);

            if (mWebView.canGoBack()) {
                WebBackForwardList backForwardList = mWebView.copyBackForwardList();
                // canGoBack guarantees a previous entry, so getCurrentIndex() - 1 is a valid
                // index.
                historyUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
            }

            // The dialog cannot be cancelled by touch or back; the user has to choose one of its
            // two buttons.
            if (url.contains("error.html")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Internet Connection Error has Occured please try again.");
                builder.setCancelable(false);

                builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Going back is skipped when the previous entry is also the error page, as
                        // after two failures in a row: then url equals historyUrl and a toast
                        // appears instead of returning to another error page.
                        if (mWebView.canGoBack() && !url.equals(historyUrl)) {
                            mWebView.goBack();
                            dialog.cancel();
                        } else {
                            Toast.makeText(getApplicationContext(), "Can not go Back, Please Load Home Page Instead", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton("Open Home page", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWebView.loadUrl(getString(R.string.homeurl));
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
            // A ready interstitial is shown after every finished page, including the error page.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }

    }

}
