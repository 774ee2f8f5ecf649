/*
 * Loads server-supplied HTML into a WebView, with fallbacks. setContent configures the view,
 * builds a request URL from ConfigManager values and starts a LoadTask on a new thread; that task
 * calls fetchFinalHtml and posts a DisplayTask back to the view, which shows the HTML or the
 * fallback URL. The WebViewClient set here hands every navigation to an activity and swaps in the
 * local fallback URL once on a main-frame error. The singleton's context field is replaced by each
 * setContent call.
 */
package co.garvalor.app.android.bp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class BPHelper {

    private static BPHelper instance;
    private Context context;

    private BPHelper() {
        super();
    }

    public static synchronized BPHelper getInstance() {
        if (null == instance) {
            instance = new BPHelper();
        }
        return instance;
    }

    class HtmlViewerBridge {
        private Context context;

        HtmlViewerBridge(Context context) {
            this.context = context;
        }

    }

    /**
     * Blocking GET, called from LoadTask's thread. fallBack is false with the body as HTML only
     * when the status is 200 and the body is non-empty; every other path, including any exception,
     * ends with fallBack true and null HTML.
     */
    final BPData fetchFinalHtml(String url) {
        BPData bpData = new BPData("", true);
        BufferedReader in = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");

            // Only connecting is limited, to 3 seconds; the read below has no timeout set here.
            con.setConnectTimeout(3000);
            // The status is read first; for 4xx and 5xx codes HttpURLConnection's getInputStream
            // throws, so those cases reach the catch block and fall back.
            int responseCode = con.getResponseCode();
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so each line gets one back.
            while ((inputLine = in.readLine()) != null) {

                response.append(inputLine).append('\n');
            }
            if (!response.toString().equals("") && responseCode == 200) {
                LemLog.debug("initial response " + response.toString());
                String response_final = response.toString().replaceAll("\"//", "\"https://");
                bpData.setFinalHtml(response_final);
                bpData.setFallBack(false);
                LemLog.debug("response " + response_final);
            } else {
                //fall back
                bpData.setFallBack(true);
                bpData.setFinalHtml(null);
                LemLog.error("fall back scenario " + response + responseCode);
            }
        } catch (Exception ex) {
            LemLog.error("Exception in get Final HTML " + ex.getMessage());
            //fall back
            bpData.setFallBack(true);
            bpData.setFinalHtml(null);
        } finally {
            // A failure while closing also forces fallback, even after a good 200 response was
            // stored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    LemLog.error("Exception in exception of get Final HTML " + ex.getMessage());
                    //fall back
                    bpData.setFallBack(true);
                    bpData.setFinalHtml(null);
                }
            }
        }
        return bpData;
    }

    /**
     * Renders a slot into webView. externalFallbackURLs is loaded if setup throws here or the
     * fetch falls back; localFallBackURL is loaded by the client on a page-load error.
     */
    @SuppressLint("JavascriptInterface")
    public void setContent(final WebView webView, final int slotId, final Context context, final String externalFallbackURLs, final String localFallBackURL) {
        try {
            LemLog.debug("in setContent");
            this.context = context;
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript in the page sees the bridge as HtmlViewer; the bridge class declares no
            // methods of its own.
            webView.addJavascriptInterface(new BPHelper.HtmlViewerBridge(context), "HtmlViewer");
            webView.setVisibility(View.VISIBLE);
            // Read once here and captured by the client below.
            final String deeplinkPrefix = ConfigManager.getInstance(context).getDeeplinkPrefix();
            webView.setWebViewClient(new WebViewClient() {

                // Per-client flag, so the fallback page is loaded at most once; an error while
                // loading the fallback itself does not trigger another reload.
                Boolean fallbackLoaded = false;

                // Request-based callback; errors on subresources are ignored so only a failed main
                // page is replaced.
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                    LemLog.error("Received Error in loading ");
                    // A failed subresource, such as an image, leaves the page in place.
                    if (fallbackLoaded || !request.isForMainFrame()) {
                        return;
                    }
                    view.loadUrl(localFallBackURL);
                    fallbackLoaded = true;
                }

                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    LemLog.error("Received http Error in loading ");
                    if (fallbackLoaded || !request.isForMainFrame()) {
                        return;
                    }
                    view.loadUrl(localFallBackURL);
                    fallbackLoaded = true;
                }

                // Older callback without a request object, so there is no main-frame check here.
                public void onReceivedError(WebView view, int errorCode, String error, String failingUrl) {
                    LemLog.error("Received Error in loading old method " + error + " " + failingUrl + "  " + errorCode);
                    if (fallbackLoaded) {
                        return;
                    }
                    view.loadUrl(localFallBackURL);
                    fallbackLoaded = true;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        LemLog.debug("Entered override " + url);
                        if (url.startsWith(deeplinkPrefix)) {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            view.getContext().startActivity(intent);
                        } else {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } catch (Exception e) {
                        LemLog.error("Error in exception of override" + e.getMessage());
                    }
                    return true;
                }

            });

            String adid = Utils.getInstance(context).getAdvertisingId();
            String requestId = UUID.randomUUID().toString();

            // Any value other than portrait or landscape leaves orientationString null and the
            // parameter is left out.
            int orientation = webView.getResources().getConfiguration().orientation;
            LemLog.debug("orientation is " + orientation);
            String orientationString = null;
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                orientationString = "potrait";
            } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                orientationString = "landscape";
            }

            // For endpoint E, slot 7 and a landscape screen this gives
            // E?sid=7&write_key=K&rid=<uuid>&sfpc=viz_a_<adid>&type=android&orientation=landscape.
            String url = ConfigManager.getInstance(context).getBpEndpoint() + "?sid=" + slotId + "&write_key=" + ConfigManager.getInstance(context).getWriteKey() + "&rid=" + requestId + "&sfpc=viz_a_" + adid + "&type=android";

            if (null != orientationString) {
                url += "&orientation=" + orientationString;
            }

            // A fresh thread per call keeps the blocking fetch off the caller's thread.
            Thread bpLoaderTask = new Thread(new LoadTask(this, context, url, webView, externalFallbackURLs));
            bpLoaderTask.start();

        } catch (Exception e) {
            LemLog.error("Exception in setContent: " + e.getMessage());
            // Setup failed before any fetch started, so the external fallback is loaded directly.
            webView.loadUrl(externalFallbackURLs);
        }
    }

}
