/*
 * Shows the job alerts saved in a local database table and lets the user add, edit, preview or
 * delete them through an action sheet and activities that return results. The list is backed by
 * the `data` field, one string map per alert, keyed to its table row by created_datetime. initData
 * fills that list and then asks the server for per-alert counts that turn on a "new" icon. The
 * alert time and weekday flags live in the "K_JOB_ALERT" preferences; initSharedPreferences and
 * setDays turn them into the time button, the switch and a day summary. selectedIndex carries the
 * tapped row through the dialogs into onActivityResult.
 */
package com.solnevan.android.activity.jobalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.JobSectionListActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.services.JobAlertService;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request codes that onActivityResult uses to tell apart an add or edit, a time or day edit,
	 * and a return from a preview.
	 */
	private static final int CODE_ALERT_EDIT = 0x10;
	private static final int JOB_ALERT_PREVIEW = 3;
	/**
	 * Map key for the server's per-alert text; when it is empty or "0" the row's "new" icon is
	 * hidden.
	 */
	private static final String COUNT = "COUNT";
	private static final int JOB_ALERT_TIME_EDIT = 2;
	public static final String TIME_FORMAT = "HH:mm";
	private View alertTimeView;
	private Button timeBtn;
	private Switch alertSwitch;
	private TextView daysTextView;
	private SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
	private SharedPreferences sp;
	/**
	 * Sunday comes first, and the names double as preference keys; setDays pairs them by index
	 * with R.array.shortDay_array, so the two orders must agree.
	 */
	public static final String[] DAYS = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };

	public static final int MAX_JOB_ALERT = 5;
	public static final String DATETIME_FORMAT= "yyyy-MM-dd HH:mm:ss";
	
	
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Each map holds created_datetime, KEYWORD, LOCATION_ID and LOCATION_NAME, plus COUNT and
	 * LAST_PREVIEW once known, in the same order as the rows loaded from the table.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	/**
	 * A value of -1 means the next CODE_ALERT_EDIT result is a new alert; otherwise it is the list
	 * position being edited or previewed.
	 */
	private int selectedIndex = -1;

	private TextView emptyView;

	private MenuItem menuAdd;
	
	private Map<String, Boolean> daysMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.job_alert, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		alertTimeView = findViewById(R.id.alertTimeView);
		timeBtn = (Button) findViewById(R.id.timeBtn);
		daysTextView = (TextView) findViewById(R.id.daysTextView);
		listView = (ListView) findViewById(R.id.listView);
		emptyView =(TextView) findViewById(R.id.emptyText);
		alertSwitch = (Switch) findViewById(R.id.jobAlert_switch);
		// Order matters: the views must be found first because all three calls use them, and
		// initData replaces the `data` list, so the adapter built in initViews must come after it
		// to bind the new list.
		initData();
		initViews();
		initSharedPreferences();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.jobalert_menu, menu);
		menuAdd = menu.findItem(R.id.action_add);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			
			// Adding is refused once five alerts exist, with a toast that shows the limit.
			if (data.size() >= MAX_JOB_ALERT) {
				ToastHelper.MakeShortText(
						getString(R.string.Only_Alert_is_Allowed_Please_Delete_or_Reuse_Existing_Record, MAX_JOB_ALERT));
			} else {

				// Clears any earlier row selection so the result is stored as a new row and not as
				// an edit.
				selectedIndex = -1;
				Intent intent = new Intent(getActivity(), JobAlertSearchItemActivity.class);
				startActivityForResult(intent, CODE_ALERT_EDIT);

			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CODE_ALERT_EDIT) {
				try {
					// Any row whose keyword and location id both equal the returned ones blocks
					// the save with an error dialog. That includes the row being edited if neither
					// value changed. A row with a null KEYWORD throws here, and the catch below
					// reports it.
					for (Map<String, String> map : this.data) {
						if (map.get("KEYWORD").equals(data.getStringExtra("KEYWORD")) && map.get("LOCATION_ID").equals(data.getStringExtra("LOCATION_ID"))) {
							AlertDialog alertDialog = DialogUtil.createErrorOKDialog(getActivity(), getString(R.string.job_alert_exist));
							alertDialog.show();
							return ;
						}
					}
				
					// Edit path: the table row is looked up by its created_datetime key, and both
					// the row and the in-memory map are updated so that the list matches without a
					// reload.
					if(selectedIndex>-1){
						
						
						HashMap<String, String> map =  (HashMap<String, String>) this.data.get(selectedIndex);
						JobAlert ja = DB.getDb().findFirst(Selector.from(JobAlert.class).where("created_datetime", "=", map.get("created_datetime").toString()));
						ja.setKeyword(data.getStringExtra("KEYWORD"));
						ja.setJobCatId(getString(R.string.parttime_category_id));
						ja.setJobFuncId(data.getStringExtra("LOCATION_ID"));
						ja.setJobCatName(data.getStringExtra("LOCATION_NAME"));
						
						map.put("KEYWORD", data.getStringExtra("KEYWORD"));
						map.put("LOCATION_ID", data.getStringExtra("LOCATION_ID"));
						map.put("LOCATION_NAME", data.getStringExtra("LOCATION_NAME"));
						
						DB.getDb().saveOrUpdate(ja);
						
					}else{
						// A new alert's key is the current time in milliseconds as a string, and
						// the same key is put in the table row and the list map.
						String createdDatetime= Long.valueOf(System.currentTimeMillis()).toString();
						JobAlert ja = new JobAlert();
						ja.setCreatedDatetime(createdDatetime);
						ja.setKeyword(data.getStringExtra("KEYWORD"));
						ja.setJobCatId(getString(R.string.parttime_category_id));
						ja.setJobFuncId(data.getStringExtra("LOCATION_ID"));
						
						ja.setJobCatName(data.getStringExtra("LOCATION_NAME") );
						
						DB.getDb().saveOrUpdate(ja);

						Map<String, String> map = new HashMap<String, String>();
						map.put("created_datetime", createdDatetime);
						map.put("KEYWORD", data.getStringExtra("KEYWORD"));
						map.put("LOCATION_ID", data.getStringExtra("LOCATION_ID"));
						map.put("LOCATION_NAME", data.getStringExtra("LOCATION_NAME"));
						map.put(COUNT, "");
						this.data.add(map);
						
						// Needed when the first alert is added to an empty list, because initData
						// or delete left the list hidden behind the empty text.
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					GoogleAnalyticsUtil.SendEvent(getString(R.string.JobAlertSearchItemActivity), "Job Alert - Add Or Edit",	data.getStringExtra("LOCATION_NAME"));
					
					adapter.notifyDataSetChanged();
					// Reset so that a later result without a tap is not applied to this row.
					selectedIndex=-1;

				} catch (Exception e) {
					GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
				}

			} else if (requestCode == JOB_ALERT_TIME_EDIT) {
				initSharedPreferences();
			}
		} else if (requestCode == JOB_ALERT_PREVIEW) {
			// Handled whatever the result code is, because this branch sits outside the RESULT_OK
			// check. It stamps the preview time on the table row and the map and sets COUNT to
			// "0", which hides the row's "new" icon.
			try {
				HashMap<String, String> map =  (HashMap<String, String>) this.data.get(selectedIndex);
				
				Date date = new Date();
				
				JobAlert ja = DB.getDb().findFirst(Selector.from(JobAlert.class).where("created_datetime", "=", map.get("created_datetime").toString()));
				ja.setLastPreviewDatetime(DateUtil.dateToString(DATETIME_FORMAT,date));
				
				DB.getDb().saveOrUpdate(ja);
				
				map.put("LAST_PREVIEW", DateUtil.dateToString(DATETIME_FORMAT, date));
				map.put(COUNT, "0");
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		alertTimeView.setOnClickListener(this);
		timeBtn.setOnClickListener(this);
		daysTextView.setOnClickListener(this);
		String[] from = new String[] { "KEYWORD", "LOCATION_NAME" };
		// Binds KEYWORD to the title and LOCATION_NAME to the subtitle. The adapter keeps a
		// reference to this same list, so later changes in place appear after
		// notifyDataSetChanged.
		adapter = new Adapter(getActivity(), data, R.layout.job_alert_list_item, from, new int[] { R.id.title, R.id.subTitle });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Writes the same value to all seven days, so on means every day and off means
				// none. initSharedPreferences then re-reads the flags. Its setChecked uses the
				// same state, so on Android this listener is not fired again. setAlert reschedules
				// from the new flags.
				SharedPreferences.Editor editor = sp.edit();
				for (String dayStr : DAYS) {
					editor.putBoolean(dayStr, isChecked);
				}
				editor.commit();
				initSharedPreferences();
				JobAlertService.setAlert(Recruit.getContext());
				
			}
		});
	}

	/**
	 * Reads the fragment's `data` field, not the constructor argument, to get each row's count and
	 * to fill placeholders the plain binding leaves blank.
	 */
	class Adapter extends SimpleAdapter{

		public Adapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position,convertView,parent);
			
			String countStr = data.get(position).get(COUNT);
			String keyword = data.get(position).get("KEYWORD");
			String locationName = data.get(position).get("LOCATION_NAME");
			
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView subTitle = (TextView) v.findViewById(R.id.subTitle);
			ImageView newImg = (ImageView) v.findViewById(R.id.jobAlertItem_icon);
			
			// An empty keyword shows "-", and an empty location shows the "all" string.
			if(TextUtils.isEmpty(keyword)){
				title.setText("-");
			}
			
			if(TextUtils.isEmpty(locationName)){
				subTitle.setText(getText(R.string.all));
			}
			
			// The subtitle is always hidden, so the location text set above is never seen.
			subTitle.setVisibility(View.INVISIBLE);
			
			if (TextUtils.isEmpty(countStr) || countStr.equals("0")) {
				newImg.setVisibility(View.GONE);
			} else {
				newImg.setVisibility(View.VISIBLE);
			}
			
			return v;
		}
	}

	/**
	 * Loads every alert row ordered by _id, builds the list maps from them, and then requests the
	 * server counts. When there are no rows, or the query throws, it shows the empty text and
	 * returns before the request.
	 */
	private void initData() {
		List<JobAlert> jobAlerts = null;
		
		try {
			jobAlerts = DB.getDb().findAll(Selector.from(JobAlert.class).orderBy("_id", true));
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (jobAlerts == null ||jobAlerts.size() == 0){
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			
			return;
		}else{
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		// A new list object; initViews, which runs after this, hands it to the adapter.
		data = new ArrayList<Map<String, String>>();
		StringBuilder keywordListStr = new StringBuilder();
		StringBuilder locationIdsStr = new StringBuilder();
		StringBuilder alertUpdateDatetime = new StringBuilder();
		
		if (jobAlerts != null) {

			for (JobAlert r : jobAlerts) {
				keywordListStr.append(r.getKeyword() + ",");
				locationIdsStr.append(r.getJobFuncId() + ",");
				// A null preview time is appended as the text "null", which keeps the three lists
				// the same length.
				alertUpdateDatetime.append(r.getLastPreviewDatetime()+ ",");
			}

			// Removes the trailing comma. jobAlerts has at least one row here because the empty case
			// returned above, so for keywords "a" and "b" this gives "a,b".
			keywordListStr.deleteCharAt(keywordListStr.length() - 1);
			locationIdsStr.deleteCharAt(locationIdsStr.length() - 1);
			alertUpdateDatetime.deleteCharAt(alertUpdateDatetime.length() - 1);
		}

		// Three comma-joined lists aligned by index. Keywords and preview times are URL-encoded
		// but location ids are not. For example, keywords "a" and "b" are sent as "a%2Cb".
		Map<String, String> params= new HashMap<String, String>(3);
		try {
			params.put("JobAlertUpdateDatetime", URLEncoder.encode(alertUpdateDatetime.toString(), "UTF-8"));// 上次更新時間
			params.put("jobAlertKeywordList", URLEncoder.encode(keywordListStr.toString(), "UTF-8"));// 關鍵字串列
			params.put("jobAlertLocationIdList", locationIdsStr.toString());// 技能ID串列
		} catch (Exception e) {
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}

		// Row i of `data` comes from row i of jobAlerts, and the response loop below relies on
		// that alignment.
		for (int i = 0; i < jobAlerts.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("created_datetime", jobAlerts.get(i).getCreatedDatetime());
			map.put("KEYWORD", jobAlerts.get(i).getKeyword());
			map.put("LOCATION_ID", jobAlerts.get(i).getJobFuncId());
			map.put("LOCATION_NAME", jobAlerts.get(i).getJobCatName());
			data.add(map);
		}
		// A final copy so the callback can read the loaded rows.
		final List<JobAlert> finalList = jobAlerts;

		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(103), params, new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {

			@Override
			public void onFinish(String response) {

				// The response can arrive after the fragment has left its activity, so the loading
				// view and list are touched only while the fragment is still attached.
				if(JobAlertFragment.this.getActivity() != null){
					((BaseActivity)JobAlertFragment.this.getActivity()).hideLoadView();
					if (!TextUtils.isEmpty(response)) {
						try {
							
							JSONObject landingJson =UserData.getLandingJson();
							
							JSONArray categoryList = landingJson == null ? null : landingJson.getJSONObject("JobCategories").getJSONArray("JobCategories");

							JSONObject jsonObject = new JSONObject(response);
							JSONArray jobAlertText = jsonObject.getJSONArray("JobAlertText");
							
							// JobAlertText is read by the same index as finalList and data. Blank
							// entries are skipped and leave that row's COUNT unchanged.
							for (int i = 0; i < jobAlertText.length(); i++) {
								String item = jobAlertText.getString(i);
								if (!TextUtils.isEmpty(item)) {
									
									String jobCategory = finalList.get(i).getJobCatId();
									String jobFunction = finalList.get(i).getJobFuncId();
									Map<String, String> itemData = data.get(i);
									String jobCatName;
									// Looks up a display name. A category or function that is
									// empty or "0" counts as unset, and when both are unset the
									// name is the "all" string. If the function is unset, the
									// category's Name is used. Otherwise the name comes from the
									// matching entry in that category's JobFunctions.
									if (null!=landingJson) {
										if (!TextUtils.isEmpty(jobCategory) && ! jobCategory.equals("0") || 
												!TextUtils.isEmpty(jobFunction) && ! jobFunction.equals("0") ) {
											if (TextUtils.isEmpty(jobFunction)||jobFunction.equals("0")) {
												if (null!=categoryList) {
													for (int j =0; j < categoryList.length(); j++) {
														if (categoryList.getJSONObject(j).getString("Id").equals(jobCategory)) {
															jobCatName = categoryList.getJSONObject(j).getString("Name");
															break;
														}
													}
												}
											} else {
												if (null!=categoryList) {
													for (int j =0; j < categoryList.length(); j++) {
														if (categoryList.getJSONObject(j).getString("Id").equals(jobCategory)) {
															JSONArray jobFunctions = categoryList.getJSONObject(j).getJSONArray("JobFunctions");
															if (null!=jobFunctions) {
																for (int k = 0; k < jobFunctions.length(); k++) {
																	if (jobFunctions.getJSONObject(k).getString("Id").equals(jobFunction)) {
																		jobCatName = jobFunctions.getJSONObject(k).getString("Name");
																		break;
																	}
																}
															}
															break;
														}
													}
												}
											}
										} else {
											jobCatName = getString(R.string.all);
										}
									}
									// Only the count text is stored in the row map; it drives the
									// icon in Adapter.getView.
									itemData.put(COUNT, jobAlertText.getString(i));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
						// A single refresh after every count is in, and also after a JSON error,
						// so counts parsed before the error still show.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}, null );
	}

	/**
	 * Reads the time, defaulting to "08:30", and each day's flag, defaulting to false. It rebuilds
	 * daysMap from scratch and then refreshes the summary.
	 */
	private void initSharedPreferences() {
		sp = getActivity().getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE);
		timeBtn.setText(sp.getString("k_jobAlert_time", "08:30"));

		daysMap = new HashMap<String, Boolean>();

		for (String dayStr : DAYS) {
			daysMap.put(dayStr, sp.getBoolean(dayStr, false));
		}

		setDays();
	}

	/**
	 * The "only" flags stay true when every day in the group is selected, and the "no" flags stay
	 * true when none is. Examples: only Saturday and Sunday gives Weekend, Monday to Friday gives
	 * Workday, all seven give EveryDay, and none turns the switch off.
	 */
	private void setDays() {
		String[] weekend = { "SUNDAY", "SATURDAY" };// 六日
		String[] workdays = { "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY" };// 一~五
		// "only" flags: every day of the group is selected; "no" flags: none of it is
		boolean onlyWeekend = true;
		boolean onlyWorkdays = true;
		boolean noWeekend = true;
		boolean noWorkdays = true;

		for (String day : weekend) {
			boolean weekendDay = daysMap.get(day);

			if (weekendDay) {
				noWeekend = false;
			} else {
				onlyWeekend = false;
			}
		}

		for (String day : workdays) {
			boolean workDay = daysMap.get(day);

			if (workDay) {
				noWorkdays = false;
			} else {
				onlyWorkdays = false;
			}
		}

		if (noWorkdays && noWeekend) {
			alertSwitch.setChecked(false);
			daysTextView.setText("");
			daysTextView.setVisibility(View.GONE);
		} else if (noWorkdays && onlyWeekend) {
			alertSwitch.setChecked(true);
			daysTextView.setText(getString(R.string.Weekend));
			daysTextView.setVisibility(View.VISIBLE);
		} else if (onlyWorkdays && noWeekend) {
			alertSwitch.setChecked(true);
			daysTextView.setText(getString(R.string.Workday));
			daysTextView.setVisibility(View.VISIBLE);
		} else if (onlyWorkdays && onlyWeekend) {
			alertSwitch.setChecked(true);
			daysTextView.setText(getString(R.string.EveryDay));
			daysTextView.setVisibility(View.VISIBLE);

		} else {
			// Any other mix lists the selected days' short labels in Sunday-first order, separated
			// by spaces.
			Resources resource = getActivity().getResources();
			String[] shortDayArray = resource.getStringArray(R.array.shortDay_array);
			Map<String, String> shortDaysMap = new HashMap<String, String>();
			for (int i = 0; i < DAYS.length; i++) {
				shortDaysMap.put(DAYS[i], shortDayArray[i]);
			}

			StringBuilder builder = new StringBuilder();
			for (String dayStr : DAYS) {
				boolean day = daysMap.get(dayStr);
				if (day) {
					builder.append(shortDaysMap.get(dayStr)+ " ");
				}
			}

			// Removes the trailing space. At least one day is selected in this branch, since the
			// all-off case was handled first, so the builder is never empty here.
			builder.deleteCharAt(builder.length() - 1);
			alertSwitch.setChecked(true);
			daysTextView.setText(builder.toString());
			daysTextView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Opens the time editor with the current time text; the JOB_ALERT_TIME_EDIT result reloads the
	 * preferences.
	 */
	private void onClickTimeEdit() {
		Intent intent = new Intent(getActivity(), JobAlertTimeEditActivity.class);
		intent.putExtra("time", timeBtn.getText().toString());
		startActivityForResult(intent, JOB_ALERT_TIME_EDIT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alertTimeView:
		case R.id.daysTextView:
		case R.id.timeBtn:
			// The time and days can be edited only while alerts are switched on.
			if (alertSwitch.isChecked()) {
				onClickTimeEdit();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Saved in the field so the action sheet, and later onActivityResult, know which row was
		// tapped.
		selectedIndex = position;

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
				.setItems(R.array.jboAlert_item_actionSheet, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positions 0, 1 and 2 follow the order of the entries in
						// R.array.jboAlert_item_actionSheet: preview, edit, delete.
						if (which == 0) {

							preview(selectedIndex);

						} else if (which == 1) {

							edit(selectedIndex);

						} else if (which == 2) {

							delete(selectedIndex);
						}
					}
				}).create();
		alertDialog.show();

	}

	/**
	 * Asks for confirmation, then deletes the table row found by the row's created_datetime and
	 * removes the list entry. Any exception in these steps is ignored.
	 */
	protected void delete(final int position) {
		
		
		AlertDialog dialog = DialogUtil.createWarningYesNoDialog(getActivity(), getString(R.string.confirmToDelete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				try {
					JobAlert ja = DB.getDb().findFirst(Selector.from(JobAlert.class).where("created_datetime", "=", data.get(position).get("created_datetime").toString()));
					DB.getDb().delete(ja);
					GoogleAnalyticsUtil.SendEvent(getString(R.string.JobAlertSearchItemActivity), "Job Alert - Remove");
					data.remove(position);
					adapter.notifyDataSetChanged();
					
					// After the last alert is removed, the empty text takes the list's place.
					if (data==null||data.size()==0) {

						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		});
		dialog.show();
		
	}

	

	/**
	 * Passes the row map as ALERT_MAP. selectedIndex is still set from onItemClick, so the
	 * CODE_ALERT_EDIT result updates this row instead of adding one.
	 */
	protected void edit(int position) {
		HashMap<String, String> alert = (HashMap<String, String>) data.get(position);

		Intent intent = new Intent(getActivity(), JobAlertSearchItemActivity.class);
		intent.putExtra("ALERT_MAP", alert);
		startActivityForResult(intent, CODE_ALERT_EDIT);

	}

	/**
	 * Opens a job search with the alert's keyword and location. The category is always the
	 * part-time category resource, not a value stored with the alert.
	 */
	protected void preview(int position) {
		GoogleAnalyticsUtil.SendEvent(getString(R.string.JobAlertListingActivity), "Job Alert - Preview");
		Map<String, String> info = data.get(position);

		Map<String, String> params;

		Intent sectionListIntent = new Intent(getActivity(), JobSectionListActivity.class);

		params = new HashMap<String, String>();

		params.put("searchPath", "A");

		params.put("keyword", info.get("KEYWORD"));

		params.put("jobCatId", getString(R.string.parttime_category_id));

		params.put("location", info.get("LOCATION_ID"));

		sectionListIntent.putExtra("PARAMS", (HashMap<String, String>) params);
		sectionListIntent.putExtra("title", getString(R.string.PreviewJobs));
		// The JOB_ALERT_PREVIEW code makes the return record the preview time and clear the row's
		// count.
		startActivityForResult(sectionListIntent, JOB_ALERT_PREVIEW);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view each time the fragment resumes.
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobAlertListingActivity),this.requireActivity());
	}
}
