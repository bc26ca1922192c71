package com.RENDARIX.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The available size can
 * first be capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspectMode flag attribute is a bit set. 0x01 sets widthFromHeight and 0x02 sets
        // heightFromWidth. With both bits set, the image is scaled to fit inside the available
        // box.
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 1;
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 2;
        // -1 means no ancestor is given, and then the two ratios are ignored.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // These are content sizes, the spec size minus padding. They can be negative when padding
        // exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthSpec) - paddingH;
        double availableHeight = MeasureSpec.getSize(heightSpec) - paddingV;
        // Limit the available size to a ratio of the size of the ancestor with parentId
        if (this.parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)this.getParent();
            // Walks up the ancestor chain and stops at the first view whose id matches. If none
            // matches, availableWidth and availableHeight stay as they are.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // Uses the ancestor's fixed layout size when it is positive, otherwise its
                        // last measured size, which can be 0. Example: 400 px * 0.5 - 20 px
                        // padding = 180.
                        double parentWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio - paddingH;
                        double parentHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingV : parent.getMeasuredHeight() * heightRatio - paddingV;
                        // A limit only ever shrinks the size, and only when it is positive.
                        if (parentWidth > 0 && availableWidth > parentWidth) availableWidth = parentWidth;
                        if (parentHeight > 0 && availableHeight > parentHeight) availableHeight = parentHeight;
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthFromHeight && heightFromWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // getIntrinsicWidth/Height return -1 when the drawable has no intrinsic size, and
                // then the default measuring is used.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps both sides inside the box. Example: a 200x100
                    // drawable in 300x300 gives min(1.5, 3.0) = 1.5, so 300x150.
                    double scale = Math.min((Math.abs(availableWidth / intrinsicWidth)),
                            (Math.abs(availableHeight / intrinsicHeight)));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int scaledWidth = (int)(intrinsicWidth * scale + 0.5);
                    h = (int)(intrinsicHeight * scale + 0.5);
                    w = scaledWidth + paddingH;
                    h += paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (widthFromHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0) {
                    // Keeps the incoming width spec and forces an exact height. Example:
                    // availableWidth 300 with a 200x100 drawable gives 150, plus vertical padding.
                    h = (int)(0.5 + availableWidth * drawableHeight / drawableWidth);
                    h = MeasureSpec.makeMeasureSpec(h + paddingV, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, h);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (heightFromWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Keeps the incoming height spec and forces an exact width. Example:
                    // availableHeight 150 with a 200x100 drawable gives 300, plus horizontal
                    // padding.
                    w = (int)(0.5 + availableHeight * drawableWidth / drawableHeight);
                    w = MeasureSpec.makeMeasureSpec(w + paddingH, MeasureSpec.EXACTLY);
                    super.onMeasure(w, heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
