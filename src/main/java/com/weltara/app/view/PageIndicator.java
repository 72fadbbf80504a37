/*
 * Contract for a pager indicator: it listens to page changes, binds to a ViewPager, refreshes,
 * jumps to pages, and forwards page events.
 */
package com.weltara.app.view;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageIndicator extends OnPageChangeListener {
	public void setViewPager(ViewPager view);

	public void setViewPager(ViewPager view, int initialPosition);

	public void notifyDataSetChanged();

	public void setCurrentItem(int item);

	public void setOnPageChangeListener(OnPageChangeListener listener);
}
