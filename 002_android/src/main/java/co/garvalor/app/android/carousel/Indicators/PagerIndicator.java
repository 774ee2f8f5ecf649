package co.garvalor.app.android.carousel.Indicators;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per slide, with the dot of the current slide drawn in a second colour.
 * SliderLayout owns it and tells it the slide count and the current position.
 */
public class PagerIndicator extends LinearLayout {

    /**
     * Colour of the dot for the slide on screen.
     */
    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    /**
     * Colour of the other dots; dark grey so it stands apart from the white one.
     */
    private static final int UNSELECTED_COLOR = 0xFF757575;
    /**
     * Dot diameter and the gap on each side of a dot, in dp.
     */
    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 3;

    private int currentPosition = 0;

    public PagerIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Rebuilds the row with one dot per slide. The current position is kept when it is still in
     * range, otherwise it goes back to the first dot.
     */
    public void setIndicatorCount(int count) {
        removeAllViews();
        int size = dp(DOT_SIZE_DP);
        int margin = dp(DOT_MARGIN_DP);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        if (currentPosition >= count) {
            currentPosition = 0;
        }
        paintDots();
    }

    /**
     * Highlights the dot at position. A position outside the row is ignored.
     */
    public void setCurrentPosition(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        currentPosition = position;
        paintDots();
    }

    /**
     * Invisible keeps the space the row takes up, so the slides do not move when it is hidden.
     */
    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void paintDots() {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = (GradientDrawable) getChildAt(i).getBackground();
            shape.setColor(i == currentPosition ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public enum IndicatorVisibility {
        Visible, Invisible
    }
}
