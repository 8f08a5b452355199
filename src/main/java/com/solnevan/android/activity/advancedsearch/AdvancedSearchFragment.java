/*
 * Drives the part-time job search landing screen: a keyword box with server-backed suggestions,
 * search buttons, an area picker, a jobs-nearby shortcut, and lists of recommended jobs and news
 * built from the cached landing JSON. Every search path ends by starting
 * JobSectionListFragmentActivity with a String map under the extra "PARAMS" that always has
 * searchPath "A" and a category id. initViews wires everything once the activity exists. onResume
 * and onPause pair the banner and location updates so they run only while the screen is visible.
 * Results from the large banner come back through onActivityResult and are routed by their in-app
 * link text.
 */
package com.solnevan.android.activity.advancedsearch;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.banner.BannerDelegated;
import com.solnevan.android.activity.banner.BannerLargeView;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.policy.BannerIdPolicy;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UrlImageViewUtil;
import com.solnevan.android.view.MessageBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdvancedSearchFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Created in initViews and paused in onPause and onDestroy; each lifecycle use checks it for
	 * null first.
	 */
	private BannerDelegated bannerDelegated = null;
	private View searchBtnLayout;
	private LinearLayout recommendedJobsLinearLayout;
	private LinearLayout hotActivityLinearLayout;
	
	/**
	 * Job order ids of the recommended jobs in display order. Every row's click listener shares
	 * this one list, so the detail screen receives the full list and not just one id.
	 */
	private ArrayList<String> jobOrderList = null;
	
	/**
	 * Request code matched in onActivityResult; only results carrying this code together with
	 * RESULT_OK are acted on.
	 */
	private static final int CODE_BANNER_LARGE = 19;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.parttime_search, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initViews();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The outer switch is on the result code and the inner one on the request code, so
		// anything but a successful banner result falls through untouched.
		switch (resultCode) {
		case Activity.RESULT_OK:			
			switch (requestCode) {
			case CODE_BANNER_LARGE:
				if (data != null) {
					// The in-app prefix is stripped first, leaving either a bare name such as
					// "Article" or a "JobListing:" name with a category id after the colon.
					String link = data.getExtras().getString("Link");
					link = link.replace("http://InApp:", "");
					
					// Exact names open a MainActivity section through a cast of the host activity;
					// only the JobListing form carries a value.
					if (link.equals("RecruitmentDay")) {
						/* GoogleAnalytics */						
						GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToRecruitmentDay");
						
						((MainActivity) getActivity()).displayRecruitmentDay();
					} else if (link.equals("Article")) {
						/* GoogleAnalytics */						
						GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToArticle");
						
						((MainActivity) getActivity()).displayArticle();
					} else if (link.equals("SalaryCheck")) {
						/* GoogleAnalytics */						
						GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToSalaryCheck");
						
						((MainActivity) getActivity()).displaySalaryCheck();
					} else if (link.startsWith("JobListing")) {
						// Builds the same key set as a full search, with every filter blank except
						// jobCatId, which is whatever follows "JobListing:"; for "JobListing:42"
						// the category id is "42".
						Map<String, String> params = new HashMap<String, String>();
						params.put("searchPath", "A");
						params.put("keyword", "");
						params.put("jobCatId", link.replace("JobListing:", ""));
						params.put("jobFuncId", "");
						params.put("eduLvl", "");
						params.put("yrOfExp", "");
						params.put("empTerm", "");
						params.put("location", "");
						params.put("jobCategorisation", "");
						params.put("positionLvl", "");
						
						Intent i = new Intent(getActivity(), JobSectionListFragmentActivity.class);
						// HashMap is Serializable, so the cast lets the whole map travel as one
						// intent extra.
						i.putExtra("PARAMS", (Serializable) params);
						
						/* GoogleAnalytics */						
						GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.BannerActivity), "GoToJobListing");
						
						startActivity(i);
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// While Recruit reports the large banner as not yet shown, each resume tries to show it;
		// otherwise the existing banner is restarted.
		if (!Recruit.getInstance().getBannerLargeIsShowed()) {
			startLargeBanner();
		} else {
			if (bannerDelegated != null) {
				bannerDelegated.restart();
			}
		}
		// Location updates start here and stop in onPause, so a fix is gathered only while the
		// screen is in the foreground; jobsNearbyOnClick reads that fix.
		EasyLocationManager.quickStart(getActivity(), null);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(bannerDelegated != null){
			bannerDelegated.pause();
		}
		EasyLocationManager.quickStop(getActivity());
	}
	
	@Override
	public void onDestroy() {
		if (bannerDelegated != null) {
			bannerDelegated.pause();
		}
		super.onDestroy();
	}

	/**
	 * Keyword box whose text drives both the suggestion requests and search().
	 */
	private AutoCompleteTextView searchEdt;
	public void enableEditText(boolean enable){
	}
	
	private void initViews(){
		bannerDelegated = new BannerDelegated(getActivity(), BannerIdPolicy.MAIN_PAGE_VIEW);
		searchBtnLayout = findViewById(R.id.parttime_search_search_btn_layout);
		searchEdt = (AutoCompleteTextView) findViewById(R.id.parttime_search_keywordEdt);
		
		searchEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This runs on every text change, including deletions down to an empty field, so
				// each edit sends a suggestion request with the current text appended, percent-encoded.
				String url = AppUrl.getUrl(104)
				+ "&word=" + Uri.encode(s.toString());
				// Each reply builds a new adapter from its own keyword list and replaces the
				// previous one.
				HttpUtil.getInstance().httpGetString(url, null,
				new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
					@Override
					public void onFinish(String jsonString) {
						// An empty or missing reply leaves the current suggestions as they are.
						if (!TextUtils.isEmpty(jsonString)) {
							try {
								// The reply must be a JSON object with a "Keywords" array of
								// objects, each holding a "Keyword" string; any other shape ends
								// in one of the empty catch blocks and the old suggestions stay.
								JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
								
								JSONArray arr = json.getJSONArray("Keywords");
								List<String> keywords = new ArrayList<String>();
								for(int i = 0; i < arr.length(); i++){
									String keyword = arr.getJSONObject(i).getString("Keyword");
									keywords.add(keyword);
								}
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdvancedSearchFragment.this.getActivity(), R.layout.auto_complete_item, keywords);
								searchEdt.setAdapter(adapter);
							} catch (ClassCastException e) {
							} catch (JSONException e) {
							}
						}
				}
				}, null);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		}); 
		
		searchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        Log.d("ActionId - KeyEvent", actionId + " - " + event);
		        // Fires on a hardware Enter key-down or on the keyboard's search action. Returning
		        // true consumes the event; any other action returns false and gets the default
		        // handling.
		        if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)){
					// the user is done typing.
	        		search();
					return true;
				}
				return false;
	        }
	    });
		
		// Both search buttons go through search(); onClick routes each view id.
		findViewById(R.id.parttime_search_button).setOnClickListener(this);
		findViewById(R.id.parttime_search_searchBtn).setOnClickListener(this);
		findViewById(R.id.parttime_search_location_search).setOnClickListener(this);
		findViewById(R.id.parttime_search_jobs_nearby).setOnClickListener(this);
		findViewById(R.id.parttime_search_recruitmentDay).setOnClickListener(this);
		
		/* initialize landing json data */
		JSONObject landingJson = UserData.getLandingJson();
		// Without cached landing data, neither list is built and their sections keep what the
		// layout defines.
		if (landingJson != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			recommendedJobsLinearLayout = (LinearLayout) findViewById(R.id.partTimeSearch_recommended_jobs_linearLayout);
			
			/* layout recommended jobs */
			try {
				JSONArray mainPageJobsJsonArray = landingJson.getJSONArray("MainPageJobs");
				// Recreated on each pass so it holds only the jobs laid out this time.
				jobOrderList = new ArrayList<String>();
				
				for (int i = 0; i < mainPageJobsJsonArray.length(); i++) {
					JSONObject recommendedJobsJson = mainPageJobsJsonArray.getJSONObject(i);
					
					View recommendedJobsView = inflater.inflate(R.layout.recommended_jobs_item, null);
					
					((TextView) recommendedJobsView.findViewById(R.id.recommended_jobs_item_title)).setText(recommendedJobsJson.getString("Title"));
					((TextView) recommendedJobsView.findViewById(R.id.recommended_jobs_item_subtitle)).setText(recommendedJobsJson.getString("PostDate"));
					
					// Logo paths in the JSON are relative and are appended to the site host;
					// no_image is passed as the placeholder drawable.
					String url = "http://www.jobboard.example" + recommendedJobsJson.getString("CompanyLogoUrl");
					UrlImageViewUtil.setUrlDrawable((ImageView) recommendedJobsView.findViewById(R.id.recommended_jobs_image), url, getResources().getDrawable(R.drawable.no_image));
					
					// Only the last row hides its divider, so rows are separated but the list has
					// no trailing line.
					if (i == mainPageJobsJsonArray.length() - 1){
						recommendedJobsView.findViewById(R.id.recommended_jobs_item_divider).setVisibility(View.GONE);
					}
					
					final String jobOrder = recommendedJobsJson.getString("JobOrder");
					jobOrderList.add(jobOrder);
					// Each listener captures its own index. With three jobs, tapping the second
					// sends current_job 1 and total_size 3 along with all three ids.
					final int index = i;
					recommendedJobsView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Job job = new Job();
							job.setID(jobOrder);
							
							Intent intent = new Intent(getActivity(), JobDetailActivity.class);
							intent.putExtra("job", job);
							intent.putStringArrayListExtra("job_list", jobOrderList);
							intent.putExtra("current_job", index);
							intent.putExtra("total_size", jobOrderList.size());
							
							startActivity(intent);
						}
					});
					
					recommendedJobsLinearLayout.addView(recommendedJobsView);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, such as a missing key, hides the whole recommended section; rows
				// added before the failure stay inside the hidden container.
				findViewById(R.id.parttime_search_recommended_jobs_layout).setVisibility(View.GONE);
			}
			
			/* layout hot activity */
			LinearLayout hotActivityLayout = (LinearLayout) findViewById(R.id.partTimeSearch_hot_activity_layout);
			hotActivityLinearLayout = (LinearLayout) findViewById(R.id.partTimeSearch_hot_activity_linearLayout);
			try {
				JSONArray mainPageNewsJsonArray = landingJson.getJSONArray("MainPageNewsList");
				final ArrayList<String> hotActivityOrderList = new ArrayList<String>();
				
				// An empty news list makes the section INVISIBLE, so it keeps its space, whereas a
				// parse failure below makes it GONE.
				if(mainPageNewsJsonArray.length() > 0){
					for (int i = 0; i < mainPageNewsJsonArray.length(); i++) {
						JSONObject hotActivityJson = mainPageNewsJsonArray.getJSONObject(i);
						
						View hotActivityView = inflater.inflate(R.layout.hot_activity_item, null);
						
						((TextView) hotActivityView.findViewById(R.id.hot_activity_item_title)).setText(hotActivityJson.getString("Description"));
						
						// PostDate may be JSON null, and the subtitle then keeps its layout text.
						if (!hotActivityJson.isNull("PostDate")) {
							((TextView) hotActivityView.findViewById(R.id.hot_activity_item_subTitle)).setText(hotActivityJson.getString("PostDate"));
						}
						
						// Captured per row so each tap opens that row's URL in
						// CustomWebviewActivity under the "Link" extra.
						final String url = hotActivityJson.getString("Url");
						
						hotActivityView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), CustomWebviewActivity.class);
								intent.putExtra("Link", url);
								startActivity(intent);
							}
						});
						
						if (i == mainPageNewsJsonArray.length() - 1){
							hotActivityView.findViewById(R.id.hot_activity_item_divider).setVisibility(View.GONE);
						}
						
						hotActivityLinearLayout.addView(hotActivityView);
					}
				} else {
					hotActivityLayout.setVisibility(View.INVISIBLE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				findViewById(R.id.partTimeSearch_hot_activity_layout).setVisibility(View.GONE);
			}
		}
	}
	
	private void search(){
		// An empty box shows one message and a single character shows the two-character message,
		// so "a" is refused and "ab" goes through.
		if(TextUtils.isEmpty(searchEdt.getText())){
			ToastHelper.MakeShortText(getText(R.string.PleaseEnterKeyword).toString());
			return;
		}else if(!TextUtils.isEmpty(searchEdt.getText()) && searchEdt.getText().length() < 2)
		{
			ToastHelper.MakeShortText(getText(R.string.Please_Input_At_Least_2_Characters_for_Keyword).toString());
			return;
		}
		
		String keyword = searchEdt.getText().toString();
		
		 Map<String, String> params = new HashMap<String, String>();
		 
		 params.put("searchPath", "A");
		 params.put("keyword", !TextUtils.isEmpty(keyword) ? keyword + "" : "");
		 // Keyword searches are always limited to the part-time category id from resources.
		 params.put("jobCatId", getActivity().getString(R.string.parttime_category_id));
		 
		 // Putting the map in a Bundle under "PARAMS" and adding it with putExtras leaves the same
		 // extra that the other launches set with putExtra.
		 Bundle bundle = new Bundle();
		 bundle.putSerializable("PARAMS", (Serializable) params);
		 
		 Intent i = new Intent(getActivity(), JobSectionListFragmentActivity.class);
		 i.putExtras(bundle);
		 
		 startActivity(i);
	}
	
	private void startLargeBanner() {
		// Shown on MainActivity's static instance rather than on this fragment's activity.
		new BannerLargeView(MainActivity.getInstance()).show();
	}
	
	private void jobsNearbyOnClick() {
		// Checks run in order. A missing app location permission offers the settings dialog, and a
		// missing fix shows a message; only after both checks pass is a search started.
		if (!EasyLocationManager.checkAllowedAppUseLocation(getActivity())) {
			DialogUtil.showLocationSettingDialog(getActivity());
			return;
		}
		if (EasyLocationManager.getInstance(getActivity()).getLocation() == null) {
			MessageBox.showMessage(getActivity(), getString(R.string.CannotGetCurrentLocation));
			return;
		}
		Location location = 	EasyLocationManager.getInstance(getActivity()).getLocation();
		Map<String, String> params = new HashMap<String, String>();
		params.put("searchPath", "A");
		params.put("jobCatId" , getString(R.string.parttime_category_id));
		// Coordinates are sent as decimal strings built by double concatenation, and this search
		// carries no keyword.
		params.put("lat", location.getLatitude() + "");
		params.put("lng", location.getLongitude() + "");

		Intent i = new Intent(getActivity(), JobSectionListFragmentActivity.class);
		i.putExtra("PARAMS", (Serializable) params);
		startActivity(i);
	}
	
	@Override
	public void onClick(View v) {
		// Two separate views both start a keyword search.
		switch (v.getId()) {
		case R.id.parttime_search_button:
			search();
			break;
		case R.id.parttime_search_searchBtn:
			search();
			break;
		case R.id.parttime_search_location_search:
			Intent intent = new Intent(getActivity(), AreaSelectorActivity.class);
			startActivity(intent);
			break;
		case R.id.parttime_search_jobs_nearby:
			jobsNearbyOnClick();
			break;
		case R.id.parttime_search_recruitmentDay:
			((MainActivity) getActivity()).displayRecruitmentDay();
			break;
		}
	}
}
