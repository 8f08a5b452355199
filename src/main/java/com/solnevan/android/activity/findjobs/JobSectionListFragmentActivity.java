/*
 * Fetches job search results, lists them and opens a tapped job's details. onCreate finds the
 * views, sets the title and optional header, and calls loadJobs last. Subclasses override loadJobs
 * to use another source but still pass the answer to showJobs. showJobs rebuilds the adapter rows
 * and jobOrderList in the same order, so a row position indexes the id list directly. onItemClick
 * sends that id, the whole id list and the position to JobDetailActivity.
 */
package com.solnevan.android.activity.findjobs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.advancedsearch.RecommendedJob;
import com.solnevan.android.activity.advancedsearch.RecommendedJobsAdapter;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Job search results (URL 105). PARAMS holds the search filters, "title" the action bar text and
 * "categoryDisplayName" an optional header line. A tapped job opens its details.
 */
public class JobSectionListFragmentActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private TextView totalText;
	private TextView emptyText;
	/**
	 * Job ids of the parsed rows, in row order; handed whole to the detail screen.
	 */
	private ArrayList<String> jobOrderList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_section_list);
		listView = (ListView) findViewById(R.id.jobList_listView);
		totalText = (TextView) findViewById(R.id.jobList_total);
		emptyText = (TextView) findViewById(R.id.jobList_empty);
		listView.setOnItemClickListener(this);

		String title = getIntent().getStringExtra("title");
		// An absent or empty title falls back to the app name.
		setTitleText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);

		String categoryDisplayName = getIntent().getStringExtra("categoryDisplayName");
		if (!TextUtils.isEmpty(categoryDisplayName)) {
			TextView header = (TextView) findViewById(R.id.jobList_header);
			header.setText(categoryDisplayName);
			header.setVisibility(View.VISIBLE);
		}

		loadJobs();
	}

	/**
	 * Sets the title only when an action bar exists; screens without one skip it.
	 */
	protected void setTitleText(String title) {
		if (getActionBar() != null) {
			setTitleBarWithTitle(title);
		}
	}

	protected void loadJobs() {
		// Values may be any type (banner links send Objects); each is sent URL-encoded as text.
		Map<String, String> params = new HashMap<String, String>();
		Map<?, ?> extra = (Map<?, ?>) getIntent().getSerializableExtra("PARAMS");
		if (extra != null) {
			for (Map.Entry<?, ?> entry : extra.entrySet()) {
				if (entry.getValue() != null) {
					try {
						// Entries with a null value are skipped; keys go through toString, so keys
						// that are not Strings work too.
						params.put(entry.getKey().toString(), URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		showLoadView();
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(105), params, new HttpUtil.OnFinishListenerRunInActivity(this) {
			@Override
			public void onFinish(String response) {
				hideLoadView();
				showJobs(response);
			}
		}, null);
	}

	/**
	 * Lists the "Jobs" of a {"Total":n,"Jobs":[...]} answer. A failed request (answered "") or a
	 * malformed answer shows the network error and leaves the screen open.
	 */
	protected void showJobs(String response) {
		if (isFinishing()) {
			return;
		}
		List<RecommendedJob> jobs = new ArrayList<RecommendedJob>();
		// Cleared before parsing, so ids from an earlier answer do not mix with the new rows.
		jobOrderList.clear();
		int total;
		try {
			JSONObject json = new JSONObject(response);
			JSONArray array = json.getJSONArray("Jobs");
			// Total is the server's full count and can exceed the rows listed; without it the row
			// count is used, so two rows and no Total give 2.
			total = json.optInt("Total", array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject job = array.getJSONObject(i);
				// "yyyy-MM-dd HH:mm:ss" is shown as its day only.
				String date = job.optString("PostDate");
				if (date.length() > 10) {
					date = date.substring(0, 10);
				}
				// Each row's second line joins company, location and day with " · ", and the image
				// URL is left empty.
				jobs.add(new RecommendedJob(job.optString("Title"),
						job.optString("Company") + " · " + job.optString("Location") + " · " + date, ""));
				// JobOrder is required; a row without it throws, and the whole answer is treated
				// as malformed.
				jobOrderList.add(job.getString("JobOrder"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showNetworkError(false);
			return;
		}

		totalText.setText(getString(R.string.job_list_total, total));
		totalText.setVisibility(View.VISIBLE);
		// The empty text appears only when the answer parsed but held no rows.
		emptyText.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
		listView.setAdapter(new RecommendedJobsAdapter(this, jobs));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Job job = new Job();
		// Only the id is set on the Job; JobDetailActivity loads everything else from the server.
		job.setID(jobOrderList.get(position));

		Intent intent = new Intent(this, JobDetailActivity.class);
		intent.putExtra("job", job);
		intent.putStringArrayListExtra("job_list", jobOrderList);
		intent.putExtra("current_job", position);
		// total_size is the number of listed ids, not the server Total, so the detail position
		// counts against the loaded rows.
		intent.putExtra("total_size", jobOrderList.size());
		startActivity(intent);
	}
}
