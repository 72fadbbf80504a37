/*
 * Holds app-wide constants and a few static helpers: user type tags, web page and API paths,
 * Android request codes, and preference keys. The server base URL and the intro-read flag are
 * persisted in the SP_NAME SharedPreferences, obtained through WeltaraApplication's context, so
 * those methods need that context to be available. The static cookies string is shared state:
 * getCookie splits it into name=value pairs, and getLoginInfo builds a LoginInfo from the
 * JSESSIONID and ALI cookies. The pages list and the callback name are also mutable statics shared
 * by every caller.
 */
package com.weltara.app.constant;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltara.app.model.LoginInfo;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.WeltaraApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TSConstant {
	// 매장
	public static final String SELLER = "SELLER";
	// 바이어
	public static final String BUYER = "BUYER";


    public static final boolean DEBUG_MODE = false;
    public static final boolean DEV_MODE = false;

    // 초기실행 튜토리얼 여부
	public static final String PREF_TUTORIAL_READ = "PREF_TUTORIAL_READ_04";

    // 프리퍼런스 이름
    public static final String SP_NAME = "weltara";

    /**
     * Name of a separate preferences file, distinct from SP_NAME.
     */
    public static final String SP_LANGUAGE_NAME = "weltara_language";

    // 서버 URL
    public static final String REAL_SERVER_URL = "https://webapp.shopapp.example";
    public static final String DEV_SERVER_URL = "https://dev-webapp.shopapp.example";

    //웹 URL

	public static final String WEBURL_LOGIN = "/login/loginPage"; // 로그인
	public static final String WEBURL_USE_INFO = "/guide";   // 사용안내
	public static final String WEBURL_HOME = "/main/home"; // HOME
	public static final String WEBURL_NEW = "/main/new"; // NEW ARRIVAL
	public static final String WEBURL_TREND = "/main/trend"; // TREND ZONE
	public static final String WEBURL_BRAND="/main/brand"; // BRAND ARCHIVE
	public static final String WEBURL_OUTLET="/main/outlet"; // OUTLET
	/**
	 * Ends with '=' so the category sequence value is appended directly after it, as
	 * WEBURL_DOWNLOAD does with fileSeq.
	 */
	public static final String WEBURL_CATEGORY="/goods/search/list?cateSeq="; // CATEGORY
	public static final String WEBURL_RECENT = "/recent"; // 최근 본 상품
	public static final String WEBURL_ZZIM_LIST="/wish/goods/list";
	public static final String WEBURL_MY_PAGE="/mypage"; // MYPAGE
	public static final String WEBURL_NOTIFICATION_LIST="/notification/list"; // 알람 페이지
	public static final String WEBURL_DETAIL = "/goods/goodsView";
	public static final String WEBURL_CART = "/cart";
    public static final String WEBURL_SEARCH = "/goods/search/total"; // 검색
	public static final String WEBURL_LOGOUT = "/logout";  // 로그아웃
	public static final String WEBURL_CURRENCY = "/setting/currency"; // 통화 기호
	public static final String WEBURL_LANGUAGE = "/setting/language"; // 언어
    public static final String WEBURL_DOWNLOAD = "/common/file/download?fileSeq="; // 파일 다운로드
    public static final String WEBURL_CHAT = "/chat/chatView"; // 채팅
    public static final String WEBURL_CHAT_LIST = "/chat/chatList"; // 채팅 리스트
    public static final String WEBURL_CHAT_BUYER = "/chat/chatListBuyer"; // 채팅 리스트 (수신함-바이어)
    public static final String WEBURL_CHAT_SELLER = "/chat/chatListSeller"; // 채팅 리스트 (수신함-판매자)
    public static final String WEBURL_APP_INFO = "/app/v1/appInfo";
    
    //서버통신 URL
    public static final String URL_CATE_INFO="/app/v1/cateInfo"; // 카테고리 정보
    public static final String URL_INIT="/app/v1/init"; // 초기 실행 통신
    public static final String URL_LOGIN_INFO="/app/v1/loginInfo"; // 세션 정보
    public static final String URL_DOWNLOAD_INFO="/app/v1/downloadFileInfo"; // 다운로드 파일 정보
    public static final String URL_CHAT_UPLOAD_FILE = "/api/chat/registSendImageUpload";
    
	/**
	 * Mutable shared list typed only as Object, so entries of any kind can be added or removed
	 * from anywhere.
	 */
	public static List<Object> pages = new ArrayList<Object>();
	// 쿠키 문자열
	public static String cookies = "";
	// 콜백 함수
	public static  String callCloseCurrentWebViewCallback = null;
	// BroadCast Intent 
	public static final String BROADCAST_RECEIVED_TOKEN = "com.weltara.beta.RECEIVED_TOKEN";
	// 알림 id
	public static final int NOTIFICATION_ID = 20000;



	public static final int E200 = 200; // HTTP 통신 SUCCESS
	public static final int E201 = 201; // HTTP 통신 FAIL

	//android request code
    public static final int REQUEST_CODE_GALLERY = 10001; //select a pic from gallery
    /**
     * Request codes run consecutively from 10001 to 10011, so a result or permission callback can
     * tell each request apart by its code.
     */
    public static final int REQUEST_CODE_CAMERA = 10002; // take a picture using camera
    public static final int REQUEST_CODE_PERMISSION_STORAGE = 10003; //permission request code
    public static final int REQUEST_CODE_PERMISSION_CAMERA  = 10004; //permission request code
    public static final int REQUEST_CODE_NOTIFICATION       = 10005; //notification view request code
	public static final int REQUEST_CODE_GALLERY_FROM_WEB		= 10006;
	public static final int REQUEST_CODE_CHAT 				= 10007; // chat
	public static final int REQUEST_CODE_EDIT_GALLERY 		= 10008;
	public static final int REQUEST_CODE_EDIT_CAMERA 		= 10009;
	public static final int REQUEST_CODE_EDIT_IMAGE 		= 10010;
	public static final int REQUEST_CODE_VIDEO_EDITOR 		= 10011;


	/**
	 * Stores a null URL as the empty string, which getServerUrl treats as unset; for example,
	 * setServerUrl(null) makes the next getServerUrl return REAL_SERVER_URL. commit writes
	 * synchronously, so the value is saved before this returns.
	 */
	public static void setServerUrl(String url) {

		SharedPreferences sp = WeltaraApplication.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();

		if (url == null) {
			url = "";
		}


		editor.putString("serverUrl", url);

		editor.commit();

	}

    /**
     * 서버 주소 값 반환
     * 설정한 값이 없다면 서버 기본 주소(REAL_SERVER_URL)를 반환
     */
	public static String getServerUrl() {

		SharedPreferences sp = WeltaraApplication.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		String serverUrl = sp.getString("serverUrl", "");

		// An empty stored value, whether from a fresh install or from setServerUrl with null or
		// "", falls back to the production URL; this method never returns DEV_SERVER_URL by
		// itself.
		if( "".equals(serverUrl) ){

            serverUrl = REAL_SERVER_URL;
        }

		return serverUrl;

	}

	/**
	 * 쿠키 값을 확인합니다.
	 * @param cookieName
	 * @return 쿠키 값(없으면 null)
	 */
	public static String getCookie(String cookieName){

		String cookieValue = null;

		if(cookies != null){

			// Quotes and backslashes are stripped before splitting on ';'. For example, cookies
			// 'X=1; Y="2"' give the pieces "X=1" and "Y=2" after trimming, and getCookie("Y")
			// returns "2".
			String cleaned = cookies.replace("\"", "");

			cleaned = cleaned.replace("\\", "");

			String[] cookiess = cleaned.split(";");

			for(String cookie:cookiess){

				cookie = cookie.trim();

				if(cookie.startsWith(cookieName)){

					// Skips the name plus one character, the '=' separator, so "Y=2" with the name
					// "Y" yields "2"; the break keeps the first matching piece.
					cookieValue = cookie.substring(cookieName.length()+1);

					break;

				}

			}

		}

		return cookieValue;

	}

	/**
	 * Returns null unless the JSESSIONID and ALI cookies are both non-empty and the decoded ALI
	 * body is non-empty JSON that carries id and type.
	 */
	public static LoginInfo getLoginInfo(){

		LoginInfo loginInfo = null;
		JSONObject jobj;

		String JSESSIONID = getCookie("JSESSIONID");
		String ALI = getCookie("ALI");

		if(JSESSIONID != null && !JSESSIONID.equals("") && ALI != null && !ALI.equals("")){

			// The first 16 characters of the session id serve as the key passed with the ALI value
			// to TSUtil.AES_Decode, so the session id must be at least that long.
			String key = JSESSIONID.substring(0,16);
			String decodedBody = TSUtil.AES_Decode(ALI, key);

			if(!decodedBody.equals("")){

				// A parse error is printed and leaves the result null when it occurs before the
				// LoginInfo is created.
				try {
					jobj = new JSONObject(decodedBody);
					loginInfo = new LoginInfo();
					loginInfo.userId = jobj.getString("id");
					loginInfo.type = jobj.getString("type");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		return loginInfo;

	}

	/**
     * 인트로 읽음 값을 설정합니다.
     * @param read
     */
    public static void setIntroRead(boolean read) {

        SharedPreferences sp = WeltaraApplication.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(PREF_TUTORIAL_READ, read);

        editor.commit();

    }

    /**
     * 인트로 읽음 값을 반환합니다.
     */
	public static boolean isIntroRead() {

		SharedPreferences sp = WeltaraApplication.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		// Defaults to false, so the tutorial counts as unread until setIntroRead(true) has been
		// committed.
		return sp.getBoolean(PREF_TUTORIAL_READ, false);

	}
   
}
