/*
 * Lets the user pick, create or delete the profiles that the rest of the app works on, then hands
 * control to MainActivity. onCreate first makes sure databases are present, either by starting a
 * network request or by loading cached copies, and forwards straight to MainActivity when no
 * profile selection is needed. onStart reads the stored users into the shared users array, and the
 * list, the creation form and the delete path all read and replace that array, saving it after
 * each change. The chosen or new profile becomes DataSingleton's currentUser before MainActivity
 * starts. Network results come back through onFinishedRequest, which can chain a news download and
 * show its text.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.TZAdapter;
import com.belrinex.BioRes.adapter.UserListAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.model.User.Type;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.LocationListener;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**Activity zur Auswahl, Bearbeitung und Erstellung von Benutzerprofilen.
 * @see ChangeDataActivity **/
public class SelectUserActivity extends AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener{
	TableLayout userForm;
	TableRow tr_lastname,tr_birthday,tr_email,tr_birthplace,tr_birthtime,tr_timezone, tr_zip, tr_city,tr_address,tr_number,tr_radius,tr_lat,tr_long,tr_description;
	EditText et_first,et_last, et_birth,et_lat,et_long, et_email, et_time, et_radius;
	TextView tv_firstname, tv_lastname, tv_number, tv_birthday, tv_email, tv_city, tv_zip, tv_address;
	View line1, line2;
	/**
	 * Starts as an empty array rather than null, so getNewUserID, manageUsers and the adapter can
	 * work before onStart has read anything; each add or delete replaces the whole array.
	 */
	User[] users  = new User[0];
	UserListAdapter userAdapter;
	Spinner TZone;
	RadioGroup rgUserType;
	Button hereButton;
	TableRow tr_contactName;
	/**
	 * When the starting intent carries this extra, onFinishedRequest skips the news download that
	 * would otherwise follow the database download.
	 */
	public static final String EXTRA_NO_NEWS="noNews";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The databases count as downloadable only when the device is online and the offline
		// setting is off; the same value decides below whether a download can still be pending.
		boolean onlineOK = NetworkUtility.isOnline(getApplicationContext()) && !Config.offline; 
		if(DataSingleton.get().getDBs().length == 0){
			if (onlineOK)//DBs online laden
				new NetworkUtility((byte) 2).setDialog(PopupController.getProgressDialog(this)).execute();
			else //gecachte DBs laden
				IO_Util.loadCachedDBs(this);
		}

		// Forwards at once only when no download is running, meaning offline or databases already
		// present, and no user selection is needed. If a download was just started, the forward
		// happens later in onFinishedRequest.
		if((!onlineOK || DataSingleton.get().getDBs().length > 0) && !Features.hasUserSelection()){//kein DB-Download ausstehend und keine Benutzerauswahl: direkt zur MainActivity
			startActivity(new Intent(getApplicationContext(),MainActivity.class));
			finish();
		} else {
			if (!Modules.clientManagement.isActivated() && Features.hasUserSelection()) {
				setContentView(R.layout.activity_select_user);
				findViews();
				initUserType();
				// Prefixes the existing hint with the HH:mm pattern that createUser uses to parse
				// the birth time.
				et_time.setHint("HH:mm ("+et_time.getHint().toString()+")");
				findViewById(R.id.tr_userID).setVisibility(View.GONE);
				TZAdapter adpt = new TZAdapter(this);
				// Index 0 is the fallback when no adapter entry from index 1 on matches the
				// device's default zone ID.
				int defaultTZ = 0;
				for(int i=1;i<adpt.getCount();i++){
					if(adpt.getItem(i).getID().equals(TimeZone.getDefault().getID())){
						defaultTZ = i;
						break;
					}
				}
				TZone.setAdapter(adpt);
				TZone.setSelection(defaultTZ);
				hereButton.setOnClickListener(this);
				// Without user types, the form is laid out for the default type right away. With
				// types, it stays hidden until a type is chosen; onCheckedChanged then shows it.
				if(!Features.supportsUserTypes())
					adjustUserForm(User.determineType(null));//standard layout
				else 
					userForm.setVisibility(View.GONE);
				 
				// Modes 4 and 5 replace the first-name label with the dogName or catName string,
				// after adjustUserForm may already have set its own label.
				switch(App.APP_MODE){
				case 4: tv_firstname.setText(R.string.dogName); break;
				case 5: tv_firstname.setText(R.string.catName); break;
				}
			}
		}
	}
	
	
	/** Übernimm Checklistnames aus Konfiguration **/
	void adoptCheckListNames(){
		// Runs off the UI thread. It copies every configured checklist name onto each user, then
		// saves the users. Only when that save succeeds is the flag set to true and the config
		// saved, so a failed save leaves the flag unset and onStart will try again.
		new Thread(new Runnable(){
			public void run(){
				Config conf = new Config();
				for(User user : users){
					for(byte i=0;i<conf.getChecklistNameCount();i++)
						user.setCheckListName(i, conf.getCheckListName(i));
				}
				boolean success = IO_Util.saveUsers(users, SelectUserActivity.this);
				if(success){
					Config.useIndividualCheckListNames = true;
					try {
						IO_Util.saveConfig(SelectUserActivity.this);
					} catch (JSONException | IOException e) {e.printStackTrace(); DebugUtility.logException(e);}
				}
			}
		}).start();
	}
	
	void initUserType(){
		// Without user-type support the radio group is hidden and gets no listener, so
		// onCheckedChanged is never called.
		if(!Features.supportsUserTypes())
			rgUserType.setVisibility(View.GONE);
		else
			rgUserType.setOnCheckedChangeListener(this);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void loadCoords(){
		// From API 23 on, the fine-location permission must be granted at runtime. The request
		// uses code 5, and onRequestPermissionsResult calls this method again once the permission
		// is granted.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 5);
		else {
			DataUtility.getCoordinates(new LocationListener(){
				@Override
				public void onLocationChanged(Location location){
					et_lat.setText(location.getLatitude()+"");
					et_long.setText(location.getLongitude()+"");
					// getAccuracy gives a radius in metres, which is rounded up. For example, 30.2
					// becomes 31 and triggers the GPS warning, while exactly 30 does not.
					int radius = (int) Math.ceil(location.getAccuracy());
					if (radius > 30)
						PopupController.showGPSWarning(SelectUserActivity.this, radius);
				}
				@Override
				public void onError() {
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			}, this);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A batch index of -1 clears any database selection left over whenever this screen comes
		// back to the front.
		if(DataSingleton.get().currentBatch==-1)
			DataSingleton.get().clearDBSelection();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Only request code 5, the location request from loadCoords, is handled here. A denial
		// does nothing, and all other codes go to the superclass.
		if (requestCode == 5) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				loadCoords();
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// When client management is on, hides the menu action for selecting a user.
		if(Features.hasAdvancedActionbar() && Modules.clientManagement.isActivated()){
			menu.findItem(R.id.action_select_user).setVisible(false);
		}
		return true;
	}
	
	void findViews(){
		tv_firstname = (TextView)this.findViewById(R.id.tv_firstname);
		et_first = (EditText)this.findViewById(R.id.et_firstname);
		tr_lastname = (TableRow)this.findViewById(R.id.tr_lastname);
		tv_lastname = (TextView)this.findViewById(R.id.tv_lastname);
		et_last = (EditText)this.findViewById(R.id.et_lastname);	
		tr_description = (TableRow)this.findViewById(R.id.tr_description);
		tr_contactName = (TableRow)this.findViewById(R.id.tr_contactName);
		tr_birthday = (TableRow)this.findViewById(R.id.tr_birthday);
		tv_birthday = (TextView)this.findViewById(R.id.tv_birthday);
		// The birthday field is looked up inside IO_Util.setDateHint, which also gives it its date
		// hint.
		et_birth = IO_Util.setDateHint(this);
		tr_address = (TableRow)this.findViewById(R.id.tr_address);
		tv_address = (TextView)this.findViewById(R.id.tv_address);
		tr_email = (TableRow)this.findViewById(R.id.tr_email);
		tv_email = (TextView)this.findViewById(R.id.tv_email);
		et_email = (EditText)this.findViewById(R.id.et_email);
		tr_birthtime = (TableRow)this.findViewById(R.id.tr_birthtime);
		et_time = (EditText)this.findViewById(R.id.et_birthtime);
		tr_timezone = (TableRow)this.findViewById(R.id.tr_timezone);
		TZone = (Spinner)this.findViewById(R.id.TimeZoneSpinner);
		tr_number = (TableRow)this.findViewById(R.id.tr_number);
		tv_number = (TextView)this.findViewById(R.id.tv_number);
		tr_zip = (TableRow)this.findViewById(R.id.tr_zip);
		tv_zip = (TextView)this.findViewById(R.id.tv_zip);	
		tr_city = (TableRow)this.findViewById(R.id.tr_city);
		tv_city = (TextView)this.findViewById(R.id.tv_city);	
		tr_birthplace = (TableRow)this.findViewById(R.id.tr_birthplace);
		tr_lat = (TableRow)this.findViewById(R.id.tr_lat);
		tr_long = (TableRow)this.findViewById(R.id.tr_long);
		et_lat = (EditText)this.findViewById(R.id.et_lat);
		et_long = (EditText)this.findViewById(R.id.et_long);
		tr_radius = (TableRow)this.findViewById(R.id.tr_radius);
		et_radius = (EditText)this.findViewById(R.id.et_radius);
		hereButton = (Button) findViewById(R.id.btn_here);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		rgUserType = (RadioGroup) findViewById(R.id.rg_userType);
		userForm = (TableLayout) findViewById(R.id.table_userForm);
	}



	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the users are read again from storage each time the screen
		// returns. This is the same condition under which onCreate set the layout.
		if (!Modules.clientManagement.isActivated() && Features.hasUserSelection()) {
			try {
				users = IO_Util.readUsers(SelectUserActivity.this);
				// A null result from storage is turned into an empty array so the code below can
				// use users.length.
				if(users==null) users=new User[0];
				// A null flag means the choice between shared and per-user checklist names has not
				// been made yet. Names are copied only when more than one checklist is allowed.
				if(Config.useIndividualCheckListNames == null && Features.getMaxChecklists() > 1)
					adoptCheckListNames();
			} catch (IOException | JSONException e) {e.printStackTrace(); Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show(); DebugUtility.logException(e);}
			final ListView listView = (ListView)findViewById(R.id.lv_people);
			//Listeneintrag für Testobjekt hinzufügen
			if (listView.getHeaderViewsCount() == 0 && Features.hasTestObjectUser()) {
				View view = View.inflate(this, R.layout.listitem_users, null);
				((TextView)view.findViewById(R.id.tv_name)).setText(R.string.test_object);
				view.findViewById(R.id.tv_birthday).setVisibility(View.GONE);
				listView.addHeaderView(view);
			}
			userAdapter = new UserListAdapter(this);
			// The adapter is attached to the list only after the first filter, with an empty
			// constraint, has finished.
			userAdapter.getFilter().filter("", new Filter.FilterListener(){
				public void onFilterComplete(int count){
					listView.setAdapter(userAdapter);
				}
			});
			listView.setOnItemClickListener(this);

			// With fewer than four users, the list's weight grows with the count and its height is
			// left to the weight. For example, 3 users give a weight of 1.5, and 0 users give a
			// weight of 0.
			if (users.length < 4) {
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, users.length / 2f);
				listView.setLayoutParams(layout);
			}
			if (App.MAX_USERS > 1)
				listView.setOnItemLongClickListener(this);

			// Buy-Optionen prüfen
			if (App.MAX_USERS == 1 && users.length > 0) {
				Button b = (Button) findViewById(R.id.btn_newPerson);
				b.setVisibility(View.GONE);
				userForm.setVisibility(View.GONE);
				((TextView) findViewById(R.id.tv_userFormHint)).setText(R.string.userFormHintPersonalBuy);
			} else {
				if (App.MAX_USERS == 1)
					((TextView) findViewById(R.id.tv_userFormHint)).setText(R.string.userFormHintPersonal);
				Button b = (Button) findViewById(R.id.btn_newPerson);
				b.setOnClickListener(this);
			}
		}
	}
	
	/** User holen **/
	public User[] getUsers(){
		return users;
	}
	/** UserListAdapter holen **/
	public UserListAdapter getUserAdapter(){
		return userAdapter;
	}

	
	@Override
	public void onClick(View v){//btn_here oder btn_newPerson
		if(v.getId()==R.id.btn_here){
			loadCoords();
		}else{
		
			Runnable callback = new Runnable() {
				@Override
				public void run() {
					createUser();
				}
			};
			// createUser runs here only when the property check returns true. The same call is
			// also wrapped in the callback passed to the check.
			if (DataUtility.checkUserProperties(this, callback, et_first, et_last, et_email, et_birth, et_time, TZone, rgUserType))
				createUser();
		}
	}

	/**
	 * Userobjekt erstellen
	 */
	private void createUser() {
		EditText et_birthplace = (EditText)findViewById(R.id.et_birthplace);
		EditText et_address = (EditText)findViewById(R.id.et_address);
		EditText et_zip = (EditText)findViewById(R.id.et_zip);
		EditText et_house = (EditText)findViewById(R.id.et_house);
		EditText et_city = (EditText)findViewById(R.id.et_city);
		EditText et_contact = (EditText)findViewById(R.id.et_contactName);
		EditText et_description = (EditText)findViewById(R.id.et_description);

		String time = et_time.getText().toString(); //Zeit, die in die Eingabezeile eingetragen wurde (erst mal String)
		try {
			Date birthday;
			TimeZone timezone;
			// wenn kein Geburtsdatum angegeben wurde, wird das Geburtsdatum auf 01.01.1970 gesetzt,
			// die TimeZone bleibt dann null, denn ohne Datum braucht man keine Zeitzone
			String tzid = null;
			// With no birthday entered, the date becomes epoch 0 and tzid stays null, so no time
			// zone is stored.
			if (et_birth.getText().toString().isEmpty()) {
				birthday = new Date(0);
			} else {// Geburtsdatum angegeben
				timezone = (TimeZone) TZone.getSelectedItem();
				//parst das Birthday-Feld im lokalen Datumsformat
				DateFormat BDFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				BDFormat.setTimeZone(timezone);
				birthday = BDFormat.parse(et_birth.getText().toString());
				if (!time.isEmpty()) { //wenn eine Geburtszeit angegeben wurde
					DateFormat BTFormat = new java.text.SimpleDateFormat("HH:mm"); // the form asks for HH:mm in every locale
					BTFormat.setTimeZone(timezone);
					// Parsing the time alone gives a moment on 1 January 1970. Adding the zone
					// offset turns it into milliseconds since local midnight. For example, 14:30
					// in UTC+1 parses to 13:30 UTC, which is 48,600,000 ms; adding 3,600,000 ms
					// gives 52,200,000 ms, or 14.5 hours. Added to the birthday's midnight, that
					// gives 14:30 local time.
					Date birthtime = BTFormat.parse(time);
					//Rechnet die  Zeitzone in ms um und addiert sie mit der Geburtszeit und addiert sie auf das Geburtsdatum
					long addTime = birthtime.getTime();
					addTime += timezone.getOffset(addTime);
					birthday.setTime(birthday.getTime() + addTime);
				}
				tzid = ((TimeZone) TZone.getSelectedItem()).getID();
			}

			// neuen User anlegen
			int ID = getNewUserID(users);
			User.Type type = getUserTypeFromForm(rgUserType);
			String contactCity = "", contactZip = "", contactHouse = "", contactStreet = "";

			// Address fields are the own address for every type except GROUP, whose contact
			// address they are (set below).
			if(type!=User.Type.GROUP){//Adressfelder nur für Nicht-Gruppen übernehmen
				contactCity = et_city.getText().toString().trim();
				contactZip = et_zip.getText().toString().trim();
				contactHouse = et_house.getText().toString().trim();
				contactStreet = et_address.getText().toString().trim();
			}

			User user = new User(ID, type, et_first.getText().toString().trim(), et_last.getText().toString().trim(),
					birthday.getTime(), et_email.getText().toString().trim(), contactStreet, tzid, et_birthplace.getText().toString().trim(),
					contactCity, contactZip, contactHouse, new Date().getTime());

			// Groups get their address, contact name and description through the setters, because
			// the constructor above was given empty address strings for them.
			if (type == Type.GROUP) {
				user.setContactCity(et_city.getText().toString().trim());
				user.setContactHouseNumber(et_house.getText().toString().trim());
				user.setContactStreet(et_address.getText().toString().trim());
				user.setContactZip(et_zip.getText().toString().trim());
				user.setContactName(et_contact.getText().toString().trim());
				user.setDescription(et_description.getText().toString().trim());
			}

			else if (type == Type.PLACE || type == Type.PLANT) {
				// Radius, latitude and longitude are set only when their field is not empty after
				// trimming, so unused fields keep whatever defaults the User constructor gives
				// them.
				String buffer = et_radius.getText().toString().trim();
				if(!buffer.isEmpty())
					user.setRadius(Float.valueOf(buffer));
				buffer = et_lat.getText().toString().trim();
				if(!buffer.isEmpty())
					user.setLat(Float.valueOf(buffer));
				buffer = et_long.getText().toString().trim();
				if(!buffer.isEmpty())
					user.setLongitude(Float.valueOf(buffer));
			}

			// When a profile was already active, the checklist is emptied before the new user
			// replaces it.
			if (DataSingleton.get().currentUser != null) {// bei einem Benutzerwechsel die Checkliste leeren
				DataSingleton.get().clearCheckList();
			}

			// On success, manageUsers has already made this user the currentUser. The form is then
			// reset, and the time zone goes back to the same default that onCreate chose.
			boolean success = manageUsers(user);//in Datei speichern, als aktuell setzen
			if (success) {//Erfolg
				et_address.setText("");
				et_first.setText("");
				et_last.setText("");
				et_birthplace.setText("");
				et_birth.setText("");
				et_email.setText("");
				et_time.setText("");
				et_city.setText("");
				et_house.setText("");
				et_zip.setText("");
				int defaultTZ = 0;
				for (int i = 1; i < TZone.getAdapter().getCount(); i++) {
					if (((TZAdapter) TZone.getAdapter()).getItem(i).getID().equals(TimeZone.getDefault().getID())) {
						defaultTZ = i;
						break;
					}
				}
				TZone.setSelection(defaultTZ);

				startActivity(new Intent(getApplicationContext(), MainActivity.class));
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_date_conversion, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}
	}

	/**
	 * Returns null when types are supported but no button is checked, which is id -1. Without type
	 * support it uses the default type. An unknown checked id throws.
	 */
	public static Type getUserTypeFromForm(RadioGroup rgUserType){
		Type type = null;
		if (Features.supportsUserTypes()) {
			switch (rgUserType.getCheckedRadioButtonId()) {
				case -1: break;// kein Auswahlfeld gewählt
				case R.id.rb_human: type = User.Type.HUMAN; break;
				case R.id.rb_animal: type = User.Type.ANIMAL; break;
				case R.id.rb_place: type = User.Type.PLACE; break;
				case R.id.rb_plant: type = User.Type.PLANT; break;
				case R.id.rb_group: type = User.Type.GROUP; break;
				default: throw new RuntimeException("illegal user type");
			}
		} else {
			type = User.determineType(null);
		}
		return type;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
		final User oldUser = DataSingleton.get().currentUser;
		final User selectedUser;
		// With the test object enabled, position 0 is the header row added in onStart. It becomes
		// a new OBJECT user with ID -1 instead of an entry from the adapter.
		if (Features.hasTestObjectUser() && pos == 0){
			DebugUtility.log("selected user: object");
			selectedUser = new User(-1, Type.OBJECT, getString(R.string.object_user1), getString(R.string.object_user2));
		}
		else {
			DebugUtility.log("selected user: " + ((User)((ListView)parent).getItemAtPosition(pos)).getID());
			selectedUser = ((User)((ListView)parent).getItemAtPosition(pos));
		}
		
		Runnable finishUserSelection = new Runnable(){
			@Override
			public void run() {
				// speichern und zur MainActivity wechseln
				boolean success = IO_Util.saveUsers(users, getApplicationContext());
				if (success)
					changeUser(oldUser, selectedUser);
			}};
		// A user without a type must first get one from the popup. The callback then saves the
		// whole users array before switching, and switches only if that save succeeded.
		if (selectedUser.getType() == null)
			PopupController.showUserTypePopup(selectedUser, this,
					finishUserSelection);
		else
			changeUser(oldUser, selectedUser);
	}

	/**
	 * Wechsel zum Benutzer (benötigt ID in users)
	 */
	void changeUser(User oldUser, User newUser) {
		// The pending input text is cleared only when the profile actually changes. The checklist
		// is cleared whenever any profile was active before.
		if (oldUser == null || oldUser.getID() != newUser.getID())
			DataSingleton.get().extraText = ""; // Eingabetext entfernen
		
		if (oldUser != null){
			DataSingleton.get().clearCheckList();
		}

		DataSingleton.get().currentUser = newUser;
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Ermittelt die nächste freie UserID.
	 */
	static int getNewUserID(User[] usr) {
		// Returns one more than the highest ID in the array, or 0 for an empty one. For example,
		// IDs 0, 3 and 1 give 4.
		int maxID = 0;
		for (short i = 0; i < usr.length; i++)
			if (usr[i].getID() >= maxID)
				maxID = usr[i].getID() + 1;
		return maxID;
	}
	
	/**Speichere Userobjekt in der Userliste.  
	 * @return true bei Erfolg **/
	boolean manageUsers(User user){
		boolean success=false;
		
			// Without user selection nothing is stored and true is returned, so createUser still
			// resets the form and opens MainActivity without setting currentUser.
			if(!Features.hasUserSelection())
				return true;
			// The list is full at App.MAX_USERS entries. In that case only a toast is shown and
			// false is returned.
			if (users.length >= App.MAX_USERS)
				Toast.makeText(getApplicationContext(),
						R.string.error_userListFull, Toast.LENGTH_LONG).show();
			else { // wenn momentan Platz für ein weiteres Userobjekt ist
				// Copies the array into one that is one slot longer and puts the new user in the
				// last slot, so existing order and indices stay the same.
				User[] oldUsers = users;
				users = new User[oldUsers.length + 1];
				for (short i = 0; i < oldUsers.length; i++)
					users[i] = oldUsers[i];
				int newUserID = getNewUserID(oldUsers);
				users[oldUsers.length] = user;
				
				// A log file already stored under the new ID is deleted so the new user does not
				// take it over. If that deletion fails, a warning names the file, but saving still
				// goes ahead.
				if (FS_Utility.fileExistsExternal(IO_Util
						.generateLogFilename(newUserID), this)) {
					if(!FS_Utility.deleteFileExternal(IO_Util.generateLogFilename(newUserID),
							this)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setNeutralButton("OK", null);
						builder.setTitle(R.string.warning);
						builder.setMessage(getString(R.string.double_log) + " "
								+ IO_Util.generateLogFilename(newUserID));
						builder.show();
					}
				}
		
				success = IO_Util.saveUsers(users, this);

				// currentUser is set only after the users file was written successfully.
				if(success)
					DataSingleton.get().currentUser = user;
			}
			return success;
		}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// With the intro skipped, Back closes every activity in this task rather than returning to
		// an earlier screen.
		if(Config.skipIntro)
			finishAffinity();
		else
			super.onBackPressed();
	}

	void deleteUser(final int id){
		// Negative IDs are ignored. The last remaining user cannot be deleted, and each deletion
		// must first be confirmed in a dialog.
		if(id>-1){
			if(users.length == 1)
				Toast.makeText(getApplicationContext(), R.string.error_last_user, Toast.LENGTH_LONG).show();
			else{
				// The position is looked up before the dialog opens, and deleteUserNow uses it to
				// drop that entry.
				final short finalPosition = IO_Util.getUserIndexByID(id, users);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.confirm_delete);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						deleteUserNow(id, finalPosition);
					}
				};

				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes, dialogListener);
				builder.show();
			}
		}
	}
	
	void deleteUserNow(int id, short finalPosition){
		try {
			// Checklists are deleted first. If that fails, the method returns before the current
			// user, the users array or any file is changed.
			boolean success = IO_Util.deleteChecklists(this, id);
			if (!success)// abbrechen
				return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
			return;
		}

		if(DataSingleton.get().currentUser!=null && id ==  DataSingleton.get().currentUser.getID())
			DataSingleton.get().currentUser = null;//kein aktuelles user objekt vorhanden
		
		// Builds the shorter array by skipping finalPosition. For example, with 4 users and
		// position 1, new[0] is old[0], and new[1] and new[2] are old[2] and old[3].
		User[] newusers = new User[users.length-1];
		short i;
		for(i = 0; i < finalPosition; i++)
			newusers[i] = users[i];
		for(i = finalPosition; i<newusers.length;i++)
			newusers[i] = users[i+1];
		//Logdatei löschen
		boolean success = FS_Utility.deleteFileExternal(IO_Util.generateLogFilename((short) id), this);
		// If the log file cannot be deleted, only a toast is shown and the users array stays as it
		// was. The same holds for each failing step below, which returns early.
		if(!success)
			Toast.makeText(this,R.string.error_deleting_log,Toast.LENGTH_LONG).show();
		else{
			// The deleted user's test values are removed from memory, and the remaining map is
			// written back to the testvalues file.
			if(DataSingleton.get().testValues.get(id)!=null){
				DataSingleton.get().testValues.remove(id);
				try {
					JSONObject testValues = IO_Util.testValuesToJSON();
					FS_Utility.filePutContent(testValues.toString(), "testvalues", this);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.error_while_saving, Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			//Dateien löschen
			File delDir = FS_Utility.getExternalDir(this);
			delDir = new File(delDir, id+"");
			if(delDir.exists()){ //den gesamten Ordner löschen
				try {
					// Each folder is removed with a shell rm -r. A non-zero exit code is turned
					// into an IOException so it reaches the same error toast.
					Process process = Runtime.getRuntime().exec("rm -r " + delDir.getAbsolutePath());
					if(process.waitFor()>0)
						throw new IOException("Exit code: "+process.exitValue());
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error_deleting_user_files)+delDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			//Aufnahmen löschen
			delDir = FS_Utility.getSoundDir(getApplicationContext(), id);
			if(delDir.exists()){ //den gesamten Ordner löschen
				try {
					Process process = Runtime.getRuntime().exec("rm -r " + delDir.getAbsolutePath());
					if(process.waitFor()>0)
						throw new IOException("Exit code: "+process.exitValue());
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error_deleting_user_files)+delDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			//PDFs löschen
			delDir = IO_Util.getPDFDir(id, this);
			if(delDir.exists()){ //den gesamten Ordner löschen
				try {
					Process process = Runtime.getRuntime().exec("rm -r " + delDir.getAbsolutePath());
					if(process.waitFor()>0)
						throw new IOException("Exit code: "+process.exitValue());
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error_deleting_user_files)+delDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			//neue user speichern
			users = newusers;
			IO_Util.saveUsers(users, this);
			
			if(!Modules.clientManagement.isActivated())
				userAdapter.getFilter().filter("");
		}
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			final long id) {
		DebugUtility.log("longClick: "+pos);
		// Only non-negative ids are handled. The id is passed on as a user ID for editing or
		// deleting, and the method always returns true, so a long press never also counts as a
		// click.
		if (id > -1) {//not empty and correct
			// With client management on, a dialog offers editing, deleting or cancelling. Without
			// it, a long press goes straight to the delete confirmation.
			if (Modules.clientManagement.isActivated()) {
				// löschen oder bearbeiten?
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.user_what_to_do);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						dialog.dismiss();
						if (button == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(
									getApplicationContext(),
									ChangeDataActivity.class);
							intent.putExtra(ChangeDataActivity.EXTRA_USER_ID, (int) id);
							// REQ_CHANGE_USER makes onActivityResult reload the users from
							// storage.
							startActivityForResult(intent, REQ_CHANGE_USER);
						} else if (button == DialogInterface.BUTTON_NEGATIVE) {
							deleteUser((int) id);
						}
					}
				};

				builder.setNegativeButton(R.string.delete, dialogListener);
				builder.setNeutralButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.edit, dialogListener);
				builder.show();
			}
			else
				deleteUser((int) id);
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQ_CHANGE_USER) {
				try {
					// After a successful edit, the users are read again and the adapter is told to
					// refresh. A null result keeps the previous array.
					User[] usrBuffer = IO_Util.readUsers(this);
					if (usrBuffer != null)
						users = usrBuffer;
					userAdapter.notifyDataSetChanged();
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.error_io_read,
							Toast.LENGTH_SHORT).show();
					DebugUtility.logException(e);
				}
			}
		}
	}//onActivityResult
	
	@Override
	public void onFinishedRequest(byte action, Boolean success, Object results){
		// Action 11 is the request started in the action 2 branch below. On success, the news
		// dialog takes over the forward to MainActivity; on failure, the forward happens here when
		// no user selection is needed.
		if(action == 11){
			if(success!=null && success)
				showNews();
			else if(!Features.hasUserSelection()){
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		}
		else if(action == 2){
			// Action 2 is the database download started in onCreate. When it finishes, a news
			// request follows only if the device is online, no news is cached, the offline setting
			// is off and the intent lacks EXTRA_NO_NEWS.
			if(DataSingleton.get().getDBs().length==0)//bekam keine DBs
				Toast.makeText(getApplicationContext(), R.string.error_no_dbs, Toast.LENGTH_LONG).show();
			if (NetworkUtility.isOnline(getApplicationContext())
					&& !getIntent().hasExtra(EXTRA_NO_NEWS) && !IO_Util.hasNews(this)
					&& !Config.offline)
				new NetworkUtility((byte) 11).setDialog(PopupController.getProgressDialog(this)).execute();
			else if(!Features.hasUserSelection()){
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		}else if(!Features.hasUserSelection() && (success==null ||  !success)){
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		}
	}
	
	/** Nachricht vom Server anzeigen **/
	public void showNews(){
		String news = null;
		try {
			// News is read only from the cache, so the dialog appears only if an earlier request
			// stored news.html. A read error shows a toast and no dialog.
			news = FS_Utility.fileGetCache("news.html",this);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}
		if(news != null){//Nachricht vorhanden
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.news);
			builder.setMessage(NetworkUtility.parseHTML(news));
			builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Without user selection, dismissing the news is what moves on to
					// MainActivity.
					if(!Features.hasUserSelection()){
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				}});
			AlertDialog alert = builder.create();
			// The message view exists only after show(), so links in the parsed HTML can be made
			// clickable only after this call.
			alert.show();
			((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}


	@Override
	boolean _isDBDownloader() {
		// Always reports true to the base class, for this activity.
		return true;
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The form stays hidden until the first type is picked, and then each type change lays it
		// out again.
		if(userForm.getVisibility()==View.GONE)
			userForm.setVisibility(View.VISIBLE);
		adjustUserForm(getUserTypeFromForm(group));
	}

	void adjustUserForm(Type type){
		// Address rows appear for groups, places and plants, and for humans only when client
		// management is on. Latitude and longitude appear only for places and plants.
		if((Modules.clientManagement.isActivated() && type==Type.HUMAN) || type == Type.GROUP || type == Type.PLACE || type == Type.PLANT ) {
			tr_address.setVisibility(View.VISIBLE);tr_number.setVisibility(View.VISIBLE);tr_zip.setVisibility(View.VISIBLE);tr_city.setVisibility(View.VISIBLE);
		} else {
			tr_address.setVisibility(View.GONE);tr_number.setVisibility(View.GONE);tr_zip.setVisibility(View.GONE);tr_city.setVisibility(View.GONE);
		}
		if(type == Type.PLACE || type == Type.PLANT ) {
			tr_lat.setVisibility(View.VISIBLE);tr_long.setVisibility(View.VISIBLE);
		} else {
			tr_lat.setVisibility(View.GONE);tr_long.setVisibility(View.GONE);
		}

		// Each case sets visibility and labels for its own type. Rows a case leaves untouched keep
		// their state from the previous type, and OBJECT cannot be laid out because it throws.
		switch(type){
			case ANIMAL:
				tr_lastname.setVisibility(View.VISIBLE);
				tr_email.setVisibility(View.GONE);
				tr_birthplace.setVisibility(View.VISIBLE);
				tr_timezone.setVisibility(View.VISIBLE);
				tr_birthtime.setVisibility(View.VISIBLE);
				TZone.setVisibility(View.VISIBLE);
				tr_birthday.setVisibility(View.VISIBLE);
				tv_firstname.setText(R.string.formName);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				break;
			case HUMAN:
			// HUMAN and any type without its own case share this layout.
			default:
				tr_lastname.setVisibility(View.VISIBLE );
				tr_email.setVisibility(View .VISIBLE);
				tr_birthplace.setVisibility(View.VISIBLE);
				tr_timezone.setVisibility(View.VISIBLE);
				tr_birthtime.setVisibility(View.VISIBLE);
				TZone.setVisibility(View.VISIBLE);
				tr_birthday.setVisibility(View.VISIBLE);
				tv_firstname.setText(R.string.formFirstName);
				tv_email.setText(R.string.formEmail);
				tv_address.setText(R.string.formAddress);
				tv_zip.setText(R.string.formZip);
				tv_city.setText(R.string.formCity);
				tv_number.setText(R.string.formNumber);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				break;
			case BEES:
				tr_lastname.setVisibility(View.VISIBLE);
				tr_email.setVisibility(View.GONE);
				tr_birthplace.setVisibility(View.GONE);
				tr_timezone.setVisibility(View.GONE);
				tr_birthtime.setVisibility(View.GONE);
				TZone.setVisibility(View.GONE);
				tv_firstname.setText(R.string.location_name);
				tv_lastname.setText(R.string.colony_name);
				tv_birthday.setText(R.string.setup_date);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				break;
			case GROUP:
				tr_lastname.setVisibility(View .GONE);
				tr_email.setVisibility(View.VISIBLE);
				tr_birthplace.setVisibility(View.GONE);
				tr_timezone.setVisibility(View.GONE);
				tr_birthtime.setVisibility(View.GONE);
				TZone.setVisibility(View.GONE);
				tr_birthday.setVisibility(View.GONE);
				tv_firstname.setText(R.string.formName);
				tv_email.setText(R.string.contactEmail);
				tv_address.setText(R.string.contactAddress);
				tv_zip.setText(R.string.contactZip);
				tv_city.setText(R.string.contactCity);
				tv_number.setText(R.string.contactHouse);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				break;
			case OBJECT:
				throw new UnsupportedOperationException("can't manually create objects");
			case PLACE:
			case PLANT:
				tr_lastname.setVisibility(View .GONE);
				tr_email.setVisibility(View.GONE);
				tr_birthplace.setVisibility(View.GONE);
				tr_timezone.setVisibility(View.GONE);
				tr_birthtime.setVisibility(View.GONE);
				TZone.setVisibility(View.GONE);
				tr_birthday.setVisibility(View.GONE);
				tv_firstname.setText(R.string.formName);
				tv_address.setText(R.string.formAddress);
				tv_zip.setText(R.string.formZip);
				tv_city.setText(R.string.formCity);
				tv_number.setText(R.string.formNumber);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				break;
		}

		// The description and contact-name rows belong only to groups, and the radius row below
		// only to places and plants. Both are set after the switch so every type sets them.
		if (type == Type.GROUP) {
			tr_description.setVisibility(View.VISIBLE);
			tr_contactName.setVisibility(View.VISIBLE);
		}
		else {
			tr_description.setVisibility(View.GONE);
			tr_contactName.setVisibility(View.GONE);
		}

		if (type == Type.PLANT || type == Type.PLACE) {
			tr_radius.setVisibility(View.VISIBLE);
		}
		else {
			tr_radius.setVisibility(View.GONE);
		}
	}//adjustUserForm
}//SelectUserActivity
