/*
 * Builds a text-and-image slide carousel from JSON and applies it to a SliderLayout.
 * createCarouselAsync starts a CarouselLoaderThread that queues a network request, and the
 * request's listener later fills the layout using this object's context and its slideDuration,
 * presetIndicator and presetTransformer fields. createCarousel does the same work synchronously
 * from a JSONObject already in hand, where the slide array arrives as a JSON string under "cp".
 * Config values overwrite those shared fields, so a setting from one build stays in place for
 * later builds whose config omits that key. Each slide becomes a TextSliderView, added to the
 * layout in array order.
 */
package co.garvalor.app.android.carousel;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import co.garvalor.app.android.AppController;
import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.carousel.Indicators.PagerIndicator;
import co.garvalor.app.android.carousel.SliderTypes.BaseSliderView;
import co.garvalor.app.android.carousel.SliderTypes.TextSliderView;
import co.garvalor.app.android.inapp.Popup;

import org.json.JSONArray;
import org.json.JSONObject;

public class Carousel implements BaseSliderView.OnSliderClickListener {

    /**
     * Shared with the loader thread and both request listeners, which use it to build slide views,
     * show toasts and reach the request queue.
     */
    Context context;
    /**
     * Default passed to SliderLayout.setDuration; a "slide_duration" in either config path
     * replaces it.
     */
    int slideDuration = 4000;
    /**
     * Replaced only when the config names a valid enum constant; an unknown name keeps the current
     * value.
     */
    SliderLayout.PresetIndicators presetIndicator = SliderLayout.PresetIndicators.Center_Bottom;
    SliderLayout.Transformer presetTransformer = SliderLayout.Transformer.Stack;

    public Carousel(Context context){
        this.context = context;
        initController();
    }

    /**
     * Calls AppController.getInstance with this context at construction, ahead of any request the
     * loader thread queues through the same singleton.
     */
    private void initController() {
        AppController.getInstance(this.context);
    }

    // Fire a network request to get the carousel configuration
    public void createCarouselAsync(SliderLayout sliderLayout, WebView essentialWebView) {
        // Exceptions from the config lookup or from starting the thread are logged here, so this
        // method does not throw to its caller.
        try {
            // Only load the carousel when InApp is enabled
            if(ConfigManager.getInstance(context).getIsInAppEnabled()) {
                // Only starts the work; slides are added later by CarouselResponseListener, so the
                // layout is still unchanged when this returns.
                new CarouselLoaderThread(this, sliderLayout).start();
            }
        } catch(Exception e) {
            LemLog.error("Exception in createCarousel: "+e.getMessage());
        }
    }

    // Init carousel with some configuration and user content
    public void createCarousel(SliderLayout sliderLayout, JSONObject configObj) {
        try {
            LemLog.debug("In createCarousel");
            LemLog.debug("response: "+configObj.toString());

            // Without "cp", nothing changes: the fields and the layout stay as they were.
            if(!configObj.has("cp")) {
                LemLog.error("Invalid payload: "+configObj.toString());
                return;
            }

            // "cp" holds the array as a string, so it is parsed a second time; a malformed value
            // throws JSONException, which the outer catch logs.
            JSONArray slides = new JSONArray(configObj.getString("cp"));

            if(configObj.has("slide_duration"))
                slideDuration = configObj.getInt("slide_duration");

            if(configObj.has("indicator_position")) {
                String indicatorPosition = configObj.getString("indicator_position");
                try {
                    // valueOf needs the exact, case-sensitive constant name: "Center_Bottom"
                    // matches, while "center_bottom" throws IllegalArgumentException and the
                    // previous value stays.
                    presetIndicator = SliderLayout.PresetIndicators.valueOf(indicatorPosition);
                } catch(Exception e) {
                    LemLog.error("Invalid indicator position, falling back to default: "+presetIndicator.name()+" position");
                }
            }

            if(configObj.has("slide_transformer")) {
                String slideTransformer = configObj.getString("slide_transformer");
                try {
                    presetTransformer = SliderLayout.Transformer.valueOf(slideTransformer);
                } catch(Exception e) {
                    LemLog.error("Invalid indicator position, falling back to default: "+presetTransformer.name()+" position");
                }
            }

            // Every key read below except "deeplink" and "button" is required. A missing or
            // wrongly typed key throws and ends the loop, so slides added before it remain and the
            // layout settings after the loop are not applied.
            for (int i = 0; i < slides.length(); i++) {
                TextSliderView textSliderView = new TextSliderView(context);
                //this sets the Extra Bundle for all fragments
                textSliderView.setmExtras(sliderLayout.getmExtras());

                // Both listeners flag the click on the layout and finish the popup held in
                // Popup.prevPopup, if there is one.
                textSliderView.buttonClickListener = new TextSliderView.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        sliderLayout.setButtonClicked(true);
                        if(Popup.prevPopup!=null)
                            Popup.prevPopup.finish();
                    }
                };

                textSliderView.ctaClickListener = new TextSliderView.CtaClickListener() {
                    @Override
                    public void onCtaClick() {
                        sliderLayout.setCtaClicked(true);
                        if(Popup.prevPopup!=null)
                            Popup.prevPopup.finish();
                    }
                };
                // From here on, configObj refers to the current slide; the top-level config is not
                // read again.
                configObj = slides.getJSONObject(i);

                textSliderView
                        .title(configObj.getString("title"))
                        .titleSize(configObj.getInt("title_font_size"))
                        .titleColor(configObj.getString("title_color"))
                        .description(configObj.getString("message"))
                        .descriptionSize(configObj.getInt("message_font_size"))
                        .descriptionColor(configObj.getString("message_color"))
                        .image(configObj.getString("image"))
                        .align(configObj.getString("content_alignment"))
                        .blockAlign(configObj.getString("block_alignment"))
                        .setScaleType(BaseSliderView.ScaleType.Fit);

                if(configObj.has("deeplink"))
                    textSliderView.deeplink(configObj.getString("deeplink"));

                // At most two buttons per slide
                if(configObj.has("button")){
                    JSONArray buttons = configObj.getJSONArray("button");
                    int index = 0;
                    // Only the first two entries are used. index tracks ind and ends as the number
                    // of buttons set: three entries give 2, and an empty array gives 0.
                    for(int ind =0; ind<buttons.length()&&ind<2; ind++){
                        JSONObject button = buttons.getJSONObject(ind);
                        textSliderView
                                .button(button.getString("button"), index)
                                .buttonSize(button.getInt("button_font_size"), index)
                                .buttonColor(button.getString("button_color"), index)
                                .buttonTextColor(button.getString("button_text_color"),index)
                                .buttonDeepLink(button.getString("button_deeplink"),index);
                        index++;
                    }
                    textSliderView.numberOfButtons(index);
                }

                //add your extra information
                textSliderView.bundle(new Bundle());
                // The slide's "image" string is stored under "extra" so that onSliderClick can
                // show it.
                textSliderView.getBundle().putString("extra", configObj.getString("image"));

                sliderLayout.addSlider(textSliderView);
            }

            // Tweak the specs of carousel
            sliderLayout.setPresetIndicator(presetIndicator);
            sliderLayout.setDuration(slideDuration);
            sliderLayout.setPresetTransformer(presetTransformer);

            // This also covers an empty array. With zero or one slide, the indicator is hidden,
            // auto-cycling stops and moveNextPosition(false) is called once.
            if(slides.length() <= 1) {
                sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                sliderLayout.stopAutoCycle();
                sliderLayout.moveNextPosition(false);
            }
        } catch(Exception e) {
            // Failures are only logged; slides already added stay in the layout.
            LemLog.error("Exception in createCarousel: "+e.getMessage());
            return;
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Shows the slide's "extra" bundle value as a short toast; the + "" turns a null into the
        // text "null".
        Toast.makeText(this.context, slider.getBundle().get("extra") + "", Toast.LENGTH_SHORT).show();
    }
}
