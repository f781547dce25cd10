package com.meltedex.worker;

class BaseRequest {
  String gameId;
  String appId;
  String deviceId;
  String osVersion;
  String playerId;
  String secret;
  String userId;
  String language;
  String cookieHeader;
  String sessionKey;
  String cookies;
}
