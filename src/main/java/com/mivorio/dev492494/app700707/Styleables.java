package com.mivorio.dev492494.app700707;

/**
 * The styleable attribute arrays the custom views read by index; each is the generated
 * R.styleable array, whose order (see res/values/attrs.xml) matches the indexes the views use.
 */
public final class Styleables {
    /** 0: duration (int, milliseconds). */
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    /** 0: tint (colour or colour-state list). */
    public static final int[] TintableImageView = R.styleable.TintableImageView;
    /** 0: adjust flags, 1: parent id, 2: width ratio, 3: height ratio. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleables() {
    }
}
