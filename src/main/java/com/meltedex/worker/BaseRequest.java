package com.meltedex.worker;

class BaseRequest {
  String gameId;
  String appId;
  String deviceId;
  String imei;
  String cookie;
  String secret;
  String userId;
  String language;
  String cookieHeader;
  String sessionKey;
  String cookies;
}
