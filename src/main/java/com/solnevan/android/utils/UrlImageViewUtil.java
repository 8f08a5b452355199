package com.solnevan.android.utils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class UrlImageViewUtil {

	/**
	 * Shows defaultDrawable at once, then the image at url when it loads; a failed load keeps
	 * defaultDrawable.
	 */
	public static void setUrlDrawable(ImageView imageView, String url, Drawable defaultDrawable) {
		imageView.setImageDrawable(defaultDrawable);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		ImageOptions options = new ImageOptions.Builder()
				.setLoadingDrawable(defaultDrawable)
				.setFailureDrawable(defaultDrawable)
				.build();
		x.image().bind(imageView, url, options);
	}
}
