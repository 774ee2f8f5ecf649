/*
 * Holds the settings of one slide button: its label, text and background colours, landing page,
 * deep link and size. Values are read and written through protected accessors, and each setter
 * returns the same instance so several settings can be chained in one expression. A field that is
 * never set stays at its Java default: null for the strings and 0 for the size.
 */
package co.garvalor.app.android.carousel.SliderTypes;

public class Buttons {
    private String button;
    private String buttonTextColor;
    private String buttonColor;
    private String buttonLandingPage;
    private String buttonDeepLink;
    /**
     * Unlike the string fields, this has no null state and reads 0 until setButtonSize runs.
     */
    private int buttonSize;

    protected String getmButtonDeepLink() {
        return buttonDeepLink;
    }

    /**
     * Returning this lets calls chain, for example new
     * Buttons().setmButton(label).setmButtonDeepLink(link).
     */
    protected Buttons setmButtonDeepLink(final String mButtonDeepLink) {
        this.buttonDeepLink = mButtonDeepLink;
        return this;
    }

    protected String getmButton() {
        return button;
    }

    protected Buttons setmButton(final String mButton) {
        this.button = mButton;
        return this;
    }

    protected String getmButtonTextColor() {
        return buttonTextColor;
    }

    protected Buttons setmButtonTextColor(final String mButtonTextColor) {
        this.buttonTextColor = mButtonTextColor;
        return this;
    }

    protected String getmButtonColor() {
        return buttonColor;
    }

    protected Buttons setmButtonColor(final String mButtonColor) {
        this.buttonColor = mButtonColor;
        return this;
    }

    protected String getmButtonLandingPage() {
        return buttonLandingPage;
    }

    protected Buttons setmButtonLandingPage(final String mButtonLandingPage) {
        this.buttonLandingPage = mButtonLandingPage;
        return this;
    }

    protected int getmButtonSize() {
        return buttonSize;
    }

    protected Buttons setmButtonSize(final int mButtonSize) {
        this.buttonSize = mButtonSize;
        return this;
    }


}
