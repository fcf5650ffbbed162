/*
 * Focusable anchored popup holding a tabbed pager of chat messages and emojis, one tab per icon,
 * with a tab strip bound to it. Selections go from the pager adapter's listener to this popup's
 * SelectionListener, and the adapter closes the popup before reporting.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.weltadex.juugo.R;
import com.weltadex.juugo.game.labels.TitledEntry;
import com.weltadex.juugo.game.labels.ValuedEntry;
import com.weltadex.juugo.ui.view.pager.ChatPagerAdapter;

public class EmojiPagerPopup extends AnchorPopup {
	
	public interface SelectionListener {
		
		void onMessageSelected(TitledEntry msg);
		void onEmojiSelected(ValuedEntry emoji);
	}
	
	private ViewPager viewPager;
	private final int[] iconIds = new int[]{ R.drawable.ic_chat_msg, R.drawable.ic_emoji };
	private PagerSlidingTabStrip tabStrip;
	private ChatPagerAdapter pagerAdapter;
	private SelectionListener listener;

	public EmojiPagerPopup(Context context, int layoutId) {
		
		super(context, layoutId);
		// Set directly so the popup takes focus and closes on back; the float animation is turned
		// off in favour of a window animation style.
		this.focusable = true;
		this.animate = false;
		// showBelow is still false here, so the bottom-to-top fade style is chosen.
		applyAnimationStyle(true);
		
		viewPager = contentView.findViewById(R.id.pager);
		pagerAdapter = new ChatPagerAdapter(this, context, iconIds);
		viewPager.setAdapter(pagerAdapter);
		// A limit equal to the page count keeps every page alive while swiping.
		viewPager.setOffscreenPageLimit(iconIds.length);
		
		tabStrip = contentView.findViewById(R.id.tabs);
	    tabStrip.setViewPager(viewPager);
	    
	    pagerAdapter.setItemSelectListener(new ChatPagerAdapter.ItemSelectListener() {
			
			@Override
			public void onMessageSelected(TitledEntry msg) {
				// With no listener set, a selection is dropped.
				if (listener != null)
					listener.onMessageSelected(msg);
			}
			
			@Override
			public void onEmojiSelected(ValuedEntry emoji) {
				if (listener != null)
					listener.onEmojiSelected(emoji);
			}
		});
	}

	public EmojiPagerPopup(Context context) {
		this(context, R.layout.anchore_pager);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

}
