package com.solnevan.android.activity.advancedsearch;

import android.location.Location;

import com.solnevan.android.R;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.managers.JobsNearbyManager;
import com.solnevan.android.view.MessageBox;

/**
 * The jobs around the current location (URL 119 through JobsNearbyManager), listed like the
 * search results.
 */
public class JobsNearbyActivity extends JobSectionListFragmentActivity {

	@Override
	protected void loadJobs() {
		setTitleText(getString(R.string.jobs_nearby_title));

		Location location = EasyLocationManager.getInstance(this).getLocation();
		if (location == null) {
			MessageBox.showMessage(this, getString(R.string.CannotGetCurrentLocation));
			return;
		}

		showLoadView();
		JobsNearbyManager.getInstance().getJobsNearby(this, location, new JobsNearbyManager.CompletedListener() {
			@Override
			public void completed(String output) {
				// A null output is a failed request, which showJobs turns into the error dialog.
				hideLoadView();
				showJobs(output);
			}
		});
	}
}
