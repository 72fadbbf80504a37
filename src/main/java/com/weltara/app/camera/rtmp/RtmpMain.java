/*
 * Shows a camera preview and publishes it as an RTMP stream, using the aspect ratio, URL and
 * preview size passed in the launching intent. onCreate reads those extras, saves the URL to
 * preferences, locks the orientation and builds the publisher in initPublisher. The publish
 * button's tag holds the state: "publish" opens a settings dialog whose OK handler turns the
 * chosen labels into encoder parameters and starts publishing, and "stop" tears publishing down.
 * Callbacks from the RTMP, encode and record handlers show toasts, and the error callbacks go to
 * handleException, which stops publishing and recording.
 */
package com.weltara.app.camera.rtmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;
import com.weltara.app.camera.rtmp.config.AspectRatio;
import com.weltara.beta.R;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

/**
 * Implements all three listener interfaces so that the handlers built in initPublisher, each
 * constructed with this activity, report back to it.
 */
public class RtmpMain extends AppCompatActivity
        implements RtmpHandler.RtmpListener, SrsEncodeHandler.SrsEncodeListener,
                    SrsRecordHandler.SrsRecordListener {
    /**
     * Builds a string of length lowercase letters, each picked by Random.nextInt over the
     * 26-character base; a length of zero or less returns an empty string because the loop never
     * runs.
     */
    private static String randomAlphaString(int length) {
        Log.i("KKI-Yasea", "getRandomAlphaString: ");
        String base = "abcdefghijklmnopqrstuvwxyz";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Works like randomAlphaString but draws from 36 characters, letters and then digits, so a
     * digit has a 10 in 36 chance at each position.
     */
    private static String randomAlphaDigitString(int length) {
        Log.i("KKI-Yasea", "getRandomAlphaDigitString: ");
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Runs before onCreate and gives a URL with a three-letter segment and a five-character
     * segment; onCreate then replaces it with the "rtmp_url" intent extra.
     */
    private String rtmpUrl = "rtmp://rtmp.sample.com/" + randomAlphaString(3) + "/" + randomAlphaDigitString(5);

    private SrsPublisher mPublisher;
    private Button btnPublish;
    private Button btnSwitchCamera;
    private EditText etUrl;
    private SharedPreferences sp;

    // Default attributes
    private int defaultAspectRatio = AspectRatio.Size_1x1;  // Size_1x1 or Size_16x9
    /**
     * Holds width at index 0 and height at index 1 from the "previewSize" extra; initPublisher and
     * the dialog's OK handler both index it, so it needs at least two elements.
     */
    private int[] defaultPreviewSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("KKI-Yasea", "onCreate: ");
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences("YellowStream", MODE_PRIVATE);

        Intent intent = getIntent();
        // Falls back to Size_1x1 when the intent carries no "aspectratio" extra.
        defaultAspectRatio = intent.getIntExtra("aspectratio", AspectRatio.Size_1x1);
        rtmpUrl = intent.getStringExtra("rtmp_url");
        defaultPreviewSize = intent.getIntArrayExtra("previewSize");
        // Saves the incoming URL under "rtmpUrl" before the user can edit it; the dialog's OK
        // handler later overwrites the same key with the edited text. apply() updates the
        // in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rtmpUrl", rtmpUrl);
        editor.apply();

        // Size_1x1 locks portrait. Any other value locks landscape.
        if (defaultAspectRatio == AspectRatio.Size_1x1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Keeps the display awake while this window is visible, so the preview and stream are not
        // cut off by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_rtmp_main);

        // Puts the URL into the editable field; the field is only read again when OK is pressed in
        // the settings dialog.
        etUrl = (EditText) findViewById(R.id.url);
        etUrl.setText(rtmpUrl);
        btnPublish = (Button) findViewById(R.id.btnPublish);
        btnSwitchCamera = (Button) findViewById(R.id.btnCameraCh);

        // The lambdas pass the clicked view on, though neither handler uses it.
        btnPublish.setOnClickListener(v -> onPublishClicked(v));
        btnSwitchCamera.setOnClickListener(v -> onSwitchCameraClicked(v));

        // initialize camera.
        initPublisher();
    }

    //region Camera & App

    private void onPublishClicked(View v) {
        // A tag that is neither "publish" nor "stop" makes the click do nothing.
        String tag = (String) btnPublish.getTag();
        if (tag.equals("publish")) {
            openDialog();
        } else if (tag.equals("stop")) {
            // Stops publishing, recording, encoding and audio in that order. The tag is then reset
            // so that the next click opens the settings dialog again, and the icon switches back.
            mPublisher.stopPublish();
            mPublisher.stopRecord();

            mPublisher.stopEncode();
            mPublisher.stopAudio();
            btnPublish.setTag("publish");
            btnPublish.setBackgroundResource(R.drawable.baseline_adjust_white_48);
        }
    }

    private void onSwitchCameraClicked(View v) {
        // Advances to the next camera and wraps with the modulo: with two cameras, id 1 becomes (1
        // + 1) % 2 = 0.
        int cameraId = (mPublisher.getCamraId() + 1) % Camera.getNumberOfCameras();
        // Sets the new id on the camera view before asking that view for its camera and choosing a
        // preview size for the current aspect ratio. switchCameraFace is called last, after the
        // size has been set.
        mPublisher.getmCameraView().setCameraId(cameraId);

        Camera.Size size = selectPreviewSize(mPublisher.getmCameraView().getCamera(), defaultAspectRatio);
        mPublisher.setPreviewSize(size.width, size.height);

        mPublisher.switchCameraFace(cameraId);
    }

    private void initPublisher() {
        SrsCameraView mCameraView = (SrsCameraView) findViewById(R.id.glsurfaceview_camera);
        // Each handler is built with this activity, which is how the RTMP, encode and record
        // callbacks below reach it.
        mPublisher = new SrsPublisher(mCameraView);
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setRecordHandler(new SrsRecordHandler(this));
        // Applies the intent's preview size as both the preview and the output resolution.
        setSize(defaultPreviewSize[0], defaultPreviewSize[1]);

        // Sizes the camera view to the screen width. Square mode uses the same height, and any
        // other mode uses width * 0.5625 (9/16), cut down to an int: 1080 wide gives 607.5, which
        // becomes 607.
        ViewGroup.LayoutParams lParam = mPublisher.getmCameraView().getLayoutParams();
        lParam.width = getResources().getDisplayMetrics().widthPixels;
        if (defaultAspectRatio == AspectRatio.Size_1x1) {
            lParam.height = lParam.width;
        } else {
            lParam.height = (int)(lParam.width * 0.5625);
        }
        Log.i("KKI-Yasea", String.format("initPublisher: width=%d, height=%d, defaultAspectRatio=%d", lParam.width, lParam.height, defaultAspectRatio));

        mPublisher.setVideoHDMode();
        // The camera starts 100 ms later on a background thread. Any exception there, including an
        // interrupt, is logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    // Runs on the new thread after the 100 ms sleep, not on the UI thread.
                    mPublisher.startCamera();
                } catch (Exception e) {
                    Log.e("KKI-Yasea", "startCamera: ", e);
                }
            }
        }).start();
    }

    /**
     * Inflates the settings layout, fills five spinners from array resources and shows the dialog.
     * OK gathers the choices into a parameter map, saves the URL and starts publishing; Cancel
     * only closes the dialog.
     */
    public void openDialog() {
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.rtmp_setting, null);

        final Spinner spinnerAspectRatio = (Spinner) promptsView.findViewById(R.id.spinnerAspectRatio);
        final Spinner spinnerResolution = (Spinner) promptsView.findViewById(R.id.spinnerResolution);
        final Spinner spinnerBitrate = (Spinner) promptsView.findViewById(R.id.spinnerBitrate);
        final Spinner spinnerFps = (Spinner) promptsView.findViewById(R.id.spinnerFps);
        final Spinner spinnerGop = (Spinner) promptsView.findViewById(R.id.spinnerGop);
        // These buttons belong to the inflated layout, not to the AlertDialog, so each listener
        // below has to close the dialog itself.
        final Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                (this, R.array.aspect_ratio_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAspectRatio.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource
                (this, R.array.resolution_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerResolution.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource
                (this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBitrate.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource
                (this, R.array.fps_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFps.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource
                (this, R.array.gop_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGop.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(promptsView);
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keys "width", "height", "bitrate", "fps" and "gop" are what setSettings
                // receives.
                HashMap<String, Integer> params = new HashMap<String, Integer>();

                String aspectRatio = spinnerAspectRatio.getSelectedItem().toString();
                String resolutionString = spinnerResolution.getSelectedItem().toString();
                String bitrateString = spinnerBitrate.getSelectedItem().toString();
                String fpsString = spinnerFps.getSelectedItem().toString();
                String gopString = spinnerGop.getSelectedItem().toString();

                // These starting values are always replaced, because every branch below assigns
                // both dimensions.
                int resolutionWidth = 540;
                int resolutionHeight = 960;
                // Dimensions follow the activity's defaultAspectRatio from the intent, not the
                // aspect-ratio spinner. Square mode gives 720x720, 540x540 or 360x360, and the
                // other mode gives 1280x720, 960x540 or 640x360. Any label other than "720p" or
                // "540p" falls to the 360 size.
                if (defaultAspectRatio == AspectRatio.Size_1x1) {
                    // Portrait
                    if (resolutionString.equals("720p")) {
                        resolutionWidth = 720;
                        resolutionHeight = 720;
                    } else if (resolutionString.equals("540p")) {
                        resolutionWidth = 540;
                        resolutionHeight = 540;
                    } else {
                        resolutionWidth = 360;
                        resolutionHeight = 360;
                    }
                } else {
                    // Landscape
                    if (resolutionString.equals("720p")) {
                        resolutionWidth = 1280;
                        resolutionHeight = 720;
                    } else if (resolutionString.equals("540p")) {
                        resolutionWidth = 960;
                        resolutionHeight = 540;
                    } else {
                        resolutionWidth = 640;
                        resolutionHeight = 360;
                    }
                }

                params.put("width", resolutionWidth);
                params.put("height", resolutionHeight);

                // Bitrates are in bits per second with 1024 multiples: "3Mbps" gives 3145728,
                // "1Mbps" gives 1048576, "700kbps" gives 307200 * 7 / 3 = 716800, "500kbps" gives
                // 512000, and any other label gives 307200. Multiplying before dividing keeps the
                // integer result exact.
                int kbps300 = 300 * 1024;
                int bitrate = bitrateString.equals("3Mbps") ? 3 * 1024 * 1024
                                : bitrateString.equals("1Mbps") ? 1024 * 1024
                                : bitrateString.equals("700kbps") ? kbps300 * 7 / 3
                                : bitrateString.equals("500kbps") ? kbps300 * 5 / 3
                                : kbps300;
                params.put("bitrate", bitrate);

                // Stays at 15 when the label does not parse as an integer, for example "30fps";
                // the stack trace is printed and the dialog goes on.
                int fps = 15;
                try {
                    fps = Integer.parseInt(fpsString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("fps", fps);

                // Uses the same fallback as fps: 15 when the label does not parse.
                int gop = 15;
                try {
                    gop = Integer.parseInt(gopString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("gop", gop);

                // Applies the intent's preview size again just before the new settings are handed
                // over.
                mPublisher.setPreviewResolution(defaultPreviewSize[0], defaultPreviewSize[1]);
                mPublisher.setSettings(params);

                // Reads the URL as edited at the moment OK is pressed and saves it under the same
                // key used in onCreate.
                rtmpUrl = etUrl.getText().toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("rtmpUrl", rtmpUrl);
                editor.apply();

                // Starts publishing before restarting the camera. The tag then changes to "stop",
                // so the next button click runs the stop branch of onPublishClicked.
                mPublisher.startPublish(rtmpUrl);
                mPublisher.startCamera();

                btnPublish.setBackgroundResource(R.drawable.baseline_stop_white_48);
                btnPublish.setTag("stop");

                // cancel() dismisses the dialog; no settings are kept in the dialog between
                // openings.
                dialog.cancel();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Picks a supported preview size for the ratio type (Size_1x1 or Size_16x9). The first matching
     * size is taken whatever its width, and the first one at least 500 wide replaces a narrower
     * one; a later one replaces it only if it is narrower and at least 500 wide. For 16:9 with
     * sizes 1280x720, 640x360, 960x540 in that order: 1280x720 is taken first, 640x360 is skipped
     * as under 500, and 960x540 wins. A camera with no size of the ratio keeps its own preview
     * size.
     */
    private Camera.Size selectPreviewSize(Camera camera, int ratioType) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

        Camera.Size closeSize = camera.getParameters().getPreviewSize();
        boolean isSquare = ratioType == AspectRatio.Size_1x1;
        boolean is16by9 = ratioType == AspectRatio.Size_16x9;
        // Ratios are compared as short side over long side, so both 1280x720 and 720x1280 give
        // exactly 0.5625.
        float defaultRatio = (is16by9) ? 0.5625f : 1.0f;
        int minWidth = 0;
        for (Camera.Size size : sizes) {
            // In square mode only sizes with equal width and height pass. For a ratio type that is
            // neither square nor 16:9, no filter applies and every supported size is a candidate.
            if (isSquare && (size.width != size.height)) {
                continue;
            }

            float curRatio = 0.0f;
            // In 16:9 mode a square size keeps curRatio at 0 and is skipped. The exact float
            // comparison also rejects near matches: 854x480 gives about 0.5621.
            if (is16by9 && (size.width > size.height)) {
                curRatio = (float)size.height / size.width;
            } else if (is16by9 && (size.width < size.height)) {
                curRatio = (float)size.width / size.height;
            }
            if (is16by9 && (defaultRatio != curRatio)) {
                continue;
            }

            // Zero means nothing has matched yet.
            if (minWidth == 0 || (minWidth < 500 && size.width >= 500)) {
                minWidth = size.width;
                closeSize = size;
            } else if (minWidth > size.width) {
                // Square example: with 720x720, 480x480 and 640x640 listed in that order, 720 is
                // taken first, 480 is skipped as under 500, and 640 replaces 720.
                if(size.width < 500) {
                    continue;
                }
                minWidth = size.width;
                closeSize = size;
            }
            Log.i("KKI-Yasea", String.format("1 getMinCameraSize: width : %d, height : %d", closeSize.width, closeSize.height));
        }
        Log.i("KKI-Yasea", String.format("2 Selected getMinCameraSize: width : %d, height : %d", closeSize.width, closeSize.height));

        return closeSize;
    }

    /**
     * Gives the publisher the same width and height for both preview and output, so the stream has
     * the preview's size.
     */
    public void setSize(int width, int height) {
        mPublisher.setPreviewResolution(width, height);
        mPublisher.setOutputResolution(width, height);
    }
    //endregion

    //region ActionBar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing and returns true, so the menu is shown only with whatever items it
        // already holds.
        Log.i("KKI-Yasea", "onCreateOptionsMenu: ");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("KKI-Yasea", "onOptionsItemSelected: ");
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Each filter id maps to one MagicFilterType. Any other id, including the home button,
        // selects NONE, renames the title and still goes on to the superclass.
        switch (id) {
            case R.id.beauty_filter:
                mPublisher.switchCameraFilter(MagicFilterType.BEAUTY);
                break;
            case R.id.early_bird_filter:
                mPublisher.switchCameraFilter(MagicFilterType.EARLYBIRD);
                break;
            case R.id.evergreen_filter:
                mPublisher.switchCameraFilter(MagicFilterType.EVERGREEN);
                break;
            case R.id.n1977_filter:
                mPublisher.switchCameraFilter(MagicFilterType.N1977);
                break;
            case R.id.nostalgia_filter:
                mPublisher.switchCameraFilter(MagicFilterType.NOSTALGIA);
                break;
            case R.id.romance_filter:
                mPublisher.switchCameraFilter(MagicFilterType.ROMANCE);
                break;
            case R.id.sunrise_filter:
                mPublisher.switchCameraFilter(MagicFilterType.SUNRISE);
                break;
            case R.id.sunset_filter:
                mPublisher.switchCameraFilter(MagicFilterType.SUNSET);
                break;
            case R.id.tender_filter:
                mPublisher.switchCameraFilter(MagicFilterType.TENDER);
                break;
            case R.id.toast_filter:
                mPublisher.switchCameraFilter(MagicFilterType.TOASTER2);
                break;
            case R.id.valencia_filter:
                mPublisher.switchCameraFilter(MagicFilterType.VALENCIA);
                break;
            case R.id.walden_filter:
                mPublisher.switchCameraFilter(MagicFilterType.WALDEN);
                break;
            case R.id.warm_filter:
                mPublisher.switchCameraFilter(MagicFilterType.WARM);
                break;
            case R.id.cool_filter:
                mPublisher.switchCameraFilter(MagicFilterType.COOL);
                break;
            default:
                mPublisher.switchCameraFilter(MagicFilterType.NONE);
        }

        setTitle(item.getTitle());

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Log.i("KKI-Yasea", "onResume: ");
        super.onResume();
        ((Button) findViewById(R.id.btnPublish)).setEnabled(true);
        mPublisher.resumeRecord();
    }

    @Override
    public void onPause() {
        Log.i("KKI-Yasea", "onPause: ");
        super.onPause();
        mPublisher.pauseRecord();
    }

    @Override
    public void onDestroy() {
        Log.i("KKI-Yasea", "onDestroy: ");
        super.onDestroy();
        // Stops publishing and recording after the superclass teardown. Encoding and audio are not
        // stopped here, unlike in the stop branch of onPublishClicked.
        mPublisher.stopPublish();
        mPublisher.stopRecord();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this instead of recreating the activity only for the configuration changes
        // the manifest declares as handled.
        Log.i("KKI-Yasea", String.format("onConfigurationChanged: newConfig.orientation=%d", newConfig.orientation));
        super.onConfigurationChanged(newConfig);
        // Stops encoding and recording before passing the new orientation on. Encoding restarts
        // only while the button tag is "stop", that is, while publishing, and the camera restarts
        // on every change.
        mPublisher.stopEncode();
        mPublisher.stopRecord();
        mPublisher.setScreenOrientation(newConfig.orientation);
        if (btnPublish.getTag().toString().contentEquals("stop")) {
            mPublisher.startEncode();
        }
        mPublisher.startCamera();
    }
    //endregion

    private void handleException(Exception e) {
        // Every error callback below goes through here: it shows the exception message as a toast,
        // then stops publishing and recording. Any exception raised during these steps is caught
        // and ignored, so an error report cannot itself end the callback with a throw.
        Log.i("KKI-Yasea", "handleException: ");
        try {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            mPublisher.stopPublish();
            mPublisher.stopRecord();
        } catch (Exception e1) {
        }
    }

    // Implementation of RtmpListener.

    @Override
    public void onRtmpConnecting(String msg) {
        Log.i("KKI-Yasea", "onRtmpConnecting: ");
        // Shows the connection message supplied by the RTMP handler as a toast, just as
        // onRtmpConnected does.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Streaming notifications for audio and video are accepted but have no effect.
     */
    @Override
    public void onRtmpAudioStreaming() {
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpConnected(String msg) {
        Log.i("KKI-Yasea", "onRtmpConnected: ");
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpStopped() {
        Log.i("KKI-Yasea", "onRtmpStopped: ");
        // Stopped and disconnected events only show a fixed toast; the button tag is not changed.
        Toast.makeText(getApplicationContext(), "Stopped", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onRtmpDisconnected() {
        Log.i("KKI-Yasea", "onRtmpDisconnected: ");
        Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        Log.i("KKI-Yasea", "onRtmpVideoFpsChanged: ");
        Log.i("KKI-Yasea", String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        Log.i("KKI-Yasea", "onRtmpVideoBitrateChanged: ");
        // Values from 1000 up are logged in kbps with six decimals, so 1500.0 prints "1.500000
        // kbps"; 999.0 prints "999 bps". A negative value has a quotient of zero or less and is
        // logged in bps.
        int rate = (int) bitrate;
        if (rate / 1000 > 0) {
            Log.i("KKI-Yasea", String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i("KKI-Yasea", String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        Log.i("KKI-Yasea", "onRtmpAudioBitrateChanged: ");
        // Uses the same threshold as the video rate: 128000.0 logs "128.000000 kbps".
        int rate = (int) bitrate;
        if (rate / 1000 > 0) {
            Log.i("KKI-Yasea", String.format("Audio bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i("KKI-Yasea", String.format("Audio bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        // All four RTMP exception callbacks are handled alike by handleException.
        handleException(e);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        handleException(e);
    }

    // Implementation of SrsRecordListener.

    @Override
    public void onRecordPause() {
        // Recording pause and resume, which onPause and onResume trigger, are confirmed only by
        // toasts.
        Toast.makeText(getApplicationContext(), "Record paused", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordResume() {
        Toast.makeText(getApplicationContext(), "Record resumed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordStarted(String msg) {
        // The message from the record handler is added to the toast text as it arrives.
        Toast.makeText(getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordFinished(String msg) {
        Toast.makeText(getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordIOException(IOException e) {
        // Recording errors stop publishing as well as recording, because handleException always
        // stops both.
        handleException(e);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    // Implementation of SrsEncodeListener.

    @Override
    public void onNetworkWeak() {
        // Network weak and resume events from the encoder only show a toast; the bitrate and
        // settings are not changed here.
        Toast.makeText(getApplicationContext(), "Network weak", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNetworkResume() {
        Toast.makeText(getApplicationContext(), "Network resume", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        // Encoder argument errors follow the same path as the RTMP and record errors.
        handleException(e);
    }
}
