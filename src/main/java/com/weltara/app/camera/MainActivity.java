/*
 * Main camera menu screen. On creation it hands the stored message map to TSLocaleString, builds a
 * list of four runtime permissions, and asks the system only for those not yet granted. Three
 * handlers each open a different screen (camera, gallery, RTMP menu) through an explicit intent.
 * The permission check depends on the list being built first.
 */
package com.weltara.app.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.weltara.app.camera.camera.CameraActivityV30v1;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.app.camera.rtmp.RtmpMenu;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    public ArrayList<String> permissionSet;
    private int permissionRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_main);
        // The labels are the message set the shop app stored when it last started.
        Map messages = TSUtil.getLanguageAll();
        TSLocaleString.setMessages(messages);
        // add_Permission must run before check_Permission, because the check loops over
        // permissionSet, which stays null until this call fills it.
        add_Permission();
        check_Permission();
    }

    public void btn_Camera(View v)
    {
        Intent intent = new Intent(this, CameraActivityV30v1.class);
        startActivity(intent);
    }
    public void btn_Gallery(View v)
    {
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }
    public void btn_Rtmp(View v)
    {
        Intent intent = new Intent(this, RtmpMenu.class);
        startActivity(intent);
    }

    public void add_Permission(){
        permissionSet = new ArrayList<>();
        permissionSet.add(Manifest.permission.CAMERA);
        permissionSet.add(Manifest.permission.RECORD_AUDIO);
        permissionSet.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionSet.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void check_Permission(){
        ArrayList<String> notPermissionSet;
        notPermissionSet = new ArrayList<>();

        for(String permission : permissionSet){
            // Null or empty entries are logged to standard error and skipped, so they never reach
            // the system request.
            if(permission == null || "".equals(permission)){
                System.err.println("Permission 값은 null이거나 비어있는 값일 수 없습니다.");
                continue;
            }

            int chk = ContextCompat.checkSelfPermission(this, permission);

            // Only denied permissions are collected for the request; granted ones are just logged.
            if(chk == PackageManager.PERMISSION_DENIED){
                System.out.println(permission + " 권한이 없습니다.");
                notPermissionSet.add(permission);

            }else{
                System.out.println(permission + " 권한이 있습니다.");
            }

        }

        // Skipping an empty list avoids a request when all four permissions are already held.
        // permissionRequestCode is never assigned, so the request carries the int default of 0,
        // and no result callback is overridden here.
        if(notPermissionSet.size() > 0){
            ActivityCompat.requestPermissions(this, notPermissionSet.toArray(new String[notPermissionSet.size()]), permissionRequestCode);
        }
    }
}
