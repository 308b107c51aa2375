package com.elvetra.libs.entry;

/**
 * A request to, or an answer from, WebserviceTask: the message id names the job and data carries
 * its argument or result.
 */
public class WebserviceMess {
	int messId;
	Object data;

	public int getMessId() {
		return messId;
	}

	public void setMessId(int messId) {
		this.messId = messId;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
