/*
 * Lets the user enter an RTMP URL and choose square or 16:9 framing, then starts RtmpMain with a
 * camera preview size that fits. Each tap of the go button saves the trimmed URL to private
 * preferences, and the field is filled from them on the next start. The chosen ratio is first
 * checked against both the supported preview sizes and the supported picture sizes of the camera
 * that openCamera returns. Only when both lists contain a match is a preview size picked and sent
 * on as an intent extra. Each check opens and releases the camera, so it must be free at that
 * moment.
 */
package com.weltara.app.camera.rtmp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.weltara.app.camera.rtmp.config.AspectRatio;
import com.weltara.beta.R;

import java.util.List;

public class RtmpMenu extends AppCompatActivity {
    private static String logTag = RtmpMenu.class.getSimpleName();

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences object serves both the restore below and the save in the click
        // handler.
        prefs  = getSharedPreferences("YellowStream", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_rtmp_menu);

        final EditText rtmpUrl = (EditText) findViewById(R.id.edit_rtmp_url);
        final Switch mSwRatio = (Switch) findViewById(R.id.switch1);
        final Button goButton = (Button) findViewById(R.id.btnGoRtmp);

        // Puts the last saved URL back in the field, or leaves it empty on the first run.
        rtmpUrl.setText(prefs.getString("rtmp_url", ""));

        goButton.setOnClickListener(v -> {
            String url = rtmpUrl.getText().toString().trim();
            // The URL is saved before the ratio check, so it is kept even when the device lacks
            // the size and nothing is launched.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("rtmp_url", url);
            edit.apply();

            // The switch picks the ratio: on means 16:9, off means 1:1.
            if ( mSwRatio.isChecked()) {
                if ( hasSupportedSize(AspectRatio.Size_16x9)) {
                    launchRtmpMain(AspectRatio.Size_16x9, url);
                } else {
                    Toast.makeText(RtmpMenu.this,"Sorry, Your device does not support Camera Size 16:9", Toast.LENGTH_SHORT).show();
                }
            } else {
                if ( hasSupportedSize(AspectRatio.Size_1x1)) {
                    launchRtmpMain(AspectRatio.Size_1x1, url);
                } else {
                    Toast.makeText(RtmpMenu.this,"Sorry, Your device does not support Camera Size 1:1", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Runs only after hasSupportedSize has passed for the same ratio, so the preview list holds a
     * match and pickPreviewSize has a size to return. RtmpMain receives the ratio constant, the
     * URL, and the preview size as a two-element int array of width then height.
     */
    private void launchRtmpMain(int ratio, String rtmpUrl) {

        Camera.Size minSize = pickPreviewSize(ratio);
        int[] previewSize = { minSize.width, minSize.height };

        Intent streamerIntent = new Intent(this, RtmpMain.class);
        streamerIntent.putExtra("aspectratio", ratio);
        streamerIntent.putExtra("rtmp_url", rtmpUrl);
        streamerIntent.putExtra("previewSize", previewSize);
        startActivity(streamerIntent);
    }

    /**
     * Returns true only when the preview list and the picture list each hold at least one size of
     * the ratio. The &= keeps a false from the first list even when the second list matches. The
     * camera is opened for the query and released before returning.
     */
    private boolean hasSupportedSize(int ratio) {
        boolean result = true;

        final Camera camera = openCamera();
        List<Camera.Size> previewSize = camera.getParameters().getSupportedPreviewSizes();
        List<Camera.Size> pictureSize = camera.getParameters().getSupportedPictureSizes();

        Log.i(logTag, "checkSupportedCameraSize: Preview Size");
        Log.i(logTag, "======================================");
        result &= hasMatchingSize(previewSize, ratio);

        Log.i(logTag, "======================================\n\n\n");

        Log.i(logTag, "getSupportedPictureSizes: Picture Size");
        Log.i(logTag, "======================================");
        result &= hasMatchingSize(pictureSize, ratio);
        Log.i(logTag, "======================================\n\n\n");

        camera.release();

        return result;
    }

    /**
     * Scans every size, logs each match, and returns true if at least one fits. Square needs width
     * equal to height. For 16:9 the short side is divided by the long side and the result is
     * compared with exactly 0.5625F, so 1920x1080 and 720x1280 both pass. Any other ratio value
     * matches nothing.
     */
    private boolean hasMatchingSize(List<Camera.Size> cameraSize, int ratio) {
        boolean result = false;

        for( Camera.Size size : cameraSize) {
            float sizeRatio = 0;
            if (ratio == AspectRatio.Size_1x1) {
                if (size.width != size.height) continue;

                Log.i(logTag, String.format("Size width : %d, height : %d",size.width, size.height));
            }  else  if (ratio == AspectRatio.Size_16x9) {
                // Portrait and landscape sizes give the same quotient. A square size leaves
                // sizeRatio at 0, and the check below skips it.
                if ( size.width > size.height) {
                    sizeRatio = (float)size.height / size.width;
                } else if ( size.width < size.height ) {
                    sizeRatio = (float)size.width / size.height;

                }

                if ( 0.5625F !=  sizeRatio ) continue;

                Log.i(logTag, String.format("Size width : %d, height : %d, Aspectration :%f, %f",size.width, size.height, 0.5625F, sizeRatio));
            } else {
                continue;
            }

            result = true;
        }

        return result;
    }

    /**
     * Returns the narrowest preview size of the ratio that is at least 500 wide. When no match
     * reaches 500, it returns the first matching size. The list is read and the camera released
     * before the scan starts. The ratio tests are the same as in hasMatchingSize, and a ratio
     * other than the two constants filters nothing.
     */
    private Camera.Size pickPreviewSize(int ratio) {
        Camera.Size result= null;
        int minWidth = 0;

        final Camera camera = openCamera();
        List<Camera.Size> cameraSize = camera.getParameters().getSupportedPreviewSizes();
        camera.release();

        if ( ! cameraSize.isEmpty()) {
            for (Camera.Size size : cameraSize) {
                if (ratio == AspectRatio.Size_1x1) {
                    if (size.width != size.height) continue;
                } else if (ratio == AspectRatio.Size_16x9) {
                    float sizeRatio = 0;
                    if ( size.width > size.height) {
                        sizeRatio = (float)size.height / size.width;
                    } else if ( size.width < size.height ) {
                        sizeRatio = (float)size.width / size.height;

                    }

                    if ( 0.5625F !=  sizeRatio ) continue;
                }

                // Keep the smallest matching width, but not below 500
                if ( minWidth == 0 || (minWidth < 500 && size.width >= 500) ) {
                    result = size;
                    minWidth = size.width;
                } else {
                    if (minWidth > size.width) {
                        // The first match is taken whatever its width, and the first one at least
                        // 500 wide replaces a narrower one; a later, narrower match replaces it only
                        // when at least 500 wide. Widths 1280, 320, 720 or 320, 1280, 720 in that
                        // order give 720; with 320 alone the result is 320.
                        if ( size.width < 500 ) continue;
                        result = size;
                        minWidth = size.width;
                    }
                }

                // Logs the current pick after every matching size, not only when the pick changes.
                Log.i(logTag, String.format("getMinCameraSize: width : %d, height : %d", result.width, result.height));
            }
        }

        Log.i(logTag, String.format("Selected getMinCameraSize: width : %d, height : %d", result.width, result.height));
        return result;
    }

    /**
     * Returns the first front-facing camera if there is one, otherwise the last back-facing one,
     * otherwise id 0. The caller owns the opened camera and must release it.
     */
    private Camera openCamera() {
        int camId = -1;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        for ( int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo( i, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                camId = i;
            }

            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                camId = i;
                break;
            }
        }

        if ( camId == -1 )  camId = 0;

        return Camera.open(camId);
    }
}
