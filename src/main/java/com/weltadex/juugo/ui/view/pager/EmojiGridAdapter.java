/*
 * Grid adapter that shows each entry's value as an image resource, reusing recycled cells through
 * a view holder kept in the cell's tag.
 */
package com.weltadex.juugo.ui.view.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.labels.ValuedEntry;

import java.util.List;

@SuppressLint("InflateParams")
public class EmojiGridAdapter extends ArrayAdapter<ValuedEntry> {
	
	static class ViewHolder {
		ImageView icon;
	}

	public EmojiGridAdapter(Context context, List<ValuedEntry> objects) {
		super(context, android.R.layout.simple_list_item_1, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new cell is inflated without a parent and gets a holder with its icon looked up once;
		// a recycled cell gets its holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.anchore_pager_chat_emoji_grid_item, null);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		ValuedEntry item = getItem(position);
		// The entry's value must be a valid drawable resource id.
		holder.icon.setImageResource(item.getValue());
		return convertView;
	}
}
