/*
 * Measures an ImageView so its content follows the drawable's intrinsic aspect ratio. The
 * constructor reads the adjust bits, an optional ancestor id and two ratios from layout
 * attributes. onMeasure builds a content box from the specs, may shrink it to a fraction of the
 * matching ancestor, then swaps one or both specs for EXACTLY sizes derived from the drawable.
 * With no drawable, no usable intrinsic size or no adjust bit, the specs pass through unchanged.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class is used for image view that keep aspect ratio of the underlying
 * drawable or view.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean widthAdjust;
	private final boolean parAdjust;



	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set. Bit 1 adjusts height from width, bit 2 adjusts width
		// from height, and both together fit the image inside the bounds.
		widthAdjust = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		parAdjust = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ancestor limit.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and onMeasure ignores parentId while both stay at 1.0.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once read so the framework can reuse it.
		typedArray.recycle();
	}
	
	/** Id of the ancestor view we want to constrain to, or -1 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walk upward from the direct parent until a view with parentId is found; p becomes
			// null once the chain leaves View objects.
			View p = (View)getParent();
			while(p != null)
			{
				if (p.getId() == parentId)
					break;
				p = p.getParent() instanceof View ? (View)p.getParent() : null;
			}
			if (p != null)
			{
				ViewGroup.LayoutParams lp = p.getLayoutParams();
				if (lp != null)
				{
					double maxParentWidth = -1;
					// A positive layout width is a fixed size, while MATCH_PARENT and WRAP_CONTENT
					// are negative, so the ancestor's last measured width is used instead.
					// Example: width 400, widthRatio 0.5 and paddingX 20 give 180.
					if (lp.width > 0)
						maxParentWidth = (lp.width * widthRatio - paddingX);
					else
						maxParentWidth = (p.getMeasuredWidth() * widthRatio - paddingX); 
					
					double maxParentHeight = -1;
					if (lp.height > 0)
						maxParentHeight = (lp.height * heightRatio - paddingY);
					else
						maxParentHeight = (p.getMeasuredHeight() * heightRatio - paddingY); 
					
					// The ancestor limit can only shrink the box, and a non-positive limit is
					// ignored.
					if (maxParentHeight > 0 && maxHeight > maxParentHeight)
						maxHeight = maxParentHeight;
					if (maxParentWidth > 0 && maxWidth > maxParentWidth)
						maxWidth = maxParentWidth;
				}
			}
		}

		Drawable image = getDrawable();
		if (image != null)
		{
			if (widthAdjust && parAdjust)
			{
				double intrinsicWidth = image.getIntrinsicWidth();
				double intrinsicHeight = image.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so the specs are left as given.
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					double widthRatio = Math.abs(maxWidth / intrinsicWidth);
					double heightRatio = Math.abs(maxHeight / intrinsicHeight);

					// The smaller scale keeps both sides inside the box. Example: a 300x300 box
					// and a 600x200 drawable give scales 0.5 and 1.5, so 300x100 before padding.
					double min = Math.min(widthRatio, heightRatio);
					double fittedWidth = intrinsicWidth * min;
					double fittedHeight = intrinsicHeight * min;

					// Adding 0.5 before the cast rounds to the nearest pixel, and padding is added
					// back because the spec covers the whole view.
					int w = (int)(fittedWidth + 0.5) + paddingX;
					int h = (int)(fittedHeight + 0.5) + paddingY;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (widthAdjust)
			{
				double intrinsicWidth = image.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					// Width stays as given and height follows it. Example: maxWidth 300 and a
					// 600x400 drawable give height 200 plus paddingY.
					double fittedHeight = maxWidth * image.getIntrinsicHeight() / intrinsicWidth;
					int h = (int)(fittedHeight + 0.5) + paddingY;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (parAdjust)
			{
				double intrinsicHeight = image.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					// Height stays as given and width follows it. Example: maxHeight 150 and a
					// 600x300 drawable give width 300 plus paddingX.
					double fittedWidth = image.getIntrinsicWidth() * maxHeight / intrinsicHeight;
					int w = (int)(fittedWidth + 0.5) + paddingX;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
