/*
 * Lists the area names from the hong_kong_area_list string array. When one is tapped, it takes
 * that area's location list from the cached background JSON and passes it as JSON text to
 * LocationSelectorActivity.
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
import com.solnevan.android.data.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private String[] itemNames;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_selector);
		initData();
		initViews();
	}

	private void initData(){
		// onItemClick maps positions 0, 1 and 2 to fixed JSON keys, so the order of this array
		// decides which list each name opens.
		itemNames = getResources().getStringArray(R.array.hong_kong_area_list);
	}
	
	private void initViews(){
		ListView listView = (ListView) findViewById(R.id.listView);
		if(itemNames != null){
			ArrayAdapter<String>adapter = new ArrayAdapter<String>(this, R.layout.normal_listview, itemNames);
			listView.setAdapter(adapter);
		}
		
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject bkgJson = UserData.getBackgroundJson();
		JSONArray locations= null;
		// Only the first three rows are mapped. Any later position leaves locations null, as does
		// a missing key, which is also logged.
		switch(position){
			case 0: 
				try{
					locations = bkgJson.getJSONObject("HKILocList").getJSONArray("Locations");
				}catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1: 
				try{	
					locations = bkgJson.getJSONObject("KWLocList").getJSONArray("Locations");
				}catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2: 
				try{	
					locations = bkgJson.getJSONObject("NTLocList").getJSONArray("Locations");
				}catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		// Without the area's location list there is nothing to choose from, so the screen stays.
		if (locations == null) {
			return;
		}
		
		Intent intent = new Intent(this, LocationSelectorActivity.class);
		// The array is sent as its JSON text because JSONArray itself is not an intent extra type.
		intent.putExtra(LocationSelectorActivity.LOCATIONS, locations.toString());
		startActivity(intent);
	}
}
