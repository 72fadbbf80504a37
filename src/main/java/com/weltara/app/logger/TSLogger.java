package com.weltara.app.logger;

import android.text.TextUtils;
import android.util.Log;

/**
 * Each method checks only for a null or empty message, and reports that case at error level under
 * the tag "Weltara".
 */
public class TSLogger {
	
	public static void i(String msg){
		if (TextUtils.isEmpty(msg)) {    
			Log.e("Weltara", "msg is null");
			return;
        } 
	}
	
	public static void e(String msg){
		if (TextUtils.isEmpty(msg)) {    
			Log.e("Weltara", "msg is null");
			return;
        } 
	}
	
	public static void d(String msg){
		if (TextUtils.isEmpty(msg)) {    
			Log.e("Weltara", "msg is null");
			return;
        } 
	}
}
