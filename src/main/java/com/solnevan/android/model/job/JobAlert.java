package com.solnevan.android.model.job;

/**
 * A saved job alert, stored by DbUtils: each field is a column, _id the key. For the part-time
 * flavor jobFuncId holds the location id and jobCatName the location name.
 */
public class JobAlert {
	private int _id;
	private String created_datetime;
	private String keyword;
	private String jobCatId;
	private String jobFuncId;
	private String jobCatName;
	private String lastPreviewDatetime;
	private String lastAlertDatetime;

	public String getCreatedDatetime() {
		return created_datetime;
	}

	public void setCreatedDatetime(String createdDatetime) {
		this.created_datetime = createdDatetime;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getJobCatId() {
		return jobCatId;
	}

	public void setJobCatId(String jobCatId) {
		this.jobCatId = jobCatId;
	}

	public String getJobFuncId() {
		return jobFuncId;
	}

	public void setJobFuncId(String jobFuncId) {
		this.jobFuncId = jobFuncId;
	}

	public String getJobCatName() {
		return jobCatName;
	}

	public void setJobCatName(String jobCatName) {
		this.jobCatName = jobCatName;
	}

	public String getLastPreviewDatetime() {
		return lastPreviewDatetime;
	}

	public void setLastPreviewDatetime(String lastPreviewDatetime) {
		this.lastPreviewDatetime = lastPreviewDatetime;
	}

	public String getLastAlertDatetime() {
		return lastAlertDatetime;
	}

	public void setLastAlertDatetime(String lastAlertDatetime) {
		this.lastAlertDatetime = lastAlertDatetime;
	}
}
