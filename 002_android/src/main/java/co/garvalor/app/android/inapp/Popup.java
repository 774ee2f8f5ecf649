package co.garvalor.app.android.inapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.R;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.carousel.Carousel;
import co.garvalor.app.android.carousel.SliderLayout;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shows an inApp message. Its display params (height, width) are
 * calculated on the basis of device width, height and
 * orientation of inApp message.
 * Default is centered.
 */
public class Popup extends Activity {
    /**
     * Holds the most recently shown popup so the messaging service can finish it before it opens a
     * new one. Whatever finishes it to show another popup clears it, so the finished popup knows
     * it was replaced.
     */
    public static Activity prevPopup;

    SliderLayout slider;
    boolean visible = true;
    JSONObject data;
    Bundle extras;
    boolean dismissed = false;

    /**
     * buildExtras must run before setmExtras, and data must be set before this method runs,
     * because adjustWindow reads its size and gravity keys.
     */
    private void showPopup() throws Throwable {
        setContentView(R.layout.pop_up);
        buildExtras();

        slider = findViewById(R.id.slider);

        slider.setmExtras(extras);

        Carousel carousel = new Carousel(getApplicationContext());
        carousel.createCarousel(slider, data);

        adjustWindow();

        prevPopup = this;
    }

    private void adjustWindow(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        double h, w;
        int gravity;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses the hp, wp and op keys. Landscape uses hl, wl and ol.
            h = parseDimension(data.optString("hp"));
            w =  parseDimension(data.optString("wp"));
            gravity = parseGravity(data.optString("op"));
        } else {
            h =  parseDimension(data.optString("hl"));
            w =  parseDimension(data.optString("wl"));
            gravity = parseGravity(data.optString("ol"));
        }

        // Height floors for short screens. The checks run in order, so the largest floor that
        // applies wins. For example, a height of 1300 lifts 0.3 to 0.5, and a height of 1200 with
        // a width under 1800 lifts it to 0.7.
        if (height < 1800 && h < 0.4) {
            h = 0.4;
        }
        if (height < 1400 && h < 0.5) {
            h = 0.5;
        }
        if (height <= 1200 && width < 1800 && h < 0.7) {
            h = 0.7;
        }

        // w and h are fractions of the screen. For example, w = 0.8 on a 1080 px wide screen gives
        // 864 px.
        getWindow().setLayout( (int)(w * width), (int)(h * height));
        getWindow().setGravity(gravity);
    }

    private void buildExtras(){
        extras = new Bundle();
        Iterator<String> keys = data.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            extras.putString(key, data.optString(key));
        }
    }

    /**
     * An empty or unknown value centers the popup.
     */
    private int parseGravity(String gravity){
        if (TextUtils.isEmpty(gravity)) {
            return Gravity.CENTER;
        }
        switch(gravity) {
            case "top":
                return Gravity.TOP;
            case "left":
                return Gravity.LEFT;
            case "bottom":
                return Gravity.BOTTOM;
            case "right":
                return Gravity.RIGHT;
            default:
                return Gravity.CENTER;
        }
    }

    /**
     * An empty value means the full screen size (1.0). Non-numeric text throws
     * NumberFormatException, which the callers' catch blocks log.
     */
    private double parseDimension(String dimension){
        if (TextUtils.isEmpty(dimension)){
            return 1.0;
        }
        return Double.valueOf(dimension);
    }

    private boolean wasClicked() {
        return slider != null && (slider.isButtonClicked() || slider.isCtaClicked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called first, so that data that does not parse cannot skip it.
        super.onCreate(savedInstanceState);
        try {
            if (getIntent().getSerializableExtra("data") != null) {
                data = new JSONObject((String) getIntent().getSerializableExtra("data"));
            }

            LemLog.info("data:" + data);

            showPopup();

            String inAppInBackgroundData = Utils.getInstance(this).getStringFromSharedPrefs("bgInApp");
            // Log impression event if no inApp message is queued (from background) OR
            // this message itself is the queued one
            if (TextUtils.isEmpty(inAppInBackgroundData) || data.has("inAppinBackground")) {
                GarvalorHelper.getInstance(getApplicationContext()).logTrackerEvent(extras, "impression");
            }

            // The queued copy is cleared once this message is shown, so it is not shown again.
            // onDestroy queues it again if the user neither dismissed nor clicked it.
            Utils.getInstance(this).removeSharedPreferences("bgInApp");
            // Drops the marker so a copy queued again by onDestroy does not carry it.
            data.remove("inAppinBackground");

        } catch (Throwable e) {
            LemLog.error("Exception in Popup.onCreate: " + e);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissal or a click ends the message. A popup that a newer one replaced (prevPopup no
        // longer this) leaves the queue alone. Any other destroy, such as leaving the app, stores
        // it so it can be shown again.
        if (dismissed || wasClicked()) {
            Utils.getInstance(this).removeSharedPreferences("bgInApp");
        } else if (prevPopup == this) {
            Utils.getInstance(this).setStringInSharedPrefs("bgInApp", data.toString());
        }
        // A dismiss event is logged only after back or closeActivity, never after a click.
        if (dismissed) {
            GarvalorHelper.getInstance(getApplicationContext()).logTrackerEvent(extras, "dismiss");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        dismissed = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Inflates the layout again and sizes the window using the keys for the new
            // orientation.
            showPopup();
            adjustWindow();
        } catch (Throwable e) {
            LemLog.error("Exception in Popup.onConfigurationChanged: " + e);
        }
    }

    /**
     * Setting dismissed makes onDestroy clear the queue and log a dismiss event.
     */
    public void closeActivity(View view) {
        dismissed = true;
        finish();
    }
}
