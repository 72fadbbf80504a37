/*
 * Wraps each file path given to the constructor in a WorkInfo and serves one PagerFragment per
 * entry to a fragment state pager. The list order is the page order, and removeAt drops a page and
 * refreshes the pager.
 */
package com.weltara.app.camera.editor.pager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = PagerAdapter.class.getCanonicalName();

    private List<WorkInfo> workInfos;

    @Override
    public Fragment getItem(int position) {
        return PagerFragment.newInstance(getPagerItem(position));
    }

    /**
     * Returning POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged,
     * so after removeAt the pages are recreated from the shortened list.
     */
    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }

    public WorkInfo getPagerItem(int position) {
        return workInfos.get(position);
    }

    @Override
    public int getCount() {
        return workInfos.size();
    }

    /**
     * ArrayList.remove throws IndexOutOfBoundsException when position is outside 0 to
     * getCount()-1.
     */
    public void removeAt(int position) {
        workInfos.remove(position);
        notifyDataSetChanged();
    }

    public PagerAdapter(FragmentManager fm, @NonNull List<String> filePaths) {
        super(fm);
        // Duplicate paths give separate entries, and an empty path throws from the WorkInfo
        // constructor.
        this.workInfos = new ArrayList<>(filePaths.size());

        for (String filePath : filePaths) {
            this.workInfos.add(new WorkInfo(filePath));
        }
    }
}
