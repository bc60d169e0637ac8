package solveto.msomimaktabanotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsHomeWithRandomUserAgentAndInterstitial() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webViewer);

        assertEquals("", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.homeurl), shadowOf(webView).getLastLoadedUrl());
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.UserAgents))
                .contains(webView.getSettings().getUserAgentString()));
        assertEquals("edu.co.tz", ShadowToast.getTextOfLatestToast());
        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "admFull");
        assertTrue(interstitial.isLoaded());
    }
}
