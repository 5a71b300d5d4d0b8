/*
 * Measures AspectRatioImageView built from XML attributes, each time with a 200x100 drawable, and
 * checks the sizes worked out in the comments. inflate builds the view with the chosen flags,
 * ratio and padding and places it inside a 400x400 frame carrying the id its referenceViewId
 * points to; each test then measures it with fixed specs.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView built from XML attributes (the declare-styleable in attrs.xml) with a
 * 200x100 drawable, measured as the worked examples in its code.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The application context is enough, since the views are only measured and never attached to a
     * window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The view from XML attributes, holding a 200x100 drawable, inside a 400x400 parent. */
    private AspectRatioImageView inflate(String flags, String widthRatio, String padding) {
        // referenceViewId names android.R.id.content, which inflate gives the enclosing frame, so
        // the view has that frame as its reference ancestor; the padding attribute sets all four
        // sides.
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceViewId, "@android:id/content")
                .addAttribute(android.R.attr.padding, padding);
        // A null flags or ratio leaves the attribute out entirely, which the last test needs to
        // measure without flags.
        if (flags != null) {
            builder.addAttribute(R.attr.aspectRatioFlags, flags);
        }
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attributes = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attributes);
        view.setImageDrawable(drawable());
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        // The frame is never measured or laid out; these 400x400 layout params are its only size,
        // and the 400 * 0.5 cap in the ratio test relies on them.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The view becomes a child of the frame, so it finds the reference among its ancestors.
        reference.addView(view);
        return view;
    }

    private static GradientDrawable drawable() {
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the drawable an intrinsic size of 200x100, a 2:1 ratio.
        drawable.setSize(200, 100);
        return drawable;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresFromTheDrawableAspectRatio() {
        // Both flags: 200x100 scaled by min(300/200, 300/100) gives 300x150.
        AspectRatioImageView both = inflate("heightFromWidth|widthFromHeight", null, "0px");
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Padding is taken off the spec for the ratio and added back: 280x140 plus 20.
        AspectRatioImageView padded = inflate("heightFromWidth|widthFromHeight", null, "10px");
        // Padding 10 leaves 280 each way; min(280/200, 280/100) = 1.4 gives 280x140, and the
        // padding added back makes 300x160.
        padded.measure(exactly(300), exactly(300));
        assertEquals(300, padded.getMeasuredWidth());
        assertEquals(160, padded.getMeasuredHeight());

        // Height from width: width 300 gives height 150; the width spec passes through.
        AspectRatioImageView heightFromWidth = inflate("heightFromWidth", null, "0px");
        // With only heightFromWidth the height spec is AT_MOST 300, and 150 fits under it.
        heightFromWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheWidth() {
        // Ancestor 400 wide, ratio 0.5, padding 2x10: the drawable gets 400 * 0.5 - 20 = 180
        // (so 180x90), plus the padding back.
        AspectRatioImageView view = inflate("heightFromWidth|widthFromHeight", "0.5", "10px");
        // The cap of 180 is below the 280 the 300x300 spec leaves after padding, so it decides the
        // size.
        view.measure(exactly(300), exactly(300));
        assertEquals(180 + 20, view.getMeasuredWidth());
        assertEquals(90 + 20, view.getMeasuredHeight());
    }

    @Test
    public void withoutFlagsMeasuresAsAPlainImageView() {
        // A widthRatio is given but no flags, so the ratio should not change the size.
        AspectRatioImageView view = inflate(null, "0.5", "10px");
        ImageView plain = new ImageView(context);
        plain.setPadding(10, 10, 10, 10);
        plain.setImageDrawable(drawable());
        // Under AT_MOST 300 an ImageView takes its drawable's 200x100 plus 20 of padding, giving
        // 220x120, which fits.
        int atMost = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(atMost, atMost);
        plain.measure(atMost, atMost);
        assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
        assertEquals(220, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }
}
