/*
 * Holds a member's cover letter state: whether an online letter exists, its update date, id,
 * subject and content, a default content, and attachments. Only the flag, date and attachments
 * come through the constructor. The other fields start null or 0 and are filled by setters.
 */
package com.solnevan.android.model.member;

public class CoverLetterData {
	private boolean hasOnlineCl = false;
	private String onlineClUpdatedDate = null;
	private Attachment[] attachment = null;
	
	private String defaultClContent = null;
	private String onlineClSubject = null;
	private String onlineClContent = null;
	/**
	 * Stays 0 until setOnlineCoverLetterId is called.
	 */
	private int onlineClId = 0;
	
	
	public CoverLetterData(boolean hasOnlineCl, String onlineClUpdatedDate, Attachment[] attachment) {
		this.hasOnlineCl = hasOnlineCl;
		
		this.onlineClUpdatedDate = onlineClUpdatedDate;
		// A null or empty date is stored as "---"; the setter below keeps whatever it is given,
		// without this substitution.
		if (onlineClUpdatedDate == null || onlineClUpdatedDate.equals(""))
		{
			this.onlineClUpdatedDate = "---";
		}
		
		this.attachment = attachment;
	}

	public boolean GetHasOnlineCoverLetterIndc() {
		return hasOnlineCl;
	}
	
	public void SetHasOnlineCoverLetterIndc(boolean hasOnlineCl) {
		this.hasOnlineCl = hasOnlineCl;
	}
	
	public String getOnlineCoverLetterUpdatedDate() {
		return onlineClUpdatedDate;
	}
	
	public void setOnlineCoverLetterUpdatedDate(String onlineClUpdatedDate) {
		this.onlineClUpdatedDate = onlineClUpdatedDate;
	}
	
	public int getOnlineCoverLetterId() {
		return onlineClId;
	}
	
	public void setOnlineCoverLetterId(int onlineClId) {
		this.onlineClId = onlineClId;
	}
	
	public String GetOnlineCoverLetterSubject() {
		return onlineClSubject;
	}
	
	public void SetOnlineCoverLetterSubject(String onlineClSubject) {
		this.onlineClSubject = onlineClSubject;
	}
	
	public String GetOnlineCoverLetterContent() {
		return onlineClContent;
	}
	
	public void SetOnlineCoverLetterContent(String onlineClContent) {
		this.onlineClContent = onlineClContent;
	}
	
	public String GetDefaultCoverLetterContent() {
		return defaultClContent;
	}
	
	public void SetDefaultCoverLetterContent(String defaultClContent) {
		this.defaultClContent = defaultClContent;
	}
	
	/**
	 * Returns the array passed to the constructor; no setter replaces it.
	 */
	public Attachment[] getAttachment() {
		return attachment;
	}

}
