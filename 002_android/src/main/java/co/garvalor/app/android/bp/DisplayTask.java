package co.garvalor.app.android.bp;

import android.util.Base64;

import co.garvalor.app.android.GarvalorHelper;

import java.nio.charset.StandardCharsets;

class DisplayTask implements Runnable {
    final BPData data;
    final LoadTask loadTask;

    DisplayTask(LoadTask loadTask, BPData data) {
        this.loadTask = loadTask;
        this.data = data;
    }

    @Override
    public void run() {
        // fetchFinalHtml always sets fallBack to true or false, so unboxing here never meets null.
        if (!data.getFallBack()) {
            // Base64, so that '%' and '#' in the page are read as they are.
            loadTask.webView.loadData(Base64.encodeToString(data.getFinalHtml().getBytes(StandardCharsets.UTF_8),
                    Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else {
            //pass data to webview
            GarvalorHelper.getInstance(loadTask.context).passDatatoWebView(loadTask.fallbackUrl, loadTask.webView);


            //load the fallback url instead
            loadTask.webView.loadUrl(loadTask.fallbackUrl);
        }

    }
}
