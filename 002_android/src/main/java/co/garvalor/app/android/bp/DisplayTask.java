package co.garvalor.app.android.bp;

import co.garvalor.app.android.GarvalorHelper;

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
            loadTask.webView.loadData(data.getFinalHtml(), "text/html", "UTF-8");
        } else {
            //pass data to webview
            GarvalorHelper.getInstance(loadTask.context).passDatatoWebView(loadTask.fallbackUrl, loadTask.webView);


            //load the fallback url instead
            loadTask.webView.loadUrl(loadTask.fallbackUrl);
        }

    }
}
