/*
 * Holds a member's CV state: presence and validity flags, update date and attachments fixed at
 * construction, plus online content that starts null and is set later.
 */
package com.solnevan.android.model.member;

public class CvData {
	private boolean hasOnlineCv = false;
	private boolean isValidOnlineCv = false;
	private String onlineCvUpdatedDate = null;
	private Attachment[] attachment = null;
	
	private String onlineCvContent = null;
	
	public CvData(boolean hasOnlineCv, boolean isValidOnlineCv, String onlineCvUpdatedDate, Attachment[] attachment) {
		this.hasOnlineCv = hasOnlineCv;
		this.isValidOnlineCv = isValidOnlineCv;
		// Kept as given; unlike CoverLetterData, a null or empty date is not replaced.
		this.onlineCvUpdatedDate = onlineCvUpdatedDate;
		this.attachment = attachment;
	}
	
	public boolean HasOnlineCv() {
		return hasOnlineCv;
	}
	
	public boolean IsValidOnlineCv() {
		return isValidOnlineCv;
	}
	
	public String getOnlineCvUpdatedDate() {
		return onlineCvUpdatedDate;
	}
	
	public Attachment[] getAttachment() {
		return attachment;
	}
	
	public String GetOnlineCvContent() {
		return onlineCvContent;
	}
	
	public void SetOnlineCvContent(String onlineCvContent) {
		this.onlineCvContent = onlineCvContent;
	}

}
