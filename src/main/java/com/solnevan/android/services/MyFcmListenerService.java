/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is saved under
 * "DEVICE_TOKEN" in the default preferences and sent to the server along with encoded device
 * details. Incoming data messages become notifications that open LandingActivity, carrying the
 * message's Page and Url. Deleted-message and send-error callbacks only log and send an analytics
 * event. sendRegistrationToServer and generateNotification are static, so they can be called with
 * any Context without a service instance.
 */
package com.solnevan.android.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cbo.util.SecurityEncodeHelper;
import cbo.util.UserEmailFetcher;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solnevan.android.R;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyFcmListenerService extends FirebaseMessagingService {

	private static final String TAG = "FirebaseMessaging";

	/**
	 * 第一次更新token及每次更換token的時候會進來這裡 也是更新SharedPreferences中的token值
	 */
	@Override
	public void onNewToken(@NonNull String token) {
		Log.d("Token", token);

		SharedPreferences sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor   editor = sharedPreferences.edit();
		editor.putString("DEVICE_TOKEN",token);
		// commit writes synchronously, so the token is stored before the upload starts.
		editor.commit();

		sendRegistrationToServer(this, token);
		super.onNewToken(token);
	}

	/**
	 * Sends the encoded token and device information to the server.
	 *
	 * @param token The new token.
	 */
	public static void sendRegistrationToServer(Context context, String token) {
		// Every value sent to the server, including fixed strings, goes through EncodeString
		// first.
		String encodedToken = SecurityEncodeHelper.EncodeString(token);
		String model = SecurityEncodeHelper.EncodeString(Build.MODEL);
		String systemVersion = SecurityEncodeHelper.EncodeString(Build.VERSION.RELEASE); // e.g. 4.4.2
		String systemName = SecurityEncodeHelper.EncodeString("Android");
		String operationSystem = SecurityEncodeHelper.EncodeString(context.getString(R.string.operation_system));
		// email stays null when no account email is found, and the map then holds null under
		// "email".
		String email = null;

		// 如果登入 g mail, email = g mail
		if(UserEmailFetcher.getEmail(context)!=null)
			email = SecurityEncodeHelper.EncodeString(UserEmailFetcher.getEmail(context));

		// appVersion stays null if the package lookup fails, and it is still put into the map.
		String appVersion = null;
		try {
			appVersion = SecurityEncodeHelper.EncodeString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The capacity matches the seven keys put below.
		Map<String, String> paramMap = new HashMap<>(7);
		try {
			paramMap.put("deviceToken",encodedToken);
			paramMap.put("model",model);
			paramMap.put("systemVersion",systemVersion);
			paramMap.put("systemName",systemName);
			paramMap.put("operationSystem",operationSystem);
			paramMap.put("email", email);
			paramMap.put("appVersion",appVersion);
		}
		catch (Exception e)
		{
			// If filling the map throws, the error is reported and no request is sent.
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
			return;
		}
		// URL index 106 is used; the reply is only logged and is not checked or retried.
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(106), paramMap, new HttpUtil.OnFinishListener() {

			@Override
			public void onFinish(String json) {
				Log.i("Token", "" + json);
			}
		}, null);
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		Log.i("FCM remoteMessage", data.toString());
		// The push preference defaults to true, so messages are shown unless it has been set to
		// false.
		SharedPreferences spf = SharePreferencePolicy.getDefaultSharedPreferences();
		if (spf.getBoolean("pref_is_push_notification", true)) {
			generateNotification(this, data);
			// Showing a push also records an analytics event and sets pref_hot_news_seq to true.
			GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Display_Message");
			// mark that new pushed content has arrived
			spf.edit().putBoolean("pref_hot_news_seq", true).commit();
		}
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Delete_Message");
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onSendError(@NonNull String msgId, @NonNull Exception exception) {
		super.onSendError(msgId, exception);
		GoogleAnalyticsUtil.SendEvent(getString(R.string.PushMessageActivity), "Error_Message");
		Log.i(TAG, "Send error: " + exception.getMessage());
	}

	/**
	 * 產生通知，讓手機顯示通知列
	 */
	public static void generateNotification(Context context, Map<String, String> data) {
		try {
			// The payload keys Message, Page and Url are read from the data map. A missing or
			// empty Page becomes "Notification".
			String message = data.get("Message");
			String page = data.get("Page");
			String url = data.get("Url");
			Intent intent = new Intent(context, LandingActivity.class);
			intent.putExtra("Page", TextUtils.isEmpty(page) ? "Notification" : page);
			intent.putExtra("Url", url);
			// The notification's random id is also the request code, so each shown push keeps its
			// own PendingIntent with its own Page and Url.
			Random random =new Random();
			int id = random.nextInt();
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(message);


			// The channel id comes from resources. The later setPriority(PRIORITY_HIGH) overrides
			// the earlier PRIORITY_MAX.
			NotificationCompat.Builder notification  = new NotificationCompat.Builder(context,context.getString(R.string.channel_id))
					.setSmallIcon(R.drawable.ic_launcher)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setTicker(context.getString(R.string.app_name)+" "
							+ context.getString(R.string.notification))
					.setAutoCancel(true)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(message)
					.setStyle(bigStyle)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_HIGH);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.notify(id, notification.build());
		} catch (Exception e) {
			// Any failure while building or posting the notification is printed, and nothing is
			// shown.
			e.printStackTrace();
		}
	}
}
