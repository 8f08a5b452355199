package com.solnevan.android.activity.advancedsearch;

/**
 * One row of RecommendedJobsAdapter: title, date text and logo image URL.
 */
public class RecommendedJob {
	private final String title;
	private final String date;
	private final String imageUrl;

	public RecommendedJob(String title, String date, String imageUrl) {
		this.title = title;
		this.date = date;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
