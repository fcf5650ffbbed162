/*
 * List adapter that shows each chat entry's title in a row inflated from the pager message-item
 * layout.
 */
package com.weltadex.juugo.ui.view.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.labels.TitledEntry;

import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<TitledEntry> {

	public ChatMessageAdapter(Context context, List<TitledEntry> objects) {
		super(context, android.R.layout.simple_list_item_1, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view = LayoutInflater.from(getContext()).inflate(
						R.layout.anchore_pager_chat_msg_item, parent, false);
		TextView textView = view.findViewById(R.id.name);
		textView.setText(getItem(position).getTitle());
		return view;
	}
}
