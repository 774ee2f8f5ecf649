/*
 * Carries the outcome of one page fetch: the HTML to display, and whether the caller must load a
 * fallback URL instead because the fetch failed.
 */
package co.garvalor.app.android.bp;

public  class BPData {
    private String finalHtml;
    private Boolean fallBack;

    public BPData(String finalHtml, Boolean fallBack) {
        this.finalHtml = finalHtml;
        this.fallBack = fallBack;
    }

    public String getFinalHtml() {
        return finalHtml;
    }

    public Boolean getFallBack() {
        return fallBack;
    }

    public void setFinalHtml(String finalHtml) {
        this.finalHtml = finalHtml;
    }

    public void setFallBack(Boolean fallBack) {
        this.fallBack = fallBack;
    }
}
