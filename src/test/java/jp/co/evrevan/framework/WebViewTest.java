/*
 * Checks how the framework loads pages into a WebView: framework pages go to the server's base
 * host with access headers and a social-id cookie, other sites load with no headers, and a base
 * host not yet known is fetched in the background before the page loads. Each test reads the
 * outcome from Robolectric's shadow of the view.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTest extends ServerTestBase {
    private WebView webView;

    @Before
    public void showWebView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // an attached WebView hands out its UI thread's handler, as on a device
        webView = new WebView(activity) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        activity.setContentView(webView);
    }

    @Test
    public void aFrameworkPageLoadsWithAccessHeadersAndTheSocialIdCookie() throws Exception {
        // The base host is set up first so the assertions can follow the load at once; the third
        // test leaves this out to reach the background path.
        lib.setupBaseHostPath();
        lib.setDebugSocialId(7);
        lib.loadWebView(webView, "game", "top");

        ShadowWebView shadow = shadowOf(webView);
        // The page's two parts, game and top, are joined into the f parameter, so the expected URL
        // is the base host plus /?f=game_top.
        assertEquals(server.baseHost() + "/?f=game_top", shadow.getLastLoadedUrl());
        assertEquals("1", shadow.getLastAdditionalHttpHeaders().get("X-Evrevan"));
        assertTrue(CookieManager.getInstance().getCookie(server.baseHost()).contains("social_id=7"));
    }

    @Test
    public void anotherSiteLoadsWithoutHeaders() throws Exception {
        lib.setupBaseHostPath();
        lib.loadWebView(webView, "http://localhost/page");

        assertEquals("http://localhost/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void anUnknownBaseHostIsFetchedFirstInTheBackground() throws Exception {
        lib.loadWebView(webView, "game", "top");

        // Polls up to 500 times at 10 ms, about five seconds, running the main looper's queued
        // tasks each turn so that a load posted by the background fetch can run.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(server.baseHost() + "/?f=game_top", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Evrevan-header"));
    }
}
