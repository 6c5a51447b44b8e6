/*
 * Shows a grid of five built-in chat backgrounds and marks the one whose index arrives in the
 * launching intent's "Id" extra. Tapping a cell clears the old mark, marks the tapped cell, and
 * returns the chosen drawable id and position with result code 20, then closes. The activity and
 * its inner adapter share the ChatBg list and the mResIds array, so flags set in the click handler
 * appear when the adapter redraws.
 */
package com.lanritor.spp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanritor.R;
import com.lanritor.entity.ChatBg;

import java.util.ArrayList;
import java.util.List;

public class SetSPPChatBGActivity extends Activity {
	private List<ChatBg> mList = new ArrayList<ChatBg>();
	private GridViewAdapter mAdapter;
	private GridView mGridView;
	private Button mBack;
	/**
	 * Index into mResIds of the background selected at launch; each position is compared with it
	 * to set the initial flag.
	 */
	private int mId;
	private int[] mResIds;

	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.spp_set_background);

		mGridView = (GridView) findViewById(R.id.photo_display);
		mBack = (Button) findViewById(R.id.spp_set_back);
		mBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		mId = getIntent().getExtras().getInt("Id");

		// A position in this array is the "Id" that is received and sent back, so reordering it
		// changes which background a saved index means.
		mResIds = new int[] { R.drawable.bg_main, R.drawable.chat_bg2,
				R.drawable.chat_bg6, R.drawable.chat_bg8, R.drawable.chat_bg7 };

		for (int i = 0; i < mResIds.length; i++) {
			ChatBg bg = new ChatBg();
			bg.setResId(mResIds[i]);
			// Only the entry whose index equals mId starts selected; for example, mId 2 marks
			// chat_bg6.
			if (mId == i) {
				bg.setSelected(true);
			} else {
				bg.setSelected(false);
			}
			mList.add(bg);

		}

		mAdapter = new GridViewAdapter(mList);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
                // Unmarks the entry selected at launch, found by its drawable id, before the
                // tapped entry is marked.
                mAdapter.getChatBgById(mId).setSelected(false);
				ChatBg bg = (ChatBg) mAdapter.getItem(position);
				bg.setSelected(true);
				mAdapter.notifyDataSetChanged();

				mIntent = new Intent();
				mIntent.putExtra("resId", bg.getResId());
				mIntent.putExtra("Id", position);
				// The caller gets the drawable to apply and the position to pass back later as
				// "Id".
				setResult(20, mIntent);
				finish();
			}
		});
	}

	class GridViewAdapter extends BaseAdapter {

		private List<ChatBg> list;

		public GridViewAdapter(List<ChatBg> list) {
			this.list = list;
			inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The id is an index into mResIds, not a resource id; the entry with a matching drawable
		 * id is returned, or null if none matches.
		 */
		public ChatBg getChatBgById(int id) {
			for (ChatBg bg : list) {
				if (bg.getResId() == mResIds[id]) {
					return bg;
				}
			}
			return null;

		}

		private LayoutInflater inflater;

		class ViewHolder {
			ImageView background;
			TextView tip;
			ImageView isSelected;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled cells keep their child views in the ViewHolder tag, so they are not looked
			// up again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.spp_set_background_item,
						null);
				holder = new ViewHolder();
				holder.background = (ImageView) convertView
						.findViewById(R.id.photo_item_img);
				holder.isSelected = (ImageView) convertView
						.findViewById(R.id.bg_isSelected);
				holder.tip = (TextView) convertView
						.findViewById(R.id.photo_item_title);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.background.setImageResource(list.get(position).getResId());
			// Both branches set visibility because a recycled cell keeps its previous state.
			if (list.get(position).isSelected()) {
				holder.isSelected.setVisibility(View.VISIBLE);
				holder.isSelected.setImageResource(R.drawable.bg_selected);
				holder.tip.setVisibility(View.INVISIBLE);
			} else {
				holder.isSelected.setVisibility(View.INVISIBLE);
				holder.tip.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

}
