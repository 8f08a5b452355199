/*
 * Shows a list of locations passed in as a JSON array string and opens a job search for the tapped
 * one. initData parses the "Locations" extra into data, copies each entry's "Value" into
 * itemNames, and maps a "default_id" extra to checkIndex. initViews then binds itemNames to the
 * list. onItemClick reads the tapped entry's "Id" from data at the same index and sends it, with
 * fixed search parameters, to JobSectionListFragmentActivity.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 勤務地を選択する画面
 *
 */
public class LocationSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Keys of the intent extra and of each location object: Id is sent as the search location, and
	 * Value is the row text.
	 */
	public static final String LOCATIONS = "Locations";
	public static final String ID = "Id";
	public static final String VALUE = "Value";

	private JSONArray data;
	private String[] itemNames;
	/**
	 * Row chosen by default_id or by the last tap; -1 means none.
	 */
	private int checkIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advanced_selector);

		initData();
		initViews();
	}

	private void initData() {
		// A parse failure is only printed. If the array itself fails, data and itemNames stay
		// null; if an entry lacks Value, the names after it stay null.
		try
		{
			String dataStr = getIntent().getStringExtra(LOCATIONS);
			data=new JSONArray(dataStr);
			itemNames = new String[data.length()];
			for (int i=0;i<data.length();i++)
			{
				JSONObject item = data.getJSONObject(i);
				String itemName = item.getString(VALUE);
				itemNames[i] = itemName;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		String defaultId = getIntent().getStringExtra("default_id");

		// The first entry whose Id matches wins; no match leaves checkIndex at -1.
		if (!TextUtils.isEmpty(defaultId) && data!=null) {
			try {
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.getJSONObject(i);
					String id = item.getString(ID);
					if (defaultId.equals(id)) {
						checkIndex = i;
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void initViews() {
		ListView view = (ListView) findViewById(R.id.listView);
		// Without parsed names no adapter is set, so the list stays empty.
		if (itemNames != null) {
			view.setAdapter(new ArrayAdapter<String>(this, R.layout.normal_listview,
					itemNames));
		}
		view.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long rowId) {
		// position indexes data directly, which relies on the rows being in itemNames order.
		checkIndex = position;

		try
		{
			JSONObject obj=data.getJSONObject(position);
			String id=obj.getString(ID);
			String categoryDisplayName=obj.getString(VALUE);
			Map<String,String> params=new HashMap<String,String>();
			// searchPath is always "A" and jobCatId comes from a string resource; only location
			// varies with the tap.
			params.put("searchPath", "A");
			params.put("location", id);
			params.put("jobCatId", getString(R.string.parttime_category_id));

			Intent intent=new Intent(this,JobSectionListFragmentActivity.class);
			intent.putExtra("categoryDisplayName", TextUtils.isEmpty(categoryDisplayName) ? "" : categoryDisplayName);
			intent.putExtra("title", "Search Result");
			// The cast selects the Serializable overload of putExtra, which HashMap fits and Map
			// does not.
			intent.putExtra("PARAMS", (HashMap<String, String>) params);
			this.startActivity(intent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
