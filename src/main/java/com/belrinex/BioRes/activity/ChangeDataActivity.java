/*
 * Edits one entry of the saved user list. onCreate reads the "users" file into a JSON array, finds
 * the entry whose ID came with the intent and fills the form from it. adjustUserForm shows, hides
 * and relabels rows for the user's type, reached through onCreate, initUserType or a radio
 * selection. onClick either fills the coordinate fields from a location fix, asking for permission
 * first via onRequestPermissionsResult, or validates the form and runs updateUser. updateUser
 * rebuilds the user from the fields, keeps the stored texts and list names, writes the whole array
 * back and closes. The users and index fields set in onCreate are what updateUser reads and
 * overwrites, so saving depends on that load having succeeded.
 */
package com.belrinex.BioRes.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.TZAdapter;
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
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.SmartRadioGroup;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as click listener for the save and location buttons, and as checked-change listener for
 * the type radio group only when the edited user has no type yet.
 */
public class ChangeDataActivity extends AbstractActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Intent extra holding the numeric ID of the user to edit; onCreate and updateUser both read
	 * it with default 0, so the rewritten entry keeps the same ID.
	 */
	public static final String EXTRA_USER_ID = "ID";
	
	/**
	 * Table holding the type-dependent form; hidden in onCreate when user types are supported,
	 * shown again once a type is set or picked.
	 */
	private TableLayout userForm;
	
	//table rows and data fields
    private EditText et_first;
    private EditText et_last;
    private EditText et_birth;
    private EditText et_time;
    private EditText et_email;
    private EditText et_lat;
    private EditText et_long;
    private EditText et_radius;
    private Spinner TZone;
    private TextView tv_firstname;
    private TextView tv_lastname;
    private TextView tv_birthday;
    private TextView tv_email;
    private TextView tv_address;
    private TextView tv_number;
    private TextView tv_zip;
    private TextView tv_city;
    private TableRow tr_timezone;
	private TableRow tr_lastname;
	private TableRow tr_email;
	private TableRow tr_lat;
	private TableRow tr_long;
	private TableRow tr_radius;
	private TableRow tr_description;
	private TableRow tr_contactName;
	private TableRow tr_birthplace;
	private TableRow tr_birthtime;
	private TableRow tr_birthday;
	private TableRow tr_address;
	private TableRow tr_number;
	private TableRow tr_zip;
	private TableRow tr_city;
	private Button hereButton;
	private View line1;
	private View line2;
	private SmartRadioGroup rgUserType;
	
	/**
	 * Parsed contents of the "users" file, filled in onCreate and later modified and written back
	 * by updateUser.
	 */
	private JSONArray users;
	/**
	 * Position of the edited user inside users, -1 until onCreate resolves it; updateUser reads
	 * the old entry and stores the new one at this same index.
	 */
	private short index = -1;
	
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_data);
		
		findViews();
		
		final TextView tvUserID = (TextView)findViewById(R.id.tv_userID);
		
		if(Modules.clientManagement.isActivated()){((TextView) findViewById(R.id.tv_changeDataHead)).setText(R.string.clientData);}
		
		final String savedUsers;
		// On a read failure the method returns early without attaching click listeners, so the
		// activity stays open but the save and location buttons do nothing.
		try {savedUsers = FS_Utility.fileGetContent("users", this, true);}
		catch (final IOException ioe) {
			ioe.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_reading_old_data, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(ioe);
			return;
		}
		
		// A null file content gets the same treatment as a read error: a toast, no listeners,
		// activity left open.
		if (savedUsers != null) {
								User theUser;
			try {
				users = new JSONArray(savedUsers);
				// A missing extra means ID 0 is looked up.
				index = IO_Util.getUserIndexByID(getIntent().getIntExtra(EXTRA_USER_ID, 0), users);
				theUser = new User(users.getJSONObject(index));
			} catch (final JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.user_data_flawed, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
				finish();
				return;
			}
			
			tvUserID.setText(""+theUser.getID());
			et_first.setText(theUser.getFirstname());
			et_last.setText(theUser.getLastname());
			et_email.setText(theUser.getEmail());
			((EditText) findViewById(R.id.et_birthplace)).setText(theUser.getBirthplace());
			// A birthday of 0 counts as unset; updateUser stores Date(0) when the birthday field
			// is empty, so that round-trips to empty fields.
			if (theUser.getBirthday() != 0) {
				final String birth = DataUtility.getFormattedBirthday(theUser, this);
				// The formatted birthday may carry the birth time after " -- "; for "date -- time"
				// the part before goes to the date field and the part after to the time field,
				// otherwise the whole text is the date.
				if (birth.contains(" -- ")) {
					final String[] birthParts = birth.split(" -- ");
					et_birth.setText(birthParts[0]);
					et_time .setText(birthParts[1]);
				}
				else {et_birth.setText(birth);}
			}
			
			final TZAdapter adapter = new TZAdapter(this);
			// Scanning starts at 1, so entry 0 is the fallback selection and is never compared: a
			// user whose zone ID matches nothing shows the first list entry.
			int position   = 0;
			for (int i = 1; i<adapter.getCount(); i++) {
				if (adapter.getItem(i).getID().equals(theUser.getTZ_ID())) {
					position = i;
					break;
				}
			}
			
			TZone.setAdapter(adapter);
			TZone.setSelection(position);
			
			// Without type support the form is shaped from the type derived from the user's data;
			// with it the form stays hidden until initUserType reveals it.
			if (!Features.supportsUserTypes()) {
				adjustUserForm(User.determineType(theUser));
			} else {userForm.setVisibility(View.GONE);}
			
			initUserType(theUser);
			
			if(Modules.clientManagement.isActivated()){
				findViewById(R.id.tv_userDataWarning).setVisibility(View.GONE);
			}
			
			// The same address fields show a group's contact address but everyone else's own
			// address, matching how updateUser splits them when saving.
			if (theUser.getType() == Type.GROUP) {
				((EditText) findViewById(R.id.et_address)).setText(theUser.getContactStreet());
				((EditText) findViewById(R.id.et_zip)).setText(theUser.getContactZip());
				((EditText) findViewById(R.id.et_city)).setText(theUser.getContactCity());
				((EditText) findViewById(R.id.et_house)).setText(theUser.getContactHouseNumber());
				((EditText) findViewById(R.id.et_description)).setText(theUser.getDescription());
				((EditText) findViewById(R.id.et_contactName)).setText(theUser.getContactName());
			} else {
				if (theUser.getType() == Type.PLACE || theUser.getType() == Type.PLANT) {
					// Radius and coordinates are filled only when stored, leaving the fields empty
					// otherwise; updateUser then leaves them unset again.
					if (theUser.getRadius() != null) {et_radius.setText("" + theUser.getRadius());}
					if (theUser.getLat()    != null)    {et_lat.setText("" + theUser.getLat());}
					if (theUser.getLongitude() != null) {      et_long.setText("" + theUser.getLongitude());}
				}
				((EditText) findViewById(R.id.et_address)).setText(theUser.getAddress());
				((EditText) findViewById(R.id.et_zip)).setText(theUser.getZip());
				((EditText) findViewById(R.id.et_city)).setText(theUser.getCity());
				((EditText) findViewById(R.id.et_house)).setText(theUser.getStreetNumber());
			}
			
			// The layout is shared with the new-person screen, so its heading and hint are hidden
			// and the button relabelled; listeners are attached only here, after a successful
			// load.
			findViewById(R.id.tv_userFormHead).setVisibility(View.GONE);
			findViewById(R.id.tv_userFormHint).setVisibility(View.GONE);
			final Button btn = (Button) findViewById(R.id.btn_newPerson);
			btn.setOnClickListener(this);
			btn.setText(R.string.changeUserDataButton);
			hereButton.setOnClickListener(this);
		}
		else {Toast.makeText(getApplicationContext(), R.string.error_reading_old_data, Toast.LENGTH_SHORT).show();}
	}
	
	/**
	 * Caches view references; it must run after setContentView and before any field is used. The
	 * birthday field comes from IO_Util.setDateHint instead of findViewById.
	 */
	private void findViews() {
		tv_firstname = (TextView) findViewById(R.id.tv_firstname);
		et_first = (EditText) findViewById(R.id.et_firstname);
		tr_lastname = (TableRow) findViewById(R.id.tr_lastname);
		tv_lastname = (TextView) findViewById(R.id.tv_lastname);
		et_last = (EditText) findViewById(R.id.et_lastname);
		tr_description = (TableRow) findViewById(R.id.tr_description);
		tr_contactName = (TableRow) findViewById(R.id.tr_contactName);
		tr_birthday = (TableRow) findViewById(R.id.tr_birthday);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		et_birth = IO_Util.setDateHint(this);
		tr_address = (TableRow) findViewById(R.id.tr_address);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tr_email = (TableRow) findViewById(R.id.tr_email);
		tv_email = (TextView) findViewById(R.id.tv_email);
		et_email = (EditText) findViewById(R.id.et_email);
		tr_birthtime = (TableRow) findViewById(R.id.tr_birthtime);
		et_time = (EditText) findViewById(R.id.et_birthtime);
		tr_timezone = (TableRow) findViewById(R.id.tr_timezone);
		TZone = (Spinner) findViewById(R.id.TimeZoneSpinner);
		tr_number = (TableRow) findViewById(R.id.tr_number);
		tv_number = (TextView) findViewById(R.id.tv_number);
		tr_zip = (TableRow) findViewById(R.id.tr_zip);
		tv_zip = (TextView) findViewById(R.id.tv_zip);
		tr_city = (TableRow) findViewById(R.id.tr_city);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tr_birthplace = (TableRow) findViewById(R.id.tr_birthplace);
		tr_lat = (TableRow) findViewById(R.id.tr_lat);
		tr_long = (TableRow) findViewById(R.id.tr_long);
		et_lat = (EditText) findViewById(R.id.et_lat);
		et_long = (EditText) findViewById(R.id.et_long);
		tr_radius = (TableRow) findViewById(R.id.tr_radius);
		et_radius = (EditText) findViewById(R.id.et_radius);
		hereButton = (Button) findViewById(R.id.btn_here);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		rgUserType = (SmartRadioGroup) findViewById(R.id.rg_userType);
		userForm = (TableLayout) findViewById(R.id.table_userForm);
	}

	/**
	 * Address rows appear for groups, places and plants, and for humans only when client
	 * management is active. Latitude, longitude and radius are for places and plants, description
	 * and contact name for groups. OBJECT throws UnsupportedOperationException, so callers must
	 * not pass it.
	 */
	private void adjustUserForm(final Type type) {
		if ((Modules.clientManagement.isActivated() && type==Type.HUMAN) ||
				    type == User.Type.GROUP || type == Type.PLACE || type == Type.PLANT) {
			tr_address.setVisibility(View.VISIBLE);
			tr_number.setVisibility(View.VISIBLE);
			tr_zip.setVisibility(View.VISIBLE);
			tr_city.setVisibility(View.VISIBLE);
		} else {
			tr_address.setVisibility(View.GONE);
			tr_number.setVisibility(View.GONE);
			tr_zip.setVisibility(View.GONE);
			tr_city.setVisibility(View.GONE);
		}
		
		if (type == Type.PLACE || type == Type.PLANT) {
			tr_lat.setVisibility(View.VISIBLE);
			tr_long.setVisibility(View.VISIBLE);
		} else {
			tr_lat.setVisibility(View.GONE);
			tr_long.setVisibility(View.GONE);
		}
		
		// Rows a case does not mention keep the visibility and label they had before, which
		// matters when onCheckedChanged calls this again for another type.
		switch(type) {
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
		case BEES:
			tr_lastname.setVisibility(View.VISIBLE);
			tr_email.setVisibility(View.GONE);
			tr_birthplace.setVisibility(View.GONE);
			tr_timezone.setVisibility(View.GONE);
			tr_birthtime.setVisibility(View.GONE);
			TZone.setVisibility(View.GONE);
			// Bees reuse the name and birthday rows as location name, colony name and setup date;
			// the birthday row's visibility is left as it was.
			tv_firstname.setText(R.string.location_name);
			tv_lastname.setText(R.string.colony_name);
			tv_birthday.setText(R.string.setup_date);

			line1.setVisibility(View.GONE);
			line2.setVisibility(View.VISIBLE);
			break;
		case GROUP:
			tr_lastname.setVisibility(View.GONE);
			tr_email.setVisibility(View.VISIBLE);
			tr_birthplace.setVisibility(View.GONE);
			tr_timezone.setVisibility(View.GONE);
			tr_birthtime.setVisibility(View.GONE);
			TZone.setVisibility(View.GONE);
			tr_birthday.setVisibility(View.GONE);
			tv_firstname.setText(R.string.formName);
			// Group email and address values are saved as contact data, so their labels say
			// contact.
			tv_email.setText(R.string.contactEmail);
			tv_address.setText(R.string.contactAddress);
			tv_zip.setText(R.string.contactZip);
			tv_city.setText(R.string.contactCity);
			tv_number.setText(R.string.contactHouse);
			
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.VISIBLE);
			break;
		case HUMAN:
			tr_lastname.setVisibility(View.VISIBLE);
			tr_email.setVisibility(View.VISIBLE);
			tr_birthplace.setVisibility(View.VISIBLE);
			tr_timezone.setVisibility(View.VISIBLE);
			tr_birthtime.setVisibility(View.VISIBLE);
			TZone.setVisibility(View.VISIBLE);
			tr_birthday.setVisibility(View.VISIBLE);
			// Human restores the standard labels, which a previous group selection in the radio
			// group may have replaced.
			tv_firstname.setText(R.string.formFirstName);
			tv_email.setText(R.string.formEmail);
			tv_address.setText(R.string.formAddress);
			tv_zip.setText(R.string.formZip);
			tv_city.setText(R.string.formCity);
			tv_number.setText(R.string.formNumber);
			
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
			break;
		// Thrown before any of the per-type rows below are touched, though the address and
		// coordinate rows above are already set.
		case OBJECT: throw new UnsupportedOperationException("can't manually create objects");
		case PLACE:
			tr_lastname.setVisibility(View.GONE);
			tr_email.setVisibility(View.GONE);
			tr_birthplace.setVisibility(View.GONE);
			tr_timezone.setVisibility(View.GONE);
			tr_birthtime.setVisibility(View.GONE);
			TZone.setVisibility(View.GONE);
			tr_birthday.setVisibility(View.GONE);
			tv_firstname.setText(R.string.formName);
			
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.VISIBLE);
			break;
		case PLANT:
			tr_lastname.setVisibility(View.GONE);
			tr_email.setVisibility(View.GONE);
			tr_birthplace.setVisibility(View.GONE);
			tr_timezone.setVisibility(View.GONE);
			tr_birthtime.setVisibility(View.GONE);
			TZone.setVisibility(View.GONE);
			tr_birthday.setVisibility(View.GONE);
			tv_firstname.setText(R.string.formName);
			
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.VISIBLE);
			break;
		}
		
		// Description and contact name only exist as data for groups, see updateUser.
		if(type == Type.GROUP) {
			tr_description.setVisibility(View.VISIBLE);
			tr_contactName.setVisibility(View.VISIBLE);
		} else {
			tr_description.setVisibility(View.GONE);
			tr_contactName.setVisibility(View.GONE);
		}
		
		if(type == Type.PLANT || type == Type.PLACE) {
			tr_radius.setVisibility(View.VISIBLE);
		} else {
			tr_radius.setVisibility(View.GONE);
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
	
	@Override
	public void onClick(final View view) {
		// The location button fills coordinates; the only other registered button is save, which
		// goes through validation.
		if (view.getId() == R.id.btn_here) {loadCoords();}
		else {
			final Runnable callback = new Runnable() {
				@Override
				public void run() {
					updateUser();
				}
			};
			
			// A true result saves at once; otherwise saving happens only if DataUtility later runs
			// the callback it was given.
			if(DataUtility.checkUserProperties(this, callback, et_first, et_last, et_email, et_birth, et_time, TZone, rgUserType)) {
				updateUser();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Code 5 is the request loadCoords makes; on a grant it retries loadCoords, on a denial
		// nothing happens.
		if (requestCode == 5) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {loadCoords();}
		}
		else {super.onRequestPermissionsResult(requestCode, permissions, grantResults);}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void loadCoords() {
		// Runtime permission checks apply only from API 23 up; older versions fetch coordinates
		// directly. A request returns through onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
		}
		else {DataUtility.getCoordinates(new LocationListener() {
			@Override public void onLocationChanged(final Location location) {
				et_lat .setText("" + location.getLatitude());
				et_long.setText("" + location.getLongitude());
				
				// Accuracy in metres is rounded up before the threshold check: 30.2 becomes 31 and
				// triggers the GPS warning, 30.0 stays 30 and does not.
				final int radius = (int) Math.ceil(location.getAccuracy());
				if (radius > 30) {PopupController.showGPSWarning(ChangeDataActivity.this, radius);}
			}
			@Override public void onError() {Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();}
		}, this);}
	}
	
	@SuppressWarnings("ReuseOfLocalVariable")
	private void updateUser() {
		// Read outside the try so the time part can be applied after the date has been parsed.
		final String time = et_time.getText().toString();
		
		final EditText et_address = (EditText) findViewById(R.id.et_address);
    	final EditText et_zip     = (EditText) findViewById(R.id.et_zip);
    	final EditText et_house   = (EditText) findViewById(R.id.et_house);
    	final EditText et_city    = (EditText) findViewById(R.id.et_city);
    	final EditText et_birthplace = (EditText) findViewById(R.id.et_birthplace);
    	final EditText et_contact = (EditText) findViewById(R.id.et_contactName);
    	final EditText et_description = (EditText) findViewById(R.id.et_description);
    	
		try {
			final Date   entry;
			final String TZ_ID;
			// An empty birthday is stored as epoch 0 with no zone, which onCreate treats as unset.
			if (et_birth.getText().toString().trim().isEmpty()) {entry = new Date(0); TZ_ID = null;}
			else {
				final TimeZone zone = (TimeZone) TZone.getSelectedItem();

				// The locale's date format, set to the chosen zone, parses the date to midnight of
				// that day in that zone.
				DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				format.setTimeZone(zone);
				
				entry = format.parse(et_birth.getText().toString());
				
				if (!time.isEmpty()) {
					format = new java.text.SimpleDateFormat("HH:mm"); // the form asks for HH:mm in every locale
					format.setTimeZone(zone);
					
					// Parsing only "HH:mm" yields that time on 1 Jan 1970 in the zone, i.e. the
					// local time minus the zone offset; adding the offset back gives the plain
					// span since midnight. Example with UTC+1 and "14:30": parse gives 48600000
					// ms, plus 3600000 is 52200000 ms (14.5 h), added to the date's midnight.
					final long theTime = format.parse(time).getTime();
					entry.setTime(entry.getTime() + theTime + zone.getOffset(theTime));
				}
				TZ_ID = ((TimeZone) TZone.getSelectedItem()).getID();
			}
			
			final String city, zip, house, address;
			User.Type userType = SelectUserActivity.getUserTypeFromForm(rgUserType);
			// For groups the address fields are not the user's own address; they are stored
			// through the contact setters below instead.
			if(userType != Type.GROUP) {
				city = et_city.getText().toString().trim();
				zip = et_zip.getText().toString().trim();
				house = et_house.getText().toString().trim();
				address = et_address.getText().toString().trim();
			} else {
				city = "";
				zip = "";
				house = "";
				address = "";
			}
			
			// The ID comes from the intent again, so the replaced entry keeps its identity;
			// everything else comes from the form.
			final User user = new User(getIntent().getIntExtra(EXTRA_USER_ID, 0),
					userType, et_first.getText().toString().trim(),
					et_last.getText().toString().trim(), entry.getTime(),
					et_email.getText().toString().trim(), address, TZ_ID,
					et_birthplace.getText().toString().trim(), city, zip, house,
					new Date().getTime());
			
			if(userType == Type.GROUP) {
				user.setContactCity(et_city.getText().toString().trim());
				user.setContactHouseNumber(et_house.getText().toString().trim());
				user.setContactStreet(et_address.getText().toString().trim());
				user.setContactZip(et_zip.getText().toString().trim());
				user.setContactName(et_contact.getText().toString().trim());
				user.setDescription(et_description.getText().toString().trim());
			} else if(userType == Type.PLACE || userType == Type.PLANT) {
				String value = et_radius.getText().toString().trim();
				// An empty field leaves the value unset instead of storing zero.
				if (!value.isEmpty()) {user.setRadius(Float.valueOf(value));}
				
				value = et_lat.getText().toString().trim();
				if (!value.isEmpty()) {user.setLat(Float.valueOf(value));}
				
				value = et_long.getText().toString().trim();
				if (!value.isEmpty()) {user.setLongitude(Float.valueOf(value));}
			}
			// notes, start text and list names are not on the form: keep the stored ones
			final User old = new User(users.getJSONObject(index));
			user.setUserText(old.getUserText());
			user.setFutureText(old.getFutureText());
			user.setShowFutureText(old.showFutureText());
			user.checkListNames.addAll(old.checkListNames);
			
			// Replaces the entry in place, so the user's position in the list is unchanged.
			users.put(index, user.toJSON());
			
			try {
				// The whole array is rewritten; only after a successful write is the change flag
				// saved and RESULT_OK returned with the original intent, which still carries the
				// ID extra.
				FS_Utility.filePutContent(users.toString(), "users", getApplicationContext());
				Toast.makeText(getApplicationContext(), R.string.users_success, Toast.LENGTH_SHORT).show();
				Config.userDataChanged = true;
				IO_Util.saveConfig(getApplicationContext());
				
				setResult(RESULT_OK, getIntent());
				// Keeps the in-memory current user in step when it is the one just edited.
				if (DataSingleton.get().currentUser != null && DataSingleton.get().currentUser.getID() == user.getID())
					DataSingleton.get().currentUser = user;
			} catch (final IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						R.string.users_failed, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
		} catch (final ParseException e) {
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_date_conversion, Toast.LENGTH_SHORT).show();
		} catch (final JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		// Runs on every path, failures included, so the screen closes after any save attempt.
		finish();
	}
	
	/**
	 * A user with a type gets a locked radio group showing that type and a form shaped for it;
	 * BEES and OBJECT check no button. A user without a type gets the checked-change listener so
	 * picking a type reveals and shapes the form.
	 */
	private void initUserType(final User user) {
		if (!Features.supportsUserTypes()) {rgUserType.setVisibility(View.GONE);}
		else {
			final User.Type type = user.getType();
			if (type != null) {
				rgUserType.setEnabled(false);
				userForm.setVisibility(View.VISIBLE);
				switch (type) {
				case BEES:
				case OBJECT: break;
				case HUMAN: rgUserType.check(R.id.rb_human); break;
				case ANIMAL: rgUserType.check(R.id.rb_animal); break;
				case GROUP: rgUserType.check(R.id.rb_group); break;
				case PLANT: rgUserType.check(R.id.rb_plant); break;
				case PLACE: rgUserType.check(R.id.rb_place); break;
				// Any type not covered above stops with a RuntimeException.
				default: throw new RuntimeException("unknown user type");
				}
				// objects have no form of their own (adjustUserForm refuses them)
				if (type != Type.OBJECT) {adjustUserForm(type);}
			}
			else {rgUserType.setOnCheckedChangeListener(this);}
		}
	}
	
	/**
	 * Only registered for users without a type: the first selection reveals the form, and each
	 * selection reshapes it for the picked type.
	 */
	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		if (userForm.getVisibility() == View.GONE) {userForm.setVisibility(View.VISIBLE);}
		adjustUserForm(SelectUserActivity.getUserTypeFromForm(group));
	}
}
