/*
 * Anchored popup that shows either a line of text or one emoji image; each show method sets the
 * other view to GONE so the popup sizes to the shown one.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.juugo.R;

public class ChatMessagePopup extends AnchorPopup {
	
	private TextView textView;
	private ImageView emojiView;

	public ChatMessagePopup(Context context, int layout) {
		super(context, layout);
		
		// The layout must contain text and emoji views, looked up once after the base constructor
		// inflates it.
		textView = contentView.findViewById(R.id.text);
		emojiView = contentView.findViewById(R.id.emoji);
	}

	public ChatMessagePopup(Context context) {
		this(context, R.layout.anchore_chat_msg);
	}
	
	public void showText(String text) {
		emojiView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}
	
	public void showEmoji(int id) {
		textView.setVisibility(View.GONE);
		emojiView.setVisibility(View.VISIBLE);
		emojiView.setImageResource(id);		
	}

}
