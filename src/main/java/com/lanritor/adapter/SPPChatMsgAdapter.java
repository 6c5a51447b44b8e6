/*
 * Feeds a chat ListView from a message list kept by reference, so changes the caller makes to that
 * list show after notifyDataSetChanged. Each message's type flag picks one of two layouts, and
 * getView caches the row's child views in a holder, sets a head image by device class for left
 * rows, and shows the send time only when it is far enough from the previous message.
 */
package com.lanritor.adapter;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanritor.R;
import com.lanritor.common.Util;
import com.lanritor.entity.ChatMsgEntity;

import java.util.List;

public class SPPChatMsgAdapter extends BaseAdapter{
	/**
	 * View type values: LEFT for messages whose getMsgType is true, RIGHT otherwise; both must
	 * stay below getViewTypeCount.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	private List<ChatMsgEntity> mList;
	private Context mContext;
	private LayoutInflater mInflater;
	
	public SPPChatMsgAdapter(List<ChatMsgEntity> coll,Context context) {
		this.mList = coll;
		this.mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		ChatMsgEntity chatMsgEntity = (ChatMsgEntity) getItem(position);
		boolean isComMsg = chatMsgEntity.getMsgType();
		// Returning the side as the view type means a recycled view always comes from the same
		// side's layout.
		return isComMsg ? LEFT : RIGHT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		ChatMsgEntity entity = (ChatMsgEntity) getItem(position);
		int type = getItemViewType(position);
		// The layout is picked only when inflating; a recycled view already has the right one
		// because of the view type.
		if(convertView == null) {
			if(type == LEFT){
				convertView = mInflater.inflate(R.layout.spp_chat_left, null);
			}else{
				convertView = mInflater.inflate(R.layout.spp_chat_right, null);
			}
			viewHolder = new ViewHolder();
			viewHolder.ivUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//use for left when connected other devices
		if(type == LEFT){
			// Desktop and laptop classes have their own head image; other classes get the phone.
			if(entity.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP){
				viewHolder.ivUserHead.setImageResource(R.drawable.computer);
			}else if(entity.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP){
				viewHolder.ivUserHead.setImageResource(R.drawable.laptop);
			}else{
				viewHolder.ivUserHead.setImageResource(R.drawable.phone);
			}
		}
		
		// The first row always shows its time. Example: messages two minutes apart hide the second
		// time, five minutes apart show it; visibility is set in both branches because a recycled
		// view may have been hidden.
		if(position > 0){
			ChatMsgEntity beforEntity = (ChatMsgEntity) getItem(position - 1 );
			// hide the time when the previous message is less than three minutes older
			if(Util.getInterval(beforEntity.getDate(), entity.getDate()) < 180000L){
				viewHolder.tvSendTime.setVisibility(View.GONE);
			}else{
				viewHolder.tvSendTime.setVisibility(View.VISIBLE);
				viewHolder.tvSendTime.setText(entity.getDate());
			}
		}else{
			viewHolder.tvSendTime.setText(entity.getDate());
			viewHolder.tvSendTime.setVisibility(View.VISIBLE);
		}
		viewHolder.tvContent.setText(entity.getText());
		return convertView;
	}
	
	static class ViewHolder  {
		public TextView tvSendTime;
		public TextView tvUserName;
		public ImageView ivUserHead;
		public TextView tvContent;
	}

}
