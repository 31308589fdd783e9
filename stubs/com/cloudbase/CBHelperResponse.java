/*
 * Stand-in for the CloudBase SDK's CBHelperResponse: whether a request succeeded, and why not.
 */
package com.cloudbase;

public class CBHelperResponse {
	private final boolean success;
	private final String errorMessage;

	public CBHelperResponse(boolean success, String errorMessage) {
		this.success = success;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
