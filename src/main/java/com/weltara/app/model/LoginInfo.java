/*
 * Two public string fields, type and userId, with no behavior.
 */
package com.weltara.app.model;

public class LoginInfo {
	
	public String type;
	public String userId;

}
