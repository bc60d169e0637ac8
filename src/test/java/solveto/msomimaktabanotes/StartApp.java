/*
 * Builds the activity through its full start-up and prints the action bar title, the URL the web
 * view was last told to load and the user agent it picked, asserting nothing.
 */
package solveto.msomimaktabanotes;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would, in Robolectric: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webViewer);
        System.out.println("title: \"" + activity.getSupportActionBar().getTitle() + "\"");
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    }
}
