/*
 * An ImageView that sizes itself to its drawable's proportions during measurement. The constructor
 * reads fixed settings from XML attributes. onMeasure first shrinks the space the parent offers to
 * a fraction of a named ancestor's size, then derives one or both dimensions from the drawable's
 * intrinsic size and passes exact specs to ImageView.onMeasure. With no drawable, no adjust flag,
 * or no positive intrinsic size, the parent's original specs pass through unchanged.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of the ancestor whose size limits this view; -1 when the attribute is absent,
	 * which skips the ancestor search.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the ancestor's width and height, both defaulting to 1.0; when both are exactly
	 * 1.0 the ancestor is ignored.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Constructor
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x01 of adjustFlags enables width-based adjustment and bit 0x02 height-based. With
		// both bits set, the drawable is fitted inside both dimensions.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 0x01) == 0x01;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 0x02) == 0x02;
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space without padding; padding is added back to every size computed below.
		double w = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double h = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// If a reference parent view has been set, use that to determine max
		// width and/or height
		if (referenceViewId != -1 && (this.widthRatio != 1.0 || heightRatio != 1.0)) {
			View view = getParent() instanceof View ? (View) getParent() : null;

			// Walks up the parent chain to the first ancestor with the matching id; if none
			// matches, w and h stay as the parent offered.
			while (view != null) {
				if (view.getId() == referenceViewId) {
					ViewGroup.LayoutParams vglp = view.getLayoutParams();

					if (vglp != null) {
						// A positive layout width is a fixed pixel size and is preferred;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's measured
						// width is used instead. Example: width 1000, widthRatio 0.5, padding 20
						// gives mw 480.
						double mw = vglp.width > 0 ? vglp.width : view.getMeasuredWidth();
						mw = mw * this.widthRatio - horizontalPadding;

						double mh = vglp.height > 0 ? vglp.height * heightRatio - verticalPadding
								: view.getMeasuredHeight() * heightRatio - verticalPadding;

						// The limit can only shrink the offered size; a limit of zero or less is
						// ignored.
						if (mw > 0.0 && w > mw)
							w = mw;
						if (mh > 0.0 && h > mh)
							h = mh;
					}

					break;
				}

				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}
		}

		// Fit the available size to the drawable's aspect ratio
		final Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so this guard falls back to the
				// parent's specs.
				if (iw > 0.0 && ih > 0.0) {
					// The smaller scale fits the drawable inside both limits. Example: w 480, h
					// 800 and a 200x100 drawable give scales 2.4 and 8, so 2.4 and content
					// 480x240.
					double scale = Math.min(Math.abs(w / iw), Math.abs(h / ih));

					iw *= scale;
					ih *= scale;

					widthMode = MeasureSpec.EXACTLY;
					widthSize = (int) (iw + 0.5) + horizontalPadding;

					heightMode = MeasureSpec.EXACTLY;
					heightSize = (int) (ih + 0.5) + verticalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
							MeasureSpec.makeMeasureSpec(heightSize, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double iw = d.getIntrinsicWidth();

				if (iw > 0.0) {
					// Height follows from the available width, and the width spec is passed on
					// unchanged. Example: w 480 and a 200x100 drawable give height 240 plus
					// vertical padding; adding 0.5 before the cast rounds to the nearest pixel.
					double ih = w * d.getIntrinsicHeight() / iw;

					heightMode = MeasureSpec.EXACTLY;
					heightSize = (int) (ih + 0.5) + verticalPadding;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double ih = d.getIntrinsicHeight();

				if (ih > 0.0) {
					// Width follows from the available height while the height spec is kept; h 300
					// and a 200x100 drawable give width 600 plus horizontal padding.
					double iw = h * d.getIntrinsicWidth() / ih;

					widthMode = MeasureSpec.EXACTLY;
					widthSize = (int) (iw + 0.5) + horizontalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
