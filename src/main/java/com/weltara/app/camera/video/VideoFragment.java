/*
 * Shows one playlist video as a pager page, with its thumbnail as background and a button that
 * toggles play and pause. The file path and the MediaStore id come from two argument lists at the
 * same position, so both lists must be in the same order. Starting playback clears the thumbnail,
 * and completion brings it back and resets the button tint. When the visibility hint changes while
 * the page is shown, playback pauses.
 */
package com.weltara.app.camera.video;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.weltara.beta.R;

import java.util.ArrayList;

public class VideoFragment extends Fragment{
    /**
     * Set by the adapter, then read again from the arguments in onCreateView.
     */
    int position;
    VideoView videoView;
    ImageButton playButton;
    ArrayList<String> videoPaths = new ArrayList<String>();
    ArrayList<Integer> videoIds = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.fragment_main, container, false);
        videoView = (VideoView)frameLayout.findViewById(R.id.videoPlay2);

        // Handling play button
        playButton = (ImageButton)frameLayout.findViewById(R.id.play_sub_btn);

        // fetching video list
        videoPaths = (ArrayList) getArguments().get("list");
        // MediaStore video ids in the same order as videoPaths, so an id and a path at one index
        // describe the same video.
        videoIds = (ArrayList) getArguments().get("list_Id");

        // The position comes with the arguments, so a page restored after recreation keeps it.
        position = getArguments().getInt("position");
        videoView.setVideoPath(videoPaths.get(position));

        Log.i("VideoFragment", "onCreateView: VideoFilePath="+videoPaths.get(position));

        ContentResolver crThumb = getContext().getContentResolver();
        BitmapFactory.Options options=new BitmapFactory.Options();
        // A sample size of 1 decodes the thumbnail without downscaling.
        options.inSampleSize = 1;
        // Fetches the small thumbnail for this page's video id and keeps it for both the first
        // display and the completion handler.
        Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoIds.get(position), MediaStore.Video.Thumbnails.MINI_KIND, options);


        final BitmapDrawable thumbnail =new BitmapDrawable(getResources(),curThumb);

        videoView.setBackground(thumbnail);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap while playing pauses and restores the white tint. Otherwise the background
                // is made transparent so the video frames show, focus is requested, and playback
                // starts or resumes.
                if (videoView.isPlaying())     {
                    videoView.pause();
                    playButton.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
                }
                else {
                    videoView.setBackgroundResource(android.R.color.transparent);
                    videoView.requestFocus();
                    videoView.start();
                    playButton.setColorFilter(Color.parseColor("#00ff0000"), PorterDuff.Mode.MULTIPLY);

                }
            }
        });

        // At the end of the video the thumbnail and the white tint return, so a finished page
        // looks like an unstarted one.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.setBackground(thumbnail);
                playButton.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
            }
        });

        return frameLayout;
    }

    public int getPosition() {

        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The pager calls this when a page's visibility hint changes. If the fragment is currently
     * shown, for example a page losing the hint while still on screen, playback pauses and the
     * tint resets.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible()) {
            videoView.pause();
            playButton.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
        }
    }
}
