/*
 * Builds an overlay view tree once in the constructor, then attaches it to the given container or
 * detaches it on demand. The constructor nests the box inside a full-size overlay.
 * setTitleAndContent and setAlertViewListener fill it in and return the same object, so calls can
 * be chained before show. show adds the overlay only when it has no parent, so repeated calls
 * never add it twice. hide and the close button both end in the shared removeOverlay runnable.
 */
package com.solnevan.android.view.alert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.utils.UnitConverter;

/**
 * An in-window alert: a dimmed overlay over a container with a box holding a title, a content
 * text and a close button. Closing calls the listener, then hides the alert.
 */
public class AlertView {
	/**
	 * Duration of both the grow-in and the fade-out, in milliseconds.
	 */
	private static final long ANIMATION_MS = 200;

	private final ViewGroup container;
	private final FrameLayout overlay;
	private final LinearLayout box;
	private final TextView titleView;
	private final TextView contentView;
	/**
	 * May stay null; closing then only hides the alert.
	 */
	private AlertViewListener alertViewListener;

	public interface AlertViewListener {
		void cancelAlertView();
	}

	/**
	 * Looks the parent up when it runs rather than using container, and does nothing when the
	 * overlay is already detached (parent null).
	 */
	private final Runnable removeOverlay = new Runnable() {
		@Override
		public void run() {
			ViewParent parent = overlay.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(overlay);
			}
		}
	};

	public AlertView(Context context, ViewGroup container) {
		this.container = container;
		// 16 dp in pixels: the box's inner padding; half of it pads the content text above and
		// below, and double it is the box's side margin.
		int padding = UnitConverter.dip2px(context, 16f);

		overlay = new FrameLayout(context);
		overlay.setBackgroundColor(Color.argb(128, 0, 0, 0));
		// Touches outside the box do not reach the screen beneath.
		overlay.setClickable(true);

		box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		box.setPadding(padding, padding, padding, padding);

		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		box.addView(titleView);

		contentView = new TextView(context);
		contentView.setTextColor(Color.DKGRAY);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		contentView.setPadding(0, padding / 2, 0, padding / 2);
		box.addView(contentView);

		Button closeButton = new Button(context);
		closeButton.setText(context.getString(R.string.common_close));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before the hide starts, so it sees the alert still attached.
				if (alertViewListener != null) {
					alertViewListener.cancelAlertView();
				}
				hide(true);
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.END;
		box.addView(closeButton, buttonParams);

		FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		boxParams.setMargins(padding * 2, 0, padding * 2, 0);
		overlay.addView(box, boxParams);
	}

	public AlertView setTitleAndContent(String title, String content) {
		titleView.setText(title);
		// A null or empty title is set GONE, so the content starts at the top of the box with no
		// blank row.
		titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
		contentView.setText(content);
		return this;
	}

	public AlertView setAlertViewListener(AlertViewListener listener) {
		this.alertViewListener = listener;
		return this;
	}

	/**
	 * Adds the alert over the container; animated, the box grows in from slightly smaller.
	 */
	public void show(boolean animated) {
		// Cancels a fade left running by an animated hide, since its end action would detach the
		// overlay just after it is shown again, and restores the alpha that fade lowered.
		overlay.animate().cancel();
		overlay.setAlpha(1f);
		if (overlay.getParent() == null) {
			container.addView(overlay, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Keeps the overlay above views added to the container after it.
		overlay.bringToFront();
		if (animated) {
			box.setScaleX(0.9f);
			box.setScaleY(0.9f);
			box.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_MS);
		}
	}

	/**
	 * Removes the alert, after a short fade when animated.
	 */
	public void hide(boolean animated) {
		if (overlay.getParent() == null) {
			return;
		}
		if (animated) {
			// The overlay stays attached, and keeps taking touches, until the fade ends and
			// removeOverlay runs as its end action.
			overlay.animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction(removeOverlay);
		} else {
			// Stops any running fade so its end action cannot fire later, then detaches at once.
			overlay.animate().cancel();
			removeOverlay.run();
		}
	}
}
