/*
 * Checks how AspectRatioImageView sizes itself from the adjustFlags attribute and a 200x100 image
 * under given measure limits. Each test builds a view with an attribute set, measures it, and
 * compares the result with the size the 2:1 image ratio implies. The last test attaches the view
 * to a live window so that its ancestor walk for a reference view has real parents to visit.
 */
package com.welmelix.anthemes.pochinki;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private AspectRatioImageView inflate(String flags) {
		// The activity is only constructed, not created, which is enough to supply a context and
		// resources.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustFlags, flags).build();
		return inflate(activity, attrs);
	}

	/** A view with these attributes that shows a 200x100 image. */
	private AspectRatioImageView inflate(Activity activity, AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void widthOnlyTakesHeightFromTheAspectRatio() {
		AspectRatioImageView view = inflate("width");
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// Width is fixed at 300 and the 2:1 image gives 300 / 2 = 150 for the height.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void bothFlagsFitInsideBothLimits() {
		AspectRatioImageView view = inflate("width|height");
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		// Width 300 would need height 150, over the 100 limit, so height is held at 100 and width
		// follows as 200.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	/** No ancestor has the reference view's id: the walk ends at the window's root. */
	@Test
	public void aReferenceViewThatNoAncestorHasLeavesTheLimitsAlone() {
		// A resumed, visible activity gives the view a real window to hang from.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFlags, "width")
				.addAttribute(R.attr.referenceView, "@id/album_text").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = inflate(activity, attrs);
		// Making the view the content view gives it the window's parents to walk.
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// Same 300x150 as the width-only test, showing the unmatched reference and its 0.5 ratio
		// had no effect.
		assertEquals(150, view.getMeasuredHeight());
	}
}
