/*
 * Shows or hides the banner view that the host activity assigns; until one is assigned, both calls
 * do nothing.
 */
package com.wellaren.context;

import android.view.View;

/**
 * Stand-in for the ad network, which is not rebuilt here: it hides and shows the host's
 * placeholder banner.
 */
public class AdManager {
    public View banner;

    public void hideBanner() {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    public void showBanner() {
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }
}
