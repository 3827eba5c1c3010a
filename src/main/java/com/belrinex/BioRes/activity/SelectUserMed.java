package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.GroupListAdapter;
import com.belrinex.BioRes.adapter.TZAdapter;
import com.belrinex.BioRes.adapter.UserListAdapter;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.SubTestParams;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.ModuleAlert;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.PromptDialog;
import com.belrinex.BioRes.utils.SelectionDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class SelectUserMed extends SelectUserActivity implements ExpandableListView.OnChildClickListener, PromptDialog.PromptListener, DialogInterface.OnClickListener, SearchView.OnQueryTextListener {

	// menu stuff
	private final static byte MENU_TEST = -1;
	private final static byte MENU_EDIT = -2;
	private final static byte MENU_RENAME = -3;
	private final static byte MENU_DELETE = -4;
	private final static byte MENU_MOVE = -5;

	// group stuff
	ListView listView;
	Group[] groups = new Group[1];
	GroupListAdapter groupAdapter;
	// new groups
	private Group newGroup;
	
	// user search
	private SearchView searchView;
	
	// public constants
	public static final String EXTRA_MEMBER_INDEX = "memberIndex";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_selection_med);

		findViews();

		initUserType();

		// hide form by default
		userForm.setVisibility(View.GONE);

		// date & time initialization
		et_time.setHint("HH:mm" + " (" + et_time.getHint().toString() + ")");

		// hide user ID row
		findViewById(R.id.tr_userID).setVisibility(View.GONE);

		// load groups
		try {
			// Slot 0 is overwritten further down with the default group (ID -1), whatever the
			// loader put there. The initial one-element array keeps that assignment valid when
			// loading fails or returns nothing.
			groups = IO_Util.loadGroups(this);
			// no data
			if (groups == null)
				groups = new Group[1];
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.groups_damaged, Toast.LENGTH_LONG).show();
			DebugUtility.logException(e);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}

		// time zones
		final String defaultTimeZone = TimeZone.getDefault().getID();
		// fill time zone drop-down
		TZAdapter tza = new TZAdapter(this);
		// index of the default time zone in the adapter
		int i, defaultIndex = 0;
		// get time zone adapter offset
		for (i = 1; i < tza.getCount(); ++i)
			// found time zone
			if (tza.getItem(i).getID().equals(defaultTimeZone)) {
				// The loop starts at 1, so entry 0 is used only when no other zone matches the
				// device default.
				defaultIndex = i;
				break;
			}
		TZone.setAdapter(tza);
		TZone.setSelection(defaultIndex);

        if (Modules.clientManagement.runsOutSoon())
            new ModuleAlert(this, getString(R.string.client_management), 2, ModuleAlert.Bookable.MODULE, null).show();

		// fill in dummy group (the type all people belong to by default)
		groups[0] = new Group((short) -1, getString(R.string.other_people));

		// click listener for adding new groups
		findViewById(R.id.btn_add_group).setOnClickListener(this);

		// "here"
		hereButton.setOnClickListener(this);

        if (Modules.batchTest.runsOutSoon())
            new ModuleAlert(this, getString(R.string.group_test), 2, ModuleAlert.Bookable.MODULE, null).show();
        
		// keyboard may not be shown initially
		searchView = (SearchView) findViewById(R.id.et_search);
		// Clearing focus keeps the keyboard closed when the screen opens.
		searchView.clearFocus();
		searchView.setOnQueryTextListener(this);

		// set form head
		((TextView) findViewById(R.id.tv_userFormHead)).setText(R.string.addClient);
		// hide hint
		findViewById(R.id.tv_userFormHint).setVisibility(View.GONE);

		// + New Person
		Button btn = (Button) findViewById(R.id.btn_newPerson);
		btn.setOnClickListener(this);

		// load clients into user array
		try {
			// load from external file
			users = IO_Util.readUsers(this);
			// no userdata
			if (users == null)
				users = new User[0];

			// adopt check list names
			if (Config.useIndividualCheckListNames == null && Features.getMaxChecklists() > 1)
				adoptCheckListNames();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}

		// portrait
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// tab host
			TabHost tabHost = (TabHost) findViewById(R.id.clientsTabHost);
			// setup() must be called before addTab on a TabHost found by id.
			tabHost.setup();

			TabHost.TabSpec spec_existing = tabHost.newTabSpec("existing");
			TabHost.TabSpec spec_new = tabHost.newTabSpec("new");

			// tab content
			spec_existing.setContent(R.id.tabExistingUsers);
			spec_new.setContent(R.id.tabNewUsers);

			// tab icon
			loadTabIcons(spec_existing, spec_new);

			// add tabs
			tabHost.addTab(spec_existing);
			tabHost.addTab(spec_new);

			// select "add client" tab in case of no clients
			if (users.length == 0)
				tabHost.setCurrentTabByTag("new");
		}

		// initalize user adapter
		userAdapter = new UserListAdapter(this);
	}

	/**
	 * Context.getDrawable(int) exists only from Lollipop on. Older releases go through Resources.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void loadTabIcons(TabHost.TabSpec spec_existing, TabHost.TabSpec spec_new) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			spec_existing.setIndicator("", getDrawable(R.drawable.ic_menu_allfriends));
			spec_new.setIndicator("", getDrawable(R.drawable.ic_menu_invite));
		} else {
			// load individually
			spec_existing.setIndicator("", getResources().getDrawable(R.drawable.ic_menu_allfriends));
			spec_new.setIndicator("", getResources().getDrawable(R.drawable.ic_menu_invite));
		}
	}

	/**
	 * Config.useGroups may differ from the last start, so the view used before is hidden and
	 * unregistered before the one matching the setting is shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// list view initialization depending on group setting
		if (listView instanceof ExpandableListView && !Config.useGroups) {
			// unregister context menu
			unregisterForContextMenu(listView);
			listView.setVisibility(View.GONE);
		} else if (listView != null && !(listView instanceof ExpandableListView) && Config.useGroups) {
			listView.setVisibility(View.GONE);
		}

		if (Config.useGroups) {
			findViewById(R.id.btn_add_group).setVisibility(View.VISIBLE);
			listView = (ExpandableListView) findViewById(R.id.elv_people);
			listView.setVisibility(View.VISIBLE);
			// overwrite click handler
			((ExpandableListView) listView).setOnChildClickListener(this);
		} else {
			findViewById(R.id.btn_add_group).setVisibility(View.GONE);
			listView = (ListView) findViewById(R.id.lv_people);
			listView.setVisibility(View.VISIBLE);

			// header
			if (listView.getHeaderViewsCount() == 0 && Features.hasTestObjectUser()) {
				View header = View.inflate(this, R.layout.listitem_users, null);
				((TextView) header.findViewById(R.id.tv_name)).setText(R.string.test_object);
				header.findViewById(R.id.tv_birthday).setVisibility(View.GONE);
				listView.addHeaderView(header);
			}

			listView.setOnItemClickListener(this);
		}

		// register for context menu
		registerForContextMenu(listView);

		// initiate search so that the list view with users is shown, etc.
		userAdapter.getFilter().filter(searchView.getQuery(), new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				// group related setup
				if (Config.useGroups) {
					// new adapter duo to input change (search)
					groupAdapter = new GroupListAdapter(SelectUserMed.this);
					// update the view each time we resume
					((ExpandableListView) listView).setAdapter(groupAdapter);
				}
				// no groups
				else {
					listView.setAdapter(userAdapter);
				}
			}
		});
	}

	/**
	 * The array itself is returned. createNewGroup and removeGroup replace it, so a held reference
	 * can go stale.
	 */
	public Group[] getGroups() {
		return groups;
	}

	/**
	 * A client without a type must pick one first. The switch happens only after that choice has
	 * been saved.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
		// pick old user
		final User oldUser = DataSingleton.get().currentUser;
		// pick new user
		final User newUser = groupAdapter.getChild(groupPosition, childPosition);
		
		Runnable finishUserSelection = new Runnable() {
			@Override
			public void run() {
				// on successful save
				if (IO_Util.saveUsers(users, getApplicationContext())) {
					// change user
					changeUser(oldUser, newUser);
				}
			}
		};

		// show user type pop up for unclassified users
		if (newUser.getType() == null)
			PopupController.showUserTypePopup(newUser, this, finishUserSelection);
		// all set up and running
		else
			changeUser(oldUser, newUser);

		// event consumed
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// secondary information
		int type = ExpandableListView.PACKED_POSITION_TYPE_CHILD;
		// group index
		int sel_group = -1;

		// our list view
		if (v == listView) {

			// expandable list view
			if (listView instanceof ExpandableListView) {

				ExpandableListView.ExpandableListContextMenuInfo menu_info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

				// get type
				type = ExpandableListView.getPackedPositionType(menu_info.packedPosition);

				// get group position
				sel_group = ExpandableListView.getPackedPositionGroup(menu_info.packedPosition);

				// not available on the default group
				if (sel_group == 0 && type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
					return;
			} else {

				AdapterView.AdapterContextMenuInfo menu_info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				// skip test object user
				if (menu_info.position == 0 && Features.hasTestObjectUser())
					return;
			}

			// menu header
			menu.setHeaderTitle(R.string.choose_action);
			// delete is available for everyone
			menu.add(0, MENU_DELETE, 5, R.string.delete);

			// In the plain list, type keeps its CHILD default, so every row gets the user entries but
			// the move, which needs the grouped view.
			// The order values 1 to 5 fix the display order: test, rename, edit, move, delete.
			switch (type) {
			// a user
			case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
				// re-add group test
				if (Modules.batchTest.isActivated())
					menu.add(0, MENU_TEST, 1, R.string.startTest);
				// edit option
				menu.add(0, MENU_EDIT, 3, R.string.edit);
				// move user
				if (groups.length > 1 && listView instanceof ExpandableListView)
					menu.add(0, MENU_MOVE, 4, R.string.move_user);
				break;
			// a group
			case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
				// rename
				menu.add(0, MENU_RENAME, 2, R.string.rename);

				// group non-empty?
				if (groupAdapter.getChildrenCount(sel_group) > 0)
					// batch test option
					if (Modules.batchTest.isActivated())
						menu.add(0, MENU_TEST, 1, R.string.startTest);
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// secondary information
		int child = -1, type = ExpandableListView.PACKED_POSITION_TYPE_CHILD;
		// group index
		short group = -1;

		// expandable list view
		if (listView instanceof ExpandableListView) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

			// get group and child
			group = (short) ExpandableListView.getPackedPositionGroup(info.packedPosition);
			// getPackedPositionChild yields -1 for a group row; MENU_TEST relies on this to tell a
			// group from a single user.
			child = ExpandableListView.getPackedPositionChild(info.packedPosition);

			// get type
			type = ExpandableListView.getPackedPositionType(info.packedPosition);
		} else {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// skip the test object user header row
			if (Features.hasTestObjectUser())
				child = info.position - 1;
			else
				child = info.position;
		}

		switch (item.getItemId()) {
		// move to another group
		case MENU_MOVE:
			// ID of the current group
			short currentGroupID = groupAdapter.getGroup(group).getID();

			// remember the selected positions for the dialog
			final short pickedGroup = group;
			final int pickedChild = child;
			
			// ask for new group
			SelectionDialog<Group> groupPicker = new SelectionDialog<Group>(this, R.string.please_pick_one_item, groups) {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// get ID of selected group
					int groupID = getItem(which).getID();
					// find user ID
					int userID = (int) groupAdapter.getChildId(pickedGroup, pickedChild);

					// move user between groups
					for (Group group : groups)
						// group selected and matches?
						if (groupID > -1 && group.getID() == groupID)
							group.addMember(userID);
						// do not add to group
						else
							group.removeMember(userID);

					// save changes
					try {
						// save groups
						IO_Util.saveGroups(groups, SelectUserMed.this);
						// update view
						groupAdapter.notifyDataSetChanged();
					} catch (IOException e) {
						e.printStackTrace();
						// make user aware of problem
						Toast.makeText(SelectUserMed.this.getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_SHORT).show();
						// log error
						DebugUtility.logException(e);
					}
				}

				// but not lhe old one
				@Override
				public boolean filterItem(Group item) {
					// The group the user is in now is not offered as a target.
					return item.getID() != currentGroupID;
				}
			};

			// show selection dialog
			groupPicker.show();
			break;
		// delete a user or a group
		case MENU_DELETE:
			// group
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				final short groupIndex = group;

				new AlertDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// remove
						removeGroup(groupIndex);

						// save groups
						try {
							IO_Util.saveGroups(groups, getApplicationContext());
							// update view
							groupAdapter.notifyDataSetChanged();
						} catch (IOException e) {
							e.printStackTrace();
							// make user aware of problem
							Toast.makeText(getApplicationContext(), R.string.error_delete, Toast.LENGTH_SHORT).show();
							// log error
							DebugUtility.logException(e);
						}
					}
				}).setNegativeButton(R.string.no, null).setMessage(R.string.delete_group).show();
			}
			// all users (view dependent)
			else {
				if (Config.useGroups)
					// delete active user
					deleteUser(groupAdapter.getChild(group, child).getID());
				else
					deleteUser(userAdapter.getItem(child).getID());
			}
			break;
		// rename a group
		case MENU_RENAME:
			final short groupIndex = group;
			// rename a group
			new PromptDialog(0, this, R.string.new_name, new PromptDialog.PromptListener() {
				@Override
				public void onPromptDone(int promptID, String text) {
					// trim new name
					text = text.trim();
					// check if given name is empty
					if (text.isEmpty()) {
						Toast.makeText(getApplicationContext(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
						return;
					}
					// group exists?
					if (getGroupByName(text) != null) {
						Toast.makeText(getApplicationContext(), R.string.group_exists, Toast.LENGTH_SHORT).show();
						return;
					}

					// change group name
					groupAdapter.getGroup(groupIndex).setName(text);
					// save name
					try {
						IO_Util.saveGroups(groups, getApplicationContext());
						// update view
						groupAdapter.notifyDataSetChanged();
					} catch (IOException e) {
						e.printStackTrace();
						// show error
						Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_SHORT).show();
						// log error
						DebugUtility.logException(e);
					}
				}
			})
					.setType(InputType.TYPE_CLASS_TEXT)
					// with group name
					.setText(groupAdapter.getGroup(group).getName()).show();
			break;
		// edit a user
		case MENU_EDIT:
			// form can't be shown for groups
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				break;

			Intent intent = new Intent(getApplicationContext(), ChangeDataActivity.class);

			if (Config.useGroups)
				// user ID
				intent.putExtra(ChangeDataActivity.EXTRA_USER_ID, (int) groupAdapter.getChildId(group, child));
			else
				intent.putExtra(ChangeDataActivity.EXTRA_USER_ID, (int) userAdapter.getItemId(child));

			// REQ_CHANGE_USER makes onActivityResult refresh the group view when the edit
			// succeeds.
			startActivityForResult(intent, REQ_CHANGE_USER);
			break;
		// start group test with user of current group
		case MENU_TEST:
			// not logged in
			if (DataSingleton.get().SID.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
				break;
			}

			// no group tests present
			if (DataSingleton.get().batches.length == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_group_tests, Toast.LENGTH_SHORT).show();
				break;
			}

			// not on test object user
			if (child > -1) {
				// get proper user
				final User theUser = Config.useGroups ? groupAdapter.getChild(group, child) : userAdapter.getItem(child);

				// remember the selected positions for the runnable
				final short testGroup = group;
				final int testChild = child;

				// save user data and show popup afterwards
				Runnable launchBatchTest = new Runnable() {
					@Override
					public void run() {
						// on successful save
						if (IO_Util.saveUsers(users, getApplicationContext()))
							// show popup
							showBatchTestDialog(testGroup, testChild);
					}
				};
				
				// users without a type receive a pop up
				if (theUser.getType() == null) {
					// The popup saves the type and then runs launchBatchTest, which opens the
					// dialog, so the dialog is not shown here as well.
					PopupController.showUserTypePopup(theUser, this, launchBatchTest);
					//on success we will be called again (if saving succeeds)
					return true;
				}
			}

			// show batch test selection
			showBatchTestDialog(group, child);
			break;
		default:
			DebugUtility.logError("Unknown context item " + item.getItemId());
			break;
		}

		// continue
		return super.onContextItemSelected(item);
	}

	/**
	 * Three cases. group -1 is the plain list, so the user comes from userAdapter. child -1 is a
	 * whole group row, so the whole group is tested, starting with its first member. Otherwise a
	 * single user is wrapped in a temporary group with ID -1.
	 */
	private void showBatchTestDialog(final short group, final int child) {
		// let the user decide on the batch type
		SelectionDialog<BatchTest> selection = new SelectionDialog<BatchTest>(this, R.string.pick_batch, DataSingleton.get().batches) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clear extra text (in case any is provided)
				DataSingleton.get().extraText = "";
				
				// remember as current test
				DataSingleton.get().currentBatch = (short) which;
				
				// set selection in current group
				if (group == -1) {
					DataSingleton.get().currentGroup = new Group((short) -1, "Temp");
					DataSingleton.get().currentUser = userAdapter.getItem(child);
					// add client ID
					DataSingleton.get().currentGroup.addMember(DataSingleton.get().currentUser.getID());
				} else if (child == -1) {
					// select the whole group
					DataSingleton.get().currentGroup = groupAdapter.getGroup(group);
					// start with the first member of the group, in the order the test iterates
					DataSingleton.get().currentUser = users[IO_Util.getUserIndexByID(DataSingleton.get().currentGroup.getMemberID((short) 0), users)];
				} else {
					// temporary group with ID -1
					DataSingleton.get().currentGroup = new Group((short) -1, "Temp");
					DataSingleton.get().currentUser = groupAdapter.getChild(group, child);
					// add client ID
					DataSingleton.get().currentGroup.addMember(DataSingleton.get().currentUser.getID());
				}

				// check for enabled DBs
				for (int dbID : DataSingleton.get().batches[which].getDBs()) {
					// get DB data
					DB db = DataSingleton.get().getDBbyID(dbID);
					// fatal error
					if (db == null) {
						// inform user
						new AlertDialog.Builder(SelectUserMed.this).setNeutralButton(R.string.OK, null).setMessage(R.string.error_no_dbs).show();
						// stop test
						return;
					}
					// select DB
					db.setSelected(true);
				}
				
				// Only a single-user test (child != -1) is checked for an existing result. If
				// reading the user file fails, the error is logged and the test is still started.
				try {
					// find user data
					String userData = FS_Utility.getCurrentUserFileContent(SelectUserMed.this);
					// test present already?
					if (child != -1 && !DataUtility.checkTestOK(DataSingleton.get().getDBs(), null, userData)) {
						// show alert
						IO_Util.showDuplicateTestAlert(SelectUserMed.this, SelectUserMed.this);
						return;
					}
				} catch (IOException e) {
					// log exception
					e.printStackTrace();
					DebugUtility.logException(e);
				}
				
				// continue with test activity
				triggerBatchTest();
			}
			
			@Override
			public boolean filterItem(BatchTest item) {
				return true;
			}
		};
	
		// show selection for group tests
		selection.show();
	}

	/**
	 * The test starts with member 0 and test 0. REQ_BATCH_TEST routes the result to
	 * onBatchIterationDone.
	 */
	void triggerBatchTest() {
		Intent testIntent = new Intent(getApplicationContext(), TestActivity.class);
		// member index
		testIntent.putExtra(EXTRA_MEMBER_INDEX, (short) 0);
		// test index
		testIntent.putExtra(TestActivity.EXTRA_TEST_INDEX, (short) 0);
		// indicate group test type
		testIntent.putExtra(EXTRA_TEST_TYPE, TestType.GROUP);
		// start
		startActivityForResult(testIntent, REQ_BATCH_TEST);
	}

	/**
	 * The groups are saved first. If that fails, the user is not deleted, so no saved group keeps
	 * pointing at a missing user.
	 */
	@Override
	void deleteUserNow(int userID, short index) {
		// find all users and remove from all groups
		for (Group group : groups)
			group.removeMember(userID);
		
		// save groups
		try {
			IO_Util.saveGroups(groups, this);
		} catch (IOException e) {
			e.printStackTrace();
			// notify user
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_SHORT).show();
			// log error
			DebugUtility.logException(e);
			// skip saving users
			return;
		}
		
		// delete the user after the groups have been updated
		super.deleteUserNow(userID, index);
		
		// update view
		userAdapter.getFilter().filter(searchView.getQuery(), new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				if (groupAdapter != null)
					groupAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// person edit
		if (REQ_CHANGE_USER == requestCode) {
			// on success
			if (resultCode == RESULT_OK)
				// update view with the re-read users
				onQueryTextChange(searchView.getQuery().toString());
		}
		// batch iteration done
		else if (REQ_BATCH_TEST == requestCode) {
			onBatchIterationDone(resultCode, intent, this, users, true);
		}
	}

	/**
	 * Process return value after having been in TestActivity.
	 * 
	 * Proceeds either with the next test, some sub-tests or the next group
	 * member by starting {@link TestActivity} again.
	 * 
	 * @param resultCode
	 * @param data
	 * @param act
	 *            used to start the next iteration by calling
	 *            {@link Activity#startActivityForResult(Intent, int)}
	 */
	static void onBatchIterationDone(int resultCode, Intent data, Activity act, User[] users, boolean clearUserOnCleanup) {
		// log lifecycle
		DebugUtility.log("lifecycle", "SelectUserMed.onBatchIterationDone(" + resultCode + ")");

		// test has ended
		if (resultCode == PhotoActivity.RESULT_BATCH_CANCELLED) {
			// RESULT_BATCH_CANCELLED ends the whole batch at once, whatever tests, sub-tests or
			// members remain. Otherwise the order is: the next DB test of the batch (only after
			// RESULT_OK), then pending sub-tests on the same test, then the next group member.
			cleanupAfterBatchTest(clearUserOnCleanup);
			// exit routine
			return;
		}
		
		// get member index
		short memberIndex = data.getShortExtra(EXTRA_MEMBER_INDEX, (short) -1);
		// get test index
		short testIndex = data.getShortExtra(TestActivity.EXTRA_TEST_INDEX, (short) 0);
		// next test, please
		testIndex++;

		// still tests left
		if (testIndex < DataSingleton.get().batches[DataSingleton.get().currentBatch].getDBs().length && resultCode == RESULT_OK) {
			// update test index
			data.putExtra(TestActivity.EXTRA_TEST_INDEX, testIndex);
			// start next test
			act.startActivityForResult(data, REQ_BATCH_TEST);
		} else
		// sub-tests left
		if (DataSingleton.get().autoSubTestIndex < DataSingleton.get().autoSubTests.size()) {
			// overwrite sub test
			SubTestParams param = new SubTestParams(DataSingleton.get().autoSubTests.get(DataSingleton.get().autoSubTestIndex));
			// now is the right event to set the subtest
			data.putExtra(TestActivity.EXTRA_SUBTEST_PARAMS, param);
			// next sub test
			DataSingleton.get().autoSubTestIndex++;
			DebugUtility.log("sub test index", "" + DataSingleton.get().autoSubTestIndex);
			// redo this test
			testIndex--;
			// Undo the increment above so the same DB test runs again, now with the sub-test
			// parameters in the intent. For example, testIndex 1 came back, became 2, and goes
			// back to 1 here.
			data.putExtra(TestActivity.EXTRA_TEST_INDEX, testIndex);
			// start next test
			act.startActivityForResult(data, REQ_BATCH_TEST);
		}
		// no further sub-tests
		else {
			// reset subtest index
			DataSingleton.get().autoSubTests.clear();
			// Sub-tests are cleared before moving on, so the next member does not inherit the
			// previous member's sub-tests.
			DataSingleton.get().autoSubTestIndex = 0;
			// next user please!
			memberIndex++;
			// valid index?
			if (memberIndex != 0 && memberIndex < DataSingleton.get().currentGroup.getMemberCount()) {
				// get user index
				short userIndex = IO_Util.getUserIndexByID(DataSingleton.get().currentGroup.getMemberID(memberIndex), users);
				// set as current user
				DataSingleton.get().currentUser = users[userIndex];
				// update intent, the next member starts with the first test
				data.putExtra(EXTRA_MEMBER_INDEX, memberIndex);
				data.putExtra(TestActivity.EXTRA_TEST_INDEX, (short) 0);
				// restart
				act.startActivityForResult(data, REQ_BATCH_TEST);
			} else {
				// group test is over
				cleanupAfterBatchTest(clearUserOnCleanup);
			}
		}
	}

	/**
	 * Post-group test state clean up.
	 */
	private static void cleanupAfterBatchTest(boolean clearUser) {
		// reset current group
		DataSingleton.get().currentGroup = null;
		// reset current batch test
		DataSingleton.get().currentBatch = -1;
		// reset DBs
		DataSingleton.get().clearDBSelection();
		// only for final candidate sets
		if (clearUser) {
			// reset current user
			DataSingleton.get().currentUser = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// add "new group" button
		case R.id.btn_add_group:
			// new group name
			new PromptDialog(1, this, R.string.new_name, this).setType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_CAP_WORDS).show();
			break;
		default:
			// send to parent
			super.onClick(v);
			break;
		}
	}

	/**
	 * Finds the next unused group ID.
	 * 
	 * @return
	 */
	private short getNewGroupID() {
		// candidate
		short nid = -1;

		// search for highest ID
		for (Group group : groups)
			if (group.getID() > nid)
				nid = group.getID();

		// increment
		nid++;
		// done
		return nid;
	}

	/**
	 * The group is appended after the existing ones. If saving fails, it stays in the in-memory
	 * array. newGroup is cleared either way.
	 */
	void createNewGroup() {
		// update group data
		userAdapter.notifyDataSetChanged();

		// add to groups array
		groups = Arrays.copyOf(groups, groups.length + 1);
		// add group to end
		groups[groups.length - 1] = newGroup;

		// save groups
		try {
			IO_Util.saveGroups(groups, this);
			// update data
			groupAdapter.notifyDataSetChanged();
		} catch (IOException e) {
			e.printStackTrace();
			// notify user
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_SHORT).show();
			// log error
			DebugUtility.logException(e);
		}

		// reset new group
		newGroup = null;
	}

	/**
	 * Searches for a group by name in the list of existing groups. The search is
	 * not case-sensitive.
	 * 
	 * @param name
	 * @return null if no group with given name exists
	 */
	private Group getGroupByName(String name) {
		// lower case
		name = name.toLowerCase(Locale.getDefault());

		// for all existing groups
		for (Group group : groups)
			// name present?
			if (group.getName().toLowerCase(Locale.getDefault()).compareTo(name) == 0)
				return group;

		// not found
		return null;
	}

	@Override
	public void onPromptDone(int promptID, String text) {
		// Prompt IDs: 0 renames a group (it has its own listener), 1 is a new group name, 2 is the
		// auto-fill amount, 3 is the common client name.
		switch (promptID) {
		// create a new group?
		case 1:
			// trim for check
			text = text.trim();
			// check if we have a name
			if (text.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
			}
			// group exists?
			else if (getGroupByName(text) != null) {
				// show error
				Toast.makeText(getApplicationContext(), R.string.group_exists, Toast.LENGTH_SHORT).show();
			} else {
				// create a new group
				newGroup = new Group(getNewGroupID(), text);

				// ask for auto fill
				new AlertDialog.Builder(this).setPositiveButton(R.string.yes, groupCreationListener).setNegativeButton(R.string.no, groupCreationListener)
						.setMessage(R.string.auto_create).show();
			}
			break;
		// Prompt 2 asks for the number of clients to create. The count is kept in the group's last
		// batch ID until prompt 3 uses it. The total may not exceed App.MAX_USERS.
		case 2:
			// get integer, an empty field counts as 0
			int amount = text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());

			// amount available?
			if (amount > 0) {
				if (users.length + amount > App.MAX_USERS)
					Toast.makeText(getApplicationContext(), R.string.amount_too_big, Toast.LENGTH_LONG).show();
				else {
					// set amount of patients to create
					newGroup.setLastBatchID(amount);
					// get common name for all users
					new PromptDialog(3, this, R.string.auto_name, this).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.neg_amount, Toast.LENGTH_SHORT).show();
			}
			break;
		// Prompt 3 appends the clients as type ANIMAL, named with the given text plus "#1", "#2"
		// and so on, with consecutive IDs. For example, with 5 users, an amount of 2 and a first
		// free ID of 10, this gives users[5] and users[6] with IDs 10 and 11, both added to
		// newGroup.
		case 3:
			// trim for check
			text = text.trim();
			// check for user inputs
			if (text.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
				break;
			}

			// old user length as offset
			short oldLength = (short) users.length;
			// a new (higher) user ID will be assigned
			int userID = getNewUserID(users);

			// allocate new space
			users = Arrays.copyOf(users, oldLength + newGroup.getLastBatchID());

			// fill new user slots
			for (short i = 0; i < newGroup.getLastBatchID(); ++i) {
				// add user with consecutive numbers
				users[oldLength + i] = new User(userID, User.Type.ANIMAL, text, "#" + (i + 1));
				// map to group
				newGroup.addMember(userID);
				// next user ID
				userID++;
			}

			// reset last batch id so that this won't happen anymore
			newGroup.setLastBatchID(-1);

			// save changes
			if (IO_Util.saveUsers(users, this)) {
				// update view
				userAdapter.getFilter().filter(searchView.getQuery(), new Filter.FilterListener() {
					// create group after list repopulation
					@Override
					public void onFilterComplete(int count) {
						// The group is added only after the user list has been refiltered, so the
						// group adapter sees the new clients.
						createNewGroup();
					}
				});
			} else
				// reset new group (pointer) in case of failure
				newGroup = null;

			break;
		}
	}

	/**
	 * index must be within 0 to length-1. For example, with 4 groups and index 2, the result holds
	 * the old groups 0, 1 and 3.
	 */
	void removeGroup(short index) {
		// new part of array (-1 group)
		Group[] delta = new Group[groups.length - 1];

		int i, j = 0;

		// first part
		for (i = 0; i < index; ++i)
			delta[j++] = groups[i];

		// overjump deleted element
		for (i = index + 1; i < groups.length; ++i)
			delta[j++] = groups[i];

		// reference it
		groups = delta;
	}

	private final DialogInterface.OnClickListener groupCreationListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes leads to the amount prompt and then the name prompt. No adds the group with no
			// members.
			if (which == DialogInterface.BUTTON_POSITIVE)
				new PromptDialog(2, SelectUserMed.this, R.string.auto_amount, SelectUserMed.this).setType(InputType.TYPE_CLASS_NUMBER).show();
			else
				// put an empty group
				createNewGroup();
		}
	};

	/**
	 * The negative button starts the test despite the duplicate. Any other button discards the
	 * batch state, including the current user.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// negative button launches the test anyway
		if (which == DialogInterface.BUTTON_NEGATIVE)
			triggerBatchTest();
		else
			cleanupAfterBatchTest(true);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// ignore
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// filter
		userAdapter.getFilter().filter(newText, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				if (groupAdapter != null)
					groupAdapter.notifyDataSetChanged();
			}
		});

		// Returning true marks the query change as handled.
		return true;
	}
}
