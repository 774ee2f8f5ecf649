/*
 * Builds the view for a text slide. getView inflates a layout, places its content block by the
 * slide's block alignment, and styles the title and description. It then fills and wires up to two
 * call-to-action buttons and makes the slide image clickable. Each click opens a deep link, logs a
 * tracker event and then calls an optional listener. Any exception while building is logged and
 * turns into a null view.
 */
package co.garvalor.app.android.carousel.SliderTypes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.R;

/**
 * Slider view with a title, a description and optional buttons.
 */
public class TextSliderView extends BaseSliderView {


    /**
     * Textview for title and description of slide.
     */
    public static TextView title_textView;
    /**
     * Both text views are static, so they are shared across every instance, and each getView call
     * replaces them with the views of the slide it last inflated.
     */
    public static TextView description_textView;
    /**
     * Button Click Listener.
     */
    public ButtonClickListener buttonClickListener;
    /**
     * Cta Click Listener.
     */
    public CtaClickListener ctaClickListener;


    /**
     * @param context Context
     */
    public TextSliderView(final Context context) {
        super(context);
    }


    /**
     * @return View
     */
    @Override
    public View getView() {
        try {
            // Inflating with a null parent means the root's layout params come from the layout
            // file, not from a container.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);
            final ImageView target = v.findViewById(R.id.vetbossel_slider_image);
            RelativeLayout lytContentBlk = v.findViewById(R.id.content_block);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lytContentBlk.getLayoutParams();
            // Each rule from parseBlockAlignment is added to the content block's existing
            // RelativeLayout params, so several rules can combine to place it.
            for (int layoutRule : parseBlockAlignment(getBlockAlignment())) {
                layoutParams.addRule(layoutRule);
            }
            title_textView = v.findViewById(R.id.title);
            title_textView.setText(getTitleText());
            title_textView.setTextSize(getTitleSize());
            // Color.parseColor throws on a colour string it cannot read, which the outer catch
            // turns into a null view.
            title_textView.setTextColor(Color.parseColor(getTitleTextColor()));
            title_textView.setGravity(getAlignment());
            description_textView = v.findViewById(R.id.description);
            description_textView.setText(getDescription());
            description_textView.setTextSize(getDescriptionSize());
            description_textView.setTextColor(Color.parseColor(getDescriptionColor()));
            description_textView.setGravity(getAlignment());

            int numberOfButtons = getNumberOfButtons();
            if (numberOfButtons > 0) {
                // Only two button slots exist in the layout, so numberOfButtons must be at most 2
                // for btnIds[i] to stay in range.
                int btnIds[] = {R.id.cta1, R.id.cta2};
                int dp_5 = getPixelsFromDp(5);
                LinearLayout linearLayout = v.findViewById(R.id.cta_layout);
                for (int i = 0; i < numberOfButtons; i++) {
                    final Button button = v.findViewById(btnIds[i]);
                    LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                    button.setText(getButton(i));
                    button.setTextSize(getButtonSize(i));
                    button.setTextColor(Color.parseColor(getButtonTextColor(i)));
                    button.setBackgroundColor(Color.parseColor(getButtonColor(i)));
                    linearLayout.setGravity(getAlignment());
                    // Left and right alignment give each button a 5dp margin on that side. Centre
                    // gives it only to the second button (i == 1), so the margin separates the
                    // pair without shifting the first.
                    switch (getAlignment()) {
                        case Gravity.LEFT:
                            buttonLayoutParams.leftMargin = dp_5;
                            break;
                        case Gravity.CENTER:
                            if (i == 1) buttonLayoutParams.leftMargin = dp_5;
                            break;
                        case Gravity.RIGHT:
                            buttonLayoutParams.rightMargin = dp_5;
                            break;
                    }
                    // Splits the row evenly. With 2 buttons each weight is 1 / 2.0 = 0.5, and a
                    // single button keeps its layout weight.
                    if (numberOfButtons > 1) buttonLayoutParams.weight = 1 / (float) numberOfButtons;
                    button.setLayoutParams(buttonLayoutParams);
                    // Copied into finals for each iteration so every listener keeps the link and
                    // label of its own button.
                    final String buttonDeepLink = getButtonDeepLink(i);
                    final String buttonLabel = button.getText().toString();
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(buttonDeepLink));
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is
                                // not an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // If starting the activity throws, the logging and listener steps
                                // below are skipped, because the catch covers them all.
                                mContext.startActivity(intent);
                                Bundle extras = getmExtras();
                                // The label is written into the bundle returned by getmExtras
                                // before the "btnclick" event is logged with it.
                                extras.putString("button_label", buttonLabel);
                                GarvalorHelper.getInstance(mContext).logTrackerEvent(extras, "btnclick");
                                if(buttonClickListener != null){
                                    buttonClickListener.onButtonClick();
                                }
                            } catch (Exception e) {
                                LemLog.error("Exception in TextSliderView.getView.setOnClickListener.onClick: Button " + e);
                            }
                        }
                    });
                    button.setVisibility(View.VISIBLE);

                }

            }

            // A tap on the image opens the slide's own deep link and logs a "click" event with the
            // extras unchanged, then notifies ctaClickListener.
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getDeepLink()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        GarvalorHelper.getInstance(mContext).logTrackerEvent(getmExtras(), "click");
                        if(ctaClickListener != null){
                            ctaClickListener.onCtaClick();
                        }
                    } catch (Exception e) {
                        LemLog.error("Exception in TextSliderView.getView.setOnClickListener.onClick: " + e);
                    }
                }
            });
            // Receives the whole view and the image target once both click handlers are attached.
            bindEventAndShow(v, target);
            return v;
        } catch (Exception e) {
            // Any failure while building the view, such as a bad colour or a missing view, returns
            // null instead of a partly built view.
            LemLog.error("Exception in TextSliderView.getView.setOnClickListener: " + e.getMessage());
            return null;
        }
    }

    /**
     * Callback interface for the CTA buttons.
     */
    public interface ButtonClickListener{
        void onButtonClick();
    }

    /**
     * Callback interface for a tap on the slide image.
     */
    public interface CtaClickListener{
        void onCtaClick();
    }
}
