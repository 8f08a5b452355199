/*
 * Entry screen that settles the display language, loads startup data and then hands over to
 * MainActivity. On create it registers a notification channel and checks Google Play Services,
 * sending the Firebase instance token when they are available. It then either applies the stored
 * language and starts loading at once, or shows English and Chinese buttons that set the language
 * first. Loading requests one location fix and runs the version check. If the check allows
 * continuing, it fetches landing JSON and then background JSON, stores both in UserData, and opens
 * MainActivity with the notification extras forwarded. A landing response that is not a JSON
 * object skips straight to MainActivity.
 */
package com.solnevan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.AppVersionChecking;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.services.MyFcmListenerService;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.Language;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LandingActivity extends BaseActivity implements LocationListener {
	/**
	 * Request code passed to the Play Services resolution dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_view);
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.LandingActivity), this);
		Recruit.getTracker().enableExceptionReporting(true);
		createNotificationChannel();
		// checkPlayServices runs before initViews. So the token upload and any Play Services error
		// dialog start before the language picker or the loading step.
		checkPlayServices();
		initViews();
	}

	private void initViews(){
		// A non-empty stored language string sends the screen straight to loading. An empty one
		// first asks for location access and shows the picker; loading waits for a button tap.
		if(!TextUtils.isEmpty(Language.GetLanguageString(this))){//语言已被设置
			Language.switchLanguage(this, Language.getDefaultLanguage(this));
			startLoading();
		} else{//语言未设置
			checkLocationService();
			final LinearLayout languageLayout = (LinearLayout) findViewById(R.id.landing_languageLayout);
			TextView english = (TextView) findViewById(R.id.landing_english);
			TextView chinese = (TextView) findViewById(R.id.landing_chinese);
			final ImageView landingImage = (ImageView)findViewById(R.id.landing_bgImage);
			// The background image is hidden while the picker is visible. Each button hides the
			// picker and shows the image again before loading starts.
			landingImage.setVisibility(View.GONE);
			languageLayout.setVisibility(View.VISIBLE);
			// The two click handlers differ only in the locale they apply, "en" or "zh".
			english.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					languageLayout.setVisibility(View.GONE);
					landingImage.setVisibility(View.VISIBLE);
					Language.switchLanguage(LandingActivity.this, new Locale("en"));
					startLoading();
				}
			});
			chinese.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					languageLayout.setVisibility(View.GONE);
					landingImage.setVisibility(View.VISIBLE);
					Language.switchLanguage(LandingActivity.this, new Locale("zh"));
					startLoading();
				}
			});
		}
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26. Re-creating a channel with an existing id
		// does not change its importance or sound, so calling this on every launch keeps the first
		// settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.app_name);
			NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.channel_id), channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setShowBadge(true);
			notificationChannel.enableVibration(true);
			notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),null);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	private void checkLocationService(){
		if(!EasyLocationManager.isLocationEnabled(getApplicationContext())){
			//没有定位服务
			showLocationSettingDialog();
		}
		// The permission request runs even when location services are off and the settings dialog
		// is showing. No result callback is attached, so nothing waits for the user's answer.
		AndPermission.with(this)
				.runtime()
				.permission(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
				.start();
	}

	private void requestLocation(){
		// Registers this activity for one location update; the fix it delivers is only logged in
		// onLocationChanged.
		EasyLocationManager.quickStartForSingleLocation(this, this);
	}

	private void showLocationSettingDialog() {
		DialogUtil.showLocationSettingDialog(this);
	}

    @Override
    protected void onResume() {
		super.onResume();
    }

	@Override
	public void onStop() {
		super.onStop();
		// Removing the listener on stop keeps location callbacks from arriving after the screen is
		// left.
		EasyLocationManager.removeListener(this, this);
	}

	/**
	 * Which progress indicator appears depends on the flavor: the Recruit flavor gets the shared
	 * overlay, the part-time flavor gets the layout's progress bar, and any other flavor gets
	 * neither.
	 */
	private void startLoading(){
		requestLocation();
		checkAppVersion(this);
		if(Flavor.isRecruit()){
			showLoadView();
		} else if(Flavor.isPartTime()){
			findViewById(R.id.landing_loading_progressBar).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void checkAppVersion(Activity activity) {
		AppVersionChecking appVersionChecking = AppVersionChecking.getInstance();
		// Unlike the base version, this passes a listener. Data loading starts only when the check
		// reports canContinue; otherwise the landing screen stays as it is.
		appVersionChecking.checkAppVersion(this, new AppVersionChecking.AppVersionCheckingListener() {
			@Override
			public void onCheckingFinished(boolean canContinue) {
				if(canContinue) {
					loadLandingData();
				}
			}
		});
	}

	//加载Landing页面及背景图片资料
    private void loadLandingData() {
		// Params are null, so no query parameters are sent. The body is handed to
		// dealWithLandingJson.
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(101), null, new HttpUtil.OnFinishListener() {

			@Override
			public void onFinish(String response) {
				dealWithLandingJson(response);
			}
		}, null);
	}

	private void dealWithLandingJson(String landingJson) {
		// Any body that fails to parse as a JSON object, for example an empty string or an HTML
		// error page, logs the exception and goes straight to MainActivity. In that case the
		// background data is not requested and the landing JSON is not stored.
		try{
			// 只检查是否为有效的JSON
			new JSONObject(landingJson);
		} catch(Exception e){
			e.printStackTrace();
			goToMainActivity();
			return;
		}

		if (!TextUtils.isEmpty(landingJson)) {
			UserData.setLandingJson(landingJson);
		} else {
			return;
		}

		if (UserData.getLandingJson() == null) {
			return;
		}

		loadBackgroundData();
	}

	//加载背景图片资料
	private void loadBackgroundData() {
		Map<String, String> params = new HashMap<>();
		// Sends the app's version name as the appVersion query parameter.
		params.put("appVersion", AppInfo.getVersionName(this));
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(102), params, new HttpUtil.OnFinishListener() {

			@Override
			public void onFinish(String response) {
				// MainActivity opens whatever comes back. Only a non-empty body replaces the
				// stored background JSON, and the overlay is hidden before the switch.
				if (!TextUtils.isEmpty(response)) {
					Log.d(getClass().getSimpleName(), "LANDING_BACKGROUND: " + response);
					UserData.setBackgroundJson(response);
				}
				hideLoadView();
				goToMainActivity();
			}
		}, null);

	}

	private void goToMainActivity() {
		// The three extras come from the launching intent, so a tapped notification can open a
		// specific page. The boolean flag is always forwarded, defaulting to false. Page and Url
		// are forwarded only when non-empty. The finish() call that follows removes the landing
		// screen so Back does not return to it.
		boolean isFromMyJobsNotification = getIntent().getBooleanExtra("k_is_from_myjobs_notification", false);
		String page = getIntent().getStringExtra("Page");
		String url = getIntent().getStringExtra("Url");
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("k_is_from_myjobs_notification", isFromMyJobsNotification);
		if (!TextUtils.isEmpty(page)) {
			intent.putExtra("Page", page);
		}
		if (!TextUtils.isEmpty(url)) {
			intent.putExtra("Url", url);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// If Play Services are missing but fixable, the error dialog appears only while no
		// language is stored, meaning before the picker has been used. If they cannot be fixed, a
		// toast is shown and the activity finishes. In both cases the token is not sent.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
				if(TextUtils.isEmpty(Language.GetLanguageString(this))){
					GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
							.show();
				}

			} else {
				Toast.makeText(this,"This device is not supported.",Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}

		// Get updated InstanceID token.
		sendTokenToServer();

		return true;
	}

	private void sendTokenToServer() {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w("Token", "getInstanceId failed", task.getException());
							return;
						}

						// The token is sent on every launch where Play Services are available, not
						// only when it changes.
						String token = task.getResult().getToken();
						MyFcmListenerService.sendRegistrationToServer(LandingActivity.this, token);
					}
				});

	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("Location", location.getLatitude() + ", " + location.getLongitude() +
				", Provider:" + location.getProvider() + ", Accuracy:" + location.getAccuracy());
	}

	/**
	 * The remaining LocationListener callbacks are intentionally empty; only the position update
	 * is used.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
