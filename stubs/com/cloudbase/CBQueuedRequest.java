/*
 * Stand-in for the CloudBase SDK's CBQueuedRequest: the request a response answers.
 */
package com.cloudbase;

public class CBQueuedRequest {
	private final String function, path;

	public CBQueuedRequest(String function, String path) {
		this.function = function;
		this.path = path;
	}

	public String getFunction() {
		return function;
	}

	public String getPath() {
		return path;
	}
}
