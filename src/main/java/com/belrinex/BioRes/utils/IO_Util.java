package com.belrinex.BioRes.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AbstractActivity;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.HueConfigActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.adapter.CalendarAdapter;
import com.belrinex.BioRes.adapter.CheckListAdapter;
import com.belrinex.BioRes.adapter.ResultListAdapter;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.CalibrationData;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.GraphType;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.model.Percentage;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.model.Version;
import com.belrinex.BioRes.model.WebViewConfig;
import com.belrinex.BioRes.view.CalendarView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for reading and writing the app's data.
 *
 */
public class IO_Util {

    /**
     * Locks the activity to landscape or portrait depending on
     * {@link Features#isLandscape()}. In debug mode the user's
     * rotation preference is honoured within that orientation.
     *
     * @param act The current activity to set the orientation for.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void setAllowedOrientations(Activity act) {
        // In debug builds, the USER_* variants follow the rotation lock and allow both directions
        // of the orientation. Release builds fix a single direction. The USER_* constants need API
        // 18.
        if(DebugUtility.debug) {
            if (Features.isLandscape()) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        } else if(Features.isLandscape()) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns the device hash. If it is not cached in
     * {@link DataSingleton} yet, it is read from internal storage.
     *
     * @return The device hash or an empty string if none is available.
     */
    public static String getHash() {
        String hash = DataSingleton.get().getHash();
        // A cached hash is returned without touching storage. FlowController.currentActivity must
        // be set for file access and the toast.
        if (hash == null) {
            if(FS_Utility.fileExists("hash", FlowController.currentActivity)) {
                try {
                    hash = FS_Utility.fileGetContent("hash", FlowController.currentActivity, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    DebugUtility.logException(e);
                }
                // A failed read returns "" without caching it, so the next call tries reading
                // again.
                if (hash == null) {
                    Toast.makeText(FlowController.currentActivity, R.string.error_hash_unreadable, Toast.LENGTH_LONG).show();
                    hash = "";
                } else {
                    DataSingleton.get().setHash(hash);
                }
            } else {
                // A missing file also returns "" without caching it.
                hash="";
            }
        }
        return hash;
    }

    /**
     * Writes the device hash to storage.
     *
     * @param hash The device hash to write.
     * @param ctx Any context - recommended is the application context.
     * @throws IOException There was an error while writing the hash.
     */
    public static void setHash(String hash, Context ctx) throws IOException {
        // The hash is written to storage first. If that throws, the in-memory hash stays
        // unchanged.
        FS_Utility.filePutContent(hash,"hash" , ctx);
        DataSingleton.get().setHash(hash);
    }

    /**
     * Deletes the device hash in memory and on storage.
     *
     * @param ctx The context to use for deleting - recommended is the application context.
     */
    public static void deleteHash(Context ctx) {
        if (FS_Utility.deleteFile("hash", ctx)) {
            DebugUtility.log("deleted hash");
        } else {
            DebugUtility.logError("hash NOT deleted!");
        }
        // The in-memory hash is cleared even if deleting the file failed.
        DataSingleton.get().deleteHash();
    }

    /**
     * Returns true if a non-empty news file exists in the cache.
     *
     * @param ctx Any context, but recommended is to use the corresponding application context.
     * @return True if the news file exists on the device and is not empty, false otherwise.
     */
    public static boolean hasNews(Context ctx) {
        File newsFile = new File(ctx.getCacheDir(), "news.html");
        // An empty file counts as no news. loadConfig also wipes the cache after app updates,
        // removing this file.
        return newsFile.exists() && newsFile.length()>0;
    }

    /**
     * Converts the in-memory representation of test values
     * to JSON.
     *
     * @return The stored test values in json format.
     * @throws JSONException An error occurred while processing the json
     * representation of the values in memory.
     */
    public static JSONObject testValuesToJSON() throws JSONException {
        // Layout: {"<userID>": [ [ {db_id,min,avg,max}, … ] per camera ] }. The camera is
        // identified only by array position, so empty camera arrays are written too. Example: user
        // 7 with one camera and one entry gives {"7":[[{"db_id":12,"min":1,"avg":2,"max":3}]]}.
        JSONObject users = new JSONObject();
        for(short i=0; i < DataSingleton.get().testValues.size(); i++) {
            int userID = DataSingleton.get().testValues.keyAt(i);
            int[][][] userValues = DataSingleton.get().testValues.get(userID);
            JSONArray camUsers = new JSONArray();
            // The byte counter limits this to 127 cameras per user, and the short counter above
            // limits it to 32767 users.
            for (byte c = 0; c < userValues.length; c++) {
                int[][] camValues = userValues[c];
                JSONArray dbs=new JSONArray();
                for ( int db = 0; db < camValues.length; db++) {
                    JSONObject entry = new JSONObject();
                    entry.put("db_id",camValues[db][0]);
                    entry.put("min",camValues[db][1]);
                    entry.put("avg",camValues[db][2]);
                    entry.put("max",camValues[db][3]);
                    dbs.put(entry);
                }
                camUsers.put(dbs);
            }
            users.put(userID+"",camUsers);
        }
        return users;
    }

    /**
     * This method loads the results from scale tests from disk.
     * If there is a corrupted file it is deleted.
     *
     * @param ctx The context for reading from the storage.
     *            The application context is recommended.
     */
    public static void loadTestValues(Context ctx) {
        String json=null;
        if(FS_Utility.fileExists("testvalues", ctx)) {
            try {
                json = FS_Utility.fileGetContent("testvalues", ctx, true);
            } catch (IOException e) {
                e.printStackTrace();
                DebugUtility.logException(e);
            }
        } else {
            DebugUtility.log("no test values found");
        }
        // An unreadable or missing file leaves testValues as it was. Only text that was actually
        // read replaces it.
        if(json != null) {
            // The old values are dropped before parsing. After a JSONException, the users parsed
            // so far stay in memory while the file is deleted.
            DataSingleton.get().testValues = new SparseArray<>();
            try {
                JSONObject users = new JSONObject(json);
                for (short i = 0; i < users.length(); i++) {
                    // This mirrors testValuesToJSON. User keys must be numeric strings, since they
                    // are read back with getInt.
                    int[][][] camTests = new int[users.getJSONArray(users.names().getString(i)).length()][][];
                    JSONArray camUsers=users.getJSONArray(users.names().getString(i));
                    for(byte c = 0; c < camUsers.length(); c++) {
                        int[][] tests=new int[camUsers.getJSONArray(c).length()][4];
                        JSONArray camDBs = camUsers.getJSONArray(c);
                        for(int db = 0; db < camDBs.length(); db++) {
                            JSONObject values=camDBs.getJSONObject(db);
                            tests[db][0]=values.getInt("db_id");
                            tests[db][1]=values.getInt("min");
                            tests[db][2]=values.getInt("avg");
                            tests[db][3]=values.getInt("max");
                        }
                        camTests[c]=tests;
                    }
                    DataSingleton.get().testValues.append(users.names().getInt(i), camTests);
                }
            } catch (JSONException e) {
                DebugUtility.logException(e);
                FS_Utility.deleteFile("testvalues",ctx);
            }
        }
    }

    /**
     * This method loads the local configuration from disk into {@link Config}
     * and creates a default configuration file if none exists.
     * If the configuration can't be parsed it is rewritten from the current values.
     * The version of the configuration is checked against the current version so
     * settings added later are only read if present, and after an update the cache
     * and a downloaded APK are removed.
     * Afterwards the module list and the server-side configuration (batch tests,
     * DB sets, send options and tabs) are loaded.
     *
     * @param ctx The context to load from - the application context is recommended.
     */
    public static void loadConfig(Context ctx) {
        // A fresh install gets a complete default config that includes "version", so the
        // version-gated branch below runs from the first launch. "wifiOnly" is left out on
        // purpose, so askForWifi is set on first launch.
        if(!FS_Utility.fileExists("config", ctx.getApplicationContext())) {
            try {
                FS_Utility.filePutContent("{\"version\":\""+ DataUtility.getAppVersion(ctx).get()+"\",\"contact\":\"\", \"pwd\":\"\"," +
                                " \"userDataChanged\":false, \"gelesen\":false, \"skipIntro\": false, " +
                                "\"skipTestRules\":false, \"skipSendRules\":false, \"skipSendExplanation\":false," +
                                " \"cam\":0, \"splitDBs\":true, \"doBUP\":false, \"test_source\":\"" +
                                TestDataSource.getDefault().name() + "\", \"perc\":\"" + Config.perc.toString() +
                                "\", \"graph\":\"" + Config.graphType.toString() + "\", \"startNight\":\"" +
                                Config.startNight.toString() + "\", \"endNight\":\"" + Config.endNight.toString() +
                                "\", \"useGroups\":true, \"gdpr\":false, \"privacy\":false, \"offline\":false," +
                                " \"logSave\":false, \"visitPerDay\":true, \"useUserLists\":true, \"useOwnSE\":false}",
                        "config", ctx.getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ctx.getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
                DebugUtility.logException(e);
            }
        }
        try {
            // Every key read with a getX call must exist, or a JSONException rewrites the config
            // from the in-memory values below. Keys read before the failing one keep their file
            // values; the rest keep their defaults.
            JSONObject localConfig=new JSONObject(FS_Utility.fileGetContent("config", ctx,true));
            Config.contactEmail=localConfig.getString("contact");
            Config.pwd=localConfig.getString("pwd");
            Config.skipIntro=localConfig.getBoolean("skipIntro");
            Config.gelesen=localConfig.getBoolean("gelesen");
            Config.skipTestRules=localConfig.getBoolean("skipTestRules");
            Config.skipSendRules=localConfig.getBoolean("skipSendRules");
            Config.skipSendExplanation=localConfig.getBoolean("skipSendExplanation");
            // saveConfig writes "userDataChanged" only when MAX_USERS is 1 (client management
            // raises it), so it is read only then, and may be missing.
            if(App.MAX_USERS == 1) {
                Config.userDataChanged = localConfig.optBoolean("userDataChanged");
            }
            // saveConfig always writes "wifiOnly", so the Wi-Fi question is asked only until the
            // first save.
            if(localConfig.isNull("wifiOnly")) {
                Config.askForWifi=true;
            } else {
                Config.askForWifi = false;
                NetworkUtility.onlyWLAN = localConfig.getBoolean("wifiOnly");
                DebugUtility.log("Wifi: "+(NetworkUtility.onlyWLAN?"enabled":"disabled"));
            }
            // A config without "version" only supplies cam and splitDBs, with fallbacks, and skips
            // everything else, including setting configLoaded.
            if(!localConfig.isNull("version")) {
                Config.lastCam=(byte)localConfig.getInt("cam");
                Config.setSplitDBs(localConfig.getBoolean("splitDBs"));
                Version current = DataUtility.getAppVersion(ctx);
                Version configVersion = new Version(localConfig.getString("version"));
                // These versions mark when a key first appeared in the config. A key is read only
                // from configs saved by that version or later; older files keep the in-memory
                // defaults. A key that older files lack needs such a gate or an optX read.
                Version versionWithDiode = new Version("2.1.2");
                Version versionWithInvertedSynch = new Version("2.2.4");
                Version versionWithDynamicGraph = new Version("2.3.0");
                Version versionWithGroups = new Version("2.6.3");
                Version gdprVersion = new Version("2.8.0");
                Version newLogNamesVersion = new Version("3.0.4");
                Version visitsPerDayVersion = new Version("3.0.8");
                if (configVersion.compareTo(versionWithDiode) >= 0) {
                    Config.source = TestDataSource.stringToSource(localConfig.getString("test_source"));
                }
                if (configVersion.compareTo(versionWithInvertedSynch) >= 0) {
                    Config.activateBackup = localConfig.getBoolean("doBUP");
                    Config.perc = Percentage.valueOf(localConfig.getString("perc"));
                }
                if (configVersion.compareTo(versionWithDynamicGraph) >= 0) {
                    Config.graphType = GraphType.valueOf(localConfig.getString("graph"));
                    Config.startNight = Time.parse(localConfig.getString("startNight"));
                    Config.endNight = Time.parse(localConfig.getString("endNight"));
                }
                if (configVersion.compareTo(versionWithGroups) >= 0) {
                    Config.useGroups = localConfig.getBoolean("useGroups");
                }
                if (configVersion.compareTo(gdprVersion) >= 0) {
                    Config.privacy = localConfig.getBoolean("privacy");
                    Config.dsgvo = localConfig.getBoolean("gdpr");
                    Config.offline = localConfig.getBoolean("offline");
                }
                // After an app update, every plain file in the cache directory is deleted,
                // including the news.html that hasNews checks; subdirectories stay. The stored
                // version changes only in saveConfig, so this cleanup repeats on every launch
                // until the config is saved again.
                if (configVersion.isLowerThan(current)) {
                    File[] files = ctx.getCacheDir().listFiles();
                    for (File file : files) {
                        if (file.isFile()) file.delete();
                    }
                    if (!DataUtility.isStoreApp(ctx)) {
                        File apk = FS_Utility.getAPK(ctx);
                        if(apk != null && apk.exists()) {
                            apk.delete();
                        }
                    }
                }
                if(configVersion.compareTo(visitsPerDayVersion) >= 0) {
                    Config.saveVisitPerDay=localConfig.getBoolean("visitPerDay");
                }
                // Checklist names are reset only when "listNames" exists; otherwise the current
                // names stay. The byte index allows at most 127 names.
                JSONArray names=localConfig.optJSONArray("listNames");
                if(names != null) {
                    Config.clearCheckListNames();
                    Config config = new Config();
                    for(byte i=0;i<names.length();i++) {
                        config.setCheckListName(i, names.getString(i));
                    }
                }
                // These keys are read with optX defaults because saveConfig leaves some of them
                // out when unset. "batchCam" is omitted when not above 0, "lang" and "calibFull"
                // when null, and "ownSE" when empty.
                Config.useCustomSearchEngine = localConfig.optBoolean("useOwnSE");
                Config.customSearchEngine = localConfig.optString("ownSE", "");
                Config.lang = localConfig.optString("lang", null);
                Config.lastBatchCam=(byte)localConfig.optInt("batchCam");
                Config.calibration = CalibrationData.parse(localConfig.optString("calibFull"));
                // This is tri-state, and null means no choice has been stored. saveConfig then
                // omits "useUserLists", so null survives a save and reload.
                Config.useIndividualCheckListNames = null;
                if(!localConfig.isNull("useUserLists")) {
                    Config.useIndividualCheckListNames = localConfig.getBoolean("useUserLists");
                }
                if(configVersion.compareTo(newLogNamesVersion) >=0) {
                    Config.logsRenamed=localConfig.getBoolean("logSave");
                    // Logs are renamed only once. logsRenamed becomes true and is saved only when
                    // no rename failed, so any failure retries on the next launch. Exceptions from
                    // saveConfig here end up in the catch blocks below.
                    if(!Config.logsRenamed) {
                        short failures = FS_Utility.renameLogs(ctx);
                        DebugUtility.log("failed", failures+"");
                        if(failures == 0) {
                            Config.logsRenamed=true;
                            saveConfig(ctx);
                        }
                    }
                }
                Config.configLoaded = true;
                // Moving the old external directory may need a permission request on the activity,
                // so it happens only when called from StartActivity.
                if (ctx instanceof StartActivity && FS_Utility.oldExternalDirExists()) {
                    moveExternalFiles((StartActivity) ctx);
                }
            } else {
                Config.lastCam=(byte)localConfig.optInt("cam");
                Config.setSplitDBs(localConfig.optBoolean("splitDBs", true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ctx.getApplicationContext(), R.string.error_conf_unreadable, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
            try {
                // The unparseable file is overwritten with the current in-memory values, so
                // settings that couldn't be read are lost. An AbstractActivity is then recreated.
                saveConfig(ctx.getApplicationContext());
                if(ctx instanceof AbstractActivity) ((AbstractActivity) ctx).recreate();
            } catch (JSONException | IOException ex) {
                ex.printStackTrace();
                DebugUtility.logException(ex);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ctx.getApplicationContext(), R.string.error_conf_unreadable, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
        }

        // Modules are loaded before "conf" because the send options and tabs below are read only
        // when their modules are active.
        if(FS_Utility.fileExists("mods", ctx.getApplicationContext())) {
            try {
                String json = FS_Utility.fileGetContent("mods", ctx, true);
                if (json == null) {
                    throw new JSONException("fileGetContent returned NULL");
                }
                JSONArray mods = new JSONArray(json);
                loadModules(mods, ctx);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ctx.getApplicationContext(), R.string.flawed_mods_on_launch, Toast.LENGTH_LONG).show();
                DebugUtility.logException(e);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ctx.getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
                DebugUtility.logException(e);
            }
        }

        // A "conf" file carries the tabs and send options itself. Only without it are the separate
        // "tabcfg" and "options" files read.
        if(FS_Utility.fileExists("conf", ctx)) {
            try {
                String content=FS_Utility.fileGetContent("conf",ctx,true);
                if (content != null && !content.isEmpty()) {
                    JSONObject config = new JSONObject(content);
                    // optInt with -1 turns a missing flag into false; only the value 1 enables it.
                    DataSingleton.get().mali = config.optInt("sendMali", -1) == 1;
                    DataSingleton.get().uta = config.optInt("sendUta", -1) == 1;
                    // test_subtitle.std, credits_send, batchTests and dbsets are required. A
                    // missing one throws and skips the rest of "conf", but assignments made before
                    // it stay.
                    DataSingleton.get().subHeadTestStd = config.getJSONObject("test_subtitle").getString("std");
                    // The cast keeps only the low 8 bits, so credits_send must fit −128..127; for
                    // example, 200 becomes −56.
                    DataSingleton.get().credits_send = (byte) config.getInt("credits_send");
                    DataSingleton.get().recommendHTML=config.optString("recommendationHTML",ctx.getString(R.string.share_text));
                    loadBatchTests(config.getJSONArray("batchTests"));
                    loadDBSets(config.getJSONObject("dbsets"));
                    if (Modules.sendMore.isActivated() || Modules.sendMore.useCredits()) {
                        // A missing key gives null here, which clears the send options and sets an
                        // empty interruption array.
                        loadSendOptions(config.optJSONArray("sendOptions"));
                        loadInterruptions(config.optJSONArray("sendInterruption"));
                    }
                    if(Modules.splitDBs.isActivated()) {
                        loadTabs(config.getJSONObject("tabcfg"));
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                Toast.makeText(ctx.getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
                DebugUtility.logException(e);
            }
        } else {
            if(FS_Utility.fileExists("tabcfg",ctx) && Modules.splitDBs.isActivated()) {
                try {
                    String content = FS_Utility.fileGetContent("tabcfg", ctx, true);
                    if (content != null && !content.isEmpty()) {
                        loadTabs(new JSONObject(content));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx.getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                }
            } else {
                DebugUtility.log("IO","no tabs file");
            }
            if (FS_Utility.fileExists("options", ctx)) {
                try {
                    String json = FS_Utility.fileGetContent("options", ctx, true);
                    if (json != null) {
                        loadSendOptions(new JSONArray(json));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx.getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                }
            }
        }
    }

    /**
     * Applies the stored module expiration dates to the modules,
     * honouring the overrides in {@link Mockup#overrideModules}.
     *
     * @param mods The expiration dates of the modules, one entry per module
     *             in {@link Modules#getModules()}.
     * @param ctx The context to write the config to if needed.
     * @throws JSONException Decoding the JSON went wrong.
     * @throws IOException Writing the config went wrong.
     */
    static void loadModules(JSONArray mods, Context ctx) throws JSONException, IOException {
        DebugUtility.log("loading modules...");
        // Position i in mods holds the expiration date for Modules.getModules()[i], so both must
        // be in the same order. Modules beyond mods' length are left untouched, and null slots are
        // skipped.
        for (byte i = 0; i < Modules.getModules().length; i++) {
            if(Modules.getModules()[i] != null) {
                // A non-null override wins over the file. true activates the module with
                // expiration 0, and false deactivates it with −1.
                if(Mockup.overrideModules[i] == null) {
                    if (i < mods.length()) {
                        Modules.getModules()[i].expiration_date = mods.getLong(i);
                        Modules.getModules()[i].setActivated(true);
                    }
                } else {
                    DebugUtility.log("Modules","overriding #"+i);
                    if(Mockup.overrideModules[i]) {
                        Modules.getModules()[i].expiration_date=0;
                        Modules.getModules()[i].setActivated(true);
                    } else {
                        Modules.getModules()[i].expiration_date=-1;
                        Modules.getModules()[i].setActivated(false);
                    }
                }
            }
        }
        if(mods.length()<Modules.getModules().length) {
            DebugUtility.log((Modules.getModules().length - mods.length()) + " modules missing in JSON");
        }
        // When client management isn't supported, saveVisitPerDay is forced on and written
        // straight back.
        if(!Config.saveVisitPerDay && !Modules.clientManagement.isSupported()) {
            Config.saveVisitPerDay=true;
            saveConfig(ctx);
        }
    }

    /**
     * The config is loaded from disk on every launch
     * so it needs to be saved there too.
     *
     * @param ctx The context to write to.
     * @throws JSONException An error while encoding to JSON occurred.
     * @throws IOException An error while writing occurred.
     */
    public static void saveConfig(Context ctx) throws JSONException, IOException {
        // The keys here must match those loadConfig reads. A key loadConfig reads with getX and
        // that is missing here makes loading fail and rewrite the file.
        JSONObject data = new JSONObject();
        data.put("skipIntro", Config.skipIntro);
        data.put("wifiOnly", NetworkUtility.onlyWLAN);
        if(App.MAX_USERS == 1) {
            data.put("userDataChanged", Config.userDataChanged);
        }
        data.put("gelesen", Config.gelesen);
        data.put("skipTestRules", Config.skipTestRules);
        data.put("skipSendRules", Config.skipSendRules);
        data.put("contact", Config.contactEmail);
        data.put("pwd", Config.pwd);
        data.put("skipSendExplanation", Config.skipSendExplanation);
        data.put("cam", Config.lastCam);
        data.put("splitDBs", Config.splitDBs());
        // loadConfig parses this back with new Version(String), so the version's string form must
        // parse. Storing the current version also ends the post-update cache cleanup in
        // loadConfig.
        data.put("version", DataUtility.getAppVersion(ctx));
        data.put("doBUP", Config.activateBackup);
        data.put("test_source", Config.source.name());
        data.put("perc", Config.perc.toString());
        data.put("graph", Config.graphType.toString());
        data.put("startNight", Config.startNight.toString());
        data.put("endNight", Config.endNight.toString());
        data.put("useGroups", Config.useGroups);
        data.put("privacy", Config.privacy);
        data.put("gdpr", Config.dsgvo);
        data.put("offline", Config.offline);
        data.put("logSave", Config.logsRenamed);
        data.put("visitPerDay", Config.saveVisitPerDay);
        // Optional keys are left out when unset, and loadConfig reads them with optX defaults.
        if(Config.lastBatchCam > 0) {
            data.put("batchCam", Config.lastBatchCam);
        }
        if(Config.lang != null) {
            data.put("lang", Config.lang);
        }
        if(Config.calibration != null) {
            data.put("calibFull", Config.calibration.toString());
        }
        if(Config.useIndividualCheckListNames != null) {
            data.put("useUserLists", Config.useIndividualCheckListNames);
        }
        data.put("useOwnSE", Config.useCustomSearchEngine);
        // customSearchEngine must not be null.
        if(!Config.customSearchEngine.isEmpty()) {
            data.put("ownSE", Config.customSearchEngine);
        }
        Config config = new Config();
        JSONArray names = new JSONArray();
        for (byte i = 0; i < config.getChecklistNameCount(); i++) {
            names.put(config.getCheckListName(i));
        }
        data.put("listNames", names);
        FS_Utility.filePutContent(data.toString(), "config", ctx);
        DebugUtility.log("config saved");
    }

    /**
     * Loads the send options from JSON. This will clear the existing options
     * and replace them with the new ones.
     *
     * @param options The send options in JSON format.
     * @throws JSONException An error occurred while decoding JSON.
     */
    public static void loadSendOptions(JSONArray options) throws JSONException {
        // The options are cleared first. A parse error therefore leaves only the options before
        // the faulty index.
        Modules.sendMore.options.clear();
        if(options==null) {
            options = new JSONArray();
        }
        for (byte i = 0; i < options.length(); i++) {
            SendOptions opts = new SendOptions();
            // Sizes are "WxH" strings, for example "640x480" → 640 and 480. Any other number of
            // parts throws. The parts go through Short.parseShort, so a non-numeric part throws
            // NumberFormatException, not JSONException.
            String[] grid = options.getJSONObject(i).getString("res").split("x");
            if(grid.length != 2) {
                throw new JSONException("The resolution at index "+i+" is not valid!");
            } else {
                opts.resolutionWidth= Short.parseShort(grid[0]);
                opts.resolutionHeight= Short.parseShort(grid[1]);
            }
            opts.ratio= (float) options.getJSONObject(i).getDouble("ratio");
            // "sleep" is a string holding a number and must fit a short.
            opts.sleep=Short.parseShort(options.getJSONObject(i).getString("sleep"));
            // "0" in "full" means fullscreen is not allowed; any other value must be a size.
            if(!options.getJSONObject(i).getString("full").equals("0")) {
                opts.setFullscreenAllowed(true);
                String[] res = options.getJSONObject(i).getString("full").split("x");
                if(res.length != 2) {
                    throw new JSONException("The fullscreen size at index "+i+" is not valid!");
                } else {
                    opts.fullscreenWidth= Short.parseShort(res[0]);
                    opts.fullscreenHeight= Short.parseShort(res[1]);
                }
            }
            // "0" in "grid" means no grid. Grid sides are bytes, so each must be within −128..127.
            if(!options.getJSONObject(i).getString("grid").equals("0")) {
                grid = options.getJSONObject(i).getString("grid").split("x");
                if(grid.length != 2) {
                    throw new JSONException("The grid size at index "+i+" is not valid!");
                } else {
                    opts.gridWidth=Byte.parseByte(grid[0]);
                    opts.gridHeight=Byte.parseByte(grid[1]);
                }
            }
            Modules.sendMore.options.add(opts);
        }
    }

    /**
     * Reads send interruptions from json.
     *
     * @param array The send interruptions in json format.
     * @throws JSONException The json format is corrupted.
     */
    public static void loadInterruptions(JSONArray array) throws JSONException {
        if(array!=null) {
            DataSingleton.get().interruptions = new int[array.length()][3];
            for (byte i = 0; i < array.length(); i++) {
                JSONArray json = array.getJSONArray(i);
                // Each entry is [a, b, c]. a is multiplied by 60 and truncated; b and c are
                // multiplied by 1000. Example: [1.5, 10, 20] → {90, 10000, 20000}.
                DataSingleton.get().interruptions[i][0] = (int) (json.getDouble(0) * 60.0);
                DataSingleton.get().interruptions[i][1] = json.getInt(1) * 1000;
                DataSingleton.get().interruptions[i][2] = json.getInt(2) * 1000;
            }
        } else {
            // Null input gives an empty array, so callers can loop over it without a null check.
            DataSingleton.get().interruptions = new int[0][0];
        }
    }

    /**
     * Moves the files of the old external directory. On Android API >= 23
     * the "write external storage" permission is requested first if missing.
     *
     * @param act The start activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void moveExternalFiles(StartActivity act) {
        // Before API 23, permissions are granted at install, so the move runs at once. Otherwise
        // the answer reaches the activity's permission callback with request code 1, and read
        // access is requested together with write.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
            act.triggerMove();
        } else {
            act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Loads user groups.
     *
     * @param ctx The context to read from.
     * @return The groups.
     * @throws IOException An error while reading occurred.
     * @throws JSONException An error while decoding JSON occured.
     */
    public static Group[] loadGroups(Context ctx) throws JSONException, IOException {
        Group[] groups;
        if(FS_Utility.fileExists("groups",ctx)) {
            String file = FS_Utility.fileGetContent("groups", ctx, true);
            if (file == null) {
                groups = null;
            } else {
                JSONArray array = new JSONArray(file);
                // Slot 0 is left null and groups start at index 1. saveGroups skips slot 0, so
                // loading and saving round-trip. Without a file the array holds only slot 0; a
                // read that returns null gives null.
                groups = new Group[array.length() + 1];
                for (short i = 0; i < array.length(); i++) {
                    groups[i + 1] = new Group(array.getJSONObject(i));
                }
            }
        } else {
            groups = new Group[1];
        }
        return groups;
    }

    /**
     * Saves groups to storage.
     *
     * @param groups The groups to save.
     * @param ctx The context to write to.
     * @throws IOException An error while writing occurred.
     */
    public static void saveGroups(Group[] groups, Context ctx) throws IOException {
        JSONArray array = new JSONArray();
        // Starting at 1 skips the slot 0 that loadGroups leaves empty. Every other slot must be
        // non-null.
        for(short i=1;i<groups.length;i++) {
            array.put(groups[i].toJSON());
        }
        FS_Utility.filePutContent(array.toString(), "groups", ctx);
    }

    /**
     * Creates and return a temporary image file to hold an image acquired by a camera.
     *
     * @param ctx The context to use for file access. The file is placed in the
     *            directory of the current user.
     * @return The temporary file or null if the directory couldn't be created.
     * @throws IOException An error while creating the file occurred.
     */
    @SuppressLint("SimpleDateFormat")
    public static File createImageFile(Context ctx) throws IOException {
        // Images go to <external dir>/<userID>/ with a "yyyyMMdd_HHmmss_" prefix. createTempFile
        // adds a unique part before ".jpg", so two images in the same second don't collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = FS_Utility.getExternalDir(ctx);
        File userDir = new File(storageDir, DataSingleton.get().currentUser.getID()+"");
        if (!userDir.exists()) {
            if(!userDir.mkdirs()) {
                return null;
            }
        }
        return File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                userDir         // directory
        );
    }

    /**
     * Deletes test images from storage.
     * Objects are expected to be either a {@link String} or a {@link JSONArray}
     * of {@link String}s in case of testing with both cameras.
     * Absolute paths are deleted directly, other paths are relative to the
     * external directory.
     *
     * @param img The images to be deleted.
     * @param ctx The context to use for file deleting.
     */
    public static void deleteTestImages(Object img, Context ctx) {
        // img must be a String or a JSONArray; anything else, including null, fails at the cast or
        // at length(). A leading "/" marks an absolute path.
        if(img instanceof String) {
            if(((String) img).startsWith("/")) {
                FS_Utility.deleteGlobalFile(new File((String) img));
            } else {
                FS_Utility.deleteFileExternal((String) img,ctx);
            }
        } else {
            for(byte i=0;i<((JSONArray) img).length();i++) {
                String image = ((JSONArray) img).optString(i);
                if(image.startsWith("/")) {
                    FS_Utility.deleteGlobalFile(new File(image));
                } else {
                    FS_Utility.deleteFileExternal(image,ctx);
                }
            }
        }
    }

    /**
     * Writes a test to the log file of the current user. A new log is created if it does not exist.
     *
     * @param testLog The test data as JSON object.
     * @param instance The currently active activity for display purposes and file access.
     * @throws IOException An error while writing the log occurred.
     */
    public static void makeLogEntry(JSONObject testLog, Activity instance) throws IOException {
        String filename= generateLogFilename(DataSingleton.get().currentUser.getID());
        DebugUtility.log("new log entry at "+filename);
        // Two formats share this file. The flat format has one JSON object per line, appended. The
        // extended format is one JSON array, rewritten whole.
        if(FS_Utility.fileExistsExternal(filename, instance)) {
            String logContent = FS_Utility.fileGetContentExternal(filename,instance.getApplicationContext());
            // Without the extended-log feature, flat content keeps growing line by line. Content
            // already in extended form stays extended even with the feature off.
            if(!Features.hasExtendedLog() && !logContent.startsWith("[")) {
                FS_Utility.filePutContentExternal(testLog.toString()+System.getProperty("line.separator"), generateLogFilename(DataSingleton.get().currentUser.getID()), true,instance);
            } else {
                // An empty file or "[]" starts a fresh array.
                if(logContent.isEmpty() || logContent.equals("[]")) {
                    writeNewExtendedLog(filename, testLog, instance);
                } else {
                    if (logContent.startsWith("[")) {
                        writeExtendedLog(filename, testLog, instance);
                    } else {
                        // With the feature on, flat content is converted once by transformLog,
                        // which rewrites the file before the test is added.
                        try {
                            transformLog(logContent,instance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(instance.getApplicationContext(), R.string.error_transforming_log, Toast.LENGTH_LONG).show();
                            DebugUtility.logException(e);
                        }
                        writeExtendedLog(filename, testLog, instance);
                    }
                }
            }
        } else {
            if(Features.hasExtendedLog()) {
                writeNewExtendedLog(filename,testLog,instance);
            } else {
                FS_Utility.filePutContentExternal(testLog.toString()+System.getProperty("line.separator"), generateLogFilename(DataSingleton.get().currentUser.getID()), true,instance);
            }
        }
    }

    /**
     * Creates a new log file.
     *
     * @param filename The filename of the new log file.
     * @param testLog The first test to add to the log.
     * @param instance The current activity for file access and notification.
     */
    public static void writeNewExtendedLog(String filename, JSONObject testLog, Activity instance) {
        DebugUtility.log("creating new extended log file");
        try {
            // An empty array is written first so writeExtendedLog has a parseable file to add to.
            if(!FS_Utility.filePutContentExternal(new JSONArray().toString(), filename, false,instance)) {
                Toast.makeText(instance.getApplicationContext(), R.string.error_saving_log, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(instance.getApplicationContext(), R.string.error_saving_log, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
        }
        writeExtendedLog(filename,testLog,instance);
    }

    /**
     * Adds a test to an existing log file.
     *
     * @param filename The filename of the existing log file.
     * @param testLog The entry to add.
     * @param instance The current activity for file access and notification.
     */
    public static void writeExtendedLog(String filename, JSONObject testLog, Activity instance) {
        DebugUtility.log("modifying extended log file");
        try {
            String content = FS_Utility.fileGetContentExternal(filename, instance.getApplicationContext());
            JSONArray log = new JSONArray(content);
            ExtendedLogEntry lastEntry = null;
            if (log.length() > 0) {
                lastEntry = new ExtendedLogEntry(log.getJSONObject(log.length() - 1));
            }
            // A test joins the last entry when DataUtility.isLastEntryUsable allows it, and that
            // entry is replaced in place. Otherwise the test opens a new entry at the end.
            if (lastEntry != null && DataUtility.isLastEntryUsable(lastEntry)) {
                lastEntry.getTests().put(testLog);
                lastEntry.updateLastChange();
                log.put(log.length() - 1, lastEntry.toJSON());
            } else {
                ExtendedLogEntry newEntry = new ExtendedLogEntry();
                newEntry.getTests().put(testLog);
                log.put(newEntry.toJSON());
            }
            // The whole array is rewritten on every call.
            if (!FS_Utility.filePutContentExternal(log.toString(), filename, false, instance)) {
                Toast.makeText(instance.getApplicationContext(), R.string.error_saving_log, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Toast.makeText(instance.getApplicationContext(), R.string.error_saving_log, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
        }
    }

    /**
     * Wrapper for
     * {@link #loadCheckList(Context, Integer, byte)} using
     * {@link FlowController#currentActivity} as context.
     *
     * @param checkListIndex The index of the checklist to load.
     * @param userID The user id of which user the checklist belongs to.
     */
    public static void loadCheckList(Integer userID, byte checkListIndex) {
        IO_Util.loadCheckList(FlowController.currentActivity, userID, checkListIndex);
    }

    /**
     * Loads the checklist results acquired in normal testing
     * as well as in manual testing from disk.
     *
     * @param ctx The context to use for file access.
     * @param userID The user id of which user the checklist belongs to.
     * @param checkListIndex The index of the checklist to load.
     */
    public static void loadCheckList(Context ctx, Integer userID, byte checkListIndex) {
        if(Features.hasManualSendingAndChecklist()) {
            String user;
            // A null user ID means no prefix in the file names. The naming must match
            // saveCheckList, deleteChecklists and getCheckListFile.
            if(userID==null) {
                user="";
            } else {
                user = userID+"_";
            }
            File list = getCheckListFile(userID, checkListIndex, ctx);
            DebugUtility.log("checklist",list.getAbsolutePath());
            if(list.exists()) {
                try {
                    String json = FS_Utility.fileGetContent(getCheckListFile(userID, checkListIndex, ctx).getName(), ctx, true);
                    JSONArray entries = new JSONArray(json);
                    for (short i = 0; i < entries.length(); i++) {
                        // Only checklist 0 has images. Each image is a private file
                        // "<user>img_<i>", where i is the entry's position, matching how
                        // saveCheckList wrote it.
                        if (entries.getJSONObject(i).getBoolean("img") && checkListIndex==0) {
                            try {
                                FileInputStream input = ctx.openFileInput(user+"img_" + i);
                                DataSingleton.get().restoreResult(new Result(entries.getJSONObject(i), FS_Utility.getFile(input,false)));
                                input.close();
                                // The image file is deleted after reading, so it exists only
                                // between a save and the next load; saveCheckList writes it again.
                                FS_Utility.deleteFile(user+"img_" + i,ctx);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                DebugUtility.logException(e);
                                // A missing image file restores the result without its image.
                                // Other read errors skip the result entirely.
                                DataSingleton.get().restoreResult(new Result(entries.getJSONObject(i), null));
                            } catch (IOException e) {
                                e.printStackTrace();
                                DebugUtility.logException(e);
                            }
                        } else {
                            DataSingleton.get().restoreResult(new Result(entries.getJSONObject(i), null));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx.getApplicationContext(), R.string.checklist_damaged, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx, R.string.error_io_read, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                }
            }
        }
    }

    /**
     * Tries to load {@link JSONArray} containing all created {@link User}s.
     *
     * @param ctx The context to read from, usually the application context.
     * @return The {@link JSONArray} containing the users.
     * @throws IOException Reading failed.
     * @throws JSONException Decoding the JSON array failed.
     */
    public static JSONArray loadUsers(Context ctx) throws IOException, JSONException {
        String jsonString = FS_Utility.fileGetContent("users", ctx,true);
        return jsonString!=null?new JSONArray(jsonString):null;
    }

    /**
     * Updates the {@link JSONArray} of {@link User}s by a single user.
     * This does not save the changes to disk automatically as it is intended
     * to be used in a loop over all users.
     *
     * @param users The {@link JSONArray} from which the user should be updated from.
     * @param user The {@link User} that should be updated.
     */
    public static void updateUser(JSONArray users, User user) {
        // A user missing from the array gives index −1. JSONArray.put with a negative index
        // throws, so unknown users are not added.
        int index=getUserIndexByID(user.getID(),users);
        try {
            users.put(index,user.toJSON());
        } catch (JSONException e) {
            // the list is left unchanged
        }
    }

    /**
     * Updates the user list manually.
     * Handles IO exceptions by notifying the user and logging.
     *
     * @param users The user list.
     * @param ctx The context to use for file access.
     * @return True if saving the user list worked, false otherwise.
     */
    public static boolean saveUsers(JSONArray users, Context ctx) {
        boolean success = true;
        try {
            FS_Utility.filePutContent(users.toString(), "users", ctx);
        } catch (IOException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
            Toast.makeText(ctx, R.string.error_saving_user_list, Toast.LENGTH_LONG).show();
            success=false;
        }
        return success;
    }

    /**
     * Updates the user list manually.
     * Handles IO exceptions by notifying the user and logging.
     *
     * @param users The user list.
     * @param ctx The context to use for file access.
     * @return A flag if saving the user list worked.
     */
    public static boolean saveUsers(User[] users, Context ctx) {
        boolean success=true;
        StringBuilder jsonString= new StringBuilder("[");
        // The array must hold at least one user, since the last one is appended after the loop.
        // Example: two users give "[{…},{…}]".
        for(short i=0; i<users.length-1; i++) {
            jsonString.append(users[i].toJSON().toString()).append(",");
        }
        jsonString.append(users[users.length - 1].toJSON().toString()).append("]");
        try {
            FS_Utility.filePutContent(jsonString.toString(), "users", ctx);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ctx, R.string.error_saving_user_list, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
            success=false;
        }
        return success;
    }

    /**
     * This method loads the list of {@link User}s from disk,
     * sorted by last name and first name.
     *
     * @param ctx The context to read from, usually the application context.
     * @return The user list in an array or null if it couldn't be read.
     * @throws IOException Reading failed.
     * @throws JSONException Decoding JSON array failed.
     */
    public static User[] readUsers(Context ctx) throws IOException, JSONException {
        JSONArray json=loadUsers(ctx);
        User[] users=null;
        if(json != null) {
            users=new User[0];
            // Null from loadUsers gives null, and an empty list gives an empty array.
            if (json.length() > 0) {
                users = new User[json.length()];
                for (short i = 0; i < json.length(); i++) {
                    users[i] = new User(json.getJSONObject(i));
                }
                // Users are ordered case-insensitively by last name, then by first name.
                Arrays.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        int last = lhs.getLastname().compareToIgnoreCase(rhs.getLastname());
                        if (last == 0) {
                            last = lhs.getFirstname().compareToIgnoreCase(rhs.getFirstname());
                        }
                        return last;
                    }
                });
            }
        }
        return users;
    }

    /**
     * Checks all entries in the selection of a list and adds them to the target list if not already present.
     *
     * @param adapter The results from which the entries should be ticked.
     * @param checkListIndex The list to add the entries to.
     * @return Counters for entries added and entries already present - in exactly this order.
     */
    public static short[] remember(ResultListAdapter adapter, byte checkListIndex) {
        short count=0;
        short existCount=0;
        short i;
        // The index runs over the unfiltered items, so getSelected() must have one entry per
        // unfiltered item.
        for(i=0;i<adapter.getTotalCount();i++) {
            if(adapter.getSelected()[i]) {
                // Duplicates are detected by item ID.
                if (!DataSingleton.get().checkListContains(adapter.getUnfilteredItem(i).getItemID(),checkListIndex)) {
                    DataSingleton.get().addResult(adapter.getUnfilteredItem(i),checkListIndex);
                    count++;
                } else {
                    existCount++;
                }
            }
        }
        if(adapter instanceof CheckListAdapter) {
            // CheckListAdapter keeps a second selection over its unsendable results, and those are
            // added the same way.
            boolean[] selection = ((CheckListAdapter) adapter).getUnsendableSelection();
            for(i=0;i<selection.length;i++) {
                if(selection[i]) {
                    Result item = ((CheckListAdapter) adapter).getUnsendable()[i];
                    if (!DataSingleton.get().checkListContains(item.getItemID(),checkListIndex)) {
                        DataSingleton.get().addResult(item,checkListIndex);
                        count++;
                    } else {
                        existCount++;
                    }
                }
            }
        }
        return new short[]{count,existCount};
    }

    /**
     * Saves the current checklist to disk.
     * Handles IO exceptions by notifying the user and logging.
     *
     * @param ctx The context to use for file access.
     * @param userID The user id of which user the checklist belongs to.
     * @param checkListIndex The index of the checklist to save.
     */
    public static void saveCheckList(Context ctx, Integer userID, byte checkListIndex) {
        String user;
        if(userID == null) {
            user="";
        } else {
            user=userID+"_";
        }
        JSONArray json = new JSONArray();
        try {
            for (short i = 0; i < DataSingleton.get().getLength(checkListIndex); i++) {
                JSONObject item = DataSingleton.get().getCheckListItem(i,checkListIndex).toJSON();
                // Only checklist 0 stores images, one private file per entry index. "img" tells
                // loadCheckList whether to look for one.
                if(DataSingleton.get().getCheckListItem(i,checkListIndex).getImage() != null && checkListIndex==0) {
                    try {
                        FileOutputStream stream = ctx.openFileOutput(user+"img_" + i, Context.MODE_PRIVATE);
                        Result result = DataSingleton.get().getCheckListItem(i,checkListIndex);
                        try {
                            stream.write(result.getImage());
                            item.put("img", true);
                        } catch (IOException ioe) {
                            DebugUtility.logError("img " + i + " not saved");
                            DebugUtility.logException(ioe);
                            item.put("img", false);
                        } finally {
                            stream.close();
                        }
                    } catch (FileNotFoundException e) {
                        DebugUtility.logException(e);
                        item.put("img", false);
                    }
                } else {
                    item.put("img",false);
                }
                json.put(item);
            }
            FS_Utility.filePutContent(json.toString(), getCheckListFile(userID,checkListIndex,ctx).getName(), ctx.getApplicationContext());
            // The meta date is updated only after the list itself has been written.
            updateCheckListModDate(userID,checkListIndex,ctx);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ctx.getApplicationContext(), R.string.error_saving_checklist, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ctx.getApplicationContext(), R.string.error_saving_checklist, Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
        }
    }

    /**
     * Deletes all checklists of the given user including the images stored for the first one.
     *
     * @return False if a checklist file couldn't be deleted, true otherwise.
     */
    public static boolean deleteChecklists(Context ctx, Integer userID) throws IOException {
        boolean success=true;
        String user;
        if(userID == null) {
            user="";
        } else {
            user = userID+"_";
        }
        for(byte j=0;j<Features.getMaxChecklists();j++) {
            File list = getCheckListFile(userID,j,ctx);
            if (list.exists()) {
                // The meta date is updated before deletion, so the meta file stays behind and
                // records when the list was removed.
                updateCheckListModDate(userID, j, ctx);
                if (j == 0) {
                    // Image flags exist only for checklist 0. An unparseable list leaves its image
                    // files in place.
                    String json = FS_Utility.fileGetContent(list.getName(), ctx, true);
                    JSONArray entries = new JSONArray();
                    try {
                        entries = new JSONArray(json);
                    } catch (JSONException e) {
                        DebugUtility.logException(e);
                    }
                    for (short i = 0; i < entries.length(); i++) {
                        try {
                            if (entries.getJSONObject(i).getBoolean("img")) {
                                FS_Utility.deleteFile(user + "img_" + i, ctx);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DebugUtility.logException(e);
                        }
                    }
                }
                // Deletion stops at the first list that can't be removed and reports false,
                // leaving later lists in place. When no list exists, the result is true.
                success = list.delete();
                if (!success) {
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Saves the local hue bridges.
     *
     * @param ctx The context to use for file access. Recommended is the application context.
     * @throws IOException Storing the hue bridges failed.
     */
    public static void saveHue(Context ctx) throws IOException {
        JSONArray list = new JSONArray();
        JSONObject hue;
        for (byte i = 0; i < Modules.hue.bridges.size(); i++) {
            hue=new JSONObject();
            try {
                // The keys "IP", "name" and "user" must match those loadHue reads.
                hue.put("IP",Modules.hue.bridges.get(i).IP);
                hue.put("name",Modules.hue.bridges.get(i).name);
                hue.put("user",Modules.hue.bridges.get(i).username);
            } catch (JSONException e) {
                e.printStackTrace();
                DebugUtility.logException(e);
            }
            list.put(hue);
        }
        FS_Utility.filePutContent(list.toString(),"hue",ctx);
    }

    /**
     * Loads all saved hue bridges from local files.
     *
     * @param ctx The context to use for file access. Usually the application context is used.
     */
    public static void loadHue(Context ctx) {
        if(FS_Utility.fileExists("hue",ctx)) {
            String content="";
            try {
                content = FS_Utility.fileGetContent("hue", ctx, true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ctx, R.string.error_io_read, Toast.LENGTH_SHORT).show();
                DebugUtility.logException(e);
            }
            if (content != null && !content.isEmpty()) {
                try {
                    JSONArray list = new JSONArray(content);
                    // The list is replaced as soon as the text parses as an array. A bad entry
                    // leaves the bridges read before it. The byte counter allows at most 127
                    // bridges.
                    Modules.hue.bridges = new ArrayList<>();
                    JSONObject obj;
                    for (byte i = 0; i < list.length(); i++) {
                        obj = list.getJSONObject(i);
                        HueBridge hue = new HueBridge(obj.getString("IP"));
                        hue.name = obj.getString("name");
                        hue.username = obj.getString("user");
                        Modules.hue.bridges.add(hue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugUtility.logException(e);
                }
            }
        } else {
            DebugUtility.log("IO", "no hue file");
        }
    }

    /**
     * Loads the config for the tabs.
     *
     * @param tabs The JSON object of id
     *                 to name pairs provided by the server.
     * @throws JSONException Files are stored as JSON.
     */
    public static void loadTabs(JSONObject tabs) throws JSONException {
        DataSingleton.get().tabs=new SparseArray<>();
        Iterator<String> iter=tabs.keys();
        while(iter.hasNext()) {
            // Keys must be decimal integers; for example, {"3":"Tab"} maps 3 to "Tab". A
            // non-numeric key throws NumberFormatException. The old map is already replaced when
            // parsing fails midway.
            int key = Integer.parseInt(iter.next());
            DataSingleton.get().tabs.append(key, tabs.getString(key+""));
        }
    }

    /**
     * Loads the config for the DB sets.
     *
     * @param dbsets The JSON object of id
     *                 to name pairs provided by the server.
     * @throws JSONException Files are stored as JSON.
     */
    public static void loadDBSets(JSONObject dbsets) throws JSONException {
        DataSingleton.get().dbsets =new SparseArray<>();
        Iterator<String> iter=dbsets.keys();
        while(iter.hasNext()) {
            // Same rules as loadTabs: the keys must be decimal integers, and the old map is
            // replaced first.
            int key = Integer.parseInt(iter.next());
            DataSingleton.get().dbsets.append(key, dbsets.getString(key+""));
        }
    }

    /**
     * Stores batch tests provided by the server.
     *
     * @param batches The batch tests in JSON format.
     * @throws JSONException Files and responses are stored as JSON.
     */
    public static void loadBatchTests(JSONArray batches) throws JSONException {
        // The array is replaced wholesale. DataSingleton's currentBatch indexes into it.
        DataSingleton.get().batches=new BatchTest[batches.length()];
        for(short i=0; i<batches.length(); i++) {
            DataSingleton.get().batches[i] = new BatchTest(batches.getJSONObject(i));
        }
    }

    /**
     * Reads all jobs from a single JSON file.
     *
     * @param ctx The activity to use for file access and on which to show toasts on there
     *            being no data.
     * @return The array of newly created {@link RepetitionJob}s or null on error.
     * @throws JSONException Reading the JSON file failed.
     * @throws IOException Reading the job file failed.
     */
    public static RepetitionJob[] getJobs(Activity ctx, int userID, boolean toastOnNoData) throws JSONException, IOException {
        String jobString;
        // With toastOnNoData false and no file, an empty list is returned instead of null, so a
        // user's first job can be added.
        if(!toastOnNoData && !FS_Utility.fileExistsExternal(getJobFilename(userID), ctx)) {
            jobString = "[]";
        } else {
            jobString = FS_Utility.fileGetContentExternal(getJobFilename(userID), ctx);
        }
        if(jobString != null) {
            JSONArray jobsJSON = new JSONArray(jobString);
            RepetitionJob[] jobs = new RepetitionJob[jobsJSON.length()];
            for(short i=0;i<jobsJSON.length();i++){
                jobs[i]=new RepetitionJob(jobsJSON.getJSONObject(i));
            }
            return jobs;
        } else {
            if(toastOnNoData) {
                // The toast goes through runOnUiThread, so this method also works off the UI
                // thread.
                ctx.runOnUiThread(new AsyncToast(ctx,R.string.no_data_yet));
            }
            return null;
        }
    }

    /**
     * Writes all jobs in an array into a JSON file on disk.
     *
     * @param jobs The array of {@link RepetitionJob}s to store in a file.
     * @param ctx The context to use for file access.
     * @return True, if the operation was successful, false otherwise.
     * @throws IOException Writing to file failed.
     */
    public static boolean saveJobs(RepetitionJob[] jobs, int userID, Context ctx) throws IOException {
        JSONArray array=new JSONArray();
        for(RepetitionJob job : jobs) {
            array.put(job.toJSON());
        }
        // The whole job file is rewritten. The result is the success flag of
        // filePutContentExternal.
        return FS_Utility.filePutContentExternal(array.toString(), getJobFilename(userID), false, ctx);
    }

    /**
     * Adds a new job to the permanent storage on disk.
     *
     * @param job The new job.
     * @param ctx The activity to use for file access and notification.
     * @throws JSONException Error while appending to the JSON array.
     * @throws IOException Error while writing.
     * @return TRUE=added to JSON, FALSE=not enough time left on one of the job's days, NULL=save failure
     */
    public static Boolean addJob(RepetitionJob job, int userID, Activity ctx) throws JSONException, IOException {
        CalendarView view = new CalendarView(ctx);
        long now = new java.util.Date().getTime();
        // The calendar covers four weeks from now, since 604,800,000 ms is one week. Days without
        // an entry in getDayTimes count as 0 minutes used.
        view.setEnd(new java.util.Date(now+604800000L*4));
        Calendar cal=Calendar.getInstance();
        int year;
        int day;
        int month;
        int key;
        Integer used;
        CalendarAdapter adapter=(CalendarAdapter) view.getAdapter();
        for(long time : job.getTimes()) {
            // Job times are in seconds, so they are scaled to milliseconds here.
            cal.setTime(new Date(time * 1000));
            year=cal.get(Calendar.YEAR);
            day=cal.get(Calendar.DATE);
            month=cal.get(Calendar.MONTH)+1;
            // The day key is the date as an int of the form YYYYMMDD. Calendar months are 0-based,
            // hence the +1. Example: month index 2 on day 7 of year Y gives Y*10000 + 307. The key
            // must match the keys in the adapter's getDayTimes for the usage to be found.
            key=year*10000+month*100+day;
            used = adapter.getDayTimes().get(key, Integer.valueOf(0));
            // Days are compared in minutes, with the job's millisecond duration integer-divided by
            // 60000. Example: 120 minutes available, 90 used and a duration of 2,700,000 ms (45
            // minutes) give 120 − 90 − 45 = −15, so the job is refused. A single day without
            // enough room refuses the whole job.
            if ((int) (adapter.getTimeAvailable() - used - job.getDuration() / 60000) < 0) {
                return false;
            }
        }
        // With toastOnNoData false, a missing job file reads as an empty list, so a user's first
        // job creates the file. Null here means an existing file couldn't be read.
        RepetitionJob[] jobs = getJobs(ctx,userID,false);
        if(jobs == null) {
            return null;
        }
        RepetitionJob[] allJobs = Arrays.copyOf(jobs, jobs.length+1);
        allJobs[allJobs.length - 1] = job;
        // Scheduling is switched on before the save, so it stays on even if saving fails and null
        // is returned.
        Receiver.activateSchedule(ctx);
        try {
            if (saveJobs(allJobs, userID, ctx)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
        }
        return null;
    }

    public static File[] getJobFiles(Context ctx) {
        // This matches the names getJobFilename produces, including negative IDs. "12_jobs.json"
        // and "-3_jobs.json" match; "12_jobs.json.bak" does not.
        final Pattern jobPattern = Pattern.compile("^-?[0-9]+_jobs\\.json$");
        File dir = FS_Utility.getExternalDir(ctx);
        // File.listFiles returns null when dir isn't a readable directory.
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && jobPattern.matcher(pathname.getName()).matches();
            }
        });
    }

    /**
     * Concatenates two arrays.
     */
    public static <T> T[] merge(T[] a, T[] b) {
        // The result takes a's runtime component type. An element of b that isn't assignable to it
        // throws ArrayStoreException. Example: [1,2] and [3] give [1,2,3].
        T[] res = Arrays.copyOf(a, a.length + b.length);
        for(int i=0; i<b.length; i++){
            res[a.length+i] = b[i];
        }
        return res;
    }

    /**
     * Reads the length of a given audio file.
     *
     * @param file The path to the audio file.
     * @return The length of the audio in seconds up to milliseconds.
     * @throws IOException The file given couldn't be found or has no duration.
     */
    public static float getAudioLength(File file) throws IOException, FileNotFoundException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String data;
        try {
            retriever.setDataSource(file.getAbsolutePath());
            data = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch(IllegalArgumentException iae) {
            DebugUtility.logException(iae);
            Throwable cause = iae.getCause();
            if(cause != null) {
                throw new FileNotFoundException(iae.getMessage()+" "+cause.getMessage());
            } else {
                throw new FileNotFoundException(iae.getMessage());
            }
        } finally {
            // MediaMetadataRetriever is AutoCloseable only from API 29, so close is called only
            // there; older versions release it.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                retriever.close();
            } else {
                retriever.release();
            }
        }
        if(data == null) {
            throw new IOException("METADATA_KEY_DURATION not available for "+file.getAbsolutePath());
        } else {
            // The duration is milliseconds as text; for example, "2500" → 2.5 seconds.
            return Integer.parseInt(data)/1000f;
        }
    }

    /**
     * Generates a comma-separated list of the db ids returned by
     * {@link #generateDB_IDList(DB[], TestType, short)}.
     *
     * @return The comma-separated list of db ids.
     */
    public static String generateDBList(DB[] dbs, TestType type, short testIndex) {
        return DataUtility.join(generateDB_IDList(dbs,type, testIndex),",");
    }

    /**
     * Generates an array of db ids from the fixed database of a simple
     * test type, the current batch test or the {@link DB}s chosen
     * in an earlier step.
     *
     * @param dbs The databases to consider for the id list.
     * @param type The type of the running test or null if no simple test.
     * @param testIndex The index of the currently running sub-test of the chosen batch test.
     * @return The array of db ids.
     */
    public static int[] generateDB_IDList(DB[] dbs, TestType type, short testIndex) {
        int[] dbList;
        if(type != null) {
            // Fixed-DB types return a single ID, and QUICK returns {0}. MUSIC has no case here, so
            // it uses the selection below, unlike generateDBArray. GROUP needs a current batch and
            // a testIndex within its DB list.
            switch (type) {
                case LIGHT:
                    return new int[]{8885};
                case ORGON:
                    return new int[]{52785};
                case QUICK:
                    return new int[1];
                case GROUP:
                    return new int[]{getBatchTestDBs()[testIndex]};
                case PARAMS:
                    return new int[]{80059};
            }
        }

        // dbs must be non-null even while a batch runs, since its length sizes this array first.
        dbList = new int[dbs.length];
        if (DataSingleton.get().currentBatch > -1) {
            dbList=getBatchTestDBs();
        } else {
            if(Features.showStepActivity() && !Features.hasNoDBSelection()) {
                short skipped=0;
                // Selected IDs are packed to the front and the unused tail is cut. Example:
                // selection [yes, no, yes] over IDs [4, 5, 6] → [4, 6].
                for(short i=0; i<dbs.length; i++) {
                    if(dbs[i].isSelected()) {
                        dbList[i-skipped] = dbs[i].getID();
                    } else {
                        skipped++;
                    }
                }
                dbList = Arrays.copyOf(dbList,dbList.length-skipped);
            } else {
                for(short i = 0; i< dbs.length; i++) {
                    dbList[i]= dbs[i].getID();
                }
            }
        }
        return dbList;
    }

    public static int[] getBatchTestDBs() {
        // This requires currentBatch ≥ 0 and loaded batches.
        return DataSingleton.get().batches[DataSingleton.get().currentBatch].getDBs();
    }

    /**
     * Generates the list of {@link DB}s to test from the fixed database
     * of the selected {@link TestType} or the selected databases.
     *
     * @return The list of {@link DB}s to be considered for testing.
     */
    public static DB[] generateDBArray(DB[] dbs, TestType testType, short testIndex) {
        DB single=null;
        // testType must be non-null, since switching on a null enum throws NullPointerException.
        // If a fixed type's DB isn't found by ID, single stays null and the selection below is
        // used.
        switch (testType) {
            case LIGHT:
                single = DataSingleton.get().getDBbyID(8885);
                break;
            case MUSIC:
                single = DataSingleton.get().getDBbyID(78986);
                break;
            case ORGON:
                single = DataSingleton.get().getDBbyID(52785);
                break;
            case QUICK:
                single = DataSingleton.get().getDBbyID(0);
                break;
            case GROUP:
                int ID=DataSingleton.get().batches[DataSingleton.get().currentBatch].getDBs()[testIndex];
                single = DataSingleton.get().getDBbyID(ID);
                break;
            case PARAMS:
                single = DataSingleton.get().getDBbyID(80059);
                break;
        }
        DB[] dbList;
        if(single != null) {
            dbList = new DB[]{single};
        } else {
            if (Features.showStepActivity() && !Features.hasNoDBSelection()) {
                short selectCount=0;
                // Two passes are made: the first counts the selected DBs, the second fills them
                // in. offset packs the selected DBs to the front, as in generateDB_IDList.
                for (short i = 0; i < dbs.length; i++) {
                    if (dbs[i].isSelected()) {
                        selectCount++;
                    }
                }
                dbList = new DB[selectCount];
                short offset=0;
                for (short i = 0; i < dbs.length; i++) {
                    if (dbs[i].isSelected()) {
                        dbList[i-offset] = dbs[i];
                    } else {
                        offset++;
                    }
                }
            } else {
                dbList = new DB[dbs.length];
                for (short i = 0; i < dbs.length; i++) {
                    dbList[i] = dbs[i];
                }
            }
        }
        return dbList;
    }

    /**
     * Generates a comma-seperated list of names of the given databases.
     *
     * @param dbIDs The databases' IDs to include in the list (ID-list).
     * @return String containing the names of the dbs, comma-separated.
     */
    public static String generateDBNameList(int[] dbIDs) {
        String dbList="";

        DB db;
        for (short i = 0; i < dbIDs.length; i++) {
            db = DataSingleton.get().getDBbyID(dbIDs[i]);

            // IDs without a DB are logged and left out of the list.
            try {
            dbList += db.getTitle() + ", ";
            } catch(NullPointerException npe) {
                DebugUtility.logException(new RuntimeException("DB not found: "+dbIDs[i],npe));
            }
        }
        DebugUtility.log("DBList vorher:" + dbList);
        // The trailing ", " is cut unconditionally, so at least one ID must resolve to a DB.
        // Example: names "A" and "B" give "A, B, " → "A, B".
        dbList = dbList.substring(0, dbList.length() - 2);
        DebugUtility.log("DBList nachher: " + dbList);
        return dbList;
    }

    /**
     * Generates a comma-seperated list of names of the databases returned by
     * {@link #generateDB_IDList(DB[], TestType, short)}.
     *
     * @param dbs The databases to filter.
     * @param type The type of the running test or null if no simple test.
     * @param testIndex The index of the currently running sub-test of the chosen batch test.
     * @return String containing the names of the dbs selected by the user, comma-separated.
     */
    public static String generateDBNameList(DB[] dbs, TestType type, short testIndex) {
        int[] dbIDs = generateDB_IDList(dbs,type,testIndex);
        return generateDBNameList(dbIDs);
    }

    /**
     * Converts a list of test {@link Result}s
     * to a comma-separated list of item ids.
     *
     * @param results The results to put into the list.
     * @return The list of ids.
     */
    public static String generateItemIDList(Result[] results) {
        String idList="";
        for (short i = 0; i < results.length; i++) {
            idList += results[i].getItemID()+",";
        }
        DebugUtility.log("IDList vorher:" + idList);
        // results must not be empty, since the last character is cut unconditionally. Example: IDs
        // 3 and 9 give "3,9," → "3,9".
        idList = idList.substring(0, idList.length() - 1);
        DebugUtility.log("IDList nachher: " + idList);
        return idList;
    }

    /**
     * Converts a list of test {@link Result}s
     * to a comma-separated list of item names.
     *
     * @param results The results to put into the list.
     * @return The list of names.
     */
    public static String generateItemNameList(Result[] results) {
        String nameList;
        if(results.length == 0) {
            nameList="";
        } else {
            nameList = results[0].getTitle();
            for (short i = 1; i < results.length; i++) {
                nameList += ", " + results[i].getTitle();
            }
        }
        return nameList;
    }

    /**
     * Transforms a {@link SendData} object to a comma separated list of color values.
     *
     * @param data The input data.
     * @return Output data.
     */
    public static String generateColorList(SendData data) {
        String list="";
        for(long color : data.sendColors) {
            list+=","+color;
        }
        // Each value gets a leading comma and the first comma is dropped, so sendColors must not
        // be empty. Example: [5, 7] → ",5,7" → "5,7".
        return list.substring(1);
    }

    /**
     * Transforms a {@link SendData} object to a comma separated list of pre colors.
     *
     * @param data The input data.
     * @return Output data.
     */
    public static String generatePreColorList(SendData data) {
        String list="";
        for(long color : data.preColors) {
            list+=","+color;
        }
        // Same rule as generateColorList: preColors must not be empty.
        return list.substring(1);
    }

    /**
     * Converts a list of test {@link Result}s
     * to a comma-separated list of item potencies.
     *
     * @param results The results to include into the list.
     * @return The list of potenz values.
     */
    public static String generateItemPotenzList(Result[] results) {
        String list="";
        for (short i = 0; i < results.length; i++) {
            list += results[i].getPotenz()+",";
        }
        DebugUtility.log("potenList vorher:" + list);
        // results must not be empty, since the trailing comma is cut unconditionally.
        list = list.substring(0, list.length() - 1);
        DebugUtility.log("potenzList nachher: " + list);
        return list;
    }

    /**
     * Checks that the credits needed for the selected databases are available.
     *
     * @param filteredDBs The {@link DB}s to consider for credits.
     * @return The success status.
     */
    public static boolean checkCredits(DB[] filteredDBs) {
        short db_credits = 0;
        for (short i = 0; i < filteredDBs.length; i++) {
            if (filteredDBs[i].isSelected()) {
                // Only selected DBs count, and the sum is a short. Example: selected DBs needing 3
                // and 4 credits require userCredits ≥ 7. A total of 0 or less always passes.
                db_credits += filteredDBs[i].getCredits();
            }
        }
        return db_credits <= 0 || DataSingleton.get().userCredits >= db_credits;
    }

    public static String generateLogFilename(int userID) {
        return userID + "_test.json";
    }

    public static String getJobFilename(int userID) {
        return userID + "_jobs.json";
    }

    /**
     * Returns the PDF for the given test. A PDF still in its old location
     * in the user's directory is moved to the PDF directory of the user,
     * or deleted if moving fails.
     *
     * @param userID The user ID to get the PDF for.
     * @param time The timestamp that names the PDF.
     * @param ctx The active context.
     * @return The PDF file.
     */
    public static File getPDF(int userID, long time, Context ctx) {
        File root = FS_Utility.getExternalDir(ctx);
        File dir = new File(root,userID+"");
        // PDFs used to live in <external>/<userID>/ and now live in <external>/PDFs/<userID>/. An
        // old file is moved on first access and deleted if the move fails. The returned file need
        // not exist.
        File oldPDF = new File(dir,time+".pdf");
        dir = getPDFDir(userID, ctx);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File pdf = new File(dir, time+".pdf");
        if(oldPDF.exists()) {
            if(!oldPDF.renameTo(pdf)) {
                oldPDF.delete();
            }
        }
        return pdf;
    }

    public static File getPDFDir(int userID, Context ctx) {
        File root = FS_Utility.getExternalDir(ctx);
        File dir = new File(root,"PDFs");
        dir = new File(dir, userID+"");
        return dir;
    }

    /**
     * Delete a sound file resulting from playing a test.
     *
     * @param time The test the sound file belongs to.
     * @param extension The sound file's extension.
     */
    public static boolean deleteSoundFile(long time, int userID, String title, String extension, Context ctx) {
        File sound=FS_Utility.getSoundFile(userID,time,title,extension,ctx);
        return sound.delete();
    }

    /**
     * Returns the location of the the current checklist.
     *
     * @param checkListIndex The index of the checklist for which the file should be returned.
     * @param userID The user ID is required for proper separation of local checklists.
     * @return The checklist file.
     */
    public static File getCheckListFile(Integer userID, byte checkListIndex, Context ctx) {
        String user;
        if(userID == null) {
            user="";
        } else {
            user = userID+"_";
        }
        // Index 0 has no suffix. User 5 gets "5_checklist", "5_checklist1", "5_checklist2", and so
        // on; a null user gets "checklist".
        return (checkListIndex==0)
                ?new File(ctx.getFilesDir(), user+"checklist")
                :new File(ctx.getFilesDir(), user+"checklist"+checkListIndex);
    }

    /**
     * Returns the location of the the meta file for the checklist file.
     *
     * @param checkListIndex The index of the checklist.
     * @param userID The user ID is required for proper separation of local checklists.
     * @return The checklist meta data file.
     */
    public static File getCheckListMetaFile(Integer userID, byte checkListIndex, Context ctx) {
        String prefix = (userID==null)?"":userID+"_";
        // Meta file names always carry the index, even for 0; for example, "5_checklist_meta0".
        return new File(ctx.getFilesDir(), prefix+"checklist_meta"+checkListIndex);
    }

    /**
     * Retrieves the metadata of the checklist. Without a meta file the
     * modification date of the checklist file is used if it exists.
     *
     * @param ctx The context to use for locating the checklist file.
     * @param userID The user ID is required for checking for a valid checklist.
     * @param checkListIndex The index of the checklist.
     * @return The metadata of the checklist file or null if not present.
     */
    public static JSONObject getCheckListMetaData(Integer userID, byte checkListIndex, Context ctx) throws IOException, JSONException {
        JSONObject json;
        File file = getCheckListMetaFile(userID,checkListIndex,ctx);
        String content=FS_Utility.fileGetContent(file.getName(),ctx,false);
        // Without a meta file, the list file's lastModified is used as "mod". Null means neither
        // file exists.
        if(content == null) {
            File list = getCheckListFile(userID,checkListIndex,ctx);
            if(!list.exists()) {
                json=null;
            } else {
                json = new JSONObject();
                json.put("mod",list.lastModified());
            }
        } else {
            json = new JSONObject(content);
        }
        return json;
    }

    /**
     * Sets the modification date in the checklist meta file to the current date.
     *
     * @param userID The user ID is required to locate the checklist file.
     * @param ctx The context to use for writing the file.
     * @param checkListIndex The index of the checklist.
     */
    private static void updateCheckListModDate(Integer userID, byte checkListIndex, Context ctx) throws IOException {
        File file = getCheckListMetaFile(userID,checkListIndex,ctx);
        JSONObject json =new JSONObject();
        try {
            // "mod" is in milliseconds since the epoch. The whole meta file is replaced, so a
            // stored "conf" is dropped.
            json.put("mod", new java.util.Date().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
        }
        FS_Utility.filePutContent(json.toString(),file.getName(),ctx);
    }

    /**
     * Updates the checklist meta file with the provided data.
     *
     * @param userID The user ID is required to locate the checklist file.
     * @param ctx The context to use for writing the file.
     * @param checkListIndex The index of the checklist.
     * @param time The modification date (or acquire date) to write to the file.
     * @param config The {@link SendConfig} that acquired the checklist.
     * @throws IOException Writing to the file failed.
     */
    public static void updateCheckListMeta(Integer userID, byte checkListIndex, Context ctx, long time, SendConfig config) throws IOException {
        File file = getCheckListMetaFile(userID,checkListIndex,ctx);
        JSONObject json =new JSONObject();
        try {
            // The whole meta file is replaced with these two keys.
            json.put("mod", time);
            json.put("conf",config.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
        }
        FS_Utility.filePutContent(json.toString(),file.getName(),ctx);
    }

    /**
     * Generates the default filename to hold wave files in "diode mode".
     *
     * @param ctx The currently active activity.
     * @return The desired filepath.
     */
    public static File generateLocalWaveFilename(Context ctx) {
        File dir = ctx.getFilesDir();
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // The name is fixed, so every call returns the same file.
        return new File(dir,"diode.sample");
    }

    /**
     * Generates the folder name matching the current build.
     *
     * @return The folder name for {@link App#APP_MODE}.
     */
    public static String generateFoldername(){
        String[] names={"Personal","Family","Foodcheck","Dogcheck","Catcheck","Fishcheck","Pondcheck","Water_Energizer","Pain_Away","I_Ching","Hair","Yoga_Master","BeeCheck","Pro","Phone","Home","TestApp","WeCheck","Tablet","Med"};
        // APP_MODE is 1-based: 1 → "BIORES_Personal", 20 → "BIORES_Med". Only 1..20 are valid.
        return "BIORES_"+names[App.APP_MODE-1];
    }

    public static JSONArray decodeLog(String rawJSON) throws JSONException {
        // A flat log holds one JSON object per line, separated by the system line separator that
        // makeLogEntry also writes. Example: "{a}\n{b}\n" becomes "[{a},{b}\n]", and the trailing
        // separator is whitespace the JSON parser accepts.
        return new JSONArray("["+rawJSON.replace("}"+System.getProperty("line.separator")+"{","},{")+"]");
    }

    /**
     * Turns an array of Files into a {@link JSONArray} containing
     * Strings representing the relative file paths.
     *
     * @param array The File-objects to transform.
     * @param ctx The current context for getting the relative path.
     * @return The result.
     */
    public static JSONArray string2JSON(File[] array, Context ctx) {
        JSONArray result=new JSONArray();
        for(File file : array) {
            result.put(FS_Utility.getRelativePath(file,ctx));
        }
        return result;
    }

    /**
     * Converts a {@link JSONArray} as created by {@link #string2JSON(File[], Context)}
     * back to Strings.
     *
     * @param array The {@link JSONArray} to transform.
     * @return The equivalent String array.
     */
    public static String[] json2String(JSONArray array) {
        String[] result = new String[array.length()];
        for(int i=0;i<array.length();i++) {
            // optString returns the text form of non-string values.
            result[i]=array.optString(i);
        }
        return result;
    }

    /**
     * Transforms a flat log file to an extended log file.
     *
     * @param content The raw log file content.
     * @param ctx The context to use for writing.
     * @return The extended log as JSON string.
     * @throws JSONException If the old log is flawed.
     * @throws IOException If saving failed.
     */
    public static String transformLog(String content, Context ctx) throws JSONException, IOException {
        DebugUtility.log("transforming log");
        JSONArray tests = decodeLog(content);
        JSONArray log = new JSONArray();
        short logIndex=-1;
        ExtendedLogEntry entry;
        long lastTestTime=0;
        // Flat tests are grouped into extended entries by the gap to the previous test, not to the
        // entry's start. A chain of tests each under two hours apart therefore stays in one entry
        // however long it runs. "time" is in seconds and is scaled to milliseconds before
        // comparing. Because lastTestTime starts at 0, the first test always opens a new entry,
        // moving logIndex from -1 to 0.
        for(short i=0; i<tests.length(); i++) {
            // tests more than two hours apart start a new entry
            if((tests.getJSONObject(i).getLong("time")*1000) - (2*60*60*1000) > lastTestTime) {
                logIndex++;
                // An entry starts three minutes before its first test. Example: tests at 10000 s
                // and 12000 s share an entry, because 12,000,000 − 7,200,000 = 4,800,000 ms is not
                // above 10,000,000 ms. A test at 20000 s opens a new entry, because 12,800,000 ms
                // is above 12,000,000 ms. The first entry starts at 10,000,000 − 180,000 =
                // 9,820,000 ms.
                entry = new ExtendedLogEntry((tests.getJSONObject(i).getLong("time") * 1000) - (60 * 3 * 1000));
                entry.getTests().put(tests.getJSONObject(i));
                log.put(logIndex, entry.toJSON());
            } else {
                entry = new ExtendedLogEntry(log.getJSONObject(logIndex));
                entry.getTests().put(tests.getJSONObject(i));
                log.put(logIndex,entry.toJSON());
            }
            lastTestTime = tests.getJSONObject(i).getLong("time")*1000;
        }
        String s = log.toString();
        // The extended log replaces the user's flat log file. Later calls to makeLogEntry then
        // find content starting with "[" and don't transform again.
        FS_Utility.filePutContentExternal(log.toString(),generateLogFilename(DataSingleton.get().currentUser.getID()), false,ctx);
        return s;
    }

    private static boolean isBridgeInList(ArrayList<HueBridge> list,String IP) {
        for(byte i=0;i<list.size();i++) {
            if(list.get(i).IP.equals(IP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads cached databases from storage.
     *
     * @param ctx The context to use for read access without user context.
     */
    public static void loadCachedDBs(BaseActivity ctx) {
        String json=null;
        try {
            json=FS_Utility.fileGetCache("DBS.json",ctx);
        } catch (IOException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
        }
        if(json == null) {
            Toast.makeText(ctx.getApplicationContext(),R.string.error_no_db_data,Toast.LENGTH_LONG).show();
        } else {
            // The cached text goes through parseDatabases again, which rewrites the cache with the
            // same text. A parse failure gives an empty DB array rather than null. A missing cache
            // only shows a toast and leaves the current DBs.
            DB[] dbs=parseDatabases(json,ctx);
            if(dbs == null) {
                DataSingleton.get().setDBs(new DB[0]);
            } else {
                DataSingleton.get().setDBs(dbs);
            }
        }
    }

    /**
     * Parses a JSON-encoded WebView config sent from the server.
     *
     * @param webView The WebView JSON object.
     * @return The {@link WebViewConfig} instance.
     * @throws JSONException Flawed JSON.
     * @throws IOException Storing the webview config failed.
     */
    public static WebViewConfig parseWebView(JSONObject webView, BaseActivity ctx) throws JSONException, IOException {
        if(webView != null) {
            boolean block;
            String url = webView.getString("url");
            if(webView.optInt("blocking") == 1) {
                block = true;
            } else {
                block = false;
            }
            boolean invalidURL = url == null || url.isEmpty() || !url.matches("^(biores|https?)://.+");
            // A blocking view must have a valid URL, or the whole config is rejected.
            if(block && invalidURL) {
                throw new JSONException("Blocking WebView with empty or invalid URL requested ("+url+")");
            } else {
                if(block) {
                    // Only blocking configs are stored, in "webview", and this happens before
                    // returning. A missing "blocking" key counts as non-blocking.
                    FS_Utility.filePutContent(webView.toString(),"webview",ctx);
                }
                if(!invalidURL) {
                    return new WebViewConfig(url, block);
                } else {
                    // A non-blocking config with an invalid URL is only logged, and null is
                    // returned.
                    DebugUtility.logError("webview", url+"");
                }
            }
        }
        return null;
    }

    /**
     * Parses the database JSON string returned by the server.
     *
     * @param jsonString The server string or null on HTTP error.
     * @param instance The activity to show toasts and to
     *                 use for caching the JSON string.
     * @return The parsed array of {@link DB}s or null if parsing failed.
     *         If successful the available credits in the
     *         {@link com.belrinex.BioRes.model.DataSingleton} are updated as well.
     */
    public static DB[] parseDatabases(String jsonString, BaseActivity instance) {
        DB[] dbs;
        try {
            // Null input, the HTTP error case, returns null without a toast.
            if(jsonString != null) {
                JSONObject json = new JSONObject(jsonString);
                // An error_no above 0 shows the server's own message and returns null.
                if(json.getInt("error_no") > 0) {
                    instance.runOnUiThread(new AsyncToast(instance.getApplicationContext(),json.getString("error_msg")));
                } else {
                    JSONArray dbsJSON;
                    dbsJSON=null;
                    if(!json.isNull("data")) {
                        dbsJSON = json.getJSONObject("data").getJSONArray("dblist");
                        // Credits are updated as soon as "data" is present, before any DB is
                        // parsed, and are cast to a short.
                        DataSingleton.get().userCredits = (short) json.getJSONObject("data").getInt("avail_credits");
                    }
                    if (dbsJSON != null) {
                        ArrayList<DB> parsed=new ArrayList<>();
                        DebugUtility.log("JSON DBs length:" + dbsJSON.length());
                        DB db;
                        for (short i = 0; i < dbsJSON.length(); i++) {
                            db=new DB(dbsJSON.getJSONObject(i));
                            parsed.add(db);
                        }
                        dbs = parsed.toArray(new DB[parsed.size()]);
                        try {
                            // The raw text is cached only after every DB has parsed, so
                            // loadCachedDBs reads a parseable copy. A caching failure still
                            // returns the DBs.
                            FS_Utility.filePutCache(jsonString,"DBS.json",instance);
                        } catch (IOException e) {
                            e.printStackTrace();
                            DebugUtility.logException(e);
                        }
                        return dbs;
                    } else {
                        instance.runOnUiThread(new AsyncToast(instance.getApplicationContext(), instance.getString(R.string.error_no_db_data)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
            instance.runOnUiThread(new AsyncToast(instance.getApplicationContext(),instance.getString(R.string.error_flawed_server_response)));
        }
        return null;
    }

    /**
     * Gets the index of a {@link User} by its id for the given array.
     *
     * @param id The ID that the {@link User} should have.
     * @param users The array containing a list of {@link User}s.
     * @return The index of the desired {@link User} or -1 if not found.
     */
    public static short getUserIndexByID(int id, User[] users) {
        for(short i=0;i<users.length;i++) {
            if(users[i].getID() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the index of a {@link User} by its id for the given {@link JSONArray}.
     *
     * @param id The ID that the {@link User} should have.
     * @param users The {@link JSONArray} containing a list of {@link User}s.
     * @return The index of the desired {@link User} or -1 if not found.
     */
    public static short getUserIndexByID(int id, JSONArray users) {
        for(short i=0;i<users.length();i++) {
            // An entry without "ID" reads as −1, so searching for −1 matches it. Every entry must
            // be a JSON object.
            if(users.optJSONObject(i).optInt("ID",-1) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Formats a Date to default user format using current
     * system settings, always with a four digit year. See
     * {@link #formatDateTime(Context, Date, String)}
     * for a version with time included.
     *
     * @param ctx Any context.
     * @param date The timestamp to format.
     * @return The time formatted to a human-readable string.
     */
    public static String formatDate(Context ctx, Date date, String timeZoneID) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx.getApplicationContext());
        if(timeZoneID != null) {
            TimeZone zone = TimeZone.getTimeZone(timeZoneID);
            dateFormat.setTimeZone(zone);
        }
        if(dateFormat instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat)dateFormat).toPattern();
            // Each pass doubles every "y" until a four-digit year appears. "d.M.yy" becomes
            // "d.M.yyyy", and "M/d/y" becomes "yy" and then "yyyy". "yyy" becomes "yyyyyy", which
            // the next step cuts back to "yyyy". The locale pattern must contain at least one "y"
            // for the loop to end.
            while(!pattern.contains("yyyy")) {
                pattern = pattern.replace("y","yy");
            }
            if(pattern.contains("yyyyyy")) {
                pattern = pattern.replace("yyyyyy", "yyyy");
            }
            ((SimpleDateFormat) dateFormat).applyPattern(pattern);
        }
        return dateFormat.format(date);
    }

    /**
     * Formats a Date and Time according to user preference using
     * current system settings.
     *
     * @param ctx Any context.
     * @param date The timestamp to format.
     * @return The time formatted to a human-readable string
     *         with preferred time format and date.
     */
    public static String formatDateTime(Context ctx, Date date, String timeZoneID) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx.getApplicationContext());
         return formatDate(ctx, date,timeZoneID)+" - "+timeFormat.format(date);
    }

    /**
     * Maps the angle of the device to one of four orientations.
     *
     * @param angle The angle given by the sensor listener.
     * @return The approximated orientation (0 to 3) or null in case of an unknown orientation.
     */
    public static Byte degreeToOrientation(int angle) {
        // -1 is the sensor's value for an unknown orientation. The ranges overlap, so the order of
        // the checks decides. 300–330 is caught by the first check and gives 3, and 30–60 gives 0
        // before the last check. Examples: 320 → 3, 330 → 0, 340 → 0, 45 → 0, 100 → 1, 180 → 2,
        // 210 → 2.
        if(angle == -1) {
            return null;
        }
        if(angle > 210 && angle < 330) {
            return 3;
        }
        if((angle > 300 || angle < 60)) {
            return 0;
        }
        return (angle > 30 && angle < 150)?(byte)1:2;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static byte getCameraCount(Context ctx) {
        byte count;
        // Above API 20, CameraManager is used; below, the older Camera API. −1 on an access error,
        // which addTestValue treats as "no camera count".
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            CameraManager man = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            try {
                count = (byte) man.getCameraIdList().length;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                DebugUtility.logException(e);
                count = -1;
            }
        } else {
            count = (byte) Camera.getNumberOfCameras();
        }
        return count;
    }

    /**
     * This method adds a new result of a single frequency test to
     * the result list. It does not save the current state to file.
     *
     * @param userID The active user ID.
     * @param cam The current active camera.
     * @param camCount The number of cameras on this device.
     * @param db_id The tested database.
     * @param min The minimum power saved for the database.
     * @param avg The average power saved for the database.
     * @param max The maximum power saved for the database.
     */
    public static void addTestValue(int userID, byte cam, byte camCount, int db_id, int min, int avg, int max) {
        // -1 is what getCameraCount returns when the camera list can't be read; nothing is stored
        // in that case.
        if(camCount != -1) {
            int[][][] values=DataSingleton.get().testValues.get(userID, null);
            if(values == null) {
                // The user gets one row per camera, each starting empty. cam must be below
                // camCount or the indexing below throws.
                values=new int[camCount][0][4];
                DataSingleton.get().testValues.put(userID,values);
                for(byte c=0;c<camCount; c++) {
                    if(c != cam) {
                        values[c]=new int[0][0];
                    }
                }
            }
            int length=values[cam].length;
            // The row grows by one on every call, and no duplicate check happens here;
            // processScaleInfo checks first. Example: a row with 2 entries becomes 3 long, with
            // {db_id, min, avg, max} at index 2.
            values[cam]= Arrays.copyOf(values[cam],length+1);
            values[cam][length]=new int[4];
            values[cam][length][0]=db_id;
            values[cam][length][1]=min;
            values[cam][length][2]=avg;
            values[cam][length][3]=max;
        }
    }

    /**
     * This method takes a user ID and a db ID and returns the
     * stored test values if available.
     *
     * @param userID The user to get the values for.
     * @param cam The camera to get the values for.
     * @param db_ID The database ID to get the values for.
     * @return The scale information for the given user and db ID,
     *         an empty array if the db ID is not stored or null if
     *         there are no values for the user and camera.
     */
    public static int[] getTestValue(int userID, byte cam, int db_ID) {
        int[][][] values=DataSingleton.get().testValues.get(userID);
        // Null means there are no values for this user and camera. An empty array means the camera
        // has values, but none for db_ID. cam must lie within the user's stored camera array.
        if(values == null || values[cam].length == 0) {
            return null;
        } else {
            for(int i=0; i<values[cam].length; i++) {
                if (values[cam][i][0] == db_ID) {
                    return values[cam][i];
                }
            }
            return new int[0];
        }
    }

    /**
     * This method takes the different scale information and
     * checks if they are new and stores them.
     *
     * @param db_id The currently active test.
     * @param cam The currently used camera.
     * @param min The minimum scale found.
     * @param avg The average scale found.
     * @param max The maximum scale found.
     * @param camCount The amounts of cameras on this device.
     * @return If not yet present, all test values in JSON format, otherwise null.
     */
    public static JSONObject processScaleInfo(int db_id, byte cam, int min, int avg, int max, byte camCount) throws JSONException {
        JSONObject object;
        int[] existingValues = getTestValue(DataSingleton.get().currentUser.getID(), cam, db_id);
        // Only the first scale result per user, camera and DB is kept; later calls return null so
        // the caller knows nothing changed. The returned JSON holds every user, in the layout
        // loadTestValues reads.
        if(existingValues == null || existingValues.length == 0) {
            addTestValue(DataSingleton.get().currentUser.getID(),cam, camCount,db_id, min, avg, max);
            object = testValuesToJSON();
        } else {
            object = null;
        }
        return object;
    }

    /**
     * Turns off Bluetooth and, after a delay, mobile data and Wi-Fi.
     * Where they can't be turned off directly the matching settings panel is shown.
     *
     * @param ctx The context to use for getting needed system services.
     */
    public static void disableEverything(Activity ctx) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread such as the UI thread. Bluetooth is switched off at once; mobile data and Wi-Fi
        // follow after 4000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean success = disableMobileData(ctx);
                if(success) {
                    WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    if (wifi.isWifiEnabled()) {
                        // From API 29, setWifiEnabled is deprecated and the Wi-Fi panel is shown
                        // instead. The exception is APP_MODE 20 and 16 ("Med" and "Home" in
                        // generateFoldername), which still try the direct call on API 29 exactly.
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q||(((App.APP_MODE==20||App.APP_MODE==16)&&Build.VERSION.SDK_INT==Build.VERSION_CODES.Q))) {
                            boolean wifiDisabled = wifi.setWifiEnabled(false);
                            if (!wifiDisabled) {
                                Toast.makeText(ctx, R.string.error_disabling_wifi, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Settings.Panel exists from API 29, which this branch and the one
                            // below guarantee.
                            PopupController.showSettingsPanel(Settings.Panel.ACTION_WIFI,ctx);
                        }
                    }
                } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // When mobile data is still on, the connectivity panel lets the user switch it
                    // off. Before API 29 nothing is shown.
                    PopupController.showSettingsPanel(Settings.Panel.ACTION_INTERNET_CONNECTIVITY,ctx);
                }
            }
        },4000);
        BluetoothAdapter blue = BluetoothAdapter.getDefaultAdapter();
        if(blue != null) {
            if (blue.isEnabled()) {
                if (!blue.disable()) {
                    Toast.makeText(ctx, R.string.error_disabling_bluetooth, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Disables mobile data.
     *
     * @param ctx The context to use for getting needed system services.
     * @return True if mobile data is off afterwards, false otherwise.
     */
    static boolean disableMobileData(Context ctx) {
        boolean success = true;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo;
        // Before Lollipop, data is switched off through the hidden ConnectivityManager method.
        // From Lollipop, nothing is switched off here; the result only says whether data is
        // already off, so the caller can show the panel. A missing mobile network counts as
        // success.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null) {
                success = disableMobileDataNetwork(netInfo, ctx, cm);
            }
        } else {
            if(isMobileDataEnabled(ctx)) {
                success=false;
            }
        }
        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isMobileDataEnabled(Context ctx) {
        boolean enabled = false;
        ConnectivityManager cm;
        NetworkInfo netInfo;
        TelephonyManager telephonyService = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the result is false.
        if(telephonyService != null) {
            cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (netInfo != null) {
                    enabled = netInfo.isConnectedOrConnecting();
                }
            } else {
                byte netCount = 0;
                byte disabledCount = 0;
                Network[] nets = cm.getAllNetworks();
                // Before API 26, data counts as enabled when at least one mobile network is
                // connected or connecting; for example, 2 mobile networks with 1 down → enabled.
                // From API 26, TelephonyManager.isDataEnabled answers directly.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    for (Network net : nets) {
                        netInfo = cm.getNetworkInfo(net);
                        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            netCount++;
                            if (!netInfo.isConnectedOrConnecting()) {
                                disabledCount++;
                            }
                        }
                    }
                    if (netCount > disabledCount) {
                        enabled = true;
                    }
                } else {
                    enabled = telephonyService.isDataEnabled();
                }
            }
        }
        return enabled;
    }

    private static boolean disableMobileDataNetwork(NetworkInfo netInfo, Context ctx, ConnectivityManager cm) {
        boolean success = true;
        // A network that isn't connected or connecting needs nothing and returns true.
        if (netInfo.isConnectedOrConnecting()) {
            DebugUtility.log("shutting down");
            Method dataMtd = null;
            try {
                // setMobileDataEnabled is not public API, so it is looked up by reflection. If it
                // is absent, the result is false.
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (dataMtd != null) {
                dataMtd.setAccessible(false);
                try {
                    dataMtd.invoke(cm, false);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx, R.string.error_disabling_mobile_data, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                    success=false;
                }
            } else {
                success=false;
            }
        }
        return success;
    }

    /**
     * Queries Philips' bridge discovery endpoint and fills
     * {@link Modules#hue}.bridges with the bridges found, marking
     * each found bridge. The IP address of the bridge is stored.
     *
     * @param instance The activity to show toasts on.
     * @return True if bridges were found, false if none were found, null on error.
     */
    public static Boolean getBridgeIP(HueConfigActivity instance) {
        String answer=null;
        try {
            answer = NetworkUtility.execRequest(System.getProperty("biores.hue.discovery", "https://discovery.meethue.com/"), instance);
        } catch (IOException e) {
            e.printStackTrace();
            DebugUtility.logException(e);
        }
        if (answer == null) {
            instance.runOnUiThread(new AsyncToast(instance.getApplicationContext(),instance.getString(R.string.error_no_answer)));
        } else {
            try {
                JSONArray list = new JSONArray(answer);
                // An empty answer returns false before any found flag is reset.
                if(list.length() == 0) {
                    return false;
                }
                if(Modules.hue.bridges == null) {
                    Modules.hue.bridges=new ArrayList<HueBridge>();
                }
                // All known bridges are first marked as not found, so afterwards "found" means
                // present in this discovery answer. New IPs are appended. Each entry must carry
                // "internalipaddress", and the byte counters allow at most 127 bridges.
                for(byte i=0; i<Modules.hue.bridges.size(); i++) {
                    Modules.hue.bridges.get(i).found=false;
                }
                for (byte i = 0; i < list.length(); i++) {
                    String IP;
                    IP = list.getJSONObject(i).getString("internalipaddress");
                    if (!isBridgeInList(Modules.hue.bridges,IP)) {
                        HueBridge bridge=new HueBridge(IP);
                        bridge.found=true;
                        Modules.hue.bridges.add(bridge);
                    } else {
                        Modules.hue.getBridgeByIP(IP).found=true;
                    }
                }
                DebugUtility.log("found " + list.length() + " bridges");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                DebugUtility.logException(e);
                instance.runOnUiThread(new AsyncToast(instance.getApplicationContext(),instance.getString(R.string.error_flawed_server_response)));
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static float getDensity(Activity act) {
        float density;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            DisplayMetrics metrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        } else {
            // From API 24, the stable device density is used, which ignores the user's
            // display-size setting; for example, 480 dpi / 160 = 3.0. Earlier versions use the
            // current display metrics.
            density = (float) DisplayMetrics.DENSITY_DEVICE_STABLE / DisplayMetrics.DENSITY_DEFAULT;
        }
        return density;
    }

    public static EditText setDateHint(Activity act) {
        EditText editBirth =(EditText) act.findViewById(R.id.et_birth);
        if(editBirth != null) {
            String hint=act.getString(R.string.optional);
            DateFormat format= android.text.format.DateFormat.getDateFormat(act);
            if(format instanceof SimpleDateFormat) {
                hint = ((SimpleDateFormat) format).toPattern()+" ("+hint+")";
                // Two-digit years are shown as four; for example, "M/d/yy (…)" → "M/d/yyyy (…)".
                // The method returns null when the layout has no et_birth.
                if(!hint.contains("yyyy")) {
                    hint=hint.replace("yy","yyyy");
                }
            }
            editBirth.setHint(hint);
        }
        return editBirth;
    }

    public static void showDuplicateTestAlert(Activity act, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog=new AlertDialog.Builder(act);
        dialog.setTitle(R.string.attention);
        dialog.setMessage(NetworkUtility.parseHTML(act.getString(R.string.same_test_warning)));
        // Both buttons share one listener, which tells them apart by its which argument. Negative
        // means proceed, and positive means cancel.
        dialog.setNegativeButton(R.string.proceed_anyway, listener);
        dialog.setPositiveButton(R.string.cancel, listener);
        AlertDialog alert=dialog.create();
        // The message view exists only after show(), so enabling links in it must stay after this
        // call.
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

}
