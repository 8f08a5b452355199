/*
 * Sends a nearby-jobs request built from the device model, system and app version, an optional
 * push token and email, and a latitude and longitude, each passed through
 * SecurityEncodeHelper.EncodeString. The parameter map and the address from AppUrl go to
 * HttpUtil.httpGetString. The caller's CompletedListener gets the response text on success or null
 * on failure. A single instance is reached through getInstance.
 */
package com.solnevan.android.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cbo.util.SecurityEncodeHelper;
import cbo.util.UserEmailFetcher;

import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class JobsNearbyManager {

    private JobsNearbyManager() {

    }

    /**
     * ManagerHolder is initialized on the first call, and class initialization creates Instance
     * exactly once even with concurrent callers.
     */
    public static final JobsNearbyManager getInstance() {
        return ManagerHolder.Instance;
    }

    public void getJobsNearby(final Activity activity, Location location, final CompletedListener listener) {
        String url = AppUrl.getUrl(119);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        // Empty when no token has been saved, and an empty token is left out of the request below.
        String deviceToken = sp.getString("DEVICE_TOKEN", "");
        String model = SecurityEncodeHelper.EncodeString(android.os.Build.MODEL);
        String systemVersion = SecurityEncodeHelper.EncodeString(android.os.Build.VERSION.RELEASE);
        String systemName = SecurityEncodeHelper.EncodeString("Android");
        String operationSystem = SecurityEncodeHelper.EncodeString(activity.getString(R.string.operation_system));
        String email = null;
        // The fetcher is called twice, once to test and once to read, and the email is sent only
        // when it returns a value.
        if(UserEmailFetcher.getEmail(activity) != null) {
            email = SecurityEncodeHelper.EncodeString(UserEmailFetcher.getEmail(activity));
        }

        String appVersion = null;
        // If the package lookup fails, appVersion stays null and is still put into the map, which
        // HashMap accepts.
        try {
            appVersion = SecurityEncodeHelper.EncodeString(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The double becomes text by concatenation, e.g. 25.033 becomes "25.033", before encoding.
        String latitude = SecurityEncodeHelper.EncodeString(location.getLatitude()+"");
        String longitude = SecurityEncodeHelper.EncodeString(location.getLongitude()+"");


        Map<String, String> postData = new HashMap<>();

        // An exception while filling the map is reported through GoogleAnalyticsUtil and ends the
        // call without a request, and the listener is not called.
        try {
            if(!TextUtils.isEmpty(deviceToken)) {
                postData.put("deviceToken", SecurityEncodeHelper.EncodeString(deviceToken));
            }
            postData.put("model", model);
            postData.put("systemVersion", systemVersion);
            postData.put("systemName", systemName);
            postData.put("operationSystem", operationSystem);
            postData.put("appVersion", appVersion);
            if(email != null) {
                postData.put("email", email);
            }
            postData.put("latitude", latitude);
            postData.put("longitude", longitude);
        } catch (Exception ex) {
            GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
            return;
        }

        HttpUtil.getInstance().httpGetString(url, postData, new HttpUtil.OnFinishListener() {

            @Override
            public void onFinish(String output) {
                // With a null listener the request still runs and its result is dropped.
                if (listener != null) {
                    listener.completed(output);
                }
            }
        }, new HttpUtil.OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    // Failures reach the listener as null, so callers must treat null as no
                    // result.
                    listener.completed(null);
                }
            }
        });
    }

    private static class ManagerHolder {
        private static final JobsNearbyManager Instance = new JobsNearbyManager();
    }

    /**
     * Receives the raw response text, or null when the request failed.
     */
    public interface CompletedListener {
        public void completed(String output);
    }
}
