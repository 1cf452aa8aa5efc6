/*
 * An ImageView that tints its image through a color filter, taking the color from a ColorStateList
 * for the view's current drawable state. The list comes from the tint attribute at construction or
 * is set in code with setTint. drawableStateChanged reapplies the tint when the list is stateful,
 * so the color follows state changes such as pressed or focused.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * readTintAttributes never changes the mode, so a tint set through the attribute always uses
     * SRC_IN.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // When there is no list, any existing color filter is left as it is.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A result of 0 means the attribute is not a resource reference, either because it
                // is an inline color or because it is absent.
                int colorListRes = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                //If the attribute references a color resource, load its ColorStateList directly
                if (colorListRes != 0)
                    tintList = AppCompatResources.getColorStateList(context, colorListRes);
                else
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                array.recycle();
                // When the attribute is absent, tintList is null and applyTint does nothing.
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored) {}
    }

    public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;
        if (list != null) {
            // When no state matches, the color falls back to transparent, and with SRC_IN that
            // makes the image fully transparent.
            super.setColorFilter(list.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);
            invalidate();
        }
        else {
            // Passing a null list removes the tint completely.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so it needs no new
        // filter here.
        if ((tintList != null) && (tintList.isStateful()))
            applyTint();
    }
}
