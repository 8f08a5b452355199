package com.solnevan.android.model.job;

import java.io.Serializable;

/**
 * A job by its job order id, passed between screens as an extra.
 */
public class Job implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ID;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}
}
