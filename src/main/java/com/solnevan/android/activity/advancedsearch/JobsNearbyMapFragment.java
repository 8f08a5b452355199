/*
 * Shows an overlay with a map centred on the user's location, one marker counting nearby jobs, and
 * a banner line about them. A caller hands over the nearby-jobs JSON with setJobsNearbyJson before
 * the fragment starts, because onStart reads it into jobs and the banner text. The map arrives
 * asynchronously through onMapReady, which draws the marker from jobs and the total. Tapping the
 * marker opens JobsNearbyActivity, and both the marker and the close controls remove this overlay
 * from its fragment manager.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solnevan.android.R;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.utils.BitmapUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobsNearbyMapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {
	private TextView jobsAroundYouTextView;

	/**
	 * Set only in onMapReady and null until the map is available.
	 */
	private GoogleMap mMap;
	/**
	 * Filled from the "Jobs" array in updateJobsNearbyData or set directly through setJobs;
	 * onMapReady only checks that it is non-empty.
	 */
	private JSONArray jobs;
	private JSONObject jobsNearbyJson;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jobs_nearby_map, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		jobsAroundYouTextView = (TextView) findViewById(R.id.jobsAroundYou_textView);

        // The map fragment is added in code into mapFragment_layout, as a child of this overlay so
        // that it goes with it. onMapReady runs later, once the map is available.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();
        
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.mapFragment_layout, mapFragment);
        fragmentTransaction.commit();
        
        mapFragment.getMapAsync(this);
        
        findViewById(R.id.cancelArea).setOnClickListener(this);
		findViewById(R.id.close_button).setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on each start, so the banner text is rebuilt from whatever JSON was last set.
		updateJobsNearbyData();
	}
	
	public void updateJobsNearbyData(){
		// A failed "Jobs" lookup is logged and leaves jobs unchanged.
		if(jobsNearbyJson != null){
			try{
				jobs = jobsNearbyJson.getJSONArray("Jobs");
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
			
		String jobsAroundYouText = null;
		int totalRecords = 0;
		// Both values are read in one try block, so a missing "MapBannerMsg" also skips "Total".
		// With no JSON set, the call fails here too, leaving the text null and the total 0.
		try {
			jobsAroundYouText = jobsNearbyJson.getString("MapBannerMsg");
			totalRecords = jobsNearbyJson.getInt("Total");
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A server message takes priority; otherwise the count is formatted, so an empty message
		// with Total 35 gives the jobs_around_you string for 35. With no message and a total of 0,
		// the view gets empty text.
		if (TextUtils.isEmpty(jobsAroundYouText) && totalRecords > 0) {
			jobsAroundYouText = getString(R.string.jobs_around_you, totalRecords);
		}
		
		jobsAroundYouTextView.setText(jobsAroundYouText);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.mMap = googleMap;

        Location currentLocation = EasyLocationManager.getInstance(getActivity()).getLocation();
        // Without a location fix, no marker is drawn and the camera is not moved, but the click
        // listener is still set.
        if(currentLocation != null){
            LatLng myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            
            View view = LayoutInflater.from(getContext()).inflate(R.layout.map_maker, null);
            // The count label is filled only when jobs has entries; otherwise the marker view
            // keeps its layout text.
            if(jobs != null && jobs.length() > 0){
            	TextView marker_text = (TextView) view.findViewById(R.id.marker_text);
            	int total = 0;
            	try {
            		total = jobsNearbyJson.getInt("Total");
				} catch (JSONException e) {
					e.printStackTrace();
				}

            	// Counts below 10000 show as digits, so 250 shows "250"; 10000 and above show
            	// "N+".
            	if (total < 10000)
            		marker_text.setText(total + "");
            	else
            		marker_text.setText("N+");
            }
            // The inflated layout is rendered to a bitmap because a marker icon takes an image,
            // not a view.
            Bitmap b = BitmapUtil.convertViewToBitmap(view);
            
            mMap.addMarker(new MarkerOptions().position(myLocation).icon(BitmapDescriptorFactory.fromBitmap(b))).showInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));        
        }
        
        mMap.setOnMarkerClickListener(this);
   }

	@Override
	public boolean onMarkerClick(Marker mapMarker) {
		/* GoogleAnalytics */						
		GoogleAnalyticsUtil.SendEvent(getString(R.string.JobsNearbyMap), "job_nearby_map");
		
		Intent intent = new Intent(getActivity(), JobsNearbyActivity.class);
		startActivity(intent);
		
		// After starting the next screen, the overlay removes itself from the manager that holds
		// it.
		getFragmentManager().beginTransaction().remove(this).commit();
		// Returning false lets the map also run its default marker handling.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.cancelArea:
		case R.id.close_button:
			getFragmentManager().beginTransaction().remove(this).commit();
			break;
		}
	}

	public JSONArray getJobs() {
		return jobs;
	}

	public void setJobs(JSONArray jobs) {
		this.jobs = jobs;
	}

	public JSONObject getJobsNearbyJson() {
		return jobsNearbyJson;
	}

	public void setJobsNearbyJson(JSONObject jobsNearbyJson) {
		this.jobsNearbyJson = jobsNearbyJson;
	}
}
