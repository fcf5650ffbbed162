/*
 * Pager adapter base whose page count and tab icons both come from one array of icon resources, as
 * PagerSlidingTabStrip reads them. Subclasses must add each page view to the container and return
 * that same view, since removal and matching treat the returned object as the view.
 */
package com.weltadex.juugo.ui.view.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

public abstract class BasePagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
	
	private Context context;
	private int[] iconIds;

	public BasePagerAdapter(Context context, int[] iconResources) {
		super();
		this.context = context;
		this.iconIds = iconResources;
	}
	
	@Override
	public int getCount() {
		return iconIds.length;
	}

	@Override
	public int getPageIconResId(int position) {
		return iconIds[position];
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
	
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    public Context getContext() {
    	return context;
    }
}
