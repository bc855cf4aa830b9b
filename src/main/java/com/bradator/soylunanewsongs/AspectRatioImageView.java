package com.bradator.soylunanewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can keep the intrinsic aspect ratio of its drawable and that can limit its
 * bounds to the dimensions of an ancestor view (the reference view), scaled by a width ratio
 * and a height ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the adjust attribute. If both flags are set, onMeasure fits the drawable inside
     * both bounds.
     */
    private final boolean fitWidth; // Derive the height from the width
    private final boolean fitHeight; // Derive the width from the height
    private final int referenceViewId;
    private final double widthRatio; // Width scaling relative to the reference view
    private final double heightRatio; // Height scaling relative to the reference view

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bitmask: 1 adjusts the height, 2 adjusts the width
        fitWidth =
                ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                        & 1) == 1);
        // An adjust value of 3 sets both flags and selects the best-fit branch. A value of 0, the
        // default, leaves onMeasure as plain ImageView measuring.
        fitHeight =
                ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                        & 2) == 2);
        // -1 means no reference view, and onMeasure then skips the ancestor search entirely.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Analyze how the ImageView was set up in the layout xml file
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding of the ImageView
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // These are the content bounds. Padding is removed here and added back to the final specs.
        // Under UNSPECIFIED mode the size is often 0.
        double bestWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double bestHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If a reference view has been set in the xml and if scaling is specified
        // No scaling if width and height ratios are both 1.0
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = (View)getParent();
            while(true) {
                if(parentView == null) { // Didn't find the reference view - keep the measured bounds
                    break;
                } else if (parentView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive params value is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead. Padding
                        // is subtracted after scaling. Example: ratio 0.5, reference 800 px,
                        // padding 20 gives 0.5 * 800 - 20 = 380.
                        final double parentWidth = widthRatio * ((params.width > 0) ?
                                params.width : parentView.getMeasuredWidth()) - horizontalPadding;
                        final double parentHeight = heightRatio * ((params.height > 0) ?
                                params.height : parentView.getMeasuredHeight()) - verticalPadding;
                        // Limit each dimension to the scaled reference dimension
                        if (parentWidth > 0.0 && bestWidth > parentWidth) {
                            bestWidth = parentWidth;
                        }
                        if (parentHeight > 0.0 && bestHeight > parentHeight) {
                            bestHeight = parentHeight;
                        }
                    }
                    break;
                } else { // Go up the tree on the next round and try to find the right reference
                    parentView = (View)parentView.getParent();
                }
            }

        }

        // Make these decisions based on the computed bounds bestWidth and bestHeight
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (fitWidth && fitHeight) {
            // Preserve aspect ratio, best fit to the view bounds
            final double intrinsicWidth = drawable.getIntrinsicWidth();
            final double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so the default measuring is used.
            if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                // Example: bounds 300x300 with a 600x400 drawable give coefficients 0.5 and 0.75.
                // The minimum, 0.5, yields 300x200.
                final double widthCoefficient = Math.abs(bestWidth / intrinsicWidth);
                final double heightCoefficient = Math.abs(bestHeight / intrinsicHeight);
                // An unspecified dimension (a scrolling parent) gives no bound: the other one decides
                final double coefficient = (heightMode == MeasureSpec.UNSPECIFIED) ? widthCoefficient :
                        (widthMode == MeasureSpec.UNSPECIFIED) ? heightCoefficient :
                        Math.min(widthCoefficient, heightCoefficient);
                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
                final int newAbsWidth = (int)(intrinsicWidth * coefficient + 0.5); // Round to int
                final int newAbsHeight = (int)(intrinsicHeight * coefficient + 0.5);
                // EXACTLY specs force ImageView to take the computed size, with padding added
                // back.
                super.onMeasure(MeasureSpec.makeMeasureSpec(newAbsWidth + horizontalPadding,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newAbsHeight +
                        verticalPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // Unknown intrinsic dims
            }
        } else if (fitWidth) {
            final double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0) {
                // Example: bestWidth 300 with a 600x400 drawable gives a height of 300 * 400 / 600
                // = 200.
                final double newAbsHeight = bestWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(bestWidth + 0.5) + horizontalPadding,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(newAbsHeight
                        + 0.5) + verticalPadding, MeasureSpec.EXACTLY)); // Round to int
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // Unknown intrinsic dims
            }
        } else if (fitHeight) {
            final double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0) {
                final double newAbsWidth = bestHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newAbsWidth + 0.5)
                        + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(bestHeight
                        + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // Unknown intrinsic dims
            }
        } else { // Neither width nor height are to be preserved relative to each other
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
