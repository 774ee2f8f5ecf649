/*
 * Turns a successful carousel response into slides. It proceeds only when "is_native" is true and
 * "native_data" holds a "data" array; otherwise it returns without touching the layout. Settings
 * found in native_data overwrite the Carousel's shared fields, which are then applied to the
 * loader thread's SliderLayout along with one TextSliderView per slide, added in order. Slide
 * parsing matches Carousel.createCarousel, except that the array is a real JSON array and no click
 * listeners or extras bundle are attached to the views.
 */
package co.garvalor.app.android.carousel;

import android.os.Bundle;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.carousel.Indicators.PagerIndicator;
import co.garvalor.app.android.carousel.SliderTypes.BaseSliderView;
import co.garvalor.app.android.carousel.SliderTypes.TextSliderView;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CarouselResponseListener implements Response.Listener<JSONObject> {
    final CarouselLoaderThread loaderThread;

    CarouselResponseListener(CarouselLoaderThread loaderThread) {
        this.loaderThread = loaderThread;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            LemLog.debug("response: " + response.toString());

            // A missing or false "is_native" and a missing "native_data" all return without
            // logging; only a missing "data" array is logged.
            if (!response.has("is_native")) {
                return;
            }

            // A value that cannot be read as a boolean throws JSONException, which is caught at
            // the end.
            if (!response.getBoolean("is_native")) {
                return;
            }

            if(!response.has("native_data"))
                return;

            JSONObject nativeData = response.getJSONObject("native_data");

            if(!nativeData.has("data")) {
                LemLog.error("Invalid payload: "+response.toString());
                return;
            }

            // Read with getJSONArray, so the array must be a real JSON array here; createCarousel
            // instead reads it as a string.
            JSONArray slides = nativeData.getJSONArray("data");

            // Writes straight into the Carousel's fields, so these values persist for later builds
            // through either path.
            if(nativeData.has("slide_duration"))
                this.loaderThread.carousel.slideDuration = nativeData.getInt("slide_duration");

            if(nativeData.has("indicator_position")) {
                String indicatorPosition = nativeData.getString("indicator_position");
                try {
                    // Needs an exact, case-sensitive constant name; an unknown name leaves the
                    // prior value in place.
                    this.loaderThread.carousel.presetIndicator = SliderLayout.PresetIndicators.valueOf(indicatorPosition);
                } catch(Exception e) {
                    LemLog.error("Invalid indicator position, falling back to default: "+this.loaderThread.carousel.presetIndicator.name()+" position");
                }
            }

            if(nativeData.has("slide_transformer")) {
                String slideTransformer = nativeData.getString("slide_transformer");
                try {
                    this.loaderThread.carousel.presetTransformer = SliderLayout.Transformer.valueOf(slideTransformer);
                } catch(Exception e) {
                    LemLog.error("Invalid indicator position, falling back to default: "+this.loaderThread.carousel.presetTransformer.name()+" position");
                }
            }

            // As in createCarousel, every key except "deeplink" and "button" is required. A
            // missing key throws, slides already added stay in the layout, and the settings after
            // the loop are skipped.
            for (int i = 0; i < slides.length(); i++) {
                // Declared as BaseSliderView, so only base-class builder calls are made and no
                // button or CTA listeners are set.
                BaseSliderView textSliderView = new TextSliderView(this.loaderThread.carousel.context);

                JSONObject slideObject = slides.getJSONObject(i);

                textSliderView
                        .title(slideObject.getString("title"))
                        .titleSize(slideObject.getInt("title_font_size"))
                        .titleColor(slideObject.getString("title_color"))
                        .description(slideObject.getString("message"))
                        .descriptionSize(slideObject.getInt("message_font_size"))
                        .descriptionColor(slideObject.getString("message_color"))
                        .image(slideObject.getString("image"))
                        .align(slideObject.getString("content_alignment"))
                        .blockAlign(slideObject.getString("block_alignment"))
                        .setScaleType(BaseSliderView.ScaleType.Fit);

                if(slideObject.has("deeplink"))
                    textSliderView.deeplink(slideObject.getString("deeplink"));

                // At most two buttons per slide
                if(slideObject.has("button")){
                    JSONArray buttons = slideObject.getJSONArray("button");
                    int index = 0;
                    // Uses the first two entries only; index ends as the number of buttons set,
                    // such as 2 for three entries.
                    for(int ind=0; ind<buttons.length()&&ind<2; ind++){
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
                // Stored under "extra" for the toast shown by Carousel.onSliderClick.
                textSliderView.getBundle().putString("extra", slideObject.getString("image"));

                this.loaderThread.sliderLayout.addSlider(textSliderView);
            }

            // Tweak the specs of carousel
            this.loaderThread.sliderLayout.setPresetIndicator(this.loaderThread.carousel.presetIndicator);
            this.loaderThread.sliderLayout.setDuration(this.loaderThread.carousel.slideDuration);
            this.loaderThread.sliderLayout.setPresetTransformer(this.loaderThread.carousel.presetTransformer);

            // With zero or one slide, the indicator is hidden and auto-cycling stops.
            if(slides.length() <= 1) {
                this.loaderThread.sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                this.loaderThread.sliderLayout.stopAutoCycle();
                this.loaderThread.sliderLayout.moveNextPosition(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
