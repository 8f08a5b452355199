/*
 * Sizes a GIF-capable image view for banners. Once a drawable is set, its measured height follows
 * either the drawable's aspect ratio or a fixed width-to-height ratio, which BannerDelegated
 * supplies through setWidthHeightRatio.
 */
package com.solnevan.android.activity.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import pl.droidsonroids.gif.GifImageView;

public class BannerImageView extends GifImageView {

    /**
     * 0 keeps the drawable's own proportions; a positive value is width divided by height.
     */
    private float widthHeightRatio = 0;

    public BannerImageView(Context context) {
        super(context);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get current drawable.
        Drawable drawable = getDrawable();

        if (drawable != null) {
            // Get image original size.
            int imageOriginalWidth = drawable.getIntrinsicWidth();
            int imageOriginalHeight = drawable.getIntrinsicHeight();

            // Get image view width set with this view and be used now.
            int imageViewWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height scales with the offered width and is rounded up; for example, width 1080 with
            // a 640x100 image gives 168.75, so 169.
            int imageViewHeight = (int) Math.ceil((float) imageViewWidth
                    * (float) imageOriginalHeight / (float) imageOriginalWidth);
            if (widthHeightRatio > 0) {
                // A fixed ratio ignores the measure spec and takes the parent's current width. It
                // falls back to the screen width when there is no parent or the parent is not yet
                // laid out.
                imageViewWidth = getParent() == null ? 0 : ((View) getParent())
                        .getWidth();
                if (getParent() == null || imageViewWidth == 0) {
                    DisplayMetrics displayMetrics = getContext().getResources()
                            .getDisplayMetrics();
                    imageViewWidth = displayMetrics.widthPixels;
                }

                // The cast truncates, so 1080 / 6.4 = 168.75 gives 168.
                imageViewHeight = (int) (imageViewWidth / widthHeightRatio);
            }

            setMeasuredDimension(imageViewWidth, imageViewHeight);
        } else {
            // With no drawable the view measures as a plain GifImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 画像の比率を返却する
     * 
     * @return 高さ1に対する幅の比率
     */
    public float getWidthHeightRatio() {
        return widthHeightRatio;
    }

    /**
     * 画像の縦横比を設定する
     * 
     * @param widthHeightRatio
     *            高さ1に対する幅の比率
     */
    public void setWidthHeightRatio(float widthHeightRatio) {
        this.widthHeightRatio = widthHeightRatio;
    }
}
