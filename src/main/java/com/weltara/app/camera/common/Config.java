/*
 * Shared request codes and a gallery directory path, held as mutable static fields.
 */
package com.weltara.app.camera.common;

public class Config {
	
	public static int ACTIVITY_CODE_CAMERA = 0x0000001;
	public static int ACTIVITY_CODE_GALLERY = 0x0000002;
	public static int ACTIVITY_CODE_EDITOR = 0x0000003;

	
	public static String galleryPath = "/sdcard/Weltara";

}
