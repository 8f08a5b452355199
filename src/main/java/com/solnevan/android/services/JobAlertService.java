/*
 * Checks saved job alerts against the server and posts one summary notification, then re-arms its
 * own wake-up alarm. Each time the service is created it reads every stored alert, sends their
 * last-alert times, keywords and ids as comma lists, and stamps the alerts with the current time.
 * It reads the reply in a listener that indexes into that same list. setAlert computes the next
 * alert time from the "K_JOB_ALERT" preferences and arms an AlarmManager alarm that starts this
 * service again. triggerAlarm and cancelAlarm build the same service PendingIntent, so a new alarm
 * replaces the old one and cancel finds it.
 */
package com.solnevan.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cbo.util.DateUtil;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertService extends Service {

	/**
	 * Set in onCreate and used later by the HTTP listener to post the notification.
	 */
	private NotificationManager mManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		showNotification();
		// Re-arming on every run keeps the alarm chain going; without it the alert would fire only
		// once.
		JobAlertService.setAlert(this);
		this.stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started by the alarm's PendingIntent.
		return null;
	}

	private void showNotification() {
		List<JobAlert> jobAlerts = null;
		try {
			// Ascending _id order fixes the positions in the comma lists, and the reply's
			// JobAlertText array is read by those same positions.
			jobAlerts = DB.getDb().findAll(Selector.from(JobAlert.class).orderBy("_id", true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// With no alerts, or a failed query, no request is made, but onCreate still reschedules
		// the alarm.
		if(jobAlerts == null || jobAlerts.size() == 0) {
			return;
		}
		final StringBuilder keywords = new StringBuilder();
		final StringBuilder categoryIds = new StringBuilder();
		// Each builder gets one value plus a trailing comma per alert, so keywords "Sales" and
		// "Admin" give "Sales,Admin,".
		final StringBuilder datetimes = new StringBuilder();
		if (jobAlerts != null) {
			for (JobAlert a : jobAlerts) {
				datetimes.append(a.getLastAlertDatetime()+",");
				keywords.append(a.getKeyword()+",");
				// One builder holds category ids for the recruit flavor and function ids for the
				// part-time flavor, and it is sent under a different parameter name for each.
				if (Flavor.isRecruit()) {
					categoryIds.append(a.getJobCatId()+",");
				}
				if (Flavor.isPartTime()) {
					categoryIds.append(a.getJobFuncId()+",");
				}
			}

			// This runs after the old timestamps were copied into datetimes, so the request
			// carries the previous times and the next run will send this run's time.
			for(JobAlert a : jobAlerts){
				a.setLastAlertDatetime( DateUtil.dateToString(JobAlertFragment.DATETIME_FORMAT, new Date()));

			}
			try {
				// A failed save is only printed, so the next run would send the old timestamps
				// again.
				DB.getDb().saveOrUpdateAll(jobAlerts);
			}
			catch(Exception e){

				e.printStackTrace();
			}
		}

		Map<String, String> paramMap = new HashMap<>(3);
		try {
			paramMap.put("JobAlertUpdateDatetime", datetimes.toString());
			// Only the keyword list is URL-encoded. If a put throws, the error goes to analytics
			// and the request is still sent with the entries already added.
			paramMap.put("jobAlertKeywordList", URLEncoder.encode(keywords.toString(), "UTF-8"));
			if (Flavor.isRecruit()) {
				paramMap.put("jobAlertCategoryIdList", categoryIds.toString());
			}
			if (Flavor.isPartTime()) {
				paramMap.put("jobAlertLocationIdList", categoryIds.toString());
			}
		}
		catch (Exception e)
		{
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}

		final List<JobAlert> finalJobAlerts = jobAlerts;
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(103), paramMap, new HttpUtil.OnFinishListener() {
			@Override
			public void onFinish(String json) {
				// An empty reply produces no notification.
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject root = new JSONObject(json);
						// Entry i of JobAlertText is read as the new-job count for alert i of the
						// saved list.
						JSONArray array = root.getJSONArray("JobAlertText");

						Intent intent = new Intent(JobAlertService.this, LandingActivity.class);
						intent.putExtra("k_is_from_myjobs_notification",true);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent
						// and refreshes its extras.
						PendingIntent contentIntent = PendingIntent.getActivity(JobAlertService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
						int sum = 0;
						for (int i = 0; i < array.length(); i++) {
							if (!TextUtils.isEmpty(array.getString(i))) {
								String jobCount = array.getString(i);
								String keyword = finalJobAlerts.get(i).getKeyword();
								String jobCatName  = finalJobAlerts.get(i).getJobCatName();
								// A missing keyword shows as "-", and the category is added only
								// when present. For example, keyword "" with category "Admin"
								// gives "-, Admin".
								keyword = (TextUtils.isEmpty(keyword)) ? "-": keyword;
								jobCatName = (TextUtils.isEmpty(jobCatName))? "" : ", " +jobCatName;
								String keywordContain = keyword+jobCatName;

								// e.g. 8 New Jobs at Job Alert (Receptionist, Admin)
								inBoxStyle.addLine(
										jobCount + " " + getString(R.string.New_Jobs_at_Job_Alert) + " (" + keywordContain + ")");
								// Non-zero counts are summed, so replies "3", "0" and "5" give a
								// sum of 8 for the summary text.
								if (!TextUtils.isEmpty(jobCount)) { // 0 = No New Jobs at Job Alert
									if (!jobCount.equals("0")) {
										int count = Integer.valueOf(jobCount);
										sum += count;
									}
								}
							}
						}
						Notification n=null;
						// When the sum is 0, the notification has no inbox lines and shows the
						// no-new-jobs text instead.
						if (sum > 0) { // If there are new jobs:
							// "Total 5 New Jobs at Job Alert"
							inBoxStyle.setSummaryText(getString(R.string.Total_New_Jobs_at_Job_Alert, sum));
							n = new NotificationCompat.Builder(JobAlertService.this)
									.setSmallIcon(R.drawable.ic_launcher)
									.setDefaults(Notification.DEFAULT_ALL)
									.setPriority(NotificationCompat.PRIORITY_MAX)
									.setTicker(getString(R.string.app_name) + " "
											+ getString(R.string.my_jobs))
									.setAutoCancel(true)
									.setContentTitle(getString(R.string.app_name))
									.setContentText(getString(R.string.my_jobs))
									.setStyle(inBoxStyle)
									.setContentIntent(contentIntent)
									.build();
						} else {
							n = new NotificationCompat.Builder(JobAlertService.this)
									.setSmallIcon(R.drawable.ic_launcher)
									.setDefaults(Notification.DEFAULT_ALL)
									.setPriority(NotificationCompat.PRIORITY_MAX)
									.setTicker(getString(R.string.app_name) + " "
											+ getString(R.string.my_jobs))
									.setAutoCancel(true)
									.setContentTitle(getString(R.string.app_name))
									.setContentText(getString(R.string.No_New_Jobs_at_Job_Alert))
									.setContentIntent(contentIntent)
									.build();
						}
						// The fixed id 0 makes each run replace the previous job-alert
						// notification.
						mManager.notify(0, n);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
	}
	
	

	/**
	 * Schedule the alarm at the saved alert time on the next selected day of the week
	 * @param context
	 */
	public static void setAlert(Context context) {
		// If no time has been saved, the alarm uses 08:30.
		SharedPreferences preferences = context.getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE);

		Date date = DateUtil.stringToDate(JobAlertFragment.TIME_FORMAT,
				preferences.getString("k_jobAlert_time", "08:30"));

		Calendar now = Calendar.getInstance();

		Calendar alertTime = Calendar.getInstance();
		alertTime.setTime(date);
		
		// The candidate is today at the saved hour and minute, with seconds and milliseconds
		// cleared so the alarm fires on the minute.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, alertTime.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, alertTime.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if (calendar.before(now)) {
			// 如果當前時間已過設定的時間，則順延一天
			calendar.add(Calendar.DATE, 1);
		}

		// 針對 Sunday = 1 ... Saturday = 7
		int start = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		// 存放設定日期的之後
		for (int i = start; i < JobAlertFragment.DAYS.length; i++) {
			// Each unchosen day moves the candidate forward one day, keeping its date in step with
			// i. For example, if start is 3 and only index 5 is chosen, the candidate advances
			// twice and the alarm fires at that date.
			if (preferences.getBoolean(JobAlertFragment.DAYS[i], false)) {
				triggerAlarm(context, calendar.getTimeInMillis());
				return;
			} else {
				calendar.add(Calendar.DATE, 1);
			}
		}

		// 存放設定日期的之前
		for (int i = 0; i < start; i++) {
			// This wraps to the indexes before start while the candidate keeps advancing, so a
			// week is scanned at most once.
			if (preferences.getBoolean(JobAlertFragment.DAYS[i], false)) {
				triggerAlarm(context, calendar.getTimeInMillis());
				return;
			} else {
				calendar.add(Calendar.DATE, 1);
			}
		}

		// 表示所有日期都沒勾選
		cancelAlarm(context);
	}

	public static void cancelAlarm(Context context) {
		// Intent starts this service.
		Intent intent = new Intent(context, JobAlertService.class);
		// This must match triggerAlarm's PendingIntent (same service, request code 0, same flags)
		// for cancel to find the alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		Log.i(JobAlertService.class.getSimpleName(), "Cancel Job Alarms");
	}
	
	private static void triggerAlarm(Context context, long timestamp) {
		// Intent starts this service.
		Intent intent = new Intent(context, JobAlertService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the wall-clock time, and set replaces any alarm that has
		// an equal PendingIntent.
		am.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
		Log.i(JobAlertService.class.getSimpleName(), new Date(timestamp).toString());
	}
}
