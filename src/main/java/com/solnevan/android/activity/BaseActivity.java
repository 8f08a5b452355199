/*
 * Shared base for the app's screens: it forces the chosen language into each activity's context,
 * puts a centered custom view in the action bar, and reports start and stop to Google Analytics.
 * It also builds a loading overlay and an alert overlay on the window's decor view the first time
 * each is needed. Both overlays are cached in fields, so repeated show and hide calls act on the
 * same instance. When the activity stops while the app is no longer in the foreground, the
 * version-check singleton is reset.
 */
package com.solnevan.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.solnevan.android.R;
import com.solnevan.android.common.AppVersionChecking;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.Language;
import com.solnevan.android.utils.view.LoadView;
import com.solnevan.android.view.alert.AlertView;

import java.util.Locale;

public class BaseActivity extends FragmentActivity{
    protected LoadView loadView;
    private AlertView alertView;

    /**
     * On API 24 and later, the locale from Language.getDefaultLanguage replaces both the
     * configuration's locale list and the process-wide default list. The activity is then attached
     * to a context built from that configuration, so resource lookups here use the chosen
     * language. Older versions attach the incoming context unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Locale locale = Language.getDefaultLanguage(newBase);
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        }else{
            super.attachBaseContext(newBase);
        }
    }

    /**
     * The action bar is set up before super.onCreate. If the window has no action bar, this step
     * is skipped.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			View actionBarView = getLayoutInflater().inflate(R.layout.action_bar_image, null);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			// The view is inflated with no parent, so its own layout attributes are not applied.
			// These explicit wrap_content params with CENTER gravity decide its size and position
			// in the bar.
			lp.gravity = Gravity.CENTER;
			actionBar.setCustomView(actionBarView, lp);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(Recruit.getContext()).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs the shared version check with no listener, so nothing here reacts to the result.
	 * LandingActivity overrides this method to continue loading when the check passes.
	 */
	protected void checkAppVersion(Activity activity){
		AppVersionChecking.getInstance().checkAppVersion(this, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(Recruit.getContext()).reportActivityStop(this);
		// The reset happens only when the whole app has gone to the background, not when moving
		// between its own activities.
		if (!AppInfo.isAppOnForeground(this)) {
			AppVersionChecking.getInstance().reset();
		}
	}

	/**
	 * Replaces the action bar's current custom view, such as the image set in onCreate, with a
	 * centered title text view. The window must have an action bar.
	 */
	public void setTitleBarWithTitle(final CharSequence title) {
		final ActionBar actionBar = getActionBar();
		TextView actionBarView = (TextView) getLayoutInflater().inflate(R.layout.actionbar_title, null);
		actionBarView.setText(title);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(actionBarView, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	public void showLoadView(){
		getLoadView().start(false);
	}

	public void showLoadView(boolean showClear){
		getLoadView().start(showClear);
	}

	/**
	 * The alpha is set on the cached LoadView before it starts. Later showLoadView calls use that
	 * same instance.
	 */
	public void showLoadView(int alpha){
		LoadView loadView = getLoadView();
		loadView.setAlpha(alpha);
		loadView.start(false);
	}

	/**
	 * Replaces the cached LoadView with one placed inside the given container. Later getLoadView
	 * and hideLoadView calls then act on this new instance.
	 */
	public void showLoadView(ViewGroup container){
		loadView = new LoadView(this, container);
		loadView.start(false);
	}

	/**
	 * Does nothing when no LoadView has been created yet.
	 */
	public void hideLoadView(){
		if(loadView != null){
			loadView.stop(true);
		}
	}

	/**
	 * Created on first use on the decor view, so the overlay spans the whole window, including the
	 * action bar.
	 */
	public LoadView getLoadView(){
		if(loadView == null){
			ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
			loadView = new LoadView(this, rootView);
		}
		return loadView;
	}

	public void showNetworkError(final boolean finishWhenDismiss){
		DialogUtil.createErrorOKDialog(BaseActivity.this, null, getString(R.string.check_network),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's button finishes the activity only when finishWhenDismiss is
						// true; otherwise the listener does nothing.
						if (finishWhenDismiss) {
							finish();
						}
					}
				}).show();
	}

	public AlertView getAlertView(){
		if(alertView == null){
			ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
			alertView = new AlertView(this, rootView);
		}
		return alertView;
	}
	/**
	 * Same as showAlert, except the cancel callback finishes the activity, returning to the
	 * previous screen.
	 */
	public void showAlertAndReturn(String title, String content){
		getAlertView().setTitleAndContent(title, content)
				.setAlertViewListener(new AlertView.AlertViewListener() {
					@Override
					public void cancelAlertView() {
						finish();
					}
				})
				.show(true);
	}

	public void showAlert(String title, String content){
		getAlertView().setTitleAndContent(title, content).show(true);
	}

	public void hideAlert(){
		if(alertView != null){
			alertView.hide(false);
		}
	}

	/**
	 * The home/up button closes this activity. The event is still passed to super, and super's
	 * return value is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Stops any running loading overlay before the activity is torn down.
		hideLoadView();
		super.onDestroy();
	}
	
	public Context getContext(){
		return this;
	}
}
