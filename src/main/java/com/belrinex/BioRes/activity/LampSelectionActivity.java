/*
 * Lets the user choose a Hue lamp or the screen as the light source and passes that choice to
 * LightConfigActivity. onCreate keeps the semicolon-separated colour string from EXTRA_RESULT. If
 * the Hue module isn't ready, it opens the display configuration at once and finishes. Otherwise
 * it lists the selected bridge's cached lights. Tapping a lamp or the display entry opens
 * LightConfigActivity. If LightService reports the lamp as busy, a dialog first offers to end that
 * task. Const.backToSelection, set on back press, makes each activity in the chain finish when it
 * resumes.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.LampListAdapter;
import com.belrinex.BioRes.services.LightService;
import com.belrinex.BioRes.utils.Modules;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHLight;

public class LampSelectionActivity extends AbstractActivity implements
		AdapterView.OnItemClickListener {

	public final static String EXTRA_RESULT = "res";
	
	private PHHueSDK sdk;
	private LampListAdapter adapter;
	private boolean hueWasntReady = false;
	private PHLight selectedLight = null;
	/**
	 * Kept as a short because LightConfigActivity reads it with getShortExtra, so a different
	 * extra type would fall back to its default.
	 */
	private short selectedLightIndex = -1;
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be present, because loadLight and loadDisplay both split it on ";".
		this.result = getIntent().getStringExtra(EXTRA_RESULT);
		setContentView(R.layout.activity_light);
		if (!Modules.hue.isHueReady()) {
			this.selectedLight = null;
			this.selectedLightIndex = 0;
			loadDisplay();
			finish();
		} else {
			this.sdk = PHHueSDK.create();
			ListView list = (ListView) findViewById(R.id.lv_lights);
			this.adapter = new LampListAdapter(sdk.getSelectedBridge().getResourceCache()
					.getAllLights(), this, true);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Finishing here when the flag is set lets a back press from a later screen close this one
		// too.
		if(Const.backToSelection) finish();
		else if (this.hueWasntReady
				&& Modules.hue.isHueReady()) {
			recreate();
		}
	}

	PHLight getSelectedLight() {
		return this.selectedLight;
	}
	
	LampListAdapter getAdapter() {
		return this.adapter;
	}
	
	public void setSelectedLight(PHLight selectedLight) {
		this.selectedLight = selectedLight;
	}
	
	public void setSelectedLightIndex(short selectedLightIndex) {
		this.selectedLightIndex = selectedLightIndex;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// LightService may not exist yet. The adapter item is checked for null before its unique
		// id is asked for.
		if(LightService.getInstance() != null && adapter.getItem(position) != null && LightService.getInstance().isLightInUse(adapter.getItem(position).getUniqueId())){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	// Yes button clicked
			        	setSelectedLight(getAdapter().getItem(position));
						setSelectedLightIndex((short) position);
						// The running task for this lamp is removed before its configuration
						// opens, so two tasks never drive it at once.
						LightService.getInstance().removeTaskByLightID(getSelectedLight().getUniqueId());
						loadLight();
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            // No button clicked
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning)
				.setMessage(R.string.lamp_already_in_use)
				.setPositiveButton(R.string.abort_treatment, listener)
			    .setNegativeButton(R.string.use_other_light, listener)
			    .show();				
		} else {
			// Any entry that isn't a Hue lamp is treated as the screen. loadDisplay ignores the
			// stored position and sends LIGHT_INDEX_DISPLAY.
			if(this.adapter.getItemViewType(position) == LampListAdapter.VIEW_PHILIPS_LIGHT){
				this.selectedLight = adapter.getItem(position);
				this.selectedLightIndex = (short) position;
				loadLight();
			} else {
				this.selectedLight = null;
				this.selectedLightIndex = (short) position;
				loadDisplay();
			}
		}
	}

	void loadLight() {
		Intent lightConfig = new Intent(getApplicationContext(),
				LightConfigActivity.class);
		lightConfig.putExtra(LightConfigActivity.EXTRA_LIGHT_INDEX,
				this.selectedLightIndex);
		// LightConfigActivity reads element 0 as "hue,sat" and element 1 as "r,g,b".
		lightConfig.putExtra(LightConfigActivity.EXTRA_COLORS,
				this.result.split(";"));
		startActivity(lightConfig);
	}
	
	private void loadDisplay() {
		Intent lightConfig = new Intent(getApplicationContext(),
				LightConfigActivity.class);
		lightConfig.putExtra(LightConfigActivity.EXTRA_LIGHT_INDEX,
				LightConfigActivity.LIGHT_INDEX_DISPLAY);
		lightConfig.putExtra(LightConfigActivity.EXTRA_COLORS,
				this.result.split(";"));
		startActivity(lightConfig);
	}
	
	@Override
	public void onBackPressed() {
		// Raising the flag makes every activity that resumes after this one finish as well.
		Const.backToSelection = true;
		super.onBackPressed();
	}

}
