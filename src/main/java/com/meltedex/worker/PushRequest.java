/*
 * A BaseRequest plus the push token that PushRegistrar sends as "token".
 */
package com.meltedex.worker;

class PushRequest extends BaseRequest{
	String pushToken;
}
