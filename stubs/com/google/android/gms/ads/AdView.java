/*
 * Stand-in for the Google Mobile Ads SDK's banner view, so that the app builds and runs without
 * that SDK. It takes its place in a layout and serves no ads: loadAd does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
