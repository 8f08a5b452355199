/*
 * Lets the user edit one job alert's search criteria, a keyword and a location, and returns them
 * to the caller as result extras. onCreate binds the views, then seeds the fields from a
 * serializable "ALERT_MAP" extra. A location picked in AdvancedSelectorActivity comes back through
 * onActivityResult and updates the shared locationId and locationName. onClickSave runs
 * IsValidOnSubmit first and only then sets RESULT_OK and finishes.
 */
package com.solnevan.android.activity.jobalert;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertSearchItemActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Request code that onActivityResult matches to recognise the location selector's reply.
	 */
	private static final int CODE_ADVANCED_SELECTOR = 0x10;
	
	private EditText keywordEdt;	
	
	private TextView categoryNameTextView;
	
	/**
	 * Null, empty or "0" all mean no location chosen, and every check in this class treats them
	 * alike.
	 */
	private String locationId;
	private String locationName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.job_alert_search_item);
		
		initViews();
		
		initData();
	}
	
	public void onClickReset(View v){
		keywordEdt.setText("");
		// Clearing only the id is enough for the label, because refreshCategoryNameTextView looks
		// at the id alone; locationName keeps its old value.
		locationId = "";
		
		refreshCategoryNameTextView();
	}
	
	public void onClickSave(View v){
		
		if(!IsValidOnSubmit()){
			return;
		}
		
		String keyword = keywordEdt.getText().toString().trim();
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("KEYWORD", TextUtils.isEmpty(keyword)  ? "" : keyword);
		
		// With no location the caller gets "0", so an id of "" or null never leaves this screen.
		resultIntent.putExtra("LOCATION_ID", TextUtils.isEmpty(locationId) ? "0" : locationId);
		// The name is read from the label, so it matches what the user last saw; with id "" or "0"
		// the generic all string is sent instead.
		resultIntent.putExtra("LOCATION_NAME", TextUtils.isEmpty(locationId) || "0".equals(locationId) ? getString(R.string.all) : categoryNameTextView.getText().toString() );
		
		this.setResult(RESULT_OK, resultIntent);
		this.finish();
		
	}
	
	public boolean IsValidOnSubmit()
	{
		//if any value is provided for keyword or location then returns success otherwise it would through a message.
			if(keywordEdt.getText().length() == 0 && (TextUtils.isEmpty(locationId) || "0".equals(locationId)))
			{
				DialogUtil.createErrorOKDialog(this,getString(R.string.ATTENTION_PLEASE), getString(R.string.PleaseEnterKeywordAndLocation)).show();
				return false;
			}
			else if (!TextUtils.isEmpty(keywordEdt.getText()) && keywordEdt.getText().length() < 2)
			{
				DialogUtil.createErrorOKDialog(this,getString(R.string.ATTENTION_PLEASE), getString(R.string.Please_Input_At_Least_2_Characters_for_Keyword)).show();
				return false;
			}
		return true;	
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK){
			
			switch(requestCode){
			case CODE_ADVANCED_SELECTOR :
				
				// A reply without an "ID" extra clears both location fields, so the label falls
				// back to the Location string.
				if(data != null && data.hasExtra("ID")){
					locationId = data.getStringExtra("ID");
					locationName = data.getStringExtra("NAME");
				}
				else{
					locationId = null;
					locationName = null;
				}
				refreshCategoryNameTextView();
				break;				
			}
		}//end if
		
	}	
	
	private void refreshCategoryNameTextView(){
		String name = TextUtils.isEmpty(locationId) || locationId.equals("0") ? getString(R.string.Location) : locationName;
		categoryNameTextView.setText(name);
	}
	
	
	private void initViews()
	{
		keywordEdt = (EditText) findViewById(R.id.keywordEdt);
		categoryNameTextView = (TextView) findViewById(R.id.categoryName);
		findViewById(R.id.categoryView).setVisibility(View.INVISIBLE);
	}
	@SuppressWarnings("unchecked")
	private void initData()
	{
		Map<String,String> map = (Map<String,String>) getIntent().getSerializableExtra("ALERT_MAP");
		
		if(map != null )
		{
			keywordEdt.setText(map.get("KEYWORD"));
			
			locationId = map.get("LOCATION_ID");
			locationName = map.get("LOCATION_NAME");
			
			categoryNameTextView.setText(locationName);
		}
		
		// Also runs when no map was passed, so the label still starts as the Location string.
		refreshCategoryNameTextView();
	}

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.categoryView :
			 JSONObject json = UserData.getBackgroundJson();

		        try {
		            // Locations come from the cached background JSON under locList.Locations and
		            // are passed to the selector as a string; on a JSONException the trace is
		            // printed and no selector starts.
		            JSONArray array = json.getJSONObject("locList").getJSONArray("Locations");
					Intent it = new Intent(this,AdvancedSelectorActivity.class);

					if(array != null){
						it.putExtra("json", array.toString());
						startActivityForResult(it, CODE_ADVANCED_SELECTOR);						
					}					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}		       
			break;
			
		default :
			break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Analytics  
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobAlertSearchItemActivity), this);	
	}
}
