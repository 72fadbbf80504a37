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

/**
 * Previews the camera and starts or stops a GoCoder broadcast from one button, receiving the SDK's
 * status and error callbacks itself.
 */
public class StudioLiveActivity extends BaseActivity implements View.OnClickListener, WZStatusCallback{
    // The top level GoCoder API interface
    private WowzaGoCoder goCoder;

    // The GoCoder SDK camera preview display view
    private WZCameraView cameraView;

    // The GoCoder SDK audio device
    private WZAudioDevice audioDevice;

    // The GoCoder SDK broadcaster that transmits the broadcast stream
    private WZBroadcast broadcast;

    // The GoCoder SDK broadcast configuration settings
    private WZBroadcastConfig broadcastConfig;

    /**
     * Starts true, is recomputed on every onResume, and gates both the preview and the button.
     */
    private boolean permissionsGranted = true;

    private String[] requiredPermissions =
            new String[] { Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studiolive);

        // Initialize the GoCoder SDK
        goCoder = WowzaGoCoder.init(getApplicationContext(), "YOUR_GOCODER_LICENSE_KEY");
        // On init failure the method returns before any view, device or config is set and before
        // the button listener is attached, so the lifecycle methods must tolerate a null
        // cameraView.
        if (goCoder == null) {
            // If initialization failed, retrieve the last error and display it
            Toast.makeText(this,
                    "GoCoder SDK error: " + WowzaGoCoder.getLastError().getErrorDescription(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Associate the WZCameraView defined in the U/I layout with the corresponding class member
        cameraView = (WZCameraView) findViewById(R.id.camera_preview);

        // Create an audio device instance for capturing and broadcasting audio
        audioDevice = new WZAudioDevice();

        // Create a broadcaster instance
        setupBroadcast();


        // Set up the start/stop button
        Button broadcastButton = (Button)findViewById(R.id.broadcast_button);
        broadcastButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runtime permissions exist only from API 23; earlier versions grant them at install, so
        // the flag is forced true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the required permissions have been granted
            permissionsGranted = hasPermissions(this, requiredPermissions);

            if (!permissionsGranted) {
                // Request code 1 must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, requiredPermissions,
                        1);
            }
        } else {
            permissionsGranted = true;
        }

        // Start the camera preview display
        if (permissionsGranted && cameraView != null) {
            // A paused preview is resumed rather than started again.
            if (cameraView.isPreviewPaused())
                cameraView.onResume();
            else
                cameraView.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop the camera preview
        if (permissionsGranted && cameraView != null && cameraView.isPreviewing())
            cameraView.stopPreview();
    }

    @Override
    public void onDestroy() {
        // A broadcast still running when the screen goes ends with it.
        if (broadcast != null && broadcast.getStatus().isRunning()) {
            broadcast.endBroadcast();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Assumes granted, then any single denial clears the flag; onResume rechecks with
        // hasPermissions anyway.
        permissionsGranted = true;

        switch (requestCode) {
            case 1: {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED)
                        permissionsGranted = false;
                }
            }
        }
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onWZStatus(final WZStatus goCoderStatus) {

        // A successful status transition has been reported by the GoCoder SDK
        final StringBuffer statusMessage = new StringBuffer("Broadcast status: ");

        // Only states 0 to 4 are shown; any other state returns without a Toast.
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
                return;
        }

        // Display the status message
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StudioLiveActivity.this, statusMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWZError(final WZStatus goCoderStatus) {

        // If an error is reported by the GoCoder SDK, display a message
        // containing the error details using a Toast notification
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StudioLiveActivity.this, "Streaming error: " + goCoderStatus.getLastError().getErrorDescription(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must run after cameraView and audioDevice are assigned, because the config takes them as its
     * video and audio sources.
     */
    private void setupBroadcast() {
        // Create a broadcaster instance
        this.broadcast = new WZBroadcast();

        // Create a new streaming broadcast configuration instance
        this.broadcastConfig = new WZBroadcastConfig(WZMediaConfig.FRAME_SIZE_1920x1080);
        // Provide the required settings shown using the set() methods below
        this.broadcastConfig.setHostAddress("203.0.113.10");  // The IP address or DNS to the streaming host
        this.broadcastConfig.setPortNumber(1935);               // The streaming host port
        this.broadcastConfig.setApplicationName("test");    // The application name/broadcast group identifier
        this.broadcastConfig.setStreamName("myStream");         // The stream name (unique broadcast Identifier within the application)
        this.broadcastConfig.setUsername("test");           // The username for the application on the streaming host (if required)
        this.broadcastConfig.setPassword("YOUR_STREAM_PASSWORD");           // The password for the application on the streaming host (if required)

        // Designate the camera preview as the video source
        this.broadcastConfig.setVideoBroadcaster(this.cameraView);

        // Designate the audio device as the audio broadcaster
        this.broadcastConfig.setAudioBroadcaster(this.audioDevice);
    }

    @Override
    public void onClick(View v) {

        // Clicks do nothing until camera and audio permissions are granted.
        if (!permissionsGranted) return;

        // Ensure the minimum set of configuration settings have been specified necessary to
        // initiate a broadcast streaming session
        WZStreamingError configValidationError = broadcastConfig.validateForBroadcast();

        // A config that fails validation only shows its error; otherwise the button toggles,
        // ending a running broadcast or starting a new one.
        if (configValidationError != null) {
            Toast.makeText(this, configValidationError.getErrorDescription(), Toast.LENGTH_LONG).show();
        } else if (this.broadcast.getStatus().isRunning()) {
            // Stop the broadcast that is currently running
            this.broadcast.endBroadcast(this);
        } else {
            // Start streaming
            this.broadcast.startBroadcast(this.broadcastConfig, this);
        }

    }
}
