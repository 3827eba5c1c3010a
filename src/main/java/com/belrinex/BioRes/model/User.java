package com.belrinex.BioRes.model;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements CheckListNameProvider {
	
	public static final String
		SEPARATOR = " -- ";
	private final int ID;
	private String
		address = "",
		birthplace = "",
		city = "",
		contactStreet = "", contactHouseNumber = "", contactCity = "", contactZip = "", contactName = "",
		description = "",
		email = "",
		firstname,
		lastname,
		streetNumber = "",
		TZ_ID = Calendar.getInstance().getTimeZone().getID(),
		userText = "",
		futureText = "",
		zip = "";
	private long
		birthday = new Date(0).getTime(), lastChange = new Date().getTime();
	private Float
		lat,
		longitude,
		radius;
	private boolean showFutureText = false;
	public final ArrayList<String> checkListNames = new ArrayList<>();
	private Type type;
	
	public enum Type {
		ANIMAL,
		BEES,
		GROUP,
		HUMAN,
		OBJECT,
		PLACE,
		PLANT
	}
	
	public User(int id, Type t, String first,  String last) {
		this.ID = id;
		this.type = t;
		firstname = first;
		lastname = last;
	}
	
	/**
	 * Only "ID", "firstname" and "birthday" are required, and get* throws JSONException when they
	 * are missing. Every other key is optional.
	 */
	public User(JSONObject obj) throws JSONException {
		ID = obj.getInt("ID");
		firstname = obj.getString("firstname");
		// optString gives "" when the key is missing, so lastname is never null here.
		// determineType and toJSON both call lastname.isEmpty().
		lastname = obj.optString("lastname");
		birthday = obj.getLong("birthday");
		email = obj.optString("email");
		description = obj.optString("descr");
		address = obj.optString("address");
		setZip(obj.optString("zip"));
		setCity(obj.optString("city"));
		setStreetNumber(obj.optString("house"));
		contactStreet = obj.optString("cStreet");
		contactName = obj.optString("cName");
		setContactZip(obj.optString("cZip"));
		setContactCity(obj.optString("cCity"));
		setContactHouseNumber(obj.optString("cHouse"));
		userText = obj.optString("anam");
		futureText = obj.optString("next");
		showFutureText = obj.optBoolean("show");
		// If "modified" is absent, the construction time set by the field initializer is kept.
		lastChange = obj.optLong("modified", lastChange);
		String tz = obj.optString("tz");
		// An empty or missing "tz" keeps the device's default zone from the field initializer.
		if (!tz.isEmpty()) TZ_ID = tz;
		birthplace = obj.optString("bplace");
		// The legacy fallback reads lastname, so this must run after lastname is set. An unknown
		// type name makes valueOf throw IllegalArgumentException, and determineType may return
		// null.
		if (!obj.isNull("type")) type = Type.valueOf(obj.getString("type"));
		else type = determineTypeOfLegacyEntry();
		if (!obj.isNull("radius")) radius = Float.valueOf(obj.getString("radius"));
		if (!obj.isNull("lat")) setLat(Float.valueOf(obj.getString("lat")));
		if (!obj.isNull("long")) setLongitude(Float.valueOf(obj.getString("long")));
		JSONArray arr = obj.optJSONArray("lists");
		if (arr == null) arr = new JSONArray();
		for (byte i = 0; i < arr.length(); i++) checkListNames.add(arr.getString(i));
	}
	
	@SuppressWarnings("SameParameterValue")
	public User(int id, Type type, String first, String last, long dayOfBirth, String mail, String addr,
				String zone, String birthplace_, String city_, String code,
				String houseNumber, long lastChange_) {
		// Any field not passed here keeps its initializer default, for example "" or epoch 0 for
		// the birthday.
		this(id, type, first, last);
		birthday = dayOfBirth;
		email = mail;
		address = addr;
		setStreetNumber(houseNumber);
		setCity(city_);
		setZip(code);
		if (zone != null) TZ_ID = zone;
		birthplace = birthplace_;
		lastChange = lastChange_;
	}
	
	public int getID() {
		return ID;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	public String getFirstname() {
		return firstname;
	}
	
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	public String getLastname() {
		return lastname;
	}
	
	public String getFullName() {
		return getFirstname() + " " + getLastname();
	}
	
	public String getTZ_ID() {
		return TZ_ID;
	}
	
	public void setTZ_ID(String zone) {
		TZ_ID = zone;
	}
	
	public long getBirthday() {
		return birthday;
	}
	
	public void setBirthday(long day) {
		birthday = day;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address_) {
		address = address_;
	}
	
	public String getBirthplace() {
		return birthplace;
	}
	
	public void setBirthplace(String s) {
		birthplace = s;
	}
	
	public String getUserText() {
		return userText;
	}
	
	public void setUserText(String userText) {
		this.userText = userText;
		// Only the text and show-flag setters stamp lastChange. The other setters leave it as it
		// was.
		lastChange = new Date().getTime();
	}
	
	public String getFutureText() {
		return futureText;
	}
	
	public void setFutureText(String futureText) {
		this.futureText = futureText;
		lastChange = new Date().getTime();
	}
	
	public boolean showFutureText() {
		return showFutureText;
	}
	
	public void setShowFutureText(boolean showFutureText) {
		this.showFutureText = showFutureText;
		lastChange = new Date().getTime();
	}
	
	public long getLastChange() {
		return lastChange;
	}
	
	public void setLastChange(long modified) {
		lastChange = modified;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description_) {
		description = description_;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String mail) {
		email = mail;
	}
	
	public String getStreetNumber() {
		return streetNumber;
	}
	
	public void setStreetNumber(String houseNumber_) {
		streetNumber = houseNumber_;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String c) {
		city = c;
	}
	
	public String getZip() {
		return zip;
	}
	
	public void setZip(String z) {
		zip = z;
	}
	
	public String getContactStreet() {
		return contactStreet;
	}
	
	public void setContactStreet(String contactStreet_) {
		contactStreet = contactStreet_;
	}
	
	public String getContactHouseNumber() {
		return contactHouseNumber;
	}
	
	public void setContactHouseNumber(String contactHouseNumber_) {
		contactHouseNumber = contactHouseNumber_;
	}
	
	public String getContactCity() {
		return contactCity;
	}
	
	public void setContactCity(String contactCity_) {
		contactCity = contactCity_;
	}
	
	public String getContactZip() {
		return contactZip;
	}
	
	public void setContactZip(String contactZip_) {
		contactZip = contactZip_;
	}
	
	public String getContactName() {
		return contactName;
	}
	
	public void setContactName(String contactName_) {
		contactName = contactName_;
	}
	
	public Float getLat() {
		return lat;
	}
	
	public void setLat(Float lat) {
		this.lat = lat;
	}
	
	public Float getLongitude() {
		return longitude;
	}
	
	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}
	
	public Float getRadius() {
		return radius;
	}
	
	public void setRadius(Float radius) {
		this.radius = radius;
	}
	
	/**This method either replaces the value in the list at index position {@code index}
	 * with {@code name}, or, if the list is not big enough, adds empty strings until you get
	 * {@code index} positions and adds {@code name} in the next spot.
	 * @param index The index position in the list to add the name to. If the list is not big
	 *             enough to satisfy this index, empty strings will be added until it is.
	 * @param name Name of the check list you want to add
	 * @see #getCheckListName(byte)
	 */
	@Override
	public void setCheckListName(byte index, String name) {
		try {
			// set throws when index is at or past the end, so the catch handles growth. With size
			// 1 and index 3, "" is added at 1 and 2, then name at 3. A negative index skips the
			// padding and appends name at the end.
			checkListNames.set(index, name);
		} catch (IndexOutOfBoundsException ex) {
			//If the list is not yet big enough, add empty strings to it
			for (byte i = (byte) checkListNames.size(); i < index; i++)
				checkListNames.add("");
			checkListNames.add(name);
		}
	}
	
	@Override
	public byte getChecklistNameCount() {
		// The count is a byte to match the byte indices of the accessors.
		return (byte) checkListNames.size();
	}
	
	/**Returns the name of the check list at index {@code index} in this person's list of check
	 * list names.
	 * @param index the index of the name you want, i.e., 0 to get the first name listed
	 * @return checklist name at given index, or empty string if there is no name for that
	 * index.
	 * @see #setCheckListName(byte, String)
	 */
	@Override
	public String getCheckListName(byte index) {
		String r = "";
		try {
			// Both an out-of-range and a negative index return "".
			r = checkListNames.get(index);
		} catch (IndexOutOfBoundsException ex) {
			//return empty string
		}
		return r;
	}
	
	/**
	 * Triggers a save of all users including "this" one
	 * @throws IOException for any file operation
	 * @throws JSONException when updating the users JSONArray in memory
	 */
	@Override
	public void triggerSave() throws IOException, JSONException {
		//noinspection ConstantConditions
		JSONArray users = IO_Util.loadUsers(FlowController.currentActivity);
		// This reloads every stored user, replaces this one's entry and rewrites the whole file.
		// It relies on FlowController.currentActivity being set.
		IO_Util.updateUser(users, this);
		IO_Util.saveUsers(users, FlowController.currentActivity);
	}
	
	/**
	 * Basically determines what is the most likely "type" of data the fields in this User
	 * object contain, then returns that as a Type enum.
	 * @return The Type enum that represents how to interpret the data in this object.
	 */
	private Type determineTypeOfLegacyEntry() {
		return determineType(this);
	}
	
	/**
	 * Basically determines what is the most likely "type" of data the fields in this User
	 * object contain, then returns that as a Type enum.
	 * @param user User object to determine the type for
	 * @return The Type enum that represents how to interpret the data in this object.
	 */
	public static Type determineType(User user) {
		// The app mode fixes the type for listed modes. Other modes decide from the last-name
		// feature and the user's last name.
		final Type t;
		switch (App.APP_MODE) {
			case 13:
				 t = Type.BEES;
				 break;
		
			case 4:
			case 5:
				t = Type.ANIMAL;
				break;
		
			case 1:
			case 2:
			case 14:
			case 15:
			case 16:
			case 17:
				t = Type.HUMAN;
				break;
		
			default:
				if (!Features.isLastNameOptional()) t = Type.HUMAN;
				else t = !user.lastname.isEmpty() && !user.lastname.matches("#\\d+")
						? null : Type.ANIMAL;
				break;
		}
		return t;
	}
	
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("ID", ID);
			obj.put("firstname", firstname);
			// Empty strings are left out. On reading back, optString restores them as "", so a
			// save and reload gives the same values.
			if (!lastname.isEmpty()) obj.put("lastname", lastname);
			obj.put("birthday", birthday);
			if (!description.isEmpty()) obj.put("descr", description);
			if (!email.isEmpty()) obj.put("email", email);
			
			if (!userText.isEmpty()) obj.put("anam", userText);
			if (!futureText.isEmpty()) obj.put("next", futureText);
			obj.put("show", showFutureText);
			
			if (!address.isEmpty()) obj.put("address", address);
			if (!city.isEmpty()) obj.put("city", city);
			if (!streetNumber.isEmpty()) obj.put("house", streetNumber);
			if (!zip.isEmpty()) obj.put("zip", zip);
			
			if (!contactStreet.isEmpty()) obj.put("cStreet", contactStreet);
			if (!contactCity.isEmpty()) obj.put("cCity", contactCity);
			if (!contactHouseNumber.isEmpty()) obj.put("cHouse", contactHouseNumber);
			if (!contactZip.isEmpty()) obj.put("cZip", contactZip);
			if (!contactName.isEmpty()) obj.put("cName", contactName);
			
			obj.put("tz", TZ_ID);
			if (!birthplace.isEmpty()) obj.put("bplace", birthplace);
			obj.put("modified", lastChange);
			if (lat != null) obj.put("lat", lat.floatValue());
			if (longitude != null) obj.put("long", longitude.floatValue());
			if (radius != null) obj.put("radius", radius);
			
			if (type != null) obj.put("type", type.name());
			
			if (!checkListNames.isEmpty()) {
				JSONArray arr = new JSONArray();
				for (String t : checkListNames) arr.put(t);
				obj.put("lists", arr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			// Callers get null rather than a partial object when any put fails.
			return null;
		}
		return obj;
	}
}
