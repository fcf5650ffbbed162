/*
 * Builds the chat popup's pager pages: position 0 is a list of chat messages, 1 an emoji grid and
 * any later one a sticker grid, each filled from a shared message repository. A tap on an item
 * closes the owning popup and then passes the entry to the item-select listener; with no listener
 * set, a tap neither closes nor reports. Each page gets the window background color and is added
 * to the container before it is returned, as the base adapter requires.
 */
package com.weltadex.juugo.ui.view.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.fonts.MessageRepository;
import com.weltadex.juugo.game.labels.TitledEntry;
import com.weltadex.juugo.game.labels.ValuedEntry;
import com.weltadex.juugo.ui.view.EmojiPagerPopup;

import java.util.List;

@SuppressLint("InflateParams")
public class ChatPagerAdapter extends BasePagerAdapter {
	
	public interface ItemSelectListener {
		
		void onMessageSelected(TitledEntry msg);
		void onEmojiSelected(ValuedEntry emoji);
	}
	
	/**
	 * Holds whichever grid page was created last, since the emoji and sticker pages both write it.
	 */
	private GridView emojiGrid;
	private ListView messageList;
	/**
	 * Static, so all instances share one repository; each constructor call loads it again and
	 * replaces the shared reference.
	 */
	private static MessageRepository messageRepository;
	private ItemSelectListener listener;
	private EmojiPagerPopup pagerPopup;

	public ChatPagerAdapter(EmojiPagerPopup pagerPopup, Context context, int[] iconResources) {
		super(context, iconResources);
		// Loaded before any page is instantiated, so each page can read its entries at once.
		messageRepository = MessageRepository.getInstance(context).load(context);
		this.pagerPopup = pagerPopup;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return createPage(container, position);
	}
	
	private View createPage(ViewGroup container, int position) {
		return position == 0 ? createMessagePage(container) :
					position == 1 ? createEmojiPage(container) :
					createStickerPage(container);
	}

	private View createStickerPage(ViewGroup container) {

		View root = LayoutInflater.from(getContext()).inflate(R.layout.anchore_pager_chat_emoji, container, false);

		this.emojiGrid = root.findViewById(R.id.gridView1);
		List<ValuedEntry> stickers = messageRepository.getStickers();
		ArrayAdapter<ValuedEntry> adapter = new EmojiGridAdapter(getContext(), stickers);
		emojiGrid.setAdapter(adapter);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismiss is called before the entry is read and reported.
				if (listener != null) {
					// close parent anchor popup upon selection
					pagerPopup.dismiss();
					// fetch actual entry
					ValuedEntry emoji =(ValuedEntry)parent.getItemAtPosition(position);
					listener.onEmojiSelected(emoji);
				}
			}
		});
		
		root.setBackgroundResource(R.color.background_window);

		// Adds the page at index 0 among the container's children before returning it.
		container.addView(root, 0);
		return root;
	}
	
	private View createMessagePage(ViewGroup container) {
		
		View root = LayoutInflater.from(getContext()).inflate(R.layout.anchore_pager_chat_msg, container, false);
		
		this.messageList = root.findViewById(R.id.listView1);
		List<TitledEntry> messages = messageRepository.getChatMessages();
		ArrayAdapter<TitledEntry> adapter = new ChatMessageAdapter(getContext(), messages);
		messageList.setAdapter(adapter);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same order as the grid pages: close the popup, then report the tapped message.
				if (listener != null) {
					// close parent anchor popup upon selection
					pagerPopup.dismiss();
					// fetch actual entry
					TitledEntry msg = (TitledEntry)parent.getItemAtPosition(position);
					listener.onMessageSelected(msg);
				}
			}
		});
		
		root.setBackgroundResource(R.color.background_window);
		
		container.addView(root, 0);
		return root;
	}

	private View createEmojiPage(ViewGroup container) {

		View root = LayoutInflater.from(getContext()).inflate(R.layout.anchore_pager_chat_emoji, container, false);

		this.emojiGrid = root.findViewById(R.id.gridView1);
		// Emoji entries hold drawable ids that the grid adapter shows as images.
		List<ValuedEntry> emojis= messageRepository.getEmojis();
		ArrayAdapter<ValuedEntry> adapter = new EmojiGridAdapter(getContext(), emojis);
		emojiGrid.setAdapter(adapter);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// close parent anchor popup upon selection
					pagerPopup.dismiss();
					// fetch actual entry
					ValuedEntry emoji =(ValuedEntry)parent.getItemAtPosition(position);
					listener.onEmojiSelected(emoji);
				}
			}
		});

		root.setBackgroundResource(R.color.background_window);

		container.addView(root, 0);
		return root;
	}

	/**
	 * May be set after pages exist, because the click handlers read the field at tap time.
	 */
	public void setItemSelectListener(ItemSelectListener listener) {
		this.listener = listener;
	}
}
