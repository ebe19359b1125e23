/*
 * Holds one excluded entry: an error reason, a message and a nested detail carrying a name and a
 * display name. Every field is a plain get/set property with no checks, so any of them stays null
 * until set.
 */
package com.alrenia.bean.map;

public class ExcludedDataBean {

	private DetailBean detail;
	private String errorReason;
	private String message;

	public DetailBean getDetail() {
		return detail;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public String getMessage() {
		return message;
	}

	public void setDetail(DetailBean detail) {
		this.detail = detail;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Static nested, so a detail can be created without an outer ExcludedDataBean.
	 */
	public static class DetailBean {
		private String displayName;
		private String name;

		public String getDisplayName() {
			return displayName;
		}

		public String getName() {
			return name;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
