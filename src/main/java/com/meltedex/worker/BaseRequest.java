/*
 * Common request fields that PushRequest and ResumeRequest inherit and request builders read.
 */
package com.meltedex.worker;

class BaseRequest {
  String bundleVersion;
  String secretKey;
  String sdkVersion;
  String osVersion;
  String udid;
  String iv;
  String appId;
  String bundleId;
  String imei;
  String rootStatus;
  String cookies;
}
