/*
 * Stand-in for the ad service, which is not rebuilt: it fills the list's placeholder rows and the
 * banner with a plain view. Ad-free is a purchase and stays false (ApplicationContext.isAdFree).
 */
package com.appyet.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.common.DimenHelper;

/**
 * Builds the placeholder view shown where a list row or banner would carry an ad.
 */
public class AdHelper {

    /**
     * Each call returns a new view, so every slot gets its own instance.
     */
    public View createAdView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        // Full width and a fixed height of 50 dp, converted to pixels by DimenHelper so the banner
        // looks the same on every screen density.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenHelper.dpToPx(context, 50)));
        return view;
    }
}
