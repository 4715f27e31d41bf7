/*
 * Names the service that download taps start; WalkPushActionCreator uses it as the target of its
 * intent.
 */
package com.telveza.internal;

import com.telveza.internal.push.PusherService;

/**
 * The SDK's parts that a host app's manifest declares.
 */
public class WalkApp {
	/** The service that every download tap starts. */
	public static Class getServiceClass() {
		return PusherService.class;
	}
}
