package com.solnevan.android.utils.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A full-size overlay with a centred spinner over a container. While shown it takes every touch,
 * so the screen beneath cannot be used.
 */
public class LoadView {
	private static final int DEFAULT_ALPHA = 128;
	private static final long FADE_MS = 200;

	private final ViewGroup container;
	private final FrameLayout overlay;
	private int alpha = DEFAULT_ALPHA;

	private final Runnable removeOverlay = new Runnable() {
		@Override
		public void run() {
			ViewParent parent = overlay.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(overlay);
			}
		}
	};

	public LoadView(Context context, ViewGroup container) {
		this.container = container;
		overlay = new FrameLayout(context);
		overlay.setClickable(true);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		overlay.addView(progressBar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * Shows the overlay: dimmed, or with a transparent background when showClear is true.
	 */
	public void start(boolean showClear) {
		// A fade-out still running is cancelled, so its end action does not remove the overlay.
		overlay.animate().cancel();
		overlay.setAlpha(1f);
		overlay.setBackgroundColor(showClear ? Color.TRANSPARENT : Color.argb(alpha, 0, 0, 0));
		if (overlay.getParent() == null) {
			container.addView(overlay, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		overlay.bringToFront();
	}

	/**
	 * Removes the overlay, after a short fade when animated.
	 */
	public void stop(boolean animated) {
		if (overlay.getParent() == null) {
			return;
		}
		if (animated) {
			overlay.animate().alpha(0f).setDuration(FADE_MS).withEndAction(removeOverlay);
		} else {
			overlay.animate().cancel();
			removeOverlay.run();
		}
	}

	/**
	 * Alpha (0..255) of the dim background used by the next start(false).
	 */
	public void setAlpha(int alpha) {
		this.alpha = Math.max(0, Math.min(255, alpha));
	}
}
