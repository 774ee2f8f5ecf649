/*
 * Robolectric tests of the WebView cookies and of BPHelper.setContent, which fetches HTML from the
 * ad-server URL in the meta-data and shows it in a WebView. setUp initialises the SDK with that
 * URL and a deep link prefix, stores an advertising id straight into shared preferences, and
 * builds the activity that each WebView is shown in. The tests then read what CookieManager holds,
 * what the WebView's shadow last loaded, and which activity the WebView client started.
 */
package co.garvalor.app.android.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewAndBpTest {

    private static final String SHOP = "https://shop.example";
    /**
     * Remote URL setContent loads when the ad server answers with an empty body or an error
     * status.
     */
    private static final String FALLBACK = "https://fallback.example/offers";
    /**
     * Local page loaded when the shown page itself fails to load.
     */
    private static final String LOCAL_FALLBACK = "file:///android_asset/bp.html";

    private LocalServer server;
    private GarvalorHelper helper;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-bp");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        metaData.putString("Garvalor.ADSERVER_URL", server.url() + "/bp");
        metaData.putString("App.DeepLinkPrefix", "shopapp://");
        TestHost.setMetaData(metaData);
        helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init(TestHost.app());
        TestHost.awaitConfig();
        // The advertising id, as Play services would have reported it.
        Utils.getInstance(TestHost.app()).setStringInSharedPrefs("advId", "adv-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A fresh WebView set as the activity's content, so it is shown as a real page would be.
     */
    private WebView shownWebView() {
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        return webView;
    }

    @Test
    public void webViewCookiesCarryTheStoredTokenAndTheAdvertisingId() throws Exception {
        WebView webView = shownWebView();
        // Without a token passDatatoWebView sets no cookie for the site; after setGCMToken the
        // token is set as _vzt, and setDeviceIdToWebview adds _vz made of viz_a_ and the stored
        // advertising id.
        helper.passDatatoWebView(SHOP, webView);
        assertNull(CookieManager.getInstance().getCookie(SHOP));

        helper.setGCMToken("tok-1");
        helper.passDatatoWebView(SHOP, webView);
        helper.setDeviceIdToWebview(webView, SHOP);

        String cookies = CookieManager.getInstance().getCookie(SHOP);
        assertTrue(cookies, cookies.contains("_vzt=tok-1"));
        assertTrue(cookies, cookies.contains("_vz=viz_a_adv-1"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void setContentLoadsTheAdServersHtmlAndOpensItsLinks() throws Exception {
        // The body holds a protocol-relative image URL, a percent sign and a script with a line
        // comment; the WebView must get it base64-encoded with the image URL given https:, a
        // trailing newline added and everything else unchanged.
        server.answer("/bp", 200, ("<p style=\"color:#f00\">100% <img src=\"//cdn.example/a.png\"></p>\n"
                + "<script>// note\nshow();</script>").getBytes(), "text/html");
        WebView webView = shownWebView();

        BPHelper.getInstance().setContent(webView, 7, activity, FALLBACK, LOCAL_FALLBACK);

        TestHost.await("BP content", 10000, () -> shadowOf(webView).getLastLoadData() != null);
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        assertEquals("base64", loaded.encoding);
        assertEquals("<p style=\"color:#f00\">100% <img src=\"https://cdn.example/a.png\"></p>\n"
                + "<script>// note\nshow();</script>\n", new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8));
        // The query starts with sid=7 (setContent's second argument), the write key and rid, and
        // also carries sfpc, built like the _vz cookie, and type android.
        String query = server.take("/bp", 1000).query;
        assertTrue(query, query.startsWith("sid=7&write_key=wk-bp&rid=") && query.contains("&sfpc=viz_a_adv-1&type=android"));

        // Links with the app's deep link prefix go to the app (browsable only), others outside.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "shopapp://deal?id=3"));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/"));
        assertFalse(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));

        // A failed image leaves the page; a failed page loads the local fallback.
        client.onReceivedHttpError(webView, request(false), null);
        // Errors for a request that is not the main frame, HTTP or network, leave nothing loaded;
        // only the main-frame HTTP error loads LOCAL_FALLBACK.
        client.onReceivedError(webView, request(false), null);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        client.onReceivedHttpError(webView, request(true), null);
        assertEquals(LOCAL_FALLBACK, shadowOf(webView).getLastLoadedUrl());
    }

    /** A request as the WebView reports it to its client. */
    private static WebResourceRequest request(boolean forMainFrame) {
        // Only isForMainFrame differs between the requests the test needs; the other methods
        // return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://cdn.example/a.png");
            }
            public boolean isForMainFrame() {
                return forMainFrame;
            }
            public boolean isRedirect() {
                return false;
            }
            public boolean hasGesture() {
                return false;
            }
            public String getMethod() {
                return "GET";
            }
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void anEmptyOrFailedAnswerLoadsTheFallbackUrl() throws Exception {
        // Both an empty 200 body and a 500 load FALLBACK as a URL and no HTML data; each pass uses
        // a new WebView so the previous pass's load cannot satisfy the await.
        for (int status : new int[]{200, 500}) {
            server.answer("/bp", status, "");
            WebView webView = shownWebView();
            BPHelper.getInstance().setContent(webView, 7, activity, FALLBACK, LOCAL_FALLBACK);
            TestHost.await("fallback after " + status, 10000, () -> FALLBACK.equals(shadowOf(webView).getLastLoadedUrl()));
            assertNull(shadowOf(webView).getLastLoadData());
        }
    }
}
