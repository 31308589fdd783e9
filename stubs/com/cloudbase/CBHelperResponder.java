/*
 * Stand-in for the CloudBase SDK's CBHelperResponder: told the answer to a request.
 */
package com.cloudbase;

public interface CBHelperResponder {
	void handleResponse(CBQueuedRequest req, CBHelperResponse resp);
}
