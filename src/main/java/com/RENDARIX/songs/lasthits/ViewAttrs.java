package com.RENDARIX.songs.lasthits;

/**
 * Styleable attribute arrays of the app's custom views.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
