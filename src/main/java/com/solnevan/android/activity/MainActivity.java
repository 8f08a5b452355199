package com.solnevan.android.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnevan.android.R;
import com.solnevan.android.activity.advancedsearch.AdvancedSearchFragment;
import com.solnevan.android.activity.advancedsearch.JobsNearbyMapFragment;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.managers.JobsNearbyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the part-time search and the job alert list, switched by two tabs, and shows the jobs
 * nearby overlay once a location is known.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG_SEARCH = "search";
	private static final String TAG_JOB_ALERT = "jobAlert";
	private static MainActivity instance;

	private Fragment searchFragment;
	private Fragment jobAlertFragment;
	private boolean jobsNearbyAsked = false;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main_activity);
		findViewById(R.id.main_searchTab).setOnClickListener(this);
		findViewById(R.id.main_jobAlertTab).setOnClickListener(this);

		// Both fragments stay added and are only shown or hidden: the search fragment's banner
		// looks up its view through this activity, so that view must be attached.
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			searchFragment = new AdvancedSearchFragment();
			jobAlertFragment = new JobAlertFragment();
			fm.beginTransaction()
					.add(R.id.main_fragmentLayout, searchFragment, TAG_SEARCH)
					.add(R.id.main_fragmentLayout, jobAlertFragment, TAG_JOB_ALERT)
					.commit();
			showTab(getIntent().getBooleanExtra("k_is_from_myjobs_notification", false));

			String url = getIntent().getStringExtra("Url");
			if (!TextUtils.isEmpty(url)) {
				openWebview(url);
			}
		} else {
			searchFragment = fm.findFragmentByTag(TAG_SEARCH);
			jobAlertFragment = fm.findFragmentByTag(TAG_JOB_ALERT);
			showTab(searchFragment.isHidden());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkAppVersion(this);
		showJobsNearby();
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void showTab(boolean jobAlert) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (jobAlert) {
			ft.hide(searchFragment).show(jobAlertFragment);
		} else {
			ft.hide(jobAlertFragment).show(searchFragment);
		}
		ft.commit();
		// The current tab is drawn solid, the other one faded.
		findViewById(R.id.main_searchTab).setAlpha(jobAlert ? 0.5f : 1f);
		findViewById(R.id.main_jobAlertTab).setAlpha(jobAlert ? 1f : 0.5f);
	}

	/**
	 * Asks for the jobs around the current location once per instance, as soon as a location is
	 * known, and lays the map overlay over the screen when there are any.
	 */
	private void showJobsNearby() {
		Location location = EasyLocationManager.getInstance(this).getLocation();
		if (jobsNearbyAsked || location == null) {
			return;
		}
		jobsNearbyAsked = true;
		JobsNearbyManager.getInstance().getJobsNearby(this, location, new JobsNearbyManager.CompletedListener() {
			@Override
			public void completed(String output) {
				if (output == null || isFinishing() || isDestroyed()) {
					return;
				}
				try {
					JSONObject json = new JSONObject(output);
					if (json.optInt("Total") > 0) {
						JobsNearbyMapFragment fragment = new JobsNearbyMapFragment();
						fragment.setJobsNearbyJson(json);
						getSupportFragmentManager().beginTransaction()
								.add(R.id.main_overlayLayout, fragment)
								.commitAllowingStateLoss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void displayRecruitmentDay() {
		openWebview(AppUrl.getUrl(109));
	}

	public void displayArticle() {
		openWebview(AppUrl.getUrl(110));
	}

	public void displaySalaryCheck() {
		openWebview(AppUrl.getUrl(111));
	}

	private void openWebview(String link) {
		Intent intent = new Intent(this, CustomWebviewActivity.class);
		intent.putExtra("Link", link);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_searchTab:
			showTab(false);
			break;
		case R.id.main_jobAlertTab:
			showTab(true);
			break;
		}
	}
}
