/*
 * Device fields for the init request; null optional fields are left out of its JSON.
 */
package com.meltedex.worker;

import java.util.Set;

class DeviceRequest extends BaseRequest {
	String deviceModel;
	String deviceMake;
	String languageCode;

	String networkType;
	String freshInstall;
	Set<String> emails;
	String bluetooth;
	String md5;

	String appId2;
}
