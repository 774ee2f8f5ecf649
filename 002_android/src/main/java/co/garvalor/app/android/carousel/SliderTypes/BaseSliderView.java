/*
 * Holds the content and styling of one carousel slide and loads its image with Picasso. Callers
 * set the fields through chained setters that each return this; a subclass then builds the slide
 * in getView() and reads the values back through the protected getters. The subclass must call
 * bindEventAndShow with its root view and image view, because that call attaches the click handler
 * and starts the image load. The load reports to an optional ImageLoadListener, and a loading_bar
 * inside the view is hidden once the load ends.
 */
package co.garvalor.app.android.carousel.SliderTypes;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.garvalor.app.android.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * When you want to load image, you must extend this class. You can use
 * TextSliderView.
 */
@SuppressWarnings({ "deprecation"})
public abstract class BaseSliderView extends Buttons {

	// image url
	private String url;
	// Passed in through bundle() and returned by getBundle(); it is kept apart from extras, which
	// has its own setter and getter.
	private Bundle bundle;
	private int errorResId;
	private File file;
	private int imageRes;
	private int emptyResId;
	private boolean errorDisappear;
	private ImageLoadListener imageLoadListener;
	private String title;
	private String description;
	private String deepLink;
	// Holds a Gravity constant made by parseAlignment. Until align() is called it stays 0, which
	// is Gravity.NO_GRAVITY.
	private int alignment;
	private String blockAlignment;
	private int numberOfButtons;
	// Exactly two button slots are filled in the constructor, so every index-taking method accepts
	// only 0 or 1. Any other index throws ArrayIndexOutOfBoundsException.
	private Buttons[] buttons = new Buttons[2];
	private int titleSize;
	private int descriptionSize;
	private String titleColor;
	private String descriptionColor;
	private Bundle extras;

	protected Context mContext;

	/**
	 * Scale type of the image.
	 */
	private ScaleType scaleType = ScaleType.Fit;

	// Called from the click handler set in bindEventAndShow. A null value makes clicks do nothing.
	protected OnSliderClickListener mOnSliderClickListener;

	/**
	 * 自定义 picasso
	 */
	private Picasso picasso;

	/**
	 * Slider view construct
	 *
	 * @param context the context used to inflate views and load images
	 */
	protected BaseSliderView(Context context) {
		// Both slots are filled here, so the per-button setters and getters never see a null
		// element.
		mContext = context;
		buttons[0] = new Buttons();
		buttons[1] = new Buttons();
	}

	/**
	 * Placeholder image shown while loading
	 *
	 */
	public BaseSliderView empty(int resId) {
		this.emptyResId = resId;
		return this;
	}

	public BaseSliderView errorDisappear(boolean disappear) {
		errorDisappear = disappear;
		return this;
	}
	/**
	 * Image shown when loading fails
	 *
	 */
	public BaseSliderView error(int resId) {
		this.errorResId = resId;
		return this;
	}

	/**
	 * Title
	 *
	 */
	public BaseSliderView title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Description
	 *
	 */
	public BaseSliderView description(String description) {
		this.description = description;
		return this;
	}

	public BaseSliderView deeplink(String deeplink) {
		this.deepLink = deeplink;
		return this;
	}

	// The count is stored as given and is not checked against the two slots in buttons.
	public BaseSliderView numberOfButtons(int numberOfButtons) {
		this.numberOfButtons = numberOfButtons;
		return this;
	}
	public BaseSliderView button(String button, int index) {
		buttons[index].setmButton(button);
		return this;
	}
	public BaseSliderView titleSize(int titleSize) {
		this.titleSize = titleSize;
		return this;
	}
	public BaseSliderView descriptionSize(int descriptionSize) {
		this.descriptionSize = descriptionSize;
		return this;
	}
	public BaseSliderView buttonSize(int buttonSize, int index) {
		buttons[index].setmButtonSize(buttonSize);
		return this;
	}
	public BaseSliderView titleColor(String titleColor) {
		this.titleColor = titleColor;
		return this;
	}
	public BaseSliderView descriptionColor(String descriptionColor) {
		this.descriptionColor = descriptionColor;
		return this;
	}
	public BaseSliderView buttonTextColor(String buttonTextColor, int index) {
		buttons[index].setmButtonTextColor(buttonTextColor);
		return this;
	}

	public BaseSliderView buttonColor(String buttonColor, int index) {
		buttons[index].setmButtonColor(buttonColor);
		return this;
	}

	public BaseSliderView buttonDeepLink(String buttonDeepLink, int index) {
		buttons[index].setmButtonDeepLink(buttonDeepLink);
		return this;
	}

	// Exact, case-sensitive matching is used. Anything else, including null or "Right", falls back
	// to Gravity.LEFT.
	private int parseAlignment(String align) {
		if ("right".equals(align)) {
			return Gravity.RIGHT;
		} else if ("center".equals(align)) {
			return Gravity.CENTER;
		} else {
			return Gravity.LEFT;
		}
	}
	// Maps the words of a block alignment to RelativeLayout rules. Words are split on anything
	// that is not a letter, so "bottom_left" and "bottom left" both give ALIGN_PARENT_BOTTOM and
	// ALIGN_PARENT_LEFT. Unknown words are skipped, and null gives no rules.
	protected int[] parseBlockAlignment(String align) {
		if (align == null) {
			return new int[0];
		}
		// A leading separator yields an empty first word, which the switch skips. For example, "
		// top-right" splits into "", "top" and "right" and produces two rules.
		String[] words = align.toLowerCase(Locale.ROOT).split("[^a-z]+");
		// The array is sized for the worst case, where every word matches. The copyOf below trims
		// it to the count of words that matched.
		int[] rules = new int[words.length];
		int count = 0;
		for (String word : words) {
			switch (word) {
				case "top": rules[count++] = RelativeLayout.ALIGN_PARENT_TOP; break;
				case "bottom": rules[count++] = RelativeLayout.ALIGN_PARENT_BOTTOM; break;
				case "left": rules[count++] = RelativeLayout.ALIGN_PARENT_LEFT; break;
				case "right": rules[count++] = RelativeLayout.ALIGN_PARENT_RIGHT; break;
				case "center": rules[count++] = RelativeLayout.CENTER_IN_PARENT; break;
				default: break;
			}
		}
		return Arrays.copyOf(rules, count);
	}
	/**
	 * Gravity used for the title, description and buttons
	 *
	 */
	public BaseSliderView align(String align) {
		alignment = parseAlignment(align);
		return this;
	}

	// The raw string is stored here and is only parsed when a subclass passes getBlockAlignment()
	// to parseBlockAlignment.
	public BaseSliderView blockAlign(String align) {
		this.blockAlignment = align;
		return this;
	}

	/**
	 * set a url as a image to preview
	 *
	 */
	public BaseSliderView image(String url) {
		// Each image overload rejects the other two sources, so only one kind of source can be
		// set. Calling the same overload again just replaces the value. A resource id of 0 counts
		// as unset.
		if (file != null || imageRes != 0)
			throw new IllegalStateException("Call multi image function,"
					+ "you only have permission to call it once");
		this.url = url;
		return this;
	}

	/**
	 * set a file as a image that will preview
	 *
	 */
	public BaseSliderView image(File file) {
		if (url != null || imageRes != 0)
			throw new IllegalStateException("Call multi image function,"
					+ "you only have permission to call it once");
		this.file = file;
		return this;
	}

	/**
	 * set a drawable image as a image that will preview
	 *
	 */
	public BaseSliderView image(int res) {
		if (url != null || file != null)
			throw new IllegalStateException("Call multi image function,"
					+ "you only have permission to call it once");
		imageRes = res;
		return this;
	}


	public BaseSliderView bundle(Bundle bundle) {
		this.bundle = bundle;
		return this;
	}
	protected String getUrl() {
		return url;
	}
	public boolean isErrorDisappear() {
		return errorDisappear;
	}
	protected int getEmpty() {
		return emptyResId;
	}
	protected int getError() {
		return errorResId;
	}
	protected String getDescription() {
		return description;
	}

	protected String getTitleText() {
		return title;
	}

	protected String getDeepLink() {
		return deepLink;
	}
	protected String getButton(int index) {
		return buttons[index].getmButton();
	}
	protected int getTitleSize() {
		return titleSize;
	}
	protected int getDescriptionSize() {
		return descriptionSize;
	}
	protected int getButtonSize(int index) {
		return buttons[index].getmButtonSize();
	}
	protected String getTitleTextColor() {
		return titleColor;
	}
	protected String getDescriptionColor() {
		return descriptionColor;
	}
	protected String getButtonTextColor(int index) {
		return buttons[index].getmButtonTextColor();
	}
	protected String getButtonColor(int index) {
		return buttons[index].getmButtonColor();
	}
	protected String getButtonDeepLink(int index) {
		return buttons[index].getmButtonDeepLink();
	}
	public int getAlignment() {
		return alignment;
	}
	public String getBlockAlignment() {
		return blockAlignment;
	}
	public int getNumberOfButtons() {
		return numberOfButtons;
	}
	public Context getContext() {
		return mContext;
	}

	/**
	 * set a slider image click listener
	 */
	public BaseSliderView setOnSliderClickListener(
			OnSliderClickListener mOnSliderClickListener) {
		this.mOnSliderClickListener = mOnSliderClickListener;
		return this;
	}

	public BaseSliderView onClick(String mDeepLink) {
		return this;
	}

	/**
	 * when you want to implement your own slider view, please call this method
	 * in your getView() method
	 */
	protected void bindEventAndShow(final View v, final ImageView targetImageView) {
		final BaseSliderView me = this;

		// The click handler is attached before any early return, so the slide responds to clicks
		// even when it has no image view or no image source.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSliderClickListener != null) {
					mOnSliderClickListener.onSliderClick(me);
				}
			}
		});

		// With no target there is nothing to load, and no listener callbacks fire.
		if(targetImageView == null)
			return;
		// onStart fires before the source is checked. If no source was set, the method returns
		// below and onEnd never follows.
		if (imageLoadListener != null) {
			imageLoadListener.onStart(me);
		}


		// A Picasso instance set through setPicasso is used first. Otherwise the shared instance
		// from Picasso.with is used.
		Picasso p = this.picasso;
		if (p == null) {
			p = Picasso.with(mContext);
		}

		RequestCreator rc = null;
		// When several sources are set, url wins over file, and file wins over imageRes.
		if (url != null) {
			rc = p.load(url);
		} else if (file != null) {
			rc = p.load(file);
		} else if (imageRes != 0) {
			rc = p.load(imageRes);
		} else {
			return;
		}

		if (rc == null) {
			return;
		}

		// Zero means no resource was given, so placeholder and error are only set for nonzero ids.
		if (getEmpty() != 0) {
			rc.placeholder(getEmpty());
		}

		if (getError() != 0) {
			rc.error(getError());
		}

		// fit() makes Picasso wait until the ImageView has a size and then resizes the image to
		// it. centerCrop and centerInside need that target size. FitCenterCrop has no case here,
		// so no transform is added for it.
		switch (scaleType) {
			case Fit:
				rc.fit();
				break;
			case CenterCrop:
				rc.fit().centerCrop();
				break;
			case CenterInside:
				rc.fit().centerInside();
				break;
		}

		// Both callbacks report to the listener and then hide the loading_bar found inside the
		// slide's root view. They differ only in the result flag passed to onEnd.
		rc.into(targetImageView, new Callback() {
			@Override
			public void onSuccess() {
				if (imageLoadListener != null) {
					imageLoadListener.onEnd(true, me);
				}
				// The loading_bar is looked up inside v, so a layout that lacks it is skipped
				// without error.
				if (v.findViewById(R.id.loading_bar) != null) {
					v.findViewById(R.id.loading_bar).setVisibility(
							View.INVISIBLE);
				}

			}

			@Override
			public void onError() {
				// Reports onEnd with result false.
				if (imageLoadListener != null) {
					imageLoadListener.onEnd(false, me);
				}
				if (v.findViewById(R.id.loading_bar) != null) {
					v.findViewById(R.id.loading_bar).setVisibility(
							View.INVISIBLE);
				}

			}
		});
	}

	/**
	 * the default is Fit
	 *
	 * @param type the scale type
	 * @return this
	 */
	public BaseSliderView setScaleType(ScaleType type) {
		scaleType = type;
		return this;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	/**
	 * the extended class have to implement getView(), which is how you want to
	 * display your slider view.
	 */
	public abstract View getView();

	// The dp value is multiplied by the display density and then truncated toward zero. At density
	// 2.0, 16dp becomes 32 px. At density 1.5, 3dp gives 4.5, which becomes 4.
	protected int getPixelsFromDp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}

	public void setOnImageLoadListener(ImageLoadListener l) {
		this.imageLoadListener = l;
	}

	public Bundle getBundle() {
		return bundle;
	}

	// Receives the slide itself, so a handler can read getBundle() or the deep link getters.
	public static interface OnSliderClickListener {
		void onSliderClick(BaseSliderView slider);
	}

	// onStart is called in bindEventAndShow before the load begins. onEnd is called from the
	// Picasso callback with true on success and false on error.
	public static interface ImageLoadListener {

		void onStart(BaseSliderView target);

		void onEnd(boolean result, BaseSliderView target);
	}

	/**
	 * scale type of the image
	 */
	public static enum ScaleType {
		CenterCrop, CenterInside, Fit, FitCenterCrop
	}

	public Picasso getPicasso() {
		return picasso;
	}

	// Takes effect only for later bindEventAndShow calls, since the instance is read when the load
	// is built.
	public void setPicasso(Picasso p) {
		this.picasso = p;
	}

	public Bundle getmExtras() {
		return extras;
	}

	public void setmExtras(Bundle mExtras) {
		this.extras = mExtras;
	}
}
