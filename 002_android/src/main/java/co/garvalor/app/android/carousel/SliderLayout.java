package co.garvalor.app.android.carousel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.carousel.Indicators.PagerIndicator;
import co.garvalor.app.android.carousel.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the views of its sliders one at a time, stacked in a FrameLayout, and moves to the next
 * one every duration milliseconds. A PagerIndicator is drawn on top of the slides.
 * Inflated from the pop_up layout, so it keeps the (Context, AttributeSet) constructor.
 */
public class SliderLayout extends FrameLayout {

    /**
     * Length of the Fade transition, in milliseconds.
     */
    private static final long FADE_MILLIS = 300;

    /**
     * Holds the slide views; only the one at currentPosition is visible.
     */
    private final FrameLayout pager;
    private final PagerIndicator indicator;
    private final List<BaseSliderView> sliders = new ArrayList<>();
    private int currentPosition = 0;

    /**
     * Milliseconds each slide stays on screen. Carousel's default is the same 4000.
     */
    private long duration = 4000;
    /**
     * Cleared for good by stopAutoCycle; attaching again does not restart cycling after that.
     */
    private boolean autoCycle = true;
    /**
     * True while a move is posted. Handler.hasCallbacks needs API 29, above this SDK's minimum.
     */
    private boolean cycling = false;
    private Transformer transformer = Transformer.Default;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            moveNextPosition(true);
            handler.postDelayed(this, duration);
        }
    };

    private Bundle mExtras;
    private boolean buttonClicked;
    private boolean ctaClicked;

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new FrameLayout(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the pager so it is drawn over the slides.
        indicator = new PagerIndicator(context);
        addView(indicator);
        setPresetIndicator(PresetIndicators.Center_Bottom);
    }

    /**
     * Appends the slider's view as the last slide. A slider whose getView returns null is logged
     * and left out. The second slide starts auto-cycling unless stopAutoCycle was called.
     */
    public void addSlider(BaseSliderView slider) {
        View view = slider.getView();
        if (view == null) {
            LemLog.error("SliderLayout.addSlider: slider has no view, skipped");
            return;
        }
        sliders.add(slider);
        // Every slide but the current one stays INVISIBLE rather than GONE, so it is still laid
        // out and Picasso's fit() can load its image before it comes on screen.
        view.setVisibility(sliders.size() - 1 == currentPosition ? View.VISIBLE : View.INVISIBLE);
        pager.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator.setIndicatorCount(sliders.size());
        indicator.setCurrentPosition(currentPosition);
        if (sliders.size() == 2) {
            scheduleCycle();
        }
    }

    /**
     * Shows the slide after the current one, going back to the first after the last. With
     * smooth set, the transition of the preset transformer is played. Does nothing without slides.
     */
    public void moveNextPosition(boolean smooth) {
        if (sliders.isEmpty()) {
            return;
        }
        showSlide((currentPosition + 1) % sliders.size(), smooth);
    }

    /**
     * Sets how long each slide stays on screen, in milliseconds, and restarts the running cycle
     * with it. Values of zero or less are ignored.
     */
    public void setDuration(long period) {
        if (period <= 0) {
            LemLog.error("SliderLayout.setDuration: ignored non-positive duration " + period);
            return;
        }
        duration = period;
        if (cycling) {
            scheduleCycle();
        }
    }

    /**
     * Stops moving between slides. The current slide stays on screen.
     */
    public void stopAutoCycle() {
        autoCycle = false;
        cancelCycle();
    }

    public void setPresetTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * Moves the indicator to the corner or edge named by the preset, 10dp in from the border.
     */
    public void setPresetIndicator(PresetIndicators preset) {
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, preset.gravity);
        params.setMargins(margin, margin, margin, margin);
        indicator.setLayoutParams(params);
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setIndicatorVisibility(visibility);
    }

    public Bundle getmExtras() {
        return mExtras;
    }

    public void setmExtras(Bundle mExtras) {
        this.mExtras = mExtras;
    }

    public boolean isButtonClicked() {
        return buttonClicked;
    }

    public void setButtonClicked(boolean buttonClicked) {
        this.buttonClicked = buttonClicked;
    }

    public boolean isCtaClicked() {
        return ctaClicked;
    }

    public void setCtaClicked(boolean ctaClicked) {
        this.ctaClicked = ctaClicked;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleCycle();
    }

    /**
     * The pending cycle holds this view and its activity, so it is dropped once the view leaves
     * the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelCycle();
        super.onDetachedFromWindow();
    }

    /**
     * (Re)starts the timer for the next move when cycling is on and there is more than one slide.
     */
    private void scheduleCycle() {
        cancelCycle();
        if (autoCycle && sliders.size() > 1) {
            handler.postDelayed(cycleTask, duration);
            cycling = true;
        }
    }

    private void cancelCycle() {
        handler.removeCallbacks(cycleTask);
        cycling = false;
    }

    private void showSlide(int position, boolean smooth) {
        View current = pager.getChildAt(currentPosition);
        View next = pager.getChildAt(position);
        currentPosition = position;
        indicator.setCurrentPosition(position);
        next.animate().cancel();
        if (smooth && transformer == Transformer.Fade && next != current) {
            next.setAlpha(0f);
            next.setVisibility(View.VISIBLE);
            next.animate().alpha(1f).setDuration(FADE_MILLIS);
        } else {
            // Default and Stack: a plain switch.
            next.setAlpha(1f);
            next.setVisibility(View.VISIBLE);
        }
        if (current != next) {
            current.animate().cancel();
            current.setAlpha(1f);
            current.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Where the indicator sits. Payloads name these exactly in "indicator_position".
     */
    public enum PresetIndicators {
        Center_Bottom(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM),
        Right_Bottom(Gravity.RIGHT | Gravity.BOTTOM),
        Left_Bottom(Gravity.LEFT | Gravity.BOTTOM),
        Center_Top(Gravity.CENTER_HORIZONTAL | Gravity.TOP),
        Right_Top(Gravity.RIGHT | Gravity.TOP),
        Left_Top(Gravity.LEFT | Gravity.TOP);

        final int gravity;

        PresetIndicators(int gravity) {
            this.gravity = gravity;
        }
    }

    /**
     * Transition between slides. Payloads name these exactly in "slide_transformer"; Default and
     * Stack switch at once, Fade fades the new slide in.
     */
    public enum Transformer {
        Default, Stack, Fade
    }
}
