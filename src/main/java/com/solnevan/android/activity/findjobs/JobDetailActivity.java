/*
 * Loads one job from the server and fills the detail layout with it. onCreate shows the list
 * position when the caller passed "job_list" and a positive "total_size", then sends the job's id
 * as jobId to URL 108. When the answer arrives, the loader is hidden and the text goes to showJob,
 * which parses the Job object into the text fields.
 */
package com.solnevan.android.activity.findjobs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One job's details from the server (URL 108). Opened from a list, it also shows the job's place
 * in that list.
 */
public class JobDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_detail);
		if (getActionBar() != null) {
			setTitleBarWithTitle(getString(R.string.job_detail_title));
		}

		Intent intent = getIntent();
		ArrayList<String> jobList = intent.getStringArrayListExtra("job_list");
		int totalSize = intent.getIntExtra("total_size", 0);
		if (jobList != null && totalSize > 0) {
			TextView position = (TextView) findViewById(R.id.jobDetail_position);
			// current_job is zero-based, so the third row of a five-job list (current_job 2,
			// total_size 5) reads "3 / 5".
			position.setText((intent.getIntExtra("current_job", 0) + 1) + " / " + totalSize);
			position.setVisibility(View.VISIBLE);
		}

		Job job = (Job) intent.getSerializableExtra("job");
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("jobId", URLEncoder.encode(job.getID(), "UTF-8"));
		} catch (Exception e) {
			// No job id: the server answers 404, which ends in the error dialog.
			e.printStackTrace();
		}

		showLoadView();
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(108), params, new HttpUtil.OnFinishListenerRunInActivity(this) {
			@Override
			public void onFinish(String response) {
				hideLoadView();
				showJob(response);
			}
		}, null);
	}

	/**
	 * Fills the fields from {"Job":{...}}. Anything else shows the network error, and its OK
	 * closes the screen.
	 */
	private void showJob(String response) {
		// An answer that arrives after the screen began closing is dropped, so no views or dialogs
		// are touched on a finishing activity.
		if (isFinishing()) {
			return;
		}
		try {
			// Job and its Title are required, and a missing one throws into the catch; the other
			// fields fall back to the empty string through optString.
			JSONObject job = new JSONObject(response).getJSONObject("Job");
			setText(R.id.jobDetail_title, job.getString("Title"));
			setText(R.id.jobDetail_company, job.optString("Company"));
			// Location and post date go into format strings, so the label still shows when the
			// value is absent.
			setText(R.id.jobDetail_location, getString(R.string.job_detail_location, job.optString("Location")));
			setText(R.id.jobDetail_postDate, getString(R.string.job_detail_post_date, job.optString("PostDate")));
			setText(R.id.jobDetail_description, job.optString("Description"));
		} catch (Exception e) {
			e.printStackTrace();
			showNetworkError(true);
		}
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
