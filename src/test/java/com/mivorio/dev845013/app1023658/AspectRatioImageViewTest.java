/*
 * Robolectric tests that measure an AspectRatioImageView holding a 600x400 drawable, a 3:2 ratio,
 * under different adjustBy settings and measure specs. The attributes are built as an
 * AttributeSet, so the view reads them as it would from inflated XML. Each test calls measure, on
 * the view or on an ancestor, and checks the measured width and height.
 */
package com.mivorio.dev845013.app1023658;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The drawable's intrinsic 600x400 size supplies the ratio every test relies on.
     */
    private static AspectRatioImageView imageView(Robolectric.AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void heightFollowsTheDrawableRatio() {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_adjustBy, "width"));
        // Width is fixed at 300 and height is unconstrained, so 300 * 400 / 600 gives the expected
        // 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anUnboundedHeightFitsTheDrawableToTheWidth() {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_adjustBy, "width|height"));
        // Both sides may adjust but the height has no bound, so the fit follows the width and
        // again gives 300 by 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheFittedSize() {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_adjustBy, "width|height")
                .addAttribute(R.attr.ariv_parentId, "@android:id/content")
                .addAttribute(R.attr.ariv_widthRatio, "0.5")
                .addAttribute(R.attr.ariv_heightRatio, "0.5"));
        // The ancestor carries the id that ariv_parentId names and sits two levels above the view,
        // with holder in between, so the test covers an ancestor that is not the direct parent.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout holder = new FrameLayout(RuntimeEnvironment.getApplication());
        holder.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ancestor.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Measuring the ancestor passes the exact 400 down through holder, whose match_parent
        // children receive 400 as well.
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // the 400x400 box is capped to 200x200, in which 600x400 fits as 200x133
        assertEquals(200, view.getMeasuredWidth());
        // A 200 width gives a height of 200 * 400 / 600 = 133.3, which the view reports as 133.
        assertEquals(133, view.getMeasuredHeight());
    }
}
