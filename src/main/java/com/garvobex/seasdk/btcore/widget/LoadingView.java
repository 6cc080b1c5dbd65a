/*
 * Builds the loading overlay in code: a vertical layout pinned bottom-center, holding a
 * ProgressBar and then the tip TextView. setContentText updates the tip and onDestroy takes the
 * view down.
 */
package com.garvobex.seasdk.btcore.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner and a tip line at the bottom of the loading screen, built in code.
 */
public class LoadingView extends LinearLayout {
    private TextView contentText;

    public LoadingView(Context context) {
        super(context);
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Padding is in raw pixels, not dp, so 48 px sits closer to the edge on denser screens.
        this.setPadding(0, 0, 0, 48);

        this.addView(new ProgressBar(context));
        this.contentText = new TextView(context);
        this.contentText.setTextColor(Color.WHITE);
        // An ARGB colour: translucent black behind white text, keeping the tip readable over the
        // splash image.
        this.contentText.setBackgroundColor(0x99000000);
        this.contentText.setGravity(Gravity.CENTER);
        this.contentText.setPadding(24, 8, 24, 8);
        this.addView(this.contentText);
    }

    public void setContentText(String text) {
        // onDestroy clears the field, so calls made after it change nothing.
        if (this.contentText != null) {
            this.contentText.setText(text);
        }
    }

    public void onDestroy() {
        this.removeAllViews();
        this.contentText = null;
        // Detaches only from a ViewGroup parent. An unattached view just loses its children.
        if (this.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
    }
}
