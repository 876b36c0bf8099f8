/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. The constructor reads which
 * side drives the ratio, plus an optional ancestor id with width and height multipliers. onMeasure
 * first shrinks the available content box to those multiples of that ancestor's size. It then
 * derives one or both measured sides from the drawable's intrinsic size and hands exact specs to
 * ImageView.onMeasure. With no drawable, no usable intrinsic size or no adjust flag, it measures
 * with the incoming specs instead.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioByWidth;
    private final boolean ratioByHeight;
    /**
     * -1 means no ancestor id was given, which skips the ancestor search in onMeasure.
     */
    private final int parentViewId;
    /**
     * Multipliers for the ancestor's width and height; when both are 1 the ancestor search is
     * skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values come from the XML attributes, falling back to defStyle; every read below has a
        // default, so an unset attribute never fails.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1: keep ratio by width, bit 2: keep ratio by height
        ratioByWidth = (a.getInt(R.styleable.AspectRatioImageView_ariv_adjustBy, 0) & 1) == 1;
        ratioByHeight = (a.getInt(R.styleable.AspectRatioImageView_ariv_adjustBy, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1f);
        // Recycled only after every attribute has been read, since the TypedArray can't be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // With an UNSPECIFIED spec the size may be 0, and padding larger than the spec size makes
        // the content size negative.
        double contentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double contentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Only the first ancestor with a matching id is used; if none matches, the content box
        // keeps the spec sizes.
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // try to find an ancestor at the specified parentViewId
            View parentView = (View) getParent();
            // traverse view hierarchy until reaching the specified parent view
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width; e.g. a
                        // 1000 px parent, widthRatio 0.5 and 20 px padding give a limit of 480.
                        double limitWidth = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double limitHeight = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight()) * heightRatio - paddingHeight;
                        // A limit can only lower the content size, and a zero or negative limit is
                        // ignored.
                        if (limitWidth > 0 && contentWidth > limitWidth) {
                            contentWidth = limitWidth;
                        }
                        if (limitHeight > 0 && contentHeight > limitHeight) {
                            contentHeight = limitHeight;
                        }
                    }
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (ratioByWidth && ratioByHeight) {
                double drawableW = drawable.getIntrinsicWidth();
                double drawableH = drawable.getIntrinsicHeight();
                if (drawableW > 0 && drawableH > 0) {
                    // abs keeps each factor non-negative when padding has driven the content size
                    // below zero.
                    double factorW = Math.abs(contentWidth / drawableW);
                    double factorH = Math.abs(contentHeight / drawableH);
                    // An unspecified side sets no bound; with neither bounded the drawable keeps
                    // its own size.
                    boolean freeW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
                    boolean freeH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
                    // Both sides unspecified keep the intrinsic size, one unspecified side follows
                    // the other, and otherwise the smaller factor wins; e.g. a 300x300 box and a
                    // 200x100 drawable give factors 1.5 and 3, so 1.5 yields 300x150.
                    double factor = freeW ? (freeH ? 1 : factorH) : freeH ? factorW : Math.min(factorW, factorH);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (factor * drawableW + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (factor * drawableH + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioByWidth) {
                double drawableW = drawable.getIntrinsicWidth();
                if (drawableW > 0) {
                    double drawableH = drawable.getIntrinsicHeight();
                    // The width spec passes through unchanged, so an ancestor limit affects only
                    // the derived height; e.g. content width 300 and a 200x100 drawable give a
                    // height of 150 plus padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + contentWidth * drawableH / drawableW) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioByHeight) {
                double drawableH = drawable.getIntrinsicHeight();
                if (drawableH > 0) {
                    double drawableW = drawable.getIntrinsicWidth();
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + contentHeight * drawableW / drawableH) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
