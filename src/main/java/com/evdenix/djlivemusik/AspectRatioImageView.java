/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions, following a flag bit set
 * read once in the constructor. Measurement first takes the available space from the incoming spec
 * sizes minus padding. That space may then be capped by the size of an ancestor with a given id,
 * scaled by the width and height ratios. Depending on the flags, it fits both dimensions
 * uniformly, derives one dimension from the other, or falls back to the default ImageView
 * measurement. Any derived dimension is passed to super.onMeasure as an EXACTLY spec.
 */
package com.evdenix.djlivemusik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Id of the ancestor whose size caps the available space; it is looked up on every measure
     * pass, not cached.
     */
    private final int referenceViewId;
    /**
     * Width and height ratios default to 1.0. When both are 1.0 the ancestor cap is skipped even
     * if a reference id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributes) {
        // Inflation from XML passes no default style, so only the attributes and theme supply
        // values.
        this(context, attributes, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributes, final int defaultStyle) {

        super(context, attributes, defaultStyle);
        final TypedArray typedArray =
                context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // The flags attribute is a bit set. Bit 1 derives height from width and bit 2 derives width
        // from height. With both bits set, the drawable is scaled uniformly to fit.
        heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x00000001) == 0x00000001;
        widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x00000002) == 0x00000002;
        // NO_ID means no reference view, and the ancestor search is skipped.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycled only after all five attributes are read; the TypedArray must not be used
        // afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // These start as the spec sizes but matter only in the uniform-fit branch; every other
        // branch returns early.
        int width = widthSize;
        int height = heightSize;
        final int xpadding = getPaddingLeft() + getPaddingRight();
        final int ypadding = getPaddingTop() + getPaddingBottom();
        // The spec mode is not consulted, so an AT_MOST, EXACTLY or UNSPECIFIED size is treated
        // alike as the space to fill.
        double maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - xpadding;
        double maxAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - ypadding;

        // Limit the available space by the size of the referenced ancestor, scaled by the ratios.
        if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent walker = getParent();

            // Walks up through View parents and stops at the first ancestor with the matching id,
            // or when a parent is not a View.
            while (walker instanceof View) {
                final View referenceView = (View) walker;

                if (referenceView.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams params = referenceView.getLayoutParams();

                    if (params != null) {
                        // Uses the ancestor's explicit layout width when positive, otherwise its
                        // last measured width. For example, a layout width of 400 with widthRatio
                        // 0.5 and 20 px of horizontal padding gives a cap of 180.
                        final double referenceMaxWidth =
                                (((params.width > 0) ? params.width : referenceView.getMeasuredWidth()) * widthRatio) - xpadding;
                        final double referenceMaxHeight =
                                (((params.height > 0) ? (params.height * heightRatio) : (referenceView.getMeasuredHeight() * heightRatio))) - ypadding;

                        // The cap can only lower the available space, never raise it, and a
                        // non-positive cap is ignored.
                        if ((referenceMaxWidth > 0.0) && (maxAvailableWidth > referenceMaxWidth)) {
                            maxAvailableWidth = referenceMaxWidth;
                        }

                        if ((referenceMaxHeight > 0.0) && (maxAvailableHeight > referenceMaxHeight)) {
                            maxAvailableHeight = referenceMaxHeight;
                        }
                    }

                    // The search ends at the first match even when that ancestor has no layout
                    // params.
                    break;
                }

                walker = walker.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            // With both flags the drawable is scaled by the smaller of the two ratios so it fits
            // both ways. For example, with 300 by 300 available and a 600 by 400 drawable, xRatio
            // is 0.5 and yRatio 0.75, so the view becomes 300 by 200 plus padding.
            if (heightFromWidth && widthFromHeight) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                // A drawable reporting a non-positive intrinsic size has no aspect ratio to keep,
                // so default measurement is used.
                if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
                    // Math.abs keeps the scale non-negative when padding exceeds the spec size.
                    final double xRatio = Math.abs(maxAvailableWidth / drawableWidth);
                    final double yRatio = Math.abs(maxAvailableHeight / drawableHeight);
                    final double scaleRatio = Math.min(xRatio, yRatio);

                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    width = ((int) (0.5 + (drawableWidth * scaleRatio))) + xpadding;
                    height = ((int) (0.5 + (drawableHeight * scaleRatio))) + ypadding;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (heightFromWidth) {
                final double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0.0) {
                    final double drawableHeight = drawable.getIntrinsicHeight();

                    // Height follows the drawable's proportions at the available width. For
                    // example, 300 px available and a 600 by 400 drawable give a height of 200
                    // plus vertical padding.
                    height = ((int) (0.5 + ((maxAvailableWidth * drawableHeight) / drawableWidth))) + ypadding;
                    // Only the height is forced; the original width spec lets ImageView settle the
                    // width.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (widthFromHeight) {
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0.0) {
                    final double drawableWidth = drawable.getIntrinsicWidth();

                    // Mirrors the height-from-width case: the width is derived from the available
                    // height and forced, and the height spec is left as given.
                    width = ((int) (0.5 + ((maxAvailableHeight * drawableWidth) / drawableHeight))) + xpadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Reached only from the uniform-fit branch, where both dimensions are forced to the
        // computed sizes.
        final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);

    }

}
