/*
 * A LinearLayout that fades out and then collapses to GONE when hide() is called, and reappears at
 * once on show(). The constructor reads the duration attribute, loads the fade animation a single
 * time and attaches the listener, so every hide() reuses the same Animation object. The hidden
 * flag is written into the saved instance state and read back on restore, so a panel that was
 * hidden comes back as GONE.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    /**
     * Records the last hide()/show() call; the visibility itself changes only when the fade ends.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    // Hides the panel once an animation finishes
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Until the fade ends the panel stays visible and keeps its space in the layout.
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration is in milliseconds, and 300 is used when the attribute is absent.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is recycled once the duration has been read; nothing reads it after this
        // point.
        array.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The attribute value replaces whatever duration the fade resource defines.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    public void hide() {
        hidden = true;
        // Because the same instance is reused, a second hide() during a fade starts that fade
        // again.
        startAnimation(fadeAnimation);
    }

    public void show() {
        hidden = false;
        // This stops a fade that is still running, so it cannot end later and set GONE after the
        // panel was shown again.
        clearAnimation();
        setVisibility(VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // The flag is stored as an int, with 1 for hidden and 0 for shown.
        state.value = hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state object built by onSaveInstanceState above.
        SavedState saved = (SavedState)state;
        super.onRestoreInstanceState(saved.getSuperState());
        hidden = saved.value == 1;
        // Only the hidden case is applied here; a visible panel keeps its default visibility.
        if (hidden)
            setVisibility(GONE);
    }

    /**
     * The parcel holds the super state followed by one int, and writeToParcel and the Parcel
     * constructor must keep that order.
     */
    static class SavedState extends BaseSavedState {
        int value;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
