/*
 * Lets the user pick the alert time and the days it fires, reading both from and writing both to
 * the "K_JOB_ALERT" preferences. onCreate seeds the 24-hour picker from the "time" extra and
 * builds one check box per entry of JobAlertFragment.DAYS, each checked from its stored flag. The
 * save button's onClick writes the time under "k_jobAlert_time" and every day flag, commits, asks
 * JobAlertService to reschedule, and closes with RESULT_OK.
 */
package com.solnevan.android.activity.jobalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.services.JobAlertService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Edits the alert time ("time" extra, HH:mm) and days, kept in the "K_JOB_ALERT" preferences.
 * Save reschedules the alert and returns RESULT_OK.
 */
public class JobAlertTimeEditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Built from JobAlertFragment.TIME_FORMAT, the pattern used here both to parse the extra and
	 * to format the saved time.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(JobAlertFragment.TIME_FORMAT, Locale.US);
	private SharedPreferences sp;
	private TimePicker timePicker;
	private CheckBox[] dayBoxes = new CheckBox[JobAlertFragment.DAYS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_alert_time_edit);
		if (getActionBar() != null) {
			setTitleBarWithTitle(getString(R.string.time_edit_title));
		}
		sp = getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE);

		Calendar time = Calendar.getInstance();
		String timeStr = getIntent().getStringExtra("time");
		try {
			// An empty extra and an unparsable one both end at 08:30; only the hour and minute of
			// the resulting calendar are read.
			time.setTime(sdf.parse(TextUtils.isEmpty(timeStr) ? "08:30" : timeStr));
		} catch (ParseException e) {
			time.set(Calendar.HOUR_OF_DAY, 8);
			time.set(Calendar.MINUTE, 30);
		}
		timePicker = (TimePicker) findViewById(R.id.timeEdit_timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(time.get(Calendar.MINUTE));

		// One box per day in DAYS order, Sunday first like shortDay_array.
		String[] labels = getResources().getStringArray(R.array.shortDay_array);
		LinearLayout daysLayout = (LinearLayout) findViewById(R.id.timeEdit_daysLayout);
		// labels is indexed by the same i as DAYS, so shortDay_array needs at least as many
		// entries as DAYS.
		for (int i = 0; i < dayBoxes.length; i++) {
			dayBoxes[i] = new CheckBox(this);
			dayBoxes[i].setText(labels[i]);
			dayBoxes[i].setChecked(sp.getBoolean(JobAlertFragment.DAYS[i], false));
			daysLayout.addView(dayBoxes[i]);
		}

		findViewById(R.id.timeEdit_saveBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clearing focus makes the picker take a value still being typed, so the hour and minute
		// read below are current.
		timePicker.clearFocus();
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		time.set(Calendar.MINUTE, timePicker.getCurrentMinute());

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("k_jobAlert_time", sdf.format(time.getTime()));
		for (int i = 0; i < dayBoxes.length; i++) {
			editor.putBoolean(JobAlertFragment.DAYS[i], dayBoxes[i].isChecked());
		}
		// commit writes synchronously, so the new values are stored before setAlert runs.
		editor.commit();

		JobAlertService.setAlert(this);
		setResult(RESULT_OK);
		finish();
	}
}
