/*
 * Shows a pick list built from the JSON array in the "json" extra and hands the tapped entry back
 * to the caller. onCreate parses the array into data and, in the same order, into the list of
 * Value strings behind the adapter. onItemClick reads data at the tapped position, puts its Id and
 * Value into the result as ID and NAME, and finishes.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the "json" extra, an array of {"Id","Value"}, and returns the picked entry as ID and NAME.
 */
public class AdvancedSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private JSONArray data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_selector);

		// A parse failure leaves the names read so far, so positions still index data.
		List<String> names = new ArrayList<String>();
		try {
			data = new JSONArray(getIntent().getStringExtra("json"));
			for (int i = 0; i < data.length(); i++) {
				names.add(data.getJSONObject(i).getString("Value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.normal_listview, names));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The list position indexes data directly, because names was filled from data in the
			// same order.
			JSONObject item = data.getJSONObject(position);
			Intent result = new Intent();
			result.putExtra("ID", item.getString("Id"));
			result.putExtra("NAME", item.getString("Value"));
			setResult(RESULT_OK, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached whether or not the result was set, so an entry missing Id or Value closes the
		// list without RESULT_OK.
		finish();
	}
}
