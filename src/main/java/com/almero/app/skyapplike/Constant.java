/*
 * Static configuration read across the app: switches that change start-up behaviour, server
 * endpoints formed by appending fixed paths to a base URL, JSON request templates, timing values
 * and page identifiers. The production base comes from the system property skyapplike.store.url,
 * read once when the class is initialized, so the property must be set before Constant is first
 * touched.
 */
package com.almero.app.skyapplike;

public class Constant {
	/*********************************
	 *	Constants - Edit this section
	 *********************************/
	public static boolean USE_TEST_SERVER = false;
	/**
	 * These switches are non-final, so they can be changed at runtime. In Intro, USE_ASSETS_WWW
	 * skips the device and version checks and opens the main screen at once. With USE_USIM_CARD
	 * false, a device that fails the SIM or phone-number test is let through.
	 */
	public static boolean USE_ASSETS_WWW = false;
	public static boolean PRINT_LOG = false;
	public static boolean USE_USIM_CARD = true;
	
	/*********************************
	 *	The sets of values below can be changed when
	 *	the URL of Mobile AppCross server is moved.
	 *********************************/
	// Production; the setting skyapplike.store.url points it elsewhere
	public static final String URL = System.getProperty("skyapplike.store.url", "https://api.storefront.example");
	/**
	 * Each endpoint is plain concatenation with no separator handling, so a base ending in a slash
	 * would produce a double slash in every path.
	 */
	public static final String URL_VERSION_CHK = URL + "/appcross/notice/versionChk";
	public static final String URL_BANNER = URL + "/appcross/notice/banner";
	public static final String URL_HOT_TEN = URL + "/appcross/hot/hotList";
	public static final String URL_TODAY_FREE = URL + "/appcross/rank/freeForWidget";
	public static final String URL_BEST_FRIENDS = URL + "/appcross/my/bestFriendList";
	public static final String URL_MYAPP_CUD = URL + "/appcross/my/myAppCUD";
	
	// Test(Staging)
	public static final String TEST_URL = "http://172.20.31.96:8080";
	/**
	 * Mirrors the production paths; Intro uses the test version-check URL when USE_TEST_SERVER is
	 * true.
	 */
	public static final String TEST_URL_VERSION_CHK = TEST_URL + "/appcross/notice/versionChk";
	public static final String TEST_URL_BANNER = TEST_URL + "/appcross/notice/banner";
	public static final String TEST_URL_HOT_TEN = TEST_URL + "/appcross/hot/hotList";
	public static final String TEST_URL_TODAY_FREE = TEST_URL + "/appcross/rank/freeForWidget";
	public static final String TEST_URL_BEST_FRIENDS = TEST_URL + "/appcross/my/bestFriendList";
	public static final String TEST_URL_MYAPP_CUD = TEST_URL + "/appcross/my/myAppCUD";
	
	// Fake User Info
	public static FakeUserVo FAKE_USER_VO = null;
	/**
	 * Intro bypasses its device-id and SIM checks whenever FAKE_USER_VO is non-null; it starts
	 * null.
	 */
	class FakeUserVo {
		public static final String IMEI = "123412341234123"; 
		public static final String PHONE_NUM = "01000001234";
	}
	
	public static final int CONNECTION_TIME_OUT = 30 * 1000;
	
	/**	서버 요청 데이터	*/
	public static final String REQ_DATA_BANNER = "{\"resolution\":\"%d\"}";
	public static final String REQ_DATA_HOT_TEN = "{\"gubun\":\"3\",\"cpage\":\"1\",\"cate\":\"T\",\"free\":\"N\"," +
			"\"cpage\":\"1\",\"rows\":\"10\"}";
	public static final String REQ_DATA_TODAY_FREE = "{\"gubun\":\"3\",\"cate\":\"T\",\"free\":\"Y\",\"cpage\":" +
			"\"1\",\"rows\":\"10\"}";
	/**
	 * Format strings: REQ_DATA_BANNER needs an integer for its %d and this one a string for %s.
	 */
	public static final String REQ_DATA_BEST_FRIENDS = "{\"user_no\":\"%s\",\"cpage\":\"1\",\"rows\":\"20\"}";
	
	public static final int MAXIMUM_OPENING_TIME = 6000;
	/**
	 * 15 × 60 × 1000 = 900000 ms.
	 */
	public static final int DEFAULT_PUSH_INTERVAL = 15 * 60 * 1000;	// 15min
	/**
	 * Absolute path to the app's private files directory. Intro wipes it before an update and
	 * unpacks there, but the download is written with openFileOutput. The two meet only while this
	 * path matches that directory.
	 */
	public static final String PACKAGE_RESOURCE_PATH = "/data/data/com.almero.app.skyapplike/files/";
	
	public static final String SKY_STATION_INTENT_ACTIVITY = "com.almero.app.apkmanager.appexe";
	
	/*********************************
	 *	Constants below shouldn't be changed at all.
	 *********************************/
	public static final String PAGE_UNDEFINED = "PAGE_UNDEFINED";
	public static final String PAGE_MAIN = "conMain";
	public static final String PAGE_FRIEND_APP_LIST = "conFriendAppList";
	public static final String PAGE_LOGIN = "conLogin";
	public static final String PAGE_NOTICES_LIST = "conNoticeList";
	public static final String PAGE_TODAY_FREE = "conFree";
	public static final String PAGE_APP_RECOMMEND = "conAppRecommend";
	public static final String PAGE_BEST_FRIENDS = "conMyFriend";
	public static final String PAGE_MY_FRIEND_REQ = "conMyFriendReq";
	public static final String PAGE_FRIEND_REQRCV = "conMyFriendReqRcv";
	
	public static final int USAGE_TYPE_U_UPDATE_INTERVAL = 0;
}
