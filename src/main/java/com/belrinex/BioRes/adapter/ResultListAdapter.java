/*
 * Shows Result entries in a list with filtering, row checkboxes, an editable potenz field, a
 * percentage bar and five coloured dots. The constructor hands the array to setItems, which resets
 * the full and filtered arrays and the selection flags. getView either builds a quick-test row
 * coloured by its triggers or fills a reused ViewHolder through initHolder and initPotenzAndCB.
 * Selection lives in the base class's selected array, indexed by position in the unfiltered array
 * and found by item ID, so it survives filtering. ResultFilter narrows the shown array off the UI
 * thread, and clicks either start a sub-test on TestActivity or open result details.
 */
package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Percentage;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.TriggerMode;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ResultListAdapter extends InvertableAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Full array; selection indices and item-ID lookups refer to it, while getCount and getItem
	 * use filteredList.
	 */
	private Result[] results;
	/**
	 * Array the list actually shows; it is the same array as results until a filter is published.
	 */
	private Result[] filteredList; 
	private final ResultFilter filter = new ResultFilter();
	/**
	 * True only in a TestActivity with at least one item that has sub-test IDs; it decides between
	 * hiding the sub-test button column and keeping its space.
	 */
	private boolean showSubTest = false;
	private final AJAX_Activity parent;
	private final boolean showArrow;
	/**
	 * When true, checking any box clears every other selection.
	 */
	private final boolean singleMode;
	private final boolean showPotenz;

	/**
	 * setItems runs before the flags are set, which is fine because it reads none of them; results
	 * is still null here, so no notify happens.
	 */
	public ResultListAdapter(AJAX_Activity parent, Result[] res, boolean showArrow, boolean singleMode, boolean showPotenz) {
		this.parent = parent;
		this.setItems(res);
		this.showArrow = showArrow;
		this.singleMode = singleMode;
		this.showPotenz = showPotenz;
	}

	public Result[] getResults() {
		return results;
	}

	@Override
	public int getCount() {
		return filteredList.length;
	}

	public int getTotalCount() {
		return results.length;
	}
	
	@Override
	public Result getItem(int position) {
		return filteredList[position];
	}

	/**
	 * Indexes the full array; after filtering, this position and a getItem position can name
	 * different items.
	 */
	public Result getUnfilteredItem(int position) {
		return results[position];
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered array and change whenever the filter does, hence
		// hasStableIds returns false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Shows the whole new array again and clears every selection; items must not be null since its
	 * length is read.
	 */
	void setItems(Result[] items){
		// only notify when replacing an existing list
		boolean notify = results != null;
		results = items;
		filteredList = items;
		selected = new boolean[items.length];
		Arrays.fill(selected, false);
		// Outside a TestActivity showSubTest keeps whatever value it had, false from construction.
		if (parent instanceof TestActivity) {
			showSubTest = false;
			for (Result item : items){
				if (!item.getSubTestIDs().isEmpty()){
					showSubTest = true;
					break;
				}
			}
		}
		if (notify)
			notifyDataSetChanged();
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Quick-test rows are inflated anew on every call and convertView is not reused.
		if (this.parent.getTestType() == TestType.QUICK) {
			convertView = LayoutInflater.from(this.parent).inflate(R.layout.quicktest, null);
			Result result = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_headline)).setText(result.getTitle());
			// The title is read as a number once "%" is removed. With title "75%" and triggers
			// {70, 30}: 70 < 75, so green; "20%": 70 < 20 fails and 30 > 20, so red; "50%" gives
			// yellow.
			if (result.getTrigger()[0] < Float.parseFloat(result.getTitle().replace("%", ""))) {
				convertView.setBackgroundColor(DataUtility.getColor(R.color.qGreen, this.parent));
			}else if (result.getTrigger()[1] > Float.parseFloat(result.getTitle().replace("%", ""))) {
				convertView.setBackgroundColor(DataUtility.getColor(R.color.qRed, this.parent));
			}else {
				convertView.setBackgroundColor(DataUtility.getColor(R.color.qYellow, this.parent));
			}
		} else {
			ViewHolder h;
			boolean isNew = false;
			// Child views are looked up once per new row and cached in the tag.
			if (convertView == null) {
				isNew = true;
				h = new ViewHolder();
				convertView = LayoutInflater.from(this.parent).inflate(R.layout.listitem_results, null);

				h.title = (TextView) convertView.findViewById(R.id.tv_result);
				h.extra = (TextView) convertView.findViewById(R.id.tv_result_extra);
				h.cb = (CheckBox) convertView.findViewById(R.id.cb_result);
				h.potenz = (EditText) convertView.findViewById(R.id.et_potenz);
				h.arrow = (TextView) convertView.findViewById(R.id.tv_arrow);
				h.bar = convertView.findViewById(R.id.graph_bar);
				h.btn = (Button) convertView.findViewById(R.id.btn_subtest);

				// The dot row is the first child of the FrameLayout; initHolder shows or hides
				// that FrameLayout as a whole.
				h.ll_colorDots = (LinearLayout)((FrameLayout)convertView.findViewById(R.id.ll_colorDots)).getChildAt(0);
				h.dot1 = (TextView)h.ll_colorDots.findViewById(R.id.tv_dot1);
				h.dot2 = (TextView)h.ll_colorDots.findViewById(R.id.tv_dot2);
				h.dot3 = (TextView)h.ll_colorDots.findViewById(R.id.tv_dot3);
				h.dot4 = (TextView)h.ll_colorDots.findViewById(R.id.tv_dot4);
				h.dot5 = (TextView)h.ll_colorDots.findViewById(R.id.tv_dot5);

				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
			Result result = getItem(position);
			initHolder(position, h, result);
			initPotenzAndCB(h, result, position, convertView);
			h.arrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
			// Bar width and margins are written into the existing LayoutParams without
			// setLayoutParams, so a reused row is asked to lay out again to apply them.
			if (!isNew)
				convertView.requestLayout();
		}
		return convertView;
	}

	/**
	 * Public and static so inflateDots can fill any view that holds five dot TextViews.
	 */
	public static class DotHolder {
		public TextView dot1;
		public TextView dot2;
        public TextView dot3;
        public TextView dot4;
        public TextView dot5;
	}

	static class ViewHolder extends DotHolder {
		TextView title;
		TextView extra;
		TextView arrow;
		CheckBox cb;
		EditText potenz;
		View bar;
		/**
		 * Kept so the previous listener can be removed before the row is bound to another item.
		 */
		TextWatcher watcher;
		Button btn;
        LinearLayout ll_colorDots;
	}

	/**
	 * Width is 350 dp scaled by the percent, clamped to ±100, with intensity / 100 used when no
	 * percentage is given. Example, percent 40: 140 dp; with db triggers it is halved to 70 dp and
	 * the right margin becomes 5 + 175 − 70 = 110 dp, while negative values keep the margin at 180
	 * dp. When the setting, feature or both values are missing, width stays 0 and the bar
	 * collapses.
	 */
	public static void inflatePercentageBar(DB db, View bar, Float percentage, Integer intensity, BaseActivity act) {
		float graphWidth = 0f;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)bar.getLayoutParams();
		if ( (percentage != null || intensity != null) && (Config.perc == Percentage.GRAPH || Config.perc == Percentage.BOTH) && Features.hasPercentageSettings()){
			float percent;
			if (percentage != null)
				percent = percentage;
			else if (intensity != null)
				percent = intensity / 100f;
			else
				percent = 0f;

			if (percent > 100)
				percent = 100;
			else if (percent < -100)
				percent = -100;
			
			graphWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Math.abs( ((350f*percent) / 100)), act.getResources().getDisplayMetrics());
			
			float marginRight = 5f;
			if (db != null && db.getTrigger() != null){
				graphWidth/=2;
				marginRight += 175f;
					marginRight -= (percent > 0) ? 350f*percent / 200 : 0;

				int color;
				// Five colours for four triggers. Triggers are tested from index 0 down and the
				// first one exceeded picks the colour, so they must be in descending order. Other
				// trigger counts keep the plain blue.
				if (db.getTrigger().length != 4)
					color = DataUtility.getColor(R.color.blue_normal, act);
				else if (db.getTriggerColors() != null && db.getTriggerColors().length - 1 == db.getTrigger().length) {
					if (percent > db.getTrigger()[0]) {
						color = db.getTriggerColors()[0];
					} else if (percent > db.getTrigger()[1]) {
						color = db.getTriggerColors()[1];
					} else if (percent > db.getTrigger()[2]) {
						color = db.getTriggerColors()[2];
					} else if (percent > db.getTrigger()[3]) {
						color = db.getTriggerColors()[3];
					} else {
						color = db.getTriggerColors()[4];
					}
				} else {
					// Fallback when the colour array doesn't have one more entry than the four
					// triggers. With triggers {80, 60, 40, 20}: 90 and 10 are red, 50 is green
					// (below 60 and above 40), 70 is yellow.
					int col = R.color.qYellow;
					if (percent > db.getTrigger()[0] || percent < db.getTrigger()[3])
						col = R.color.qRed;
					else if (percent < db.getTrigger()[1] && percent > db.getTrigger()[2])
						col = R.color.qGreen;
					color = DataUtility.getColor(col, act);
				}
				
				bar.setBackgroundColor(color);
			}else{
				bar.setBackgroundColor(DataUtility.getColor(R.color.blue_normal, act));
			}
			
			params.setMargins(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					marginRight, act.getResources().getDisplayMetrics()), 0);
		}
		params.width = (int)Math.ceil(graphWidth);
	}


	/**
	 * Lights five dots by where the percent falls among four triggers. With the defaults,
	 * ascending after reversal {20, 40, 60, 80}, percent 50 fails the < 20 and < 40 checks and
	 * passes < 60, so dot3 gets its full colour. In SINGLE mode only that dot is full and the rest
	 * are masked with Const.ALPHA; in the other mode every dot up to and including it is full. At
	 * or above the last trigger dot5 is lit.
	 */
	public static void inflateDots(DB db, Float percentage, Integer intensity, View parentView, DotHolder holder) {
		if (Features.showPercentageDots() && db != null && (percentage != null || intensity != null)) {
			float percent;
			if (percentage != null)
				percent = percentage;
			else if (intensity != null)
				percent = intensity / 100f;
			else {
				parentView.setVisibility(View.GONE);
				return;
			}

			// Local copies; without db triggers the defaults 80, 60, 40, 20 are used.
			byte[] triggers;
			if (db.getTrigger() != null)
				triggers = Arrays.copyOf(db.getTrigger(), db.getTrigger().length);
			else
				triggers = new byte[] {80, 60, 40, 20};

			int[] colors;
			if (db.getTriggerColors() != null)
				colors = Arrays.copyOf(db.getTriggerColors(), db.getTriggerColors().length);
			else {
				// Without db colours, every slot is blue_normal, one slot more than there are
				// triggers.
				colors = new int[triggers.length+1];
				Arrays.fill(colors, DataUtility.getColor(R.color.blue_normal, FlowController.currentActivity));
			}

			// Given triggers in descending order, as the bar colouring needs, reversing makes them
			// ascending so the checks below climb from the lowest threshold, and colors[0] becomes
			// the colour paired with that lowest band.
			DataUtility.reverse(colors);
			DataUtility.reverse(triggers);

			// The dot code reads triggers[0..3] and colors[0..4], so anything other than four
			// triggers with five colours hides the dots.
			if (triggers.length == 4 && colors.length == 5) {
				if (percent > 100)
					percent = 100;
				else if (percent < -100)
					percent = -100;

				parentView.setVisibility(View.VISIBLE);

				if (db.getTriggerMode() == TriggerMode.SINGLE) {
					if (percent < triggers[0]) {
						holder.dot1.setTextColor(colors[0]);
						holder.dot2.setTextColor( Const.ALPHA & colors[1]);
						holder.dot3.setTextColor( Const.ALPHA & colors[2]);
						holder.dot4.setTextColor( Const.ALPHA & colors[3]);
						holder.dot5.setTextColor( Const.ALPHA & colors[4]);
					} else {
						holder.dot1.setTextColor( Const.ALPHA & colors[0]);
						if (percent < triggers[1]) {
							holder.dot2.setTextColor(colors[1]);
							holder.dot3.setTextColor( Const.ALPHA & colors[2]);
							holder.dot4.setTextColor( Const.ALPHA & colors[3]);
							holder.dot5.setTextColor( Const.ALPHA & colors[4]);
						} else {
							holder.dot2.setTextColor( Const.ALPHA & colors[1]);
							if (percent < triggers[2]) {
								holder.dot3.setTextColor(colors[2]);
								holder.dot4.setTextColor( Const.ALPHA & colors[3]);
								holder.dot5.setTextColor( Const.ALPHA & colors[4]);
							} else {
								holder.dot3.setTextColor( Const.ALPHA & colors[2]);
								if (percent < triggers[3]) {
									holder.dot4.setTextColor(colors[3]);
									holder.dot5.setTextColor( Const.ALPHA & colors[4]);
								} else {
									holder.dot4.setTextColor( Const.ALPHA & colors[3]);
									holder.dot5.setTextColor(colors[4]);
								}
							}
						}
					}
				} else {
					if (percent < triggers[0]) {
						holder.dot1.setTextColor(colors[0]);
						holder.dot2.setTextColor( Const.ALPHA & colors[1]);
						holder.dot3.setTextColor( Const.ALPHA & colors[2]);
						holder.dot4.setTextColor( Const.ALPHA & colors[3]);
						holder.dot5.setTextColor( Const.ALPHA & colors[4]);
					} else {
						holder.dot1.setTextColor(colors[0]);
						if (percent < triggers[1]) {
							holder.dot2.setTextColor(colors[1]);
							holder.dot3.setTextColor( Const.ALPHA & colors[2]);
							holder.dot4.setTextColor( Const.ALPHA & colors[3]);
							holder.dot5.setTextColor( Const.ALPHA & colors[4]);
						} else {
							holder.dot2.setTextColor(colors[1]);
							if (percent < triggers[2]) {
								holder.dot3.setTextColor(colors[2]);
								holder.dot4.setTextColor( Const.ALPHA & colors[3]);
								holder.dot5.setTextColor( Const.ALPHA & colors[4]);
							} else {
								holder.dot3.setTextColor(colors[2]);
								if (percent < triggers[3]) {
									holder.dot4.setTextColor(colors[3]);
									holder.dot5.setTextColor( Const.ALPHA & colors[4]);
								} else {
									holder.dot4.setTextColor(colors[3]);
									holder.dot5.setTextColor(colors[4]);
								}
							}
						}
					}
				}
			} else {
				parentView.setVisibility(View.GONE);
			}

		} else {
			parentView.setVisibility(View.GONE);
		}
	}

	@SuppressLint("InflateParams")
	void initHolder(final int position, ViewHolder h, Result result){
		final DB db = DataSingleton.get().getDBbyID(result.getDbID());
		DebugUtility.log("DB-ID", ""+result.getDbID());
		DebugUtility.log("DB", db == null ? "null" : db.toString());

		inflateDots(db, result.getPercent(), result.getIntensity(), (View)h.ll_colorDots.getParent(), h);

		inflatePercentageBar(db, h.bar, result.getPercent(), result.getIntensity(), parent);

		// Examples: "Title | 12.34%", "Title Sub - 12.34%", or "Title | 5" for an intensity;
		// String.format uses the default locale, so the decimal separator follows it.
		boolean showPercentOrValue = (Config.perc == Percentage.BOTH || Config.perc == Percentage.NUMBER) && Features.hasPercentageSettings();
		if (result.getSubtitle().isEmpty()) {
			if (result.getPercent() != null && showPercentOrValue) {
				h.title.setText(result.getTitle() + " | " + String.format("%.2f", result.getPercent()) + "%");
			} else if (result.getIntensity() != null && showPercentOrValue) {
				h.title.setText(result.getTitle() + " | " + result.getIntensity());
			} else {
				h.title.setText(result.getTitle());
			}
		} else {
			if (result.getPercent() != null && showPercentOrValue) {
				h.title.setText(result.getTitle() + " " + result.getSubtitle() + " - " + String.format("%.2f", result.getPercent()) + "%");
			} else if (result.getIntensity() != null && showPercentOrValue) {
				h.title.setText(result.getTitle() + " " + result.getSubtitle() + " - " + result.getIntensity());
			} else {
				h.title.setText(result.getTitle() + " " + result.getSubtitle());
			}
		}

		String extraItemText = "";
		// The test time is stored in seconds, so it is multiplied by 1000 for the date.
		if (result.getTestTime() > 0) {
			// Date and database title are joined by " | " only when both are present.
			extraItemText = IO_Util.formatDateTime(getParent(), new Date(result.getTestTime() * 1000), TimeZone.getDefault().getID());
			if (db != null)
				extraItemText += " | ";
		}
		if (db != null)
			extraItemText += db.getTitle();


		h.extra.setText(extraItemText);
		// GONE when no item needs the button; INVISIBLE keeps the column width so rows line up
		// when some items have sub-tests.
		if (!showSubTest) {
			h.btn.setVisibility(View.GONE);
		} else if (!result.getSubTestIDs().isEmpty()) {
			h.btn.setVisibility(View.VISIBLE);
			h.btn.setOnClickListener(this);
        	// {sub-test IDs, sub-test text}, read back by onClick.
        	final String[] info = { result.getSubTestIDs(), result.getSubTestText()};
			h.btn.setTag(info);
		} else {
			h.btn.setVisibility(View.INVISIBLE);
			h.btn.setOnClickListener(null);
		}
		// In a TestActivity the adapter's onClick opens details through showResultDetails;
		// elsewhere an inner listener calls loadResultDetails with the filtered position captured
		// at bind time.
		if (parent instanceof TestActivity) {
			h.title.setOnClickListener(this);
		} else {
			h.title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DebugUtility.log("inner onclick");
					Result res = getItem(position);
					if (res != null)
						FlowController.loadResultDetails(getParent(), res);
				}
			});
		}
		// Stored as text because onClick parses it back into a position.
		h.title.setTag(position+ "");
	}

	void updateCB(ViewHolder h, Result result, int position){
		// Looks the item up by ID in the full array, so a check mark follows its item when
		// filtering moves it to another position.
		h.cb.setChecked(selected[getItemIndexByID(result.getItemID())]);
	}

	void initPotenzAndCB(ViewHolder h, Result result, final int position, View convertView){	
		h.cb.setVisibility(View.VISIBLE);
		// onCheckedChanged parses this tag to find the item.
		h.cb.setTag(result.getItemID()+"");
		// Detaching the listener first keeps the restored check state of a recycled row from
		// firing onCheckedChanged, which in singleMode would clear other selections.
		h.cb.setOnCheckedChangeListener(null);	
		updateCB(h, result, position);
		h.cb.setOnCheckedChangeListener(this);
		
		// With no potenz field shown, no child can take focus; otherwise the row lets the field
		// take focus before itself.
		if (parent.getTestType() == TestType.QUICK || !showPotenz) {
			h.potenz.setVisibility(View.GONE);
			((LinearLayout) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}else {
			h.potenz.setVisibility(View.VISIBLE);
			h.potenz.setEnabled(result.isPotence());
			int color;
			if (result.isPotence()) {
				color = android.R.color.black;
					if (result.getPotenz().isEmpty())
							h.potenz.setHint(R.string.potenz);
			}else {
				color = android.R.color.transparent;
					if (result.getPotenz().isEmpty())
						h.potenz.setHint("");
			}
			color = DataUtility.getColor(color, parent);
			h.potenz.setBackgroundColor(color);
			// Removing the old watcher before setText keeps the new text from being written into
			// the item this row showed before.
			h.potenz.removeTextChangedListener(h.watcher);
			h.potenz.setText(result.getPotenz());
			h.watcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}		
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}		
				@Override
				public void afterTextChanged(Editable s) {
					// Uses the position captured when bound, looked up in filteredList at the
					// moment of editing.
					getItem(position).setPotenz(s.toString());
				}
			};
			h.potenz.addTextChangedListener(h.watcher);
			((LinearLayout) convertView).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		}
	}

	AJAX_Activity getParent(){
		return parent;
	}

	@Override
	public void invertChoice(){
		// Flips every entry of the full array, including items hidden by the filter.
		for (short i = 0; i < selected.length; i++) {
			selected[i] = !selected[i];
		}
		notifyDataSetChanged();
	}

	/**
	 * Linear search over the full array; −1 when no item has the ID.
	 */
	int getItemIndexByID(int ID){
		for (short i = 0; i < results.length; i++) {
			if (results[i].getItemID() == ID)
				return i;
		}
		return -1;
	}

	@Override
	public void onCheckedChanged(CompoundButton cbView, boolean isChecked) {
		int ID = Integer.parseInt((String) cbView.getTag());
		int index =  getItemIndexByID(ID);

		// In singleMode every other flag is cleared whether the box was checked or unchecked, and
		// notifyDataSetChanged redraws the other checkboxes.
		selected[index] = isChecked;
		if (singleMode) {
			for (int i = 0; i < index; i++)
				selected[i] = false;
			for (int i = index + 1; i < selected.length; i++)
				selected[i] = false;
			notifyDataSetChanged();
		}
	}

	private class ResultFilter extends Filter{
		/**
		 * Previous lower-cased query, kept between calls to decide whether the search can narrow.
		 */
		private String lastQuery = "";

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, the only place the shown array is replaced.
			filteredList = (Result[]) results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// filter out all items not matching constraint
			String query = constraint.toString().toLowerCase(Locale.getDefault());

			// Narrowing search: if the new query extends the last one (for example "ab" after
			// "a"), only the previous matches are searched; any other change restarts from the
			// full array. This runs on a worker thread, so the shown list is left to
			// publishResults.
			Result[] source = filteredList;
			// Example: after "ab", both "a" and the empty query fail startsWith and search the
			// full array, so clearing the box shows everything again.
			if (!query.startsWith(lastQuery))
				source = results;
			lastQuery = query;

			ArrayList<Result> list = new ArrayList<Result>();
			for (short i = 0; i < source.length; i++) 
				if (source[i].getTitle().toLowerCase(Locale.getDefault()).contains(query))
					list.add(source[i]);

			FilterResults res = new FilterResults();
			res.count = list.size();
			res.values = list.toArray(new Result[res.count]);
			return res;
		}

	}

	/**
	 * Buttons are only shown when showSubTest is true, which needs a TestActivity, so the casts
	 * below hold. A parse or file-read failure counts as OK and starts the sub-test without the
	 * duplicate alert. Otherwise the alert is shown and its negative button still starts it.
	 */
	@Override
	public void onClick(View view) {
		DebugUtility.log("inner onclick");
		if (view instanceof Button) {
			final String[] info = (String[]) view.getTag();
			// Sub-test text is stored in DataSingleton before the check, whatever its outcome.
			DataSingleton.get().extraText = info[1];
			boolean testOK;
			try {
				testOK = DataUtility.checkTestOK(DataUtility.parseList(info[0], ","), FS_Utility.getCurrentUserFileContent(parent));
			} catch (NumberFormatException | IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
				testOK=true;
			}

			if (!testOK) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							((TestActivity)parent).triggerSubTest(info[0]);
						}
					}
				};
				IO_Util.showDuplicateTestAlert(parent, listener);
			}else {
				((TestActivity)parent).triggerSubTest(info[0]);
			}
		} else {
			// Any other click comes from a title whose tag is its filtered position.
			int pos = Integer.parseInt((String) view.getTag());
			FlowController.showResultDetails(parent, getItem(pos));
		}
	}
}
