package com.almero.app.skyapplike.pushagent.util;

public class Const {
    // IntentAction 비교
    public static final String INTENT_ACTION_MSGRCV = "com.almero.app.skyapplike.RCV_MSG";

    // Alarm 갱신주기 정보
    public static final long ALARM_INTERVAL = 1000 * 60 * 15;
    // Polling 실패시 재시도 정보
    public static final long POLLING_RETRY_INTERVAL = 1000 * 60 * 15;

    // Polling 관련 Properties 상수
    public static final String AUTH_KEY_STORAGE = "key.storage";
    // 로그 태그 상수
    public static final String LOG_TAG = "AGENT";
}
