/*
 * Sizes an ImageView so the drawn image keeps its own aspect ratio, driven by layout attributes
 * that the constructor reads once into final fields. onMeasure first takes the content box from
 * the incoming measure specs minus padding. It may then shrink that box to a fraction of a named
 * ancestor's size. Finally it chooses one of three sizing rules from the mode bits. When there is
 * no drawable, the drawable has no intrinsic size, or no mode bit is set, measuring falls back to
 * the standard ImageView behaviour.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
	/**
	 * Taken from mode bit 0x01; when it is the only bit set, the incoming width spec is kept and
	 * the height is computed from it.
	 */
	private final boolean useWidthRatio;
	/**
	 * Taken from mode bit 0x02; when it is the only bit set, the incoming height spec is kept and
	 * the width is computed from it.
	 */
	private final boolean useHeightRatio;
	private final int referenceViewId;
	/**
	 * Fractions applied to the reference ancestor's width and height; both default to 1, and when
	 * both are 1 the ancestor search is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a =
		context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The mode is a bit set: 0x01 drives the height from the width, 0x02 the width from the
		// height, and both together fit the image inside both limits. A value of 3 sets both.
		this.useWidthRatio  		= ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0x00) & 0x01) == 0x01);
		this.useHeightRatio  		= ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0x00) & 0x02) == 0x02);
		// NO_ID means no reference ancestor, so onMeasure skips the ancestor search.
		this.referenceViewId 	= a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		this.widthRatio   		= a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
		this.heightRatio  		= a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
		
		// The TypedArray is recycled only after all five values are copied into fields, and must
		// not be read after this.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		/* Constraints. */
		final int widthMode		= MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode 	= MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize		= MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize	= MeasureSpec.getSize(heightMeasureSpec);
		
		/* Calculate padding. */
		final int paddingWidth 	= getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Content space left after padding; the ancestor limit below can only lower these two
		// values.
		double constraintWidth 	= MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double constraintHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Example: widthRatio 0.5, a reference ancestor 400 px wide and 20 px of horizontal
		// padding give w = 400 × 0.5 − 20 = 180, so the content width drops to 180 only if it was
		// larger.
		if((referenceViewId != View.NO_ID) && ((widthRatio != 1D) || (heightRatio != 1D)))
		{
			View view = getParent() instanceof View ? (View)getParent() : null;
			
			while(view != null)
			{
				if(view.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
					
					if(params != null)
					{
						double w, h;
						
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so for those, and for 0, the
						// ancestor's last measured width is used instead.
						if(params.width > 0)
						{
							w = params.width * widthRatio - paddingWidth;
						}
						else
						{
							w = view.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						
						if(params.height > 0)
						{
							h = params.height * heightRatio - paddingHeight;
						}
						else
						{
							h = view.getMeasuredHeight() * heightRatio - paddingHeight;
						}
						
						// A non-positive limit, such as one from an ancestor not yet measured, is
						// ignored rather than collapsing the view.
						if(w > 0 && constraintWidth > w)
						{
							constraintWidth = w;
						}
						
						if(h > 0 && constraintHeight > h)
						{
							constraintHeight = h;
						}
					}
					
					// Only the nearest ancestor with the matching id is used; if none matches, the
					// walk ends at the root and the constraints stay unchanged.
					break;
				}
				else
				{
					view = view.getParent() instanceof View ? (View)view.getParent() : null;
				}
			}
		}
		
		
		/* The image set to this ImageView. Must have a known dimension, check for null set. */
		Drawable drawable = getDrawable();
		
		if(drawable != null)
		{
			if(useWidthRatio && useHeightRatio)
			{
				double intrinsicWidth 	= drawable.getIntrinsicWidth();
				double intrinsicHeight	= drawable.getIntrinsicHeight();
				
				// Example: a 300×300 content box and a 600×400 image give ratios 0.5 and 0.75; the
				// smaller, 0.5, yields 300×200, which fits both limits.
				if((intrinsicWidth > 0) && (intrinsicHeight > 0))
				{
					/* Determine the smaller ratio to fit the image within constraints. */
					double  aspectRatio =
					Math.min(
							Math.abs(
									constraintWidth / intrinsicWidth
									),
									Math.abs(
											constraintHeight / intrinsicHeight
											)
							);
					
					
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because EXACTLY specs cover the whole view.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * aspectRatio) + 0.5D) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * aspectRatio) + 0.5D) + paddingHeight, MeasureSpec.EXACTLY)
							);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(useWidthRatio)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if(intrinsicWidth > 0)
				{
					/* Only height is adjusted. */
					double height =
							(constraintWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5D;
					
				
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(useHeightRatio)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if(intrinsicHeight > 0)
				{
					/* Only width is adjusted. */
					double width =
							(constraintHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + 0.5D;
					
					// Mirrors the width case: the scaled width plus padding becomes an EXACTLY
					// spec, and the incoming height spec passes through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
