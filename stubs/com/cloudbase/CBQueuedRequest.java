/*
 * Stand-in for the CloudBase SDK's CBQueuedRequest: the request a response answers.
 */
package com.cloudbase;

public class CBQueuedRequest {
}
