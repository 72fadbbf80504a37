/*
 * Records clips of up to one minute from the front or back camera into a square preview frame,
 * saving each one as an MP4 under saveDir and passing gallery selections back to the caller.
 * onCreate sizes the SurfaceView and registers this activity for its surface callbacks.
 * surfaceCreated opens the camera chosen by cameraId, and surfaceChanged picks the preview and
 * 1920x1080 recording sizes before starting the preview. The record, pause and delete buttons move
 * recordState among STOP, START and PAUSE. Two background threads loop only while recordState is
 * START, posting the blinking dot and the one-second counter to the UI thread. surfaceDestroyed
 * ends any running clip before the camera is released.
 */
package com.weltara.app.camera.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltara.app.camera.common.Config;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivityV30v1 extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Screen states. STOP covers both idle and a finished clip, START means the recorder is
     * running, and PAUSE is reached only on API 24 and above.
     */
    public enum recStat {
        STOP, START, PAUSE
    };

    // View
    TextView recordingCountdownText;
    TextView recordingLabel;
    TextView reTimeText;

    Button recButton;
    Button pauseButton;

    /**
     * Progress is set to elapsedSeconds on each timer tick, and resetUi disables the bar so the
     * user cannot drag it.
     */
    AppCompatSeekBar recordBar;
    TextView videoCheckLabel;

    Button videoButton;
    Button albumButton;

    Button cameraChangeButton;
    Button deleteButton;
    Button nextButton;

    FrameLayout cameraLayout;
    private SurfaceView cameraView;
    private SurfaceHolder surfaceHolder;

    private Camera camera;
    private MediaRecorder mediaRecorder;

    // Device infomation
    boolean previewSquare = false;
    boolean videoSquare = false;

    List<Camera.Size> previewSizes=null;

    // Flag
    private int cameraId;
    /**
     * Written on the UI thread and polled by the blink and timer threads, which leave their loops
     * once it is no longer START.
     */
    private recStat recordState;
    /**
     * Counts timer ticks and is changed only inside posted runnables, so the UI thread owns it. A
     * pause keeps the value, so a resumed clip counts on from where it stopped.
     */
    int elapsedSeconds;
    int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Set by generateFileName each time recording starts; recorderStop and the delete dialog
     * rebuild the clip path from it.
     */
    private String fileName = null;
    private String saveDir = "/sdcard/Weltara";

    /**
     * Both handlers are created inside the start methods, which run on the UI thread, so the
     * runnables they post run on the main looper.
     */
    private Handler uiHandler = null;
    private Handler timerHandler = null;

    private Thread blinkThread = null;
    private Thread timerThread = null;


    // Selected Video Size
    private int recordHeight = 0;
    /**
     * While width and height are both still 0, no 1920x1080 size has been matched, and
     * recorderStart refuses to record.
     */
    private int recordWidth = 0;

    // Cancel 시 toast(삭제 완료 메시즈) show/hide
    private boolean suppressDeleteToast = false;

    // Target Video Size
    private int targetWidth = 1920;
    /**
     * Gives the 16:9 ratio, about 1.778, that is used both for the preview ratio match and for the
     * exact recording size match.
     */
    private int targetHeight = 1080;

    // cameraView 준비
    boolean cameraReady = false;


    /**
     * nextButton is found here before bindViews runs, because resetUi inside bindViews already
     * sets its visibility. The surface callback is registered last, so camera callbacks arrive
     * only after all views are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // 세로 화면 고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_main_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        videoCheckLabel = (TextView) findViewById(R.id.video_check);
        nextButton = (Button)findViewById(R.id.next_btn);
        nextButton.setText(TSLocaleString.getNext());
        videoCheckLabel.setText(TSLocaleString.getVideoRecording());
        nextButton.setVisibility(View.INVISIBLE);
        // Opens the gallery; the clips chosen there come back through onActivityResult.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivityV30v1.this, GalleryActivity.class);
                startActivityForResult(intent, Config.ACTIVITY_CODE_GALLERY);
            }
        });

        // The back camera is the default; btnCameraChange flips this value between the two
        // facings.
        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The directory must exist before recorderStart points the recorder's output file into it.
        ensureSaveDir();
        bindViews();

        sizeCameraView();
        setupSurfaceHolder();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * resetUi runs last because it touches most of the views found above.
     */
    private void bindViews() {
        recordingCountdownText = (TextView) findViewById(R.id.txtRecordingCd3);
        recordingLabel = (TextView) findViewById(R.id.txtRecording3);
        reTimeText = (TextView) findViewById(R.id.txtReTime3);

        recButton = (Button) findViewById(R.id.btnRec3);
        pauseButton = (Button) findViewById(R.id.btnPause3);


        recordBar = (AppCompatSeekBar) findViewById(R.id.recordBar3);

        cameraChangeButton = (Button) findViewById(R.id.btnCameraCh3);
        deleteButton = (Button) findViewById(R.id.btnDel3);

        videoButton = (Button) findViewById(R.id.bottombtn1);
        albumButton = (Button) findViewById(R.id.bottombtn2);

        videoButton.setText(TSLocaleString.getVideo());
        albumButton.setText(TSLocaleString.getAlbum());

        cameraLayout = (FrameLayout) findViewById(R.id.cameraLayout3);


        resetUi();

    }


    /**
     * Returns the screen to idle: recording-only controls are hidden, the state is STOP and the
     * counter is 0.
     */
    private void resetUi() {
        videoButton.setVisibility(View.VISIBLE);
        albumButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        recordBar.setEnabled(false);
        nextButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        // Passing START selects the round record icon; see updateLabels for how the third argument
        // picks the icon.
        updateLabels("", "", recStat.START);
        reTimeText.setText("");
        recordState = recStat.STOP;
        elapsedSeconds = 0;
        recordBar.setProgress(elapsedSeconds);
    }

    /**
     * Makes the view square at the full screen width; a 1080-pixel-wide screen gives 1080x1080.
     * The params object is edited in place and takes effect at the next layout pass.
     */
    private void sizeCameraView() {
        cameraView = (SurfaceView) findViewById(R.id.camera3view);
        ViewGroup.LayoutParams vps = cameraView.getLayoutParams();
        vps.width = getResources()
                .getDisplayMetrics().widthPixels;
        vps.height = vps.width;
    }

    /**
     * Registers this activity to receive the surface created, changed and destroyed callbacks.
     */
    private void setupSurfaceHolder() {
        surfaceHolder = cameraView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    /**
     * Allowed only in STOP. Hiding the SurfaceView destroys its surface, so surfaceDestroyed
     * releases the current camera. Showing it again creates a new surface, and surfaceCreated then
     * opens the camera with the new id.
     */
    public void btnCameraChange(View v) {
       if(recordState ==recStat.STOP) {
           cameraReady =false;
           cameraView.setVisibility(View.GONE);
           if(cameraId==Camera.CameraInfo.CAMERA_FACING_FRONT) {
               cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
           } else {
               cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
           }

           // surface를 다시 만들어 선택한 카메라로 preview를 연다
           setupSurfaceHolder();
           cameraView.setVisibility(View.VISIBLE);
       }
    }


    /**
     * Acts by state: STOP starts a new clip, START stops the clip once the minimum time has
     * passed, and PAUSE resumes the same recording.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void btnCameraRecord(View v) {
        // 녹화 처음 시작 버튼
        if (recordState == recStat.STOP) {
            videoButton.setVisibility(View.INVISIBLE);
            albumButton.setVisibility(View.INVISIBLE);
            System.out.println("카메라 녹화버튼");
            nextButton.setVisibility(View.GONE);
            cameraChangeButton.setVisibility(View.GONE);
            // The state must be START before the threads start, because each thread's loop exits
            // as soon as the state is anything else.
            recordState = recStat.START;
            recordBar.setProgress(0);
            pauseButton.setVisibility(View.VISIBLE);
            reTimeText.setText("00:00");
            updateLabels("● ", TSLocaleString.getVideoRecording(), recStat.STOP);
            startBlinkThread();
            elapsedSeconds = 0;
            // This call can leave mediaRecorder null, which is checked next; the timer starts only
            // after a recorder is running.
            recorderStart();
            // Without a recorder (no Full HD size, or prepare failed) the screen goes back to idle.
            if (mediaRecorder == null) {
                if (blinkThread != null) {
                    blinkThread.interrupt();
                    blinkThread = null;
                }
                resetUi();
                cameraChangeButton.setVisibility(View.VISIBLE);
                return;
            }
            startTimerThread();
        }
        // 녹화 완료 버튼
        else if(recordState == recStat.START) {

            // 녹화 최소시간(3초) 체크
            if(elapsedSeconds>3) {
                System.out.println("카메라 녹화 정지버튼");
                nextButton.setVisibility(View.VISIBLE);
                cameraChangeButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                updateLabels("▷ ", "Play Time", recStat.START);
                if (blinkThread != null) {
                    blinkThread.interrupt();
                    blinkThread = null;
                }
                if (timerThread != null) {
                    timerThread.interrupt();
                    timerThread = null;
                }
                // The state is set to STOP before the recorder stops, so the interrupted threads
                // see it and leave their loops.
                recordState = recStat.STOP;
                recorderStop();
            }
            else {
                Toast.makeText(getApplicationContext(), TSLocaleString.getVideoMinSeconds(), Toast.LENGTH_SHORT).show();
            }

        }
        else if (recordState == recStat.PAUSE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                System.out.println("카메라 재 녹화버튼");
                nextButton.setVisibility(View.GONE);
                cameraChangeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                updateLabels("● ", TSLocaleString.getVideoRecording(), recStat.STOP);
                startBlinkThread();
                recordState = recStat.START;
                // The recorder continues writing to the same file, and elapsedSeconds counts on
                // from its paused value.
                mediaRecorder.resume();
                startTimerThread();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Yes deletes the clip whose path is
     * rebuilt from saveDir and fileName and then resets the screen; No only closes the dialog.
     */
    public void btnDelClk(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(TSLocaleString.getVideoEditDelete() + "\n" + TSLocaleString.getVideoEditDeleteConfirm()))

                .setCancelable(false)
                .setPositiveButton(TSLocaleString.getYes(),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        File f = new File(saveDir + "/" + fileName + ".mp4");
                        deleteFile(f);
                        resetUi();
                    }
                })
                .setNegativeButton(TSLocaleString.getNo(),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The media scan is broadcast whether or not anything was deleted, so the system's media index
     * catches up with the file's current state.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            if (file.delete()) {
                if(!suppressDeleteToast) {
                    Toast.makeText(getApplicationContext(), TSLocaleString.getDelete(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The path broadcast to the scanner is rebuilt from fileName rather than taken from the
        // file argument.
        String fname = saveDir + "/" + fileName + ".mp4";
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .parse("file://" + fname)));
    }

    /**
     * Toggles the dot every 500 ms. The sleeping happens on the worker thread, and the visibility
     * change is posted to the UI thread.
     */
    private void startBlinkThread() {
        uiHandler = new Handler();
        blinkThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // An interrupt only cuts the sleep short: the loop still posts one more toggle and
                // exits only when recordState has left START.
                while (recordState == recStat.START) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recordingCountdownText.getVisibility() == View.VISIBLE) {
                                recordingCountdownText.setVisibility(View.INVISIBLE);
                                // A toggle that runs after the state has become STOP leaves the
                                // dot visible.
                                if (recordState == recStat.STOP) {
                                    recordingCountdownText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                recordingCountdownText.setVisibility(View.VISIBLE);
                            }
                        }

                    });
                }

            }
        });
        blinkThread.start();
    }

    /**
     * Each second, posts one tick that shows the count as mm:ss out of one minute; a value of 42
     * shows "00:42 / 01:00". Once the count reaches 60, the tick ends the clip the same way the
     * stop button does.
     */
    private void startTimerThread() {
        timerHandler = new Handler();
        timerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (recordState == recStat.START) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (elapsedSeconds < 60) {
                                // The state is checked again inside the post, because a pause or
                                // stop can happen between posting and running, and a stale tick
                                // must not advance the count.
                                if (recordState == recStat.START) {
                                    recordBar.setProgress(elapsedSeconds);
                                    reTimeText.setText(String.format("%02d:%02d",
                                            elapsedSeconds / 60, elapsedSeconds % 60) + " / 01:00");
                                    elapsedSeconds += 1;

                                }
                            } else {
                                // This automatic stop sets the counter back to 0, which the manual
                                // stop path does not do.
                                elapsedSeconds = 0;
                                deleteButton.setVisibility(View.VISIBLE);
                                cameraChangeButton.setVisibility(View.VISIBLE);
                                pauseButton.setVisibility(View.GONE);
                                nextButton.setVisibility(View.VISIBLE);
                                reTimeText.setText("");
                                updateLabels("▷ ", TSLocaleString.getVidePlayTime(), recStat.START);
                                if (blinkThread != null) {
                                    blinkThread.interrupt();
                                    blinkThread = null;
                                }
                                if (timerThread != null) {
                                    timerThread.interrupt();
                                    timerThread = null;
                                }
                                recordState = recStat.STOP;
                                recorderStop();
                            }
                        }
                    });
                }
            }
        });
        timerThread.start();
    }

    /**
     * Acts only in START. On API 24 and above it stops both threads, hides the dot and pauses the
     * recorder, leaving the state at PAUSE for the record button to resume.
     */
    public void btnCameraPause(View v) {
        System.out.println("카메라 일시정지버튼");

        if (recordState == recStat.START) {
            // Below API 24 the recorder cannot pause: recorderPause says so and recording goes on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                recorderPause();
                return;
            }

            if (blinkThread != null) {
                blinkThread.interrupt();
                blinkThread = null;
            }
            if (timerThread != null) {
                timerThread.interrupt();
                timerThread = null;
            }

            // The blink thread may have stopped with the dot showing, so the dot is hidden here
            // explicitly.
            if(recordingCountdownText.getVisibility() == View.VISIBLE) {
                recordingCountdownText.setVisibility(View.INVISIBLE);
            }
            recordState = recStat.PAUSE;
            pauseButton.setVisibility(View.GONE);
            updateLabels("○ ", TSLocaleString.getPause(), recStat.START);
            recorderPause();
        }
    }

    /**
     * Opens the gallery in the same way as the next button; its result also comes back through
     * onActivityResult.
     */
    public void btnMGallery(View view) {
        Intent next = new Intent(this, GalleryActivity.class);
        startActivityForResult(next, Config.ACTIVITY_CODE_GALLERY);
    }

    public void btnMCamera(View view) {
    }

    /**
     * The third argument chooses only the icon on the record button. STOP shows the stop icon,
     * which callers pass while recording so the button reads as a stop control; any other value
     * shows the record icon.
     */
    private void updateLabels(String countdownLabel, String msgLabel, recStat record) {
        recordingCountdownText.setText(countdownLabel);
        recordingLabel.setText(msgLabel);
        if (record.equals(recStat.STOP)) {
            recButton.setBackgroundResource(R.drawable.baseline_stop_white_48);
        } else {
            recButton.setBackgroundResource(R.drawable.baseline_adjust_white_48);
        }
    }

    /**
     * Opens the selected camera on the new surface and rotates its preview 90 degrees to match the
     * locked portrait orientation. An IOException from binding the preview is ignored here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surface Create");
        try {
            camera = android.hardware.Camera.open(cameraId);
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
        } catch (IOException e) {
        }
    }

    /**
     * Returns the chosen paths under the key "WeltaraVideoList" with RESULT_OK and closes this
     * screen.
     */
    public void setResultActivity(ArrayList<String> list) {
        Intent intent = new Intent();
        intent.putExtra("WeltaraVideoList",list);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Only successful gallery results are passed on; they are read with the same extras key that
     * setResultActivity writes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == Config.ACTIVITY_CODE_GALLERY && resultCode == RESULT_OK) {
            ArrayList<String> resultList;
            Bundle extras = intent.getExtras();
            resultList = (ArrayList<String>) extras.getSerializable("WeltaraVideoList");
            Log.d("닝닝니ㅣ",""+resultList);
            setResultActivity(resultList);
        }
    }

    /**
     * Configures the open camera in this order: the preview size, then the view and frame sizes,
     * then the recording size and focus mode, and finally applies the parameters and starts the
     * preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {



        System.out.println("surface change");
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> listPreviewSize = parameters.getSupportedPreviewSizes();

        List<Camera.Size> listRecordingSize = parameters.getSupportedVideoSizes();
        // null: the camera records at its preview sizes.
        if (listRecordingSize == null) {
            listRecordingSize = listPreviewSize;
        }
        parameters.getPreferredPreviewSizeForVideo();

        // 화면비가 맞는 첫 번째 카메라 프리뷰 사이즈 선택 (가로*세로 구분 없음)
        float targetRatio = (float) targetWidth / targetHeight;

        // Each ratio is taken as the long side over the short side, so orientation does not
        // matter. For example, 1280x720 gives the same float as 1920/1080 and is chosen. The first
        // equal size wins; if no size matches, the camera's current preview size is kept.
        for(Camera.Size size : listPreviewSize){

            float ratio;

            if(size.width>size.height){
                ratio = (float) size.width / size.height;
            }else{
                ratio = (float) size.height / size.width;
            }

            if( targetRatio==ratio){
                parameters.setPreviewSize(size.width,size.height);
                break;
            }

        }

        // 비디오 프리뷰 맞춥형 화면비 자동 선택
        ViewGroup.LayoutParams vp = cameraView.getLayoutParams();
        ViewGroup.LayoutParams vp2 = cameraLayout.getLayoutParams();

        // 카메라별 Prview 사이즈 다른 관계로
        // 해당 카메라가 선택한 화면비와 맞다면, 그걸 선택하고
        // 해당 카메라가 선택한 화면비와 안맞다면 자체계산 합니다.
        int rheight = parameters.getPreviewSize().height;
        int rwidth = parameters.getPreviewSize().width;

        System.out.println("getPreviewSize height : "+parameters.getPreviewSize().height);
        System.out.println("getPreviewSize width : "+parameters.getPreviewSize().width);


        // Computed as the long side over the short side of the view; it stays 0 when the view is
        // square, as it is after sizeCameraView.
        float viewRatio=0;
        if( vp.height > vp.width ) {
            viewRatio = (float) vp.height / vp.width;
        }else if(vp.width > vp.height){
            viewRatio = (float) vp.width / vp.height;
        }

        System.out.println("vp : vp.height="+vp.height+" vp.width="+vp.width);
        System.out.println("rheight="+rheight+" rwidth="+rwidth);

        // With a 1080x1080 view and a 1920x1080 preview, the view is stretched to 1080x1920 and
        // the frame becomes 1080x1080. Once stretched, the view's ratio equals targetRatio, so
        // later calls skip this block.
        if(targetRatio != viewRatio  ){
            if(rheight > rwidth) { // 세로일때

                vp.width = (int)(vp.height * ((float) rheight/rwidth));

            } else if(rheight < rwidth){ // 가로일때

                vp.height = (int)(vp.width * ((float) rwidth/rheight));


            }
            cameraView.setLayoutParams(vp);

            // 카메라 레이아웃을 정사각형으로 조절
            if(vp.width < vp.height) {
                vp2.width = vp.width;
                vp2.height = vp2.width;
            }
            else {
                vp2.width = vp.height;
                vp2.height = vp2.width;
            }
            System.out.println("- Vp");
            System.out.println("Vp.width = "+vp.width+ "Vp.height = "+vp.height);
            System.out.println("- Vp2");
            System.out.println("Vp2.width = "+vp2.width+ "Vp2.height = "+vp2.height);
            // Shifts the view by half of its overflow; in the example above, (1920 - 1080) / 2 =
            // 420 pixels.
            cameraView.animate().translationY((vp.height - vp2.height) / 2).withLayer();
            cameraView.animate().setDuration(0);

            cameraLayout.setLayoutParams(vp2);
        }

        // Looks for an exact 1920x1080 size in either orientation. A portrait 1080x1920 entry
        // stores width 1080 and height 1920. If nothing matches, the earlier values stay, starting
        // at 0.
        for(Camera.Size size : listRecordingSize){
            System.out.println("aaaa");
            System.out.println(size.height+" * "+size.width);
            if(size.width>size.height){
                if(size.width==targetWidth){
                    if(size.height==targetHeight){
                        System.out.println("들어옴!!!");
                        recordHeight = targetHeight;
                        recordWidth = targetWidth;
                    }
                }
            }else{
                if(size.width==targetHeight){
                    if(size.height==targetWidth){
                        recordHeight = targetWidth;
                        recordWidth = targetHeight;
                    }
                }
            }
        }

        // Continuous video focus is used only when the camera lists it as supported.
        List<String> FocusModes = parameters.getSupportedFocusModes();
        if (FocusModes
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // The parameters are applied once, after all the choices above, and before the preview
        // starts.
        camera.setParameters(parameters);

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.out.println("surface Destory");
        // The recorder is stopped before the camera is released because it is using that camera.
        // The clip ends here as with the stop button, so the screen shows it when the app returns.
        if ((recordState == recStat.START) || (recordState == recStat.PAUSE)) {
            recordState = recStat.STOP;
            recorderStop();
            nextButton.setVisibility(View.VISIBLE);
            cameraChangeButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            updateLabels("▷ ", TSLocaleString.getVidePlayTime(), recStat.START);
        }
        releaseCamera();
    }

    /**
     * Shows a toast and creates no recorder when no 1920x1080 size was found. The setters follow
     * MediaRecorder's required order: sources first, then the output format, then the output file,
     * size and encoders, and prepare before start.
     */
    public void recorderStart() {

        if( recordHeight == 0 && recordWidth == 0 ){
            Toast.makeText(getApplicationContext(), TSLocaleString.getNotSupportedResolution(), Toast.LENGTH_SHORT).show();
        }else{
            mediaRecorder = new MediaRecorder();
            // The hints match the portrait display: 270 degrees for the front camera and 90 for
            // the back.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mediaRecorder.setOrientationHint(270);
            } else if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                mediaRecorder.setOrientationHint(90);
            }
            try {
                // The camera must be unlocked before MediaRecorder can take it over through
                // setCamera.
                camera.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // generateFileName also stores fileName, which recorderStop and the delete dialog use
            // later.
            mediaRecorder.setOutputFile(saveDir + "/" + generateFileName()
                    + ".mp4");
            mediaRecorder.setVideoSize(recordWidth, recordHeight);
            System.out.println("preview square status : "+previewSquare);
            System.out.println("video square stauts : "+videoSquare);
            System.out.println("record Width : "+recordWidth);
            System.out.println("record Height : "+recordHeight);
            // The frame rate is taken from the device's high-quality camcorder profile, not from
            // the chosen camera.
            mediaRecorder.setVideoFrameRate(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameRate);
            mediaRecorder.setVideoEncodingBitRate(4194304); // 4194304 bit/s == 4 Mbps
            System.out.println("record bitrate : 4194304");
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception e) {
                // If prepare or start fails, the recorder is released and set to null;
                // btnCameraRecord checks for null and returns the screen to idle.
                mediaRecorder.release();
                mediaRecorder = null;
                Toast.makeText(getApplicationContext(), TSLocaleString.getErrorResolution(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void recorderStop() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any frame was written: there is no clip to keep.
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // The clip path is broadcast to the media scanner even when no recorder was running.
        String fname = saveDir + "/" + fileName + ".mp4";
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .parse("file://" + fname)));
    }

    /**
     * Pauses the recorder on API 24 and above; on older versions it only shows a toast and
     * recording continues.
     */
    public void recorderPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.pause();
            }
        } else {
            Toast.makeText(getApplicationContext(), TSLocaleString.getNotSupportedAos(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates saveDir, including any missing parent folders, if it does not exist yet.
     */
    private void ensureSaveDir() {
        File folder = new File(saveDir);

        if (!folder.exists()) {
            System.out.println("폴더 생성 완료");
            folder.mkdirs();
        }
    }

    /**
     * Produces "tr" followed by 12 digits running from the two-digit year to the seconds, so the
     * name changes at most once per second.
     */
    private String generateFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss",
                Locale.KOREA);
        Date currentTime = new Date();
        String mTime = formatter.format(currentTime);
        fileName = "tr" + mTime;
        return fileName;
    }

    /**
     * The null check and the reset to null make repeated calls harmless. The preview is stopped
     * and its callback cleared before the camera is released.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }
}
