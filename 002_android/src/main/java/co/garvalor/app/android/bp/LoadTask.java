/*
 * Runs on its own thread: passes the request URL's data to the WebView, fetches the page through
 * BPHelper, then posts a DisplayTask to the view's UI thread, which shows the HTML or loads
 * fallbackUrl.
 */
package co.garvalor.app.android.bp;

import android.content.Context;
import android.webkit.WebView;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;

class LoadTask implements Runnable {
    final Context context;
    final String url;
    final WebView webView;
    final String fallbackUrl;
    final BPHelper helper;

    LoadTask(BPHelper helper, Context context, String url, WebView webView, String fallbackUrl) {
        this.helper = helper;
        this.context = context;
        this.url = url;
        this.webView = webView;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public void run() {
        GarvalorHelper.getInstance(context).passDatatoWebView(url, webView);
        BPData bpData = helper.fetchFinalHtml(url);
        LemLog.debug("Final Fallback is " + bpData.getFallBack());
        webView.post(new DisplayTask(this, bpData));
    }
}
