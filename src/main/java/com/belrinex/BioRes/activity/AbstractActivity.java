package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.Modules;

/**
 * Base of the screens with the main menu: user selection, settings, management and the screens
 * that are reached only from the menu.
 */
public abstract class AbstractActivity extends BaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** The user's notes need a selected user. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_user_note).setVisible(DataSingleton.get().currentUser != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> target;
		int id = item.getItemId();
		if (id == R.id.action_select_user)
			target = Modules.clientManagement.isActivated() ? SelectUserMed.class : SelectUserActivity.class;
		else if (id == R.id.action_settings_menu)
			target = SettingsActivity.class;
		else if (id == R.id.action_manage)
			target = ManagementActivity.class;
		else if (id == R.id.action_user_note)
			target = UserNoteActivity.class;
		else if (id == R.id.action_graph)
			target = GraphActivity.class;
		else if (id == R.id.action_biorhythm)
			target = BiorhythmActivity.class;
		else if (id == R.id.action_jobs)
			target = SendLogActivity.class;
		else if (id == R.id.action_files)
			target = ManageFilesActivity.class;
		else
			return super.onOptionsItemSelected(item);
		startActivity(new Intent(getApplicationContext(), target));
		return true;
	}
}
