/*
 * Builds a translucent, title-less, full-screen Dialog that inflates the same pop_up layout the
 * Popup activity uses, with a yellow window background stretched to match the parent in both
 * dimensions; the caller must show it.
 */
package co.garvalor.app.android.inapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import co.garvalor.app.android.R;

/**
 * Creates a full-screen dialog showing the popup layout.
 */
public class PopupDialog {
    public Dialog createDialog(Context ctx) {
        Dialog dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
