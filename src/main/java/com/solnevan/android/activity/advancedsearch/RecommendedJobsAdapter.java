/*
 * Adapts a list of RecommendedJob objects to rows showing an image, a title and the job's date.
 * Row views are reused through a ViewHolder kept in each row's tag. The list is held by reference,
 * so getCount and getView read it as it is at call time.
 */
package com.solnevan.android.activity.advancedsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.List;

/**
 * 非同期で画像をロードするListAdpter
 *
 */
public class RecommendedJobsAdapter extends BaseAdapter {

	private Context mContext;
	private List<RecommendedJob> jobs;

	public RecommendedJobsAdapter(Context context, List<RecommendedJob> jobs) {
		this.mContext = context;
		this.jobs = jobs;
	}

	@Override
	public int getCount() {
		return jobs.size();
	}

	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Child views are looked up only when a row is first inflated; recycled rows reuse the
			// cached holder.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.recommended_jobs_item, null);

			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.recommended_jobs_image);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.recommended_jobs_item_title);
			holder.subTitleView = (TextView) convertView
					.findViewById(R.id.recommended_jobs_item_subtitle);

			convertView.setTag(holder);
		}

		RecommendedJob jobInfo = jobs.get(position);

		// Every row comes either from the branch above or from recycling, so its tag is always a
		// ViewHolder.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.titleView.setText(jobInfo.getTitle());
		holder.subTitleView.setText(jobInfo.getDate());
		// The image is set from the job's URL through UrlImageViewUtil, with the no_image drawable
		// passed as the third argument.
		UrlImageViewUtil.setUrlDrawable(holder.imageView, jobInfo.getImageUrl(), mContext.getResources().getDrawable(R.drawable.no_image));
		
		return convertView;
	}

	/**
	 * Caches the three child views of one row.
	 */
	class ViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView subTitleView;
	}
}
