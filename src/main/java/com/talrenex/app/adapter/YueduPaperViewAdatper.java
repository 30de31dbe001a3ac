/*
 * Shows a caller-owned list of prebuilt pages in a ViewPager, adding a page's view to the
 * container when the pager asks for it and removing it when the pager drops it. Each page's view
 * is its own key, which lets getItemPosition find where a page now sits after the caller rebuilds
 * the list.
 */
package com.talrenex.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over Main's column pages. It reads the caller's list; the caller notifies it when
 * the list changes.
 */
public class YueduPaperViewAdatper extends PagerAdapter {

	private ArrayList<View> views;

	public YueduPaperViewAdatper(Context context, ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		// The list's own view is added, so that view must not already belong to another parent.
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** Pages no longer in the list are dropped when the list is rebuilt and notified. */
	@Override
	public int getItemPosition(Object object) {
		int i = views.indexOf(object);
		// A page still present is reported at its current index, so a reordered page is moved
		// rather than dropped.
		return i < 0 ? POSITION_NONE : i;
	}
}
