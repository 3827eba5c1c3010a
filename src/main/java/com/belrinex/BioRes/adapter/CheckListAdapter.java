/*
 * Extends the result list so that one check screen shows results that can be sent, each checked by
 * default, and results that cannot, each unchecked. Sendable check states stay in the inherited
 * selected array while unsendable ones live here, and checkbox events and redraws are routed to
 * one or the other by item ID or position. Positions and item lookups account for one or two
 * header rows placed between or before the groups. A snapshot of all potency strings lets the
 * caller detect edits through potenciesModified.
 */
package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.Modules;

import java.util.Arrays;

/**
 * Sendable results come first, then a header, then the unsendable results. The unsendable check
 * states live in unsendableSelection.
 */
public class CheckListAdapter extends ResultListAdapter {

	/**
	 * View types returned by getItemViewType: result rows versus header rows.
	 */
	private static final byte TYPE_RESULT = 0;
	private static final byte TYPE_EXTRA = 1;
	private Result[] unsendable;
	private boolean[] unsendableSelection;
	/**
	 * Potency strings as they were at the last load, sendable first, then unsendable at the
	 * following indices.
	 */
	private String[] potencies;
	
	public CheckListAdapter(AJAX_Activity parent, Result[] res, boolean showArrow, Result[] unsendable) {
		// The last flag is on when the potency test is activated or uses credits.
		super(parent, res, showArrow, false, Modules.potenceTest.isActivated()||Modules.potenceTest.useCredits());
		this.unsendable = unsendable;
		unsendableSelection = new boolean[unsendable.length];
		Arrays.fill(unsendableSelection, false);
		// Every sendable result starts checked and every unsendable one unchecked.
		Arrays.fill(selected, true);
		readPotencies();
	}

	/**
	 * Must run after both result arrays are set, because the snapshot is sized and indexed from
	 * both.
	 */
	private void readPotencies() {
		int i;
		potencies = new String[unsendable.length+getResults().length];
		for (i = 0; i < getResults().length; i++) {
			potencies[i] = getResults()[i].getPotenz();
		}
		for (short k = 0; k < unsendable.length; k++,i++) {
			potencies[i] = unsendable[k].getPotenz();
		}
	}

	/**
	 * compares potencies with stored one
	 * @return true if any of them was changed
	 */
	public boolean potenciesModified(){
		// Walks both groups in the same order as readPotencies, so index i lines up with the
		// snapshot.
		short i;
		for (i=0;i<getResults().length;i++)
			if(getResults()[i].getPotenz().compareTo(potencies[i])!=0)
				return true;
		for (short k=0;k<unsendable.length;k++,i++)
			if(unsendable[k].getPotenz().compareTo(potencies[i])!=0)
				return true;
		return false;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	
	@Override
	public int getCount() {
		return getResults().length+unsendable.length+getExtraViewCount();
	}

	/**
	 * calculate header views needed for the unsendable entries<br>
	 * one headline, plus one more if there are no sendable entries
	 * @return amount of extra views
	 */
	public byte getExtraViewCount(){
		// E.g. 0 sendable and 2 unsendable gives 2 header rows, so getCount returns 0+2+2 = 4.
		return unsendable.length==0?0:(getResults().length==0?(byte)2:(byte)1);
	}

	@Override
	public int getItemViewType(int position) {
		// The row at index results.length is the unsendable header. With 3 sendable, row 3 is a
		// header; with 0 sendable, rows 0 and 1 are headers and row 2 is the first unsendable
		// result.
		return (getResults().length!=0||position>=2)&&position!=getResults().length?TYPE_RESULT:TYPE_EXTRA;
	}

	public void setItems(Result[][] items) {
		// items[0] holds the sendable results and items[1] the unsendable ones; the new unsendable
		// ones start unchecked, and the potency snapshot is taken only after both are replaced.
		unsendable = items[1];
		unsendableSelection = new boolean[unsendable.length];
		Arrays.fill(unsendableSelection, false);
		setItems(items[0]);
		readPotencies();
	}
	
	@Override
	public Result getItem(int position) {
		// Unsendable rows skip the header rows: with 3 sendable and 1 header, row 4 maps to
		// unsendable[0]; with 0 sendable and 2 headers, row 2 maps to unsendable[0].
		return getItemViewType(position)==TYPE_EXTRA?null:position > getResults().length?
				unsendable[(position-getResults().length-getExtraViewCount())]:
					getResults()[position];
	}
	
	public Result[] getUnsendable(){
		return unsendable;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DebugUtility.log("lifecycle", "getView("+position+")");
		View v = convertView;
		int type = getItemViewType(position);
		switch(type){
		case TYPE_RESULT:
			boolean isNew = false;
			ViewHolder holder;
			// A recycled header view carries no ViewHolder tag, so it is not reused for a result
			// row.
			if (v == null || !(v.getTag() instanceof ResultListAdapter.ViewHolder)) {
				holder = new ViewHolder();
				v = LayoutInflater.from(getParent()).inflate(R.layout.listitem_results, null);
				holder.title = (TextView) v.findViewById(R.id.tv_result);
				holder.extra = (TextView) v.findViewById(R.id.tv_result_extra);
				holder.cb = (CheckBox) v.findViewById(R.id.cb_result);
				holder.potenz = (EditText) v.findViewById(R.id.et_potenz);
				holder.arrow = (TextView) v.findViewById(R.id.tv_arrow);
				holder.bar =  v.findViewById(R.id.graph_bar);
				holder.btn = (Button) v.findViewById(R.id.btn_subtest);
				// The dots row is the first child of the ll_colorDots frame.
				holder.ll_colorDots = (LinearLayout)((FrameLayout)v.findViewById(R.id.ll_colorDots)).getChildAt(0);
                holder.dot1 = (TextView)holder.ll_colorDots.findViewById(R.id.tv_dot1);
                holder.dot2 = (TextView)holder.ll_colorDots.findViewById(R.id.tv_dot2);
                holder.dot3 = (TextView)holder.ll_colorDots.findViewById(R.id.tv_dot3);
                holder.dot4 = (TextView)holder.ll_colorDots.findViewById(R.id.tv_dot4);
                holder.dot5 = (TextView)holder.ll_colorDots.findViewById(R.id.tv_dot5);
				v.setTag(holder);
                isNew = true;
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Result item = getItem(position);
			initHolder(position, holder, item);
			initPotenzAndCB(holder,item,position,v);
			// Recycled rows are laid out again after their content changes.
			if(!isNew)
				v.requestLayout();
			break;
		case TYPE_EXTRA:
			// Row 0 is a header only when there are no sendable results, so it says that none can
			// be sent.
			if(position == 0){
				v = LayoutInflater.from(getParent()).inflate(R.layout.single_headline, null);
				((TextView)v.findViewById(R.id.tv_headline)).setText(R.string.error_no_sendable_entries);
			}else{
				v = LayoutInflater.from(getParent()).inflate(R.layout.listitem_extra, null);
				((TextView)v.findViewById(R.id.tv_headline)).setText(R.string.unsendable);
				Button btn = (Button)v.findViewById(R.id.btn_extra_listitem);
				// The invert button is only wired up in landscape; otherwise it is hidden.
				if (Features.isLandscape()) {
					btn.setOnClickListener(this);
					btn.setText(R.string.invert_selection);
				} else {
					btn.setVisibility(View.GONE);
				}
			}
			break;
		default:
			DebugUtility.log("Unbekannter Typ!");
			break;
		}
		return v;
	}
	
	@Override
	void updateCB(ViewHolder holder, Result result, int position) {
		// Unsendable rows take their check state from unsendableSelection, found by item ID.
		if(position<getResults().length)
			super.updateCB(holder, result, position);
		else{
			int index = getUnsendableIndexByID(result.getItemID());
			holder.cb.setChecked(getUnsendableSelection()[index]);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_extra_listitem:
			// Flips every unsendable check state and redraws; the sendable ones are left
			// unchanged.
			for (short i=0;i<unsendableSelection.length;i++)
				unsendableSelection[i] = !unsendableSelection[i];
			notifyDataSetChanged();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton cbView, boolean isChecked) {
		// The checkbox tag holds the item ID as a string; IDs not found among the sendable results
		// are treated as unsendable.
		int ID = Integer.parseInt((String)cbView.getTag());
		if(getItemIndexByID(ID)>-1)
			super.onCheckedChanged(cbView, isChecked);
		else{
			int index = getUnsendableIndexByID(ID);
			getUnsendableSelection()[index] = isChecked;
		}
	}
	
	/**
	 * Linear search returning the first match, or -1.
	 */
	private int getUnsendableIndexByID(int ID) {
		for (short i=0;i<unsendable.length;i++)
			if(unsendable[i].getItemID()==ID)
				return i;
		return -1;
	}

	/**
	 * Returns the adapter's own array, so writes by the caller change the stored check states.
	 */
	public boolean[] getUnsendableSelection() {
		return unsendableSelection;
	}
}
