/*
 * Keeps one message table per supported language and chooses among them by the static locale
 * string, reading null as "zh". setMessages fills the tables in one of two ways: all five at once
 * from the language sub-objects of a JSON object, or only the current locale's table from a map.
 * getMessages returns the current table, and getString looks up a key in it with a default.
 * Tutorial page and button drawables are chosen by the same locale groups, and the many named
 * getters each wrap getString with a fixed key and default.
 */
package com.weltara.app.constant;

import android.text.TextUtils;

import com.weltara.app.logger.TSLogger;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

import java.util.Map;

import org.json.JSONObject;

public class TSLocaleString {

	/**
	 * These tables stay null until setMessages runs, and until then getString returns the caller's
	 * default for every key.
	 */
	public static Map<String, Object> messageKo;

	public static Map<String, Object> messageEn;

	public static Map<String, Object> messageJa;

	public static Map<String, Object> messageZhCn;

	public static Map<String, Object> messageZhTw;

	/**
	 * 언어 문자열 값 (ko, en, ja, zh-Hans, zh-Hant 등)
	 */
	public static String locale;

	/**
	 * Besides the codes listed above, the switches below also accept zh, zh-rCN, zh-rSG, zh-rTW
	 * and zh-rHK; any other value falls back to English.
	 */
	public static void setLocale(String locale){

		TSLocaleString.locale = locale;

	}

	public static String getLocaleStr(){

		// A null locale reads as "zh", the Simplified Chinese group. This also keeps the String
		// switches below from throwing, since switching on a null String raises
		// NullPointerException.
		return ( locale == null ? "zh" : locale );
	}

	/**
	 * Reads the five language sub-objects by their codes. A missing one reaches TSUtil.fromJson as
	 * null, because getJSONObject swallows the error.
	 */
	public static void setMessages(JSONObject json) {
		messageKo   = TSUtil.fromJson(getJSONObject(json, "ko"));
		messageEn   = TSUtil.fromJson(getJSONObject(json, "en"));
		messageJa   = TSUtil.fromJson(getJSONObject(json, "ja"));
		messageZhCn = TSUtil.fromJson(getJSONObject(json, "zh-Hans"));
		messageZhTw = TSUtil.fromJson(getJSONObject(json,"zh-Hant"));
	}

	public static JSONObject getJSONObject(JSONObject json, String field) {
		JSONObject jsonObj = null;
		try {
			// JSONObject.getJSONObject throws when the field is missing or is not an object, and a
			// null json throws as well; the exception is printed and null is returned.
			jsonObj = json.getJSONObject(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Returns four tutorial page drawables for the locale's group. Unknown locales get the English
	 * set, while a null locale gets the Simplified Chinese set through getLocaleStr. A new array
	 * is built on every call.
	 */
	public static int[] getTutorialImg() {
		String locale = getLocaleStr();
		int[] tutorialImg;
		TSLogger.e("##### locale : " + locale);

		// zh, zh-rCN and zh-rSG share the Simplified set, and zh-rTW and zh-rHK share the
		// Traditional set.
		switch (locale) {
			case "ko":
				tutorialImg = new int[]{
						R.drawable.ko_turorial_001,
						R.drawable.ko_turorial_002,
						R.drawable.ko_turorial_003,
						R.drawable.ko_turorial_004
				};
				break;
			case "en":
				tutorialImg = new int[]{
						R.drawable.en_turorial_001,
						R.drawable.en_turorial_002,
						R.drawable.en_turorial_003,
						R.drawable.en_turorial_004
				};
				break;
			case "ja":
				tutorialImg = new int[]{
						R.drawable.ja_turorial_001,
						R.drawable.ja_turorial_002,
						R.drawable.ja_turorial_003,
						R.drawable.ja_turorial_004
				};
				break;
			case "zh":
			case "zh-rCN":
			case "zh-rSG":
			case "zh-Hans":
				tutorialImg = new int[]{
						R.drawable.zh_hans_turorial_001,
						R.drawable.zh_hans_turorial_002,
						R.drawable.zh_hans_turorial_003,
						R.drawable.zh_hans_turorial_004
				};
				break;
			case "zh-rTW":
			case "zh-rHK":
			case "zh-Hant":
				tutorialImg = new int[]{
						R.drawable.zh_hant_turorial_001,
						R.drawable.zh_hant_turorial_002,
						R.drawable.zh_hant_turorial_003,
						R.drawable.zh_hant_turorial_004
				};
				break;
			default:
				tutorialImg = new int[]{
						R.drawable.en_turorial_001,
						R.drawable.en_turorial_002,
						R.drawable.en_turorial_003,
						R.drawable.en_turorial_004
				};
				break;

		}

		return tutorialImg;
	}

	/**
	 * Returns button drawables for the same locale groups, with four entries so that index i lines
	 * up with getTutorialImg's index i. The first three entries use the _01 image and the fourth
	 * uses the _02 image.
	 */
	public static int[] getNextImg() {
		String locale = getLocaleStr();
		int[] tutorialImg;
		TSLogger.e("##### locale : " + locale);

		switch (locale) {
			case "ko":
				tutorialImg = new int[]{
						R.drawable.tutorial_but_01_3x,
						R.drawable.tutorial_but_01_3x,
						R.drawable.tutorial_but_01_3x,
						R.drawable.tutorial_but_02_3x
				};
				break;
			case "en":
				tutorialImg = new int[]{
						R.drawable.en_tutorial_but_01_3x,
						R.drawable.en_tutorial_but_01_3x,
						R.drawable.en_tutorial_but_01_3x,
						R.drawable.en_tutorial_but_02_3x
				};
				break;
			case "ja":
				tutorialImg = new int[]{
						R.drawable.ja_tutorial_but_01_3x,
						R.drawable.ja_tutorial_but_01_3x,
						R.drawable.ja_tutorial_but_01_3x,
						R.drawable.ja_tutorial_but_02_3x
				};
				break;
			case "zh":
			case "zh-rCN":
			case "zh-rSG":
			case "zh-Hans":
				tutorialImg = new int[]{
						R.drawable.zh_hans_tutorial_but_01_3x,
						R.drawable.zh_hans_tutorial_but_01_3x,
						R.drawable.zh_hans_tutorial_but_01_3x,
						R.drawable.zh_hans_tutorial_but_02_3x
				};
				break;
			case "zh-rTW":
			case "zh-rHK":
			case "zh-Hant":
				tutorialImg = new int[]{
						R.drawable.zh_hant_tutorial_but_01_3x,
						R.drawable.zh_hant_tutorial_but_01_3x,
						R.drawable.zh_hant_tutorial_but_01_3x,
						R.drawable.zh_hant_tutorial_but_02_3x
				};
				break;
			default:
				tutorialImg = new int[]{
						R.drawable.en_tutorial_but_01_3x,
						R.drawable.en_tutorial_but_01_3x,
						R.drawable.en_tutorial_but_01_3x,
						R.drawable.en_tutorial_but_02_3x
				};
				break;

		}

		return tutorialImg;
	}

	public static Map<String,Object> getMessages() {

		String locale = getLocaleStr();

		TSLogger.e("##### locale : " + locale);

		// The locale groups here match those in getTutorialImg, so text and images switch
		// together; the locale is logged on every call.
		switch(locale){

		case "ko" :
			return messageKo;
		case "en" :
			return messageEn;
		case "ja" :
			return messageJa;
		case "zh-rCN" :
		case "zh" :
		case "zh-rSG" :
		case "zh-Hans" :
			return messageZhCn;
		case "zh-rTW" :
		case "zh-rHK" :
		case "zh-Hant" :
			return messageZhTw;
		// Unrecognized codes, for example "fr", read the English table.
		default :
			return messageEn;
		}
	}

	/**
	 * Falls back to def when the locale has no table, the key is absent, or the value's text is
	 * empty. For example, getVideo() returns "Video" both when its key is missing and when it maps
	 * to "". Each call runs getMessages up to three times.
	 */
	public static String getString(String key, String def) {
		String value;
		if(getMessages()!=null&&getMessages().get(key)!=null){
			value = getMessages().get(key).toString();
			return TextUtils.isEmpty(value) ? def:value;
		} else {
			value = def;
		}
		return value;
	}

	/**
	 * Replaces only the table for the current locale, using the same grouping as getMessages. An
	 * unknown locale overwrites the English table, so setLocale must be called first.
	 */
	public static void setMessages(Map<String,Object> map){

		String locale = getLocaleStr();

		TSLogger.e("##### locale : " + locale);

		switch(locale){

			case "ko" :
				messageKo = map;
				break;
			case "en" :
				messageEn = map;
				break;
			case "ja" :
				messageJa = map;
				break;
			case "zh-rCN" :
			case "zh" :
			case "zh-rSG" :
			case "zh-Hans" :
				messageZhCn = map;
				break;
			case "zh-rTW" :
			case "zh-rHK" :
			case "zh-Hant" :
				messageZhTw = map;
				break;
			default :
				messageEn = map;
		}

	}

	/**
	 * Reads from the map passed in, not from the current locale's table. The map must hold the
	 * key, because the value is converted with toString without a null check.
	 */
	public static String getValidation(Map<String,Object> map) {
		return map.get("app.common.validation").toString();
	}

	/**
	 * Each getter below reads one fixed key through getString, so it follows the current locale;
	 * where the default is empty, a missing key gives an empty string.
	 */
	public static String getAlbum() { return getString("app.common.album",""); }
	public static String getBrand() { return getString("app.common.brand",""); }
	public static String getCameraRoll() { return getString("app.common.cameraRoll",""); }
	public static String getCart() { return getString("app.common.cart",""); }

	// CHAT
	public static String getAddItem() { return getString("app.common.chat.addItem",""); }
	public static String getDownload() { return getString("app.common.chat.download",""); }
	public static String getFind() { return getString("app.common.chat.find",""); }
	public static String getLatestMessage() { return getString("app.common.chat.latestMessage",""); }
	public static String getPrevious() { return getString("app.common.chat.previous",""); }
	public static String getResult() { return getString("app.common.chat.result",""); }
	public static String getSearch() { return getString("app.common.chat.search",""); }
	public static String getConfirm() { return getString("app.common.confirm",""); }
	public static String getCustomService() { return getString("app.common.customService",""); }
	public static String getDelete() { return getString("app.common.delete",""); }
	public static String getDone() { return getString("app.common.done",""); }
	public static String getDownloadImageDelay() { return getString("app.common.download.imageDelay",""); }
	public static String getDownloadSuccess() { return getString("app.common.download.success",""); }
	public static String getEnterUrl() { return getString("app.common.enterUrl",""); }
	public static String getEstimate() { return getString("app.common.estimate",""); }
	public static String getHome() { return getString("app.common.home",""); }

	public static String getImageEdit() { return getString("app.common.image.edit",""); }
	public static String getInc() { return getString("app.common.inc",""); }
	public static String getInputAddress() { return getString("app.common.input.address",""); }
	public static String getInputExample() { return getString("app.common.input.example",""); }
	public static String getInvoice() { return getString("app.common.invoice",""); }
	public static String getLanguage() { return getString("app.common.language",""); }
	public static String getMessage() { return getString("app.common.message",""); }
	public static String getNetworkError() { return getString("app.common.network.error",""); }
	public static String getNew() { return getString("app.common.new",""); }
	public static String getNext() { return getString("app.common.next",""); }
	public static String getNotification() { return getString("app.common.notification",""); }
	public static String getVideoSelect() { return getString("app.common.video.select",""); }
	public static String getVideoRecording() { return getString("app.common.vidoe.recording",""); }
	public static String getPagePrevious() { return getString("app.common.page.previous",""); }
	public static String getPrice() { return getString("app.common.price",""); }
	public static String getSave() { return getString("app.common.save",""); }
	public static String getTrend() { return getString("app.common.trend",""); }
	/**
	 * Non-empty defaults such as "Video" are shown when the key is absent or its value is empty.
	 */
	public static String getVideo() { return getString("app.common.video","Video"); }
	public static String getVideoDeleteExist() { return getString("app.common.video.delete.exist",""); }
	public static String getVideoEditDelete() { return getString("app.common.video.edit.delete",""); }
	public static String getVideoEditDeleteConfirm() { return getString("app.common.video.edit.delete.confirm",""); }
	public static String getVideoEditRemoveCut() { return getString("app.common.video.edit.removeCut",""); }
	public static String getVideoExistSelect() { return getString("app.common.video.exist.select",""); }
	public static String getVideoMinSeconds() { return getString("app.common.video.min.seconds",""); }
	public static String getVideOrigin() { return getString("app.common.video.origin",""); }
	public static String getVidePlayTime() { return getString("app.common.video.playTime","Play Time"); }
	public static String getVideoProgress() { return getString("app.common.video.progress",""); }
	public static String getVideoSaveConfirm() { return getString("app.common.video.save.confirm",""); }
	public static String getYes() { return getString("app.common.yes",""); }
	public static String getCheck() { return getString("app.common.check","Check"); }
	/**
	 * Uses the same key and default as getCancel, so the two always return the same text.
	 */
	public static String getNope() { return getString("app.common.cancel","CANCEL"); }
	public static String getNo() { return getString("app.common.no",""); }
	public static String getCut() { return getString("app.common.cut",""); }
	public static String getRemove() { return getString("app.common.remove",""); }
	public static String getClear() { return getString("app.common.clear",""); }
	public static String getCutok() { return getString("app.common.cutok",""); }
    public static String getCancel() { return getString("app.common.cancel","CANCEL"); }
	public static String getCamera() { return getString("app.common.camera",""); }
    public static String getGuide() { return getString("app.common.guide",""); }
    /**
     * These Korean defaults are returned for any locale whose table lacks the key, including
     * before any table has been loaded.
     */
    public static String getExit() { return getString("app.common.exit","앱을 종료하시겠습니까?"); }
    public static String getNotSupportedAos () { return getString("app.common.notSupported.aos","안드로이드 N(누가_7.0) 버전 이상에서만 지원합니다."); }
    public static String getNotSupportedResolution () { return getString("app.common.notSupported.resolution","1920*1080해상도를 지원하지 않습니다."); }
	public static String getErrorResolution () { return getString("app.common.error.resolution","지원 해상도 오류입니다. 관리자에게 문의하세요."); }
	public static String getElapsedTime () { return getString("app.common.elapsedTime","경과시간"); }
	public static String getNotSupportedDevices () { return getString("app.common.notSupported.devices","지원하지 않는 기기입니다."); }
	public static String getErrorRetry () { return getString("app.common.error.retry","오류가 발생했습니다. 재시도 하시겠습니까?"); }
	public static String getRetry () { return getString("app.common.retry","Retry"); }


	/**
	 * Non-empty defaults keep the login, join and MY labels visible while no message table is
	 * loaded.
	 */
	public static String getLogin () { return getString("app.common.login","LOG IN"); }
	public static String getJoinin () { return getString("app.common.joinin","JOIN IN"); }
	public static String getMy () { return getString("app.common.my","MY"); }

	public static String getPause () { return getString("app.common.pause","Pause"); }

    /**
     * Like getPaymentViewTitle below, this falls back to Korean text when the key is missing.
     */
    public static String getOrderWrite () { return getString("app.common.orderWrite","주문서작성"); }

    public static String getPaymentViewTitle () { return getString("app.common.paymentViewTitle","주문/결제"); }

}
