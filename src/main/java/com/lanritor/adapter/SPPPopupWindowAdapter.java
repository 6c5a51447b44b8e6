/*
 * Keeps the popup's rows in a list in the order they are added and serves them to the list view
 * through BaseAdapter. getView draws a type-9 row with its name and a check mark that is visible
 * only when the row is selected. Every other type gets one plain text row: the clear string for
 * type 10 and the background string otherwise. Each add method appends a row and refreshes the
 * list at once, and getEncodeItemByName finds a charset row so a caller can change its selection.
 */
package com.lanritor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanritor.R;
import com.lanritor.list.ListItem;
import com.lanritor.list.popupwindow.CancelPair;
import com.lanritor.list.popupwindow.EncodeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's "more" popup: charset rows (type 9), then clear records (10) and set
 * background (11). The item type is the view type.
 */
public class SPPPopupWindowAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * getItem, getItemViewType and getView all index this list directly by position.
	 */
	private List<ListItem> mItems = new ArrayList<ListItem>();

	public SPPPopupWindowAdapter(Context context) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addEncodeItem(EncodeItem item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void addCancelItem(CancelPair item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Returns the charset row with this name, or null.
	 */
	public ListItem getEncodeItemByName(String name) {
		for (ListItem item : mItems) {
			// The type check runs first, so the cast to EncodeItem is only tried on charset rows.
			// If two rows share a name, the one added first is returned.
			if (item.getType() == 9 && ((EncodeItem) item).getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; rows are only ever appended, so an existing row keeps
		// its id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getType();
	}

	/**
	 * View types run up to 11, so there are 12 of them.
	 */
	@Override
	public int getViewTypeCount() {
		return 12;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		if (type == 9) {
			if (convertView == null) {
				// A recycled view is reused as it is, because ListView passes back only a view of
				// the same view type, which already has this layout.
				convertView = mInflater.inflate(R.layout.spp_popup_encode_item, null);
			}
			EncodeItem encode = (EncodeItem) getItem(position);
			((TextView) convertView.findViewById(R.id.encode_name)).setText(encode.getName());
			convertView.findViewById(R.id.isSelected).setVisibility(
					encode.isSelected() ? View.VISIBLE : View.INVISIBLE);
		} else {
			// Types 10 and 11 both use this layout and differ only in the string chosen below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.spp_pop_normal, null);
			}
			((TextView) convertView.findViewById(R.id.spp_normal_text)).setText(mContext
					.getResources().getString(type == 10 ? R.string.clear : R.string.set_backgroud));
		}
		return convertView;
	}
}
