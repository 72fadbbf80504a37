/*
 * Streams the device camera and microphone live through the GoCoder SDK from one screen. onCreate
 * initializes the SDK, binds the camera view, creates the audio device and builds a single
 * broadcast configuration that points at both; if SDK initialization fails it returns early and
 * the later fields stay null. onResume checks camera and audio permissions and starts or resumes
 * the preview, onPause stops it, and the broadcast button toggles streaming with the shared
 * configuration. The SDK reports progress through onWZStatus and onWZError, which hand their
 * toasts to the main thread.
 */
package com.weltara.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.weltara.beta.R;
import com.wowza.gocoder.sdk.api.WowzaGoCoder;
import com.wowza.gocoder.sdk.api.broadcast.WZBroadcast;
import com.wowza.gocoder.sdk.api.broadcast.WZBroadcastConfig;
import com.wowza.gocoder.sdk.api.configuration.WZMediaConfig;
import com.wowza.gocoder.sdk.api.devices.WZAudioDevice;
import com.wowza.gocoder.sdk.api.devices.WZCameraView;
import com.wowza.gocoder.sdk.api.errors.WZStreamingError;
import com.wowza.gocoder.sdk.api.status.WZStatus;
import com.wowza.gocoder.sdk.api.status.WZStatusCallback;

public class LiveActivity extends BaseActivity implements View.OnClickListener, WZStatusCallback{
    private WowzaGoCoder goCoder;
    private WZCameraView cameraView;

    private WZAudioDevice audioDevice;
    private WZBroadcastConfig broadcastConfig;
    private WZBroadcast broadcast;

    /**
     * Starts true and is overwritten by onResume and the permission callback; onClick and the
     * preview code read it before touching the camera.
     */
    private boolean permissionsGranted = true;
    /**
     * Both entries must be granted, and request code 1 with this array is the only request
     * onRequestPermissionsResult inspects.
     */
    private String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // init signals failure by returning null rather than throwing, so the null check below
        // decides whether the rest of setup runs.
        this.goCoder = WowzaGoCoder.init(this.getApplicationContext(), "YOUR_GOCODER_LICENSE_KEY");
        if (this.goCoder == null) {
            // If initialization failed, retrieve the last error and display it
            Toast.makeText(this,
                    "GoCoder SDK error: " + WowzaGoCoder.getLastError().getErrorDescription(),
                    Toast.LENGTH_LONG).show();
            // Returning here leaves cameraView, audioDevice, broadcast and broadcastConfig null;
            // the preview code guards cameraView, and the button listener is never set, so onClick
            // cannot reach the null configuration.
            return;
        }
        // Associate the WZCameraView defined in the U/I layout with the corresponding session object
        this.cameraView = (WZCameraView) findViewById(R.id.camera_preview);

        // Create an audio device instance for capturing and broadcasting audio
        this.audioDevice = new WZAudioDevice();

        // Initialize the broadcast configuration with some default values
        // Create a broadcaster instance
        configureBroadcast();

        Button broadcastButton = (Button) findViewById(R.id.broadcast_button);
        broadcastButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runtime permissions exist only from Android M on; older versions grant them at install,
        // so the flag is simply set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsGranted = hasPermissions(this, requiredPermissions);
            if (!permissionsGranted) {
                // The request is asynchronous: this pass sees the flag as false and skips the
                // preview below, and the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, requiredPermissions, 1);
            }
        } else {
            permissionsGranted = true;
        }

        // Start the camera preview display
        if (permissionsGranted && cameraView != null) {
            // A paused preview is resumed rather than started again; otherwise a fresh preview
            // starts.
            if (cameraView.isPreviewPaused())
                cameraView.onResume();
            else
                cameraView.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop the camera preview while the activity is paused
        if (permissionsGranted && cameraView != null && cameraView.isPreviewing()) {
            // The flag check mirrors onResume, so a preview that was never started for lack of
            // permissions is not stopped.
            cameraView.stopPreview();
        }
    }

    @Override
    public void onDestroy() {
        // A broadcast still running when the screen goes ends with it.
        if (broadcast != null && broadcast.getStatus().isRunning()) {
            // Ended before super.onDestroy so the stream does not outlive the screen that owns the
            // camera view and audio device.
            broadcast.endBroadcast();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is reset to true and cleared by any denial; an empty grantResults array, as for
        // a cancelled request, leaves it true.
        permissionsGranted = true;
        switch (requestCode) {
            case 1:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                    }
                }
            break;
        }
    }

    /**
     * Returns false at the first permission not granted; an empty array yields true.
     */
    private static boolean hasPermissions(Context context, String[] permissions)
    {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onWZStatus(final WZStatus goCoderStatus) {
        // Built here and read later inside the posted Runnable, hence final.
        final StringBuffer statusMessage = new StringBuffer("Broadcast status: ");

        switch (goCoderStatus.getState()) {
            case 0:
                statusMessage.append("The broadcast is stopped");
                break;
            case 1:
                statusMessage.append("Broadcast initialization");
                break;
            case 2:
                statusMessage.append("Ready to begin streaming");
                break;
            case 3:
                statusMessage.append("Streaming is active");
                break;
            case 4:
                statusMessage.append("Broadcast shutting down");
                break;
            default:
                // Any other state posts no toast at all.
                return;
        }

        // Display the status message using the U/I thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LiveActivity.this, statusMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWZError(final WZStatus goCoderStatus) {
        // If an error is reported by the WZBroadcast instance, display the error text
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LiveActivity.this,
                        "Streaming error: " + goCoderStatus.getLastError().getErrorDescription(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates fresh broadcast and broadcastConfig objects and reads cameraView and audioDevice, so
     * onCreate must set those two first or the config would hold null sources.
     */
    private void configureBroadcast() {
        this.broadcast = new WZBroadcast();
        // Apply a 1080p frame size
        this.broadcastConfig = new WZBroadcastConfig(WZMediaConfig.FRAME_SIZE_1920x1080);

        // Host, port, application name and stream name select the server-side target, and the
        // username and password below go with them for publishing.
        this.broadcastConfig.setHostAddress("203.0.113.10");
        this.broadcastConfig.setPortNumber(1935);
        this.broadcastConfig.setApplicationName("test");
        this.broadcastConfig.setStreamName("myStream");

        this.broadcastConfig.setUsername("test");
        this.broadcastConfig.setPassword("YOUR_STREAM_PASSWORD");
        this.broadcastConfig.setVideoFrameSize(1080, 1080);

        // The camera view doubles as the video source and the audio device as the audio source for
        // the stream.
        this.broadcastConfig.setVideoBroadcaster(this.cameraView);
        this.broadcastConfig.setAudioBroadcaster(this.audioDevice);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until both permissions are granted.
        if (!permissionsGranted) return;
        // Ensure the minimum set of configuration settings have been specified necessary to
        // initiate a broadcast streaming session
        WZStreamingError configValidationError = this.broadcastConfig.validateForBroadcast();

        // Validation runs on every click, so a configuration error blocks stopping as well as
        // starting.
        if (configValidationError != null) {
            Toast.makeText(this, configValidationError.getErrorDescription(), Toast.LENGTH_LONG).show();
        } else if (this.broadcast.getStatus().isRunning()) {
            // Stop the broadcast that is currently running
            this.broadcast.endBroadcast(this);
        } else {
            // Passing this registers the activity for onWZStatus and onWZError updates about the
            // broadcast.
            this.broadcast.startBroadcast(this.broadcastConfig, this);
        }
    }
}
