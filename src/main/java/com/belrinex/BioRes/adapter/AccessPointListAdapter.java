package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.HueConfigActivity;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Modules;

/**
 * class to list found bridges in the view<p>
 * and let the user select the bridge to use<br>
 * Specific for {@link HueConfigActivity}
 */
public class AccessPointListAdapter extends BaseAdapter {

	private HueConfigActivity parent;
	/**
	 * -1 means no bridge is selected. Being a byte, it can only match positions up to 127.
	 */
	public byte selected_item = -1;
	
	public AccessPointListAdapter(HueConfigActivity parent) {
		super();
		this.parent = parent;
	}

	@Override
	public int getCount() {
		DebugUtility.log("bridgeCount:"+Modules.hue.bridges.size());
		return Modules.hue.bridges.size();
	}

	@Override
	public HueBridge getItem(int position) {
		return Modules.hue.bridges.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the bridge IP's hash, so two entries with the same IP get the same id.
		return getItem(position).IP.hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null root ignores the row's root layout parameters.
			convertView = LayoutInflater.from(this.parent).inflate(R.layout.listitem_bridge, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.tv_bridge);
			holder.color = holder.text.getTextColors();

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A bridge that was not found is shown as such even at the selected position, and it is
		// never marked selected.
		if(!getItem(position).found){
			holder.text.setTextColor(holder.color);
			holder.text.setText((position+1)+" "+getItem(position).name+" "+this.parent.getString(R.string.not_found));
		}else if(position == selected_item){
			holder.text.setTextColor(DataUtility.getColor(R.color.green_normal,this.parent));
			holder.text.setText((position+1)+" "+getItem(position).name+" "+this.parent.getString(R.string.selected));
		}else{
			holder.text.setTextColor(DataUtility.getColor(R.color.red_normal,this.parent));
			holder.text.setText((position+1)+" "+getItem(position).name);
		}
		return convertView;
	}
	/** used to store data temporally to improve performance*/
	private class ViewHolder {
		/** display id and name of {@link HueBridge} */
		TextView text;
		/** the row's own text colour, shown for a bridge that was not found */
		ColorStateList color;
	}
}
