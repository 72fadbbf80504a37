/*
 * Shows one pager page. newInstance stores the WorkInfo in the arguments bundle, and onCreate
 * reads it back. onCreateView then builds a MediaView tagged with it, applies its crop and starts
 * the thumbnail load, and onDestroy hands the view to releasePlayer. onCreate calls getArguments()
 * without a null check, so the fragment should come from newInstance.
 */
package com.weltara.app.camera.editor.pager;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltara.app.camera.editor.player.MediaView;

public final class PagerFragment extends Fragment {
    private static final String TAG = PagerFragment.class.getCanonicalName();

    public static final String PAGER_ITEM = "__PAGER_ITEM__";

    private WorkInfo workInfo;
    MediaView mediaView;

    private boolean ready = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PAGER_ITEM is the only key written by newInstance, and this read expects it there.
        workInfo = (WorkInfo)getArguments().getSerializable(PAGER_ITEM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mediaView = new MediaView(getContext());
        // The tag must be set before setCropInfo, which writes the crop back through the tag's
        // WorkInfo and would fail on a missing tag.
        mediaView.setTag(workInfo);
        mediaView.setCropInfo(workInfo.getCropInfo());
        mediaView.loadThumbnail(workInfo.getFilePath());

        return mediaView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mediaView stays null when onCreateView never ran, for example if the fragment was
        // destroyed before its view was made.
        if (mediaView != null) {
            mediaView.releasePlayer();
        }
    }

    public static PagerFragment newInstance(@NonNull WorkInfo pagerItem) {
        PagerFragment fragment = new PagerFragment();

        Bundle args = new Bundle();
        args.putSerializable(PAGER_ITEM, pagerItem);

        fragment.setArguments(args);
        return fragment;
    }
}
