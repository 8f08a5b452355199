/*
 * Shows rotating banners for one page section in the bannerView image. The constructor sets the
 * view's ratio and queues LoadBannerJsonTask, which fetches Total and the banner list in the
 * background. On success it starts LoadBannerImageTask, which picks a banner through AdManager,
 * loads its image file and, after RotateIntervals ms, schedules itself again through handler and
 * runnable. isStop, Total, bannerList and currentBanner are shared by these tasks, the click
 * listener, and pause and restart, which the owner calls to halt and resume the cycle.
 */
package com.solnevan.android.activity.banner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cbo.util.DateUtil;

import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.x;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;

public class BannerDelegated {
	/**
	 * Starts true; a successful list load and restart clear it, and pause sets it.
	 */
	private boolean isStop = true;
	private String bannerSection = null;

	private Activity activity = null;
	private BannerImageView banner_image = null;
	/**
	 * Milliseconds between image changes, converted from the response's seconds.
	 */
	private int RotateIntervals = 0;

	public int Total = 0;
	private List<Map<String, Object>> bannerList = null;
	/**
	 * Banner shown now; clicks do nothing while it is null.
	 */
	private Map<String, Object> currentBanner;
	private int current_index = 0;

	private AsyncTask<String, Void, Void> installingTask = null;

	public BannerDelegated(Activity activity, final String type) {
		this(activity, type, 0);
	}

	public BannerDelegated(final Activity activity, final String type,
			final float widthHeightRatio) {
		this.activity = activity;
		this.bannerSection = type;

		banner_image = (BannerImageView) activity.findViewById(R.id.bannerView);
		// A ratio of 0 becomes 6.4, so the view's height is its width divided by 6.4.
		banner_image.setWidthHeightRatio(widthHeightRatio ==0 ? 6.4f : widthHeightRatio);
		// The first list load starts from the view's message queue rather than inside the
		// constructor.
		banner_image.post(new Runnable() {

			@Override
			public void run() {
				installingTask = new LoadBannerJsonTask().execute(type);
			}
		});

		banner_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentBanner == null)
					return;
				BannerManager.handleBanner(currentBanner, activity, type);
			}
		});
	}

	/**
	 * Cancels a pending list load and any scheduled rotation. isStop also makes an image task that
	 * starts later skip its work. A list load cut short stays in installingTask for restart.
	 */
	public void pause() {
		if (installingTask != null) {
			installingTask.cancel(true);
			if (installingTask.getStatus() == AsyncTask.Status.FINISHED) {
				installingTask = null;
			}
		}
		handler.removeCallbacks(runnable);
		isStop = true;
	}

	public void restart() {
		// A list load that pause cut short starts again. Otherwise this resumes only while stopped
		// and after a load reported banners. The 10 ms delay just queues the next image load.
		if (installingTask != null && installingTask.isCancelled()) {
			installingTask = new LoadBannerJsonTask().execute(bannerSection);
		} else if (isStop && Total > 0) {
			isStop = false;
			handler.postDelayed(runnable, 10);
		}
	}

	private class LoadBannerJsonTask extends
			AsyncTask<String, Void, Void> {
		Exception ex;

		@Override
		protected Void doInBackground(String... param) {
			try {
				// The first run stores today's date as yyyy-MM-dd in shared preferences; every
				// later request sends that stored date, URL-encoded.
				String startDatetime=SharePreferencePolicy.getDefaultSharedPreferences().getString("pref_start_datetime", "");
				if(TextUtils.isEmpty(startDatetime))
				{
					Date now = new Date();
					String startTime = DateUtil.dateToString(
							"yyyy-MM-dd",
							now);
					SharedPreferences.Editor editor=SharePreferencePolicy.getDefaultSharedPreferences().edit();
					editor.putString("pref_start_datetime", startTime);
					editor.commit();
					startDatetime=startTime;
				}

				List<NameValuePair> list = new ArrayList<NameValuePair>(2);
				list.add(new BasicNameValuePair("AppPageId", param[0]));
				list.add(new BasicNameValuePair("startDatetime", URLEncoder.encode(startDatetime,"UTF-8")));
				String responseStr = HttpUtil.getInstance().syncPostString(
						AppUrl.getUrl(107),
						NameValuePairListConverter.toMap(list));

				JSONTokener jsonParser = new JSONTokener(responseStr);
				JSONObject jsonComplex = (JSONObject) jsonParser.nextValue();

				// A Total of 0 skips parsing, so bannerList stays as it was and onPostExecute
				// hides the view.
				Total = jsonComplex.getInt("Total");
				if (Total > 0) {
					// The interval arrives in seconds; for example, 5 becomes 5000 ms.
					RotateIntervals = jsonComplex.getInt("RotateIntervals") * 1000;
					JSONArray jsonArray = jsonComplex.getJSONArray("Banners");
					bannerList = new ArrayList<Map<String, Object>>(Total);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonBanner = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ImageUrl", jsonBanner.getString("ImageUrl"));
						map.put("Link", jsonBanner.getString("Link"));
						map.put("Id", jsonBanner.getString("Id"));
						// Target is optional and a missing key yields an empty string, while a
						// missing ImageUrl, Link or Id fails the whole load.
						map.put("Target", jsonBanner.optString("Target"));
						bannerList.add(map);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				this.ex = ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// A failed request or a Total of 0 hides the banner view and ends the cycle.
			if (ex != null || Total == 0) {
				banner_image.setVisibility(View.GONE);
				return;
			}
			if (this.isCancelled())
				return;
			// Clearing isStop before starting the image task lets its doInBackground proceed.
			isStop = false;
			new LoadBannerImageTask().execute();
			banner_image.setVisibility(View.VISIBLE);
		}

	}
	
	
	
	private class LoadBannerImageTask extends
			AsyncTask<Void, Void, Void> {
		String currImageUrl = null;

		@Override
		protected Void doInBackground(Void... param) {
			// When stopped, no banner is picked, and onPostExecute also sees isStop and schedules
			// nothing.
			if (isStop){
				return null;
			}
			currentBanner = AdManager.getInstance().randomViewedBanner(bannerList, bannerSection);
			// The image load starts from the UI thread. The cached or downloaded file goes to
			// setImage in both callbacks, while errors, cancels and finish are ignored.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						currImageUrl = currentBanner.get("ImageUrl")
								.toString();
						if (!TextUtils.isEmpty(currImageUrl)) {
							x.image().loadFile(currImageUrl, null
								, new Callback.CacheCallback<File>() {
								
									@Override
									public boolean onCache(File result) {
										setImage(result);
										return true;
									}

									@Override
									public void onSuccess(File result) {
										setImage(result);
									}

									@Override
									public void onError(Throwable ex,
											boolean isOnCallback) {
									}

									private void setImage(File file)
									 {
										if (file != null) {
											// GIFとして読み込み、失敗したらBitmapとして表示する
											try {
												GifDrawable gifFromFile = new GifDrawable(file);
												banner_image.setImageDrawable(gifFromFile);
											} 
											catch (GifIOException gie){
												Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
												banner_image.setImageBitmap(bitmap);
											}
											catch (IOException e) {
												e.printStackTrace();
												return;
											}


											// The show event and the viewed mark are recorded only
											// when the image was set from a file, whether from cache
											// or from download.
											GoogleAnalyticsUtil.SendEvent(
													Recruit.getContext().getString(
															R.string.BannerActivity),
													"Show", currImageUrl);
											banner_image
													.setVisibility(View.VISIBLE);
											AdManager.getInstance()
													.setBannerViewed(
															currentBanner
																	.get("Id")
																	.toString(),
															bannerSection);
										}
									}

									@Override
									public void onCancelled(Callback.CancelledException cex) {
									}

									@Override
									public void onFinished() {
									}
								});
						}
					} catch (Exception ex) {
						// Failures while starting the load, such as a banner with no ImageUrl, are
						// logged under the tag image, and currImageUrl may then stay null.
						Log.d("image", ex.getMessage());
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Rotation ends with one banner, no banners, no URL or a stopped delegate; otherwise
			// the next image task runs RotateIntervals ms later.
			if (Total == 1 || currImageUrl == null || Total <= 0 || isStop) {
				return;
			}
			handler.postDelayed(runnable, RotateIntervals);
		}
	}

	/**
	 * Bound to the looper of the thread that creates this object, so runnable and each rotation
	 * step run there.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// An AsyncTask instance can execute only once, so each rotation step builds a new
			// task.
			new LoadBannerImageTask().execute();
		}
	};
}
