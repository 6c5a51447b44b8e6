/*
 * Backs the main Bluetooth device list with one flat list of typed rows. The local adapter row
 * sits at the top, then a paired group tag and its paired devices, then a found group tag and its
 * scanned or bonding devices. The add methods work out insert indexes from two group counters and
 * create a group's tag when its first member arrives; removeItem drops the tag again when its
 * group empties. getView turns each row type into its own recycled layout, reading names through a
 * reflective alias lookup. The paired row's button removes the bond through reflection.
 */
package com.lanritor.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanritor.R;
import com.lanritor.list.GroupTagItem;
import com.lanritor.list.ListItem;
import com.lanritor.list.LocalDeviceItem;
import com.lanritor.list.PairedDeviceItem;
import com.lanritor.list.RemoteDeviceItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothSPPMainAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private BluetoothAdapter mBtAdapter;
	
	/**
	 * Number of rows in the paired group (types 2, 4, 5 and 6); it decides whether the paired tag
	 * must be created and where the next paired row goes.
	 */
	private int mDevPairedCount = 0;
	/**
	 * Number of rows in the found group (types 3 and 9), used the same way for the found tag.
	 */
	private int mDevScannedCount = 0;
	/**
	 * The index arithmetic below assumes this order: local device at 0, paired tag at 1, paired
	 * rows from 2 to mDevPairedCount + 1, then the found tag and found rows at the end.
	 */
	private List<ListItem> mItems = new ArrayList<ListItem>();
	
	public BluetoothSPPMainAdapter(Context context) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Skips a tag already present by equals and doesn't call notifyDataSetChanged; the device add
	 * methods that call it notify afterwards.
	 */
	public void addGroupTag(GroupTagItem item) {
		if(!mItems.contains(item)) {
			mItems.add(item);
		}
	}
	
	/**
	 * Inserts at a fixed index; List.add(int, E) throws IndexOutOfBoundsException when location is
	 * greater than the current size.
	 */
	public void addGroupTag(int location, GroupTagItem item) {
		if(!mItems.contains(item)) {
			mItems.add(location,item);
		}
	}
	
	/**
	 * Puts the local adapter row at index 0; the paired indexes below (tag at 1, first paired row
	 * at 2) depend on a row being there.
	 */
	public void addLocalDevice(LocalDeviceItem item){
		if(!mItems.contains(item)){
			mItems.add(0, item);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the end of the paired group: with two paired rows the list starts [local, tag,
	 * p0, p1], so the new row goes to 2 + 2 = 4. For the first paired row the tag is first put at
	 * index 1, which needs a row at index 0. notifyDataSetChanged runs even when the item was
	 * already present.
	 */
	public void addPairedDevice(PairedDeviceItem item){
		if(!mItems.contains(item)) {
			if( mDevPairedCount == 0){
				GroupTagItem itemTag = new GroupTagItem(mContext.getResources().getString(R.string.have_paired));
				addGroupTag(1,itemTag);
			}
			mItems.add(mDevPairedCount + 2,item);
			mDevPairedCount ++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Same bookkeeping as addPairedDevice, but the row goes to index 2, the top of the paired
	 * group, so it is listed before the older paired rows.
	 */
	public void addPairedNewDevice(PairedDeviceItem item){
		if(!mItems.contains(item)) {
			if( mDevPairedCount == 0){
				GroupTagItem itemTag = new GroupTagItem(mContext.getResources().getString(R.string.have_paired));
				addGroupTag(1,itemTag);
			}
			mItems.add(2,item);
			mDevPairedCount ++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Inserts at an index the caller supplies and raises the paired count without checking it, so
	 * the caller must keep connectLocation inside the paired group.
	 */
	public void addPairedConnect(PairedDeviceItem item, int connectLocation) {
		if(!mItems.contains(item)) {
			if( mDevPairedCount == 0){
				GroupTagItem itemTag = new GroupTagItem(mContext.getResources().getString(R.string.have_paired));
				addGroupTag(1,itemTag);
			}
			mItems.add(connectLocation,item);
			mDevPairedCount ++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * indexOf compares with ListItem.equals and returns -1 when the item is absent.
	 */
	public int getItemIndex(ListItem item) {
		return mItems.indexOf(item);
	}
	
	/**
	 * Searches only found rows (scanned 3 and bonding 9), so a device shown only as paired isn't
	 * matched; device must be non-null because equals is called on it.
	 */
	public int getIndexByDevice(BluetoothDevice device) {
		for(ListItem item:mItems) {
			// scanned or bonding devices
			if(item.getType() == 3 || item.getType() == 9) {
				if(device.equals(item.getDevice())) {
					return getItemIndex(item);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Same search restricted to paired row types 2, 4, 5 and 6; returns the list index or -1.
	 */
	public int getPairedIndexByDevice(BluetoothDevice device){
		for(ListItem item :mItems){
			// paired device types
			if(item.getType() == 2||
					item.getType() == 4|| 
					item.getType() == 5||
					item.getType() == 6){
				if(device.equals(item.getDevice())){
					return getItemIndex(item);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the paired row object itself rather than its index, or null when the device isn't in
	 * the paired group.
	 */
	public ListItem getItemByDevice(BluetoothDevice device) {
		for(ListItem item :mItems){
			if(item.getType() == 2||
					item.getType() == 4|| 
					item.getType() == 5||
					item.getType() == 6){
				if(device.equals(item.getDevice())){
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks rows of every type and returns the type of the first row holding the device, whatever
	 * its group, or -1 when none does.
	 */
	public int getItemTypeByDevie(BluetoothDevice device) {
		for(ListItem item:mItems) {
			if(device.equals(item.getDevice())) {
				return item.getType();
			}
		}
		return -1;
	}
	
	/**
	 * Appends to the end of the list; when the found group is empty its tag is appended first and
	 * location moves past it. Example: with 4 rows the tag lands at 4 and the device at 5.
	 */
	public void addScanDevice(RemoteDeviceItem item){
		int location = mItems.size();
		if(!mItems.contains(item)) {
			if(mDevScannedCount == 0){
				GroupTagItem itemTag = new GroupTagItem(mContext.getResources().getString(R.string.can_find));
				addGroupTag(itemTag);
				location ++;
			}
			mItems.add(location,item);
			mDevScannedCount ++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Inserts at the caller's index; if this is the group's first row the tag is appended at the
	 * end and bondingLocation is not shifted, so the caller's index has to allow for it.
	 */
	public void addScanBonding(RemoteDeviceItem item, int bondingLocation) {
		if(!mItems.contains(item)){
			if(mDevScannedCount == 0){
				GroupTagItem itemTag = new GroupTagItem(mContext.getResources().getString(R.string.can_find));
				addGroupTag(itemTag);
			}
			mItems.add(bondingLocation,item);
			mDevScannedCount ++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the rows and resets both counters, so the next adds recreate the group tags; it
	 * doesn't notify, so the caller refreshes the list.
	 */
	public void clear() {
		mItems.clear();
		mDevPairedCount = 0;
		mDevScannedCount = 0;
	}
	
	/**
	 * Removes one row and, when that empties its group, also removes the row just above it, taken
	 * to be the group's tag; a group's last remaining row sits straight after its tag. Example:
	 * paired tag at 1 and sole paired row at 2, removeItem(2) drops the row, the count reaches 0
	 * and index 1 goes too. Removing a tag or local row changes no counter.
	 */
	public void removeItem(int index) {
		ListItem item = mItems.remove(index);
		final int type = item.getType();
		if(type == 3 ||type == 9){
			mDevScannedCount --;
			if(mDevScannedCount <= 0){
				mItems.remove(index -1);
			}
		}else if(type == 2||
				type == 5||
				type == 6||
				type == 4){
			mDevPairedCount --;
			if(mDevPairedCount <= 0){
				mItems.remove(index -1);
			}
		}
		notifyDataSetChanged();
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
		// Row ids are positions, so they shift when rows are inserted or removed above.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		final ListItem item = (ListItem) getItem(position);
		return item.getType();
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView requires every getItemViewType result to be below this count, so row types must
		// stay in the range 0 to 9.
		return 10;
	}
	
	@Override
	public boolean isEnabled(int position) {
		ListItem item = (ListItem) getItem(position);
		final int type = item.getType();
		// group tags are not selectable
		if(type == 0) {
			return false;
		}
		// BaseAdapter returns true here, so every row except a tag can be clicked.
		return super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = (ListItem) getItem(position);
		final int type = getItemViewType(position);
		switch (type) {
		case 0:
			ViewHolderTag vhtag;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bluetooth_tag_item, null);
				vhtag = new ViewHolderTag();
				vhtag.tag = (TextView) convertView.findViewById(R.id.itemTitle);
				convertView.setTag(vhtag);
			} else {
				vhtag = (ViewHolderTag) convertView.getTag();
			}
			
			final GroupTagItem gt = (GroupTagItem) item;
			final String title = gt.getTag();
			vhtag.tag.setText(title);
			break;
		case 1:
			ViewHolderLocal vhlocal ;
			if(convertView == null){ 
				convertView = mInflater.inflate(R.layout.bluetooth_local_item, null);
				vhlocal = new ViewHolderLocal();
				vhlocal.icon = (ImageView) convertView.findViewById(R.id.localIcon);
				vhlocal.name = (TextView) convertView.findViewById(R.id.loaclName);
				vhlocal.mode = (TextView) convertView.findViewById(R.id.localMode);
				convertView.setTag(vhlocal);
			}else{
				vhlocal = (ViewHolderLocal) convertView.getTag();
			}
			
			final LocalDeviceItem localItem = (LocalDeviceItem) item;
			final BluetoothAdapter localAdapter = localItem.getAdapter();
			final String name = localAdapter.getName();
			
			final int mode = localItem.getMode();
			vhlocal.icon.setImageResource(R.drawable.phone);
			vhlocal.name.setText(name);
			// Any scan mode other than connectable-and-discoverable, including not connectable,
			// shows the connectable text.
			if(mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
				vhlocal.mode.setText(mContext.getResources().getString(R.string.connectable_discoverable));
			}else{
				vhlocal.mode.setText(mContext.getResources().getString(R.string.connectable));
			}
			break;
			
		case 2:
			ViewHolderPaired vhpaired;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.bluetooth_paired_item, null);
				vhpaired = new ViewHolderPaired();
				vhpaired.icon = (ImageView) convertView.findViewById(R.id.pairedIcon);
				vhpaired.name = (TextView) convertView.findViewById(R.id.pairedName);
				vhpaired.more = (ImageView) convertView.findViewById(R.id.pairedmore);
				convertView.setTag(vhpaired);
			}else{
				vhpaired = (ViewHolderPaired) convertView.getTag();
			}
			final PairedDeviceItem pairedItem = (PairedDeviceItem) item;
			final BluetoothDevice pairedDevice = pairedItem.getDevice();
			final String pairedName;
			// The reflective alias wins over getName; when both are null the unknown string is
			// shown further down.
			if(getAliasName(pairedDevice) != null) {
				pairedName = getAliasName(pairedDevice);
			}else{
				pairedName = pairedDevice.getName();
			}
			final BluetoothClass bc = pairedDevice.getBluetoothClass();
			// With no Bluetooth class, the row shows the question mark icon.
			if(bc != null) {
				final int deviceClass = bc.getDeviceClass();
				final int majorClass = bc.getMajorDeviceClass();
				// Exact device classes are checked before the major phone class, and the health
				// classes after it.
				if(deviceClass == BluetoothClass.Device.COMPUTER_DESKTOP){
					vhpaired.icon.setImageResource(R.drawable.computer);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_LAPTOP){
					vhpaired.icon.setImageResource(R.drawable.laptop);
				}else if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
					vhpaired.icon.setImageResource(R.drawable.headset);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA){
					vhpaired.icon.setImageResource(R.drawable.computer_palm);
				}else if(majorClass == BluetoothClass.Device.Major.PHONE){
					vhpaired.icon.setImageResource(R.drawable.phone);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_THERMOMETER){
					vhpaired.icon.setImageResource(R.drawable.icon_healththermometer);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_GLUCOSE) {
					vhpaired.icon.setImageResource(R.drawable.icon_glucose);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_PULSE_RATE) {
					vhpaired.icon.setImageResource(R.drawable.icon_heartrate);
				}else{
					vhpaired.icon.setImageResource(R.drawable.question_mark);
				}
			}else{
				vhpaired.icon.setImageResource(R.drawable.question_mark);
			}
			if (pairedName == null) {
				vhpaired.name.setText(mContext.getResources().getString(R.string.unkown));
			} else {
				vhpaired.name.setText(pairedName);
			}
			
			vhpaired.more.setImageResource(R.drawable.bg_list_button);
			// The listener is set again on every bind so a recycled row's button acts on the
			// device it now shows; the click only removes the bond and leaves mItems unchanged.
			vhpaired.more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cancelBond(pairedDevice);
					
				}
			});
			
			break;
		case 3:
			ViewHolderScan vhscan;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.bluetooth_scan_item, null);
				vhscan = new ViewHolderScan();
				vhscan.icon = (ImageView) convertView.findViewById(R.id.scanIcon);
				vhscan.name = (TextView) convertView.findViewById(R.id.scanName);
				convertView.setTag(vhscan);
			}else{
				vhscan = (ViewHolderScan) convertView.getTag();
			}
			
			// Scanned rows use the same name fallback and icon order as paired rows, without the
			// button.
			final RemoteDeviceItem scanItem = (RemoteDeviceItem) item;
			final BluetoothDevice scanDevice = scanItem.getDevice();
			final BluetoothClass bcscan = scanDevice.getBluetoothClass();
			String scanName;
			if(getAliasName(scanDevice) != null) {
				scanName = getAliasName(scanDevice);
			}else{
				scanName = scanDevice.getName();
			}
			// For scanned rows, too, no Bluetooth class gives the question mark icon.
			if(bcscan != null) {
				int deviceClass = bcscan.getDeviceClass();
				int majorClass = bcscan.getMajorDeviceClass();
					
				if(deviceClass == BluetoothClass.Device.COMPUTER_DESKTOP){
					vhscan.icon.setImageResource(R.drawable.computer);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_LAPTOP){
					vhscan.icon.setImageResource(R.drawable.laptop);
				}else if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
					vhscan.icon.setImageResource(R.drawable.headset);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA){
					vhscan.icon.setImageResource(R.drawable.computer_palm);
				}else if(majorClass == BluetoothClass.Device.Major.PHONE){
					vhscan.icon.setImageResource(R.drawable.phone);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_THERMOMETER){
					vhscan.icon.setImageResource(R.drawable.icon_healththermometer);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_GLUCOSE) {
					vhscan.icon.setImageResource(R.drawable.icon_glucose);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_PULSE_RATE) {
					vhscan.icon.setImageResource(R.drawable.icon_heartrate);
				}else{
					vhscan.icon.setImageResource(R.drawable.question_mark);
				}
			}else{
				vhscan.icon.setImageResource(R.drawable.question_mark);
			}
			
			if (scanName == null) {
				vhscan.name.setText(mContext.getResources().getString(R.string.unkown));
			} else {
				vhscan.name.setText(scanName);
			}
			break;
		case 9:
			ViewHolderScanBonding vhbonding;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.bluetooth_scan_bonding, null);
				vhbonding = new ViewHolderScanBonding();
				vhbonding.icon = (ImageView) convertView.findViewById(R.id.bondingIcon);
				vhbonding.name = (TextView) convertView.findViewById(R.id.bondingName);
				vhbonding.bond = (TextView) convertView.findViewById(R.id.bonding);
				convertView.setTag(vhbonding);
			}else{
				vhbonding = (ViewHolderScanBonding) convertView.getTag();
			}
			
			// Bonding rows show the same icon and name as scanned rows plus the fixed bonding
			// label.
			final RemoteDeviceItem bondingItem = (RemoteDeviceItem) item;
			final BluetoothDevice bondingDevice = bondingItem.getDevice();
			final BluetoothClass bcbonding = bondingDevice.getBluetoothClass();
			final String bondingName;
			if(getAliasName(bondingDevice) != null) {
				bondingName = getAliasName(bondingDevice);
			}else{
				bondingName = bondingDevice.getName();
			}
			if(bcbonding != null) {
				final int deviceClass = bcbonding.getDeviceClass();
				final int majorClass = bcbonding.getMajorDeviceClass();
				if(deviceClass == BluetoothClass.Device.COMPUTER_DESKTOP){
					vhbonding.icon.setImageResource(R.drawable.computer);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_LAPTOP){
					vhbonding.icon.setImageResource(R.drawable.laptop);
				}else if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
					vhbonding.icon.setImageResource(R.drawable.headset);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA){
					vhbonding.icon.setImageResource(R.drawable.computer_palm);
				}else if(majorClass == BluetoothClass.Device.Major.PHONE){
					vhbonding.icon.setImageResource(R.drawable.phone);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_THERMOMETER){
					vhbonding.icon.setImageResource(R.drawable.icon_healththermometer);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_GLUCOSE) {
					vhbonding.icon.setImageResource(R.drawable.icon_glucose);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_PULSE_RATE) {
					vhbonding.icon.setImageResource(R.drawable.icon_heartrate);
				}else{
					vhbonding.icon.setImageResource(R.drawable.question_mark);
				}
			}else{
				vhbonding.icon.setImageResource(R.drawable.question_mark);
			}
			
			if (bondingName == null) {
				vhbonding.name.setText(mContext.getResources().getString(R.string.unkown));
			} else {
				vhbonding.name.setText(bondingName);
			}
			vhbonding.bond.setText(mContext.getResources().getString(R.string.bonding));
			
			break;
		case 5:
			ViewHolderPairedConnect vhConnecting;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.bluetooth_paired_connect_item, null);
				vhConnecting = new ViewHolderPairedConnect();
				vhConnecting.icon = (ImageView) convertView.findViewById(R.id.connectIcon);
				vhConnecting.name = (TextView) convertView.findViewById(R.id.connectName);
				vhConnecting.state = (TextView) convertView.findViewById(R.id.connectState);
				vhConnecting.more = (ImageView) convertView.findViewById(R.id.connectMore);
				convertView.setTag(vhConnecting);
			}else{
				vhConnecting = (ViewHolderPairedConnect) convertView.getTag();
			}
			final PairedDeviceItem connectingItem = (PairedDeviceItem) item;
			final BluetoothDevice connectingDevice = connectingItem.getDevice();
			final String connectingName;
			if(getAliasName(connectingDevice) != null) {
				connectingName = getAliasName(connectingDevice);
			}else{
				connectingName = connectingDevice.getName();
			}
			final BluetoothClass bcConnecting = connectingDevice.getBluetoothClass();
			// Icon, name, state and the hidden button are set only when the device reports a
			// Bluetooth class; with none, a recycled view keeps what it last showed.
			if(bcConnecting != null) {
				final int deviceClass = bcConnecting.getDeviceClass();
				if(deviceClass == BluetoothClass.Device.COMPUTER_DESKTOP){
					vhConnecting.icon.setImageResource(R.drawable.computer);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_LAPTOP){
					vhConnecting.icon.setImageResource(R.drawable.laptop);
				}else if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
					vhConnecting.icon.setImageResource(R.drawable.headset);
				}else if(deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA){
					vhConnecting.icon.setImageResource(R.drawable.computer_palm);
				}else if(bcConnecting.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE){
					vhConnecting.icon.setImageResource(R.drawable.phone);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_THERMOMETER){
					vhConnecting.icon.setImageResource(R.drawable.icon_healththermometer);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_GLUCOSE) {
					vhConnecting.icon.setImageResource(R.drawable.icon_glucose);
				}else if(deviceClass == BluetoothClass.Device.HEALTH_PULSE_RATE) {
					vhConnecting.icon.setImageResource(R.drawable.icon_heartrate);
				}else{
					vhConnecting.icon.setImageResource(R.drawable.question_mark);
				}
				if (connectingName == null) {
					vhConnecting.name.setText(mContext.getResources().getString(R.string.unkown));
				} else {
					vhConnecting.name.setText(connectingName);
				}
				vhConnecting.state.setText(mContext.getResources().getString(R.string.connecting));
				vhConnecting.more.setImageResource(R.drawable.bg_list_button);
				// INVISIBLE hides the button but keeps its layout space.
				vhConnecting.more.setVisibility(View.INVISIBLE);
				
			}
			
			break;
		}
		return convertView;
	}
	
	static class ViewHolderTag {
		public TextView tag;
	}
	
	static class ViewHolderLocal {
		public ImageView icon;
		public TextView name;
		public TextView mode;
	}
	
	static class ViewHolderPaired{
		public ImageView icon;
		public TextView name;
		public ImageView more;
	}
	
	static class ViewHolderScan {
		public ImageView icon;
		public TextView name;
	}
	
	static class ViewHolderScanBonding{
		public ImageView icon;
		public TextView name;
		public TextView bond;
	}
	
	static class ViewHolderPairedConnect{
		public ImageView icon;
		public TextView name;
		public TextView state;
		public ImageView more;
	}
	
	/**
	 * Calls BluetoothDevice's getAliasName through reflection; a failed lookup or call is printed
	 * and yields null, and getView then falls back to getName.
	 */
	public String getAliasName(BluetoothDevice device) {
		String name = null;
		try {
			Method method = BluetoothDevice.class.getMethod("getAliasName");
			name = (String) method.invoke(device);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return name;
	}
	
	/**
	 * Invokes BluetoothDevice's removeBond through reflection and ignores its result; failures are
	 * only printed, and the row stays in mItems.
	 */
	public void cancelBond(BluetoothDevice device){
		try {
			Method method = BluetoothDevice.class.getMethod("removeBond");
			method.invoke(device);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	



}
