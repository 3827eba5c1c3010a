/*
 * Lists the current user's cached .mp3 and .wav files. The user can delete the selected files,
 * rename one by long press, or send exactly one to SendConfigActivity as a MUSIC test together
 * with its path and length. After deleting, the list is rebuilt from the directory rather than
 * edited in place, so it shows what is actually on disk.
 */
package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.SoundFileAdapter;
import com.belrinex.BioRes.model.CachedSound;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.PromptDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

public class SelectSoundActivity extends SelectResultsActivity implements AdapterView.OnItemLongClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.ll_search).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_tab2Head)).setText("");
		View footer = FlowController.inflateCancelDeleteNext(this, this, "");
		getListView().addFooterView(footer);
		setAdapter(new SoundFileAdapter(this));
		getAdapter().setFiles(listSounds());
		getListView().setOnItemLongClickListener(this);
	}

	private ArrayList<CachedSound> listSounds() {
		ArrayList<CachedSound> res = new ArrayList<>();
		File dir = FS_Utility.getSoundDir(this, DataSingleton.get().currentUser.getID());
		// Accepts only regular files whose name ends in ".mp3" or ".wav". The match is
		// case-sensitive, so "a.MP3" is skipped.
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && (file.getName().endsWith(".mp3") || file.getName().endsWith(".wav"));
			}
		});
		for (File file : files) {
			res.add(new CachedSound(file));
		}
		return res;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_delete:
			// Deletes every selected file, not only the first, then rereads the directory.
			if (getFirstSelectedItemIndex() == -1) {
				Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, Toast.LENGTH_LONG).show();
			} else {
				for (short i = 0; i < getAdapter().getCount(); i++) {
					if (getAdapter().getSelected()[i]) {
						getAdapter().getItem(i).getFile().delete();
					}
				}
				getAdapter().setFiles(listSounds());
			}
			break;

		case R.id.btn_DBs_selected:
			// -1 means nothing found yet. A second selected item aborts with too_many_selected, so
			// exactly one file can be sent.
			short index = -1;
			for (short i = 0; i < getAdapter().getCount(); i++) {
				if (getAdapter().getSelected()[i]) {
					if (index == -1) {
						index = i;
					} else {
						Toast.makeText(getApplicationContext(), R.string.too_many_selected, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			if (index == -1) {
				Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(getApplicationContext(), SendConfigActivity.class);
				// Sending a sound passes an empty results array, the file path, its length and the
				// MUSIC test type.
				intent.putExtra(SendConfigActivity.EXTRA_RESULTS, new Result[] {});
				File file = getAdapter().getItem(index).getFile();
				intent.putExtra(PlaybackActivity.EXTRA_FILE, file.getAbsolutePath());
				try {
					// The length is rounded up to whole units, so 12.3 becomes 13. If reading
					// fails, the extra is left out, the error is only logged, and the activity
					// still starts.
					intent.putExtra(PlaybackActivity.EXTRA_LENGTH, (int) Math.ceil(IO_Util.getAudioLength(file)));
				} catch (IOException e) {
					DebugUtility.logException(e);
				}
				intent.putExtra(EXTRA_TEST_TYPE, TestType.MUSIC);
				startActivity(intent);
			}
			break;

		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	public SoundFileAdapter getAdapter() {
		return (SoundFileAdapter) super.getAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	CachedSound getFirstSelectedItem() {
		short index = getFirstSelectedItemIndex();
		// Returns null when nothing is selected.
		return index < 0 ? null : getAdapter().getItem(index);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final CachedSound sound = getAdapter().getItem(position);
		// The prompt is prefilled with the clean name, and an empty name is rejected. The new path
		// is built from the user ID, test ID, new name and old extension. The sound and list
		// update only if the rename succeeds; otherwise an error toast appears. Returning true
		// consumes the long press so no normal click follows.
		new PromptDialog(0, this, R.string.new_name, new PromptDialog.PromptListener() {
			@Override
			public void onPromptDone(int promptID, String text) {
				if (text.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
				} else {
					File file = FS_Utility.getSoundFile(DataSingleton.get().currentUser.getID(), sound.getTestID(),
							text, sound.getExtension(), SelectSoundActivity.this);
					if (sound.getFile().renameTo(file)) {
						sound.setFile(file);
						getAdapter().notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}).setType(InputType.TYPE_CLASS_TEXT).setText(getAdapter().getItem(position).getCleanName())
				.show();
		return true;
	}
}
