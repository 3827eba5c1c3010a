/*
 * Runs one test for the current user: picking databases, optional extra text, capturing photos or
 * an audio recording, uploading them, then showing, logging and forwarding the result. Depending
 * on feature flags, test type and whether it is a sub-test, onCreate either goes straight to
 * capture or steps through the DB and extra-text panes, which setScreenVisibility toggles and
 * prepareLayout wires. Capture runs in FotoActivity, PhotoActivity or RecordActivity.
 * onActivityResult then prepares the result pane, which starts the upload, and onFinishedRequest
 * evaluates the reply, writes a log entry and shows results or returns to the caller. Shared state
 * lives in DataSingleton, Config and the static Const flags, and those flags also let stacked test
 * screens unwind to the selection screen.
 */
package com.belrinex.BioRes.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.DBListAdapter;
import com.belrinex.BioRes.adapter.ResultListAdapter;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.interfaces.UnstableActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SubTestParams;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.ModuleAlert;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.PostUtility;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for buttons, DB list rows, the duplicate-test alert and the
 * search field. The byte task numbers it passes to NetworkUtility (2, 4 and 21) come back as the
 * matching forTask cases in onFinishedRequest.
 */
public class TestActivity extends AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, SearchView.OnQueryTextListener, UnstableActivity {

    /**
     * The test index travels as a short; it is forwarded to the capture activity and used to build
     * DB id lists. The sub-test key carries a SubTestParams, and its presence alone marks an
     * instance as a sub-test.
     */
    public static final String
            EXTRA_TEST_INDEX = "testIndex"
    , EXTRA_SUBTEST_PARAMS = "subtest";


    /**
     * Holds the value of Config.offline at the time onCreate ran. onResume compares it with the
     * current setting and reloads the DB tab when the mode has changed.
     */
    private boolean offline = false;
    /**
     * These footer options stay null until prepareLayout(Screen.DBS) inflates the DB footer. Flows
     * that go straight to capture, and sub-tests, never bind them here.
     */
    private CheckBox
            cbRes4eachDB
    ,		 	cbExtratext
    ,		 	cbPotenciesTest
    ,			cbResultFilter;
    /**
     * A new array is made for each capture, holding one to six files. It is handed to the capture
     * activity, and on the photo path it is also uploaded and listed under "img" in the log entry.
     */
    private File[] currentPhotoPath;
    private ResultListAdapter resultListAdapter;
    /**
     * Holds the camera index reported by the last successful capture. It stays -1 until then, and
     * also when the result carries no index.
     */
    private byte firstFotoCamIndex = -1;
    /**
     * Null for top-level tests. When set, DB selection is skipped and the DB ids and options come
     * from these params.
     */
    private SubTestParams subTestParams = null;
    /**
     * Created by the result pane. onFinishedRequest dismisses it for task -1, on success inside
     * the switch and on failure at the end.
     */
    private ProgressDialog spinner;
    /**
     * Recreated on every DB-pane preparation. It stays null in flows that skip the DB pane, which
     * is why result handling falls back to DataSingleton's DB list.
     */
    private DBListAdapter dbListAdapter;
    /**
     * The search panel and its buttons exist only in the step layout. They are looked up in
     * onCreate and wired only when DB search is a feature.
     */
    private LinearLayout search;
    private Button btnDBSearch, btnDBSearchTab;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No user after a restore that could not find one: there is nobody to test.
        if(DataSingleton.get().currentUser == null) {
            finish();
            return;
        }
        offline = Config.offline;
        // Top-level tests send no sub-test extra, so this reads null for them. The intent itself
        // must carry an extras bundle.
        subTestParams	= (SubTestParams) getIntent().getExtras().get(EXTRA_SUBTEST_PARAMS);

        // The step layout holds the DB, extra-text and result panes. It is never inflated for
        // special tests or when the step screen is switched off.
        if(Features.showStepActivity()	&& !isSpecialTest()) {
            setContentView(R.layout.activity_step);

            this.searchView		= (SearchView) findViewById(R.id.sv_list_filter);
            this.search				= (LinearLayout) findViewById(R.id.ll_search);
            this.btnDBSearchTab	= (Button) findViewById(R.id.btn_tab_search);
            this.btnDBSearch		= (Button) findViewById(R.id.btn_searchResults);

            if(Features.hasDBSearch()) {
                searchView.setOnQueryTextListener(this);
                btnDBSearch.setOnClickListener(this);
                // The server search button stays disabled until onQueryTextChange sees a non-empty
                // query.
                btnDBSearch.setEnabled(false);
                btnDBSearchTab.setOnClickListener(this);
            } else {
                search.setVisibility(View.GONE);
                btnDBSearchTab.setVisibility(View.GONE);
            }
            // The extra-text pane starts hidden. The branch below decides which pane the user sees
            // first.
            setScreenVisibility(false, Screen.EXTRA);
        }

        // Because && binds tighter than ||, the two flags "no DB selection" and "no extra text"
        // count only together. Any of the five conditions sends the user straight to capture with
        // no selection pane.
        if(!Features.showStepActivity()
        || isSpecialTest()
        || getTestType() == TestType.QUICK
        || Features.hasNoDBSelection()&& Features.hasNoExtraText()
        || isSubTest()) {
            dispatchTakePictureIntent();

        } else if(Features.hasNoDBSelection() && !Features.hasNoExtraText()) {
            // Only extra text is asked for: the DB pane and its indicator strip are hidden, and
            // the text pane is shown and wired.
            setScreenVisibility(false, Screen.DBS);
            findViewById(R.id.LL_indicator).setVisibility(View.GONE);
            setScreenVisibility(true, Screen.EXTRA);
            prepareLayout(Screen.EXTRA);

        } else if(Features.showStepActivity()) {
            // Full DB selection. The confirmation popup below is skipped when the user's log
            // already ends in an entry that DataUtility.isLastEntryUsable accepts.
            prepareLayout(Screen.DBS);

            if(Features.needsConfirmationPopup()) {
                boolean showPopup = true;
                // The user's log lives on external storage. If the file exists but cannot be read,
                // an error is shown and the screen ends without showing the popup.
                String filename = IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID());
                if(FS_Utility.fileExistsExternal(filename, this)) {
                    String logContent;
                    try {
                        logContent = FS_Utility.fileGetContentExternal(filename, getApplicationContext());

                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_LONG).show();
                        DebugUtility.logException(e1);
                        finish();
                        return;
                    }
                    boolean goOn = true;
                    // Content that does not already start like a JSON array is converted by
                    // transformLog first. If conversion fails, goOn stays false and the popup is
                    // shown.
                    if(!logContent.isEmpty() && !logContent.startsWith("[")) {
                        try {
                            logContent = IO_Util.transformLog(logContent, this);
                        } catch (JSONException|IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.error_transforming_log, Toast.LENGTH_LONG).show();
                            DebugUtility.logException(e);
                            goOn = false;
                        }
                    }
                    if(goOn) {
                        JSONArray log;
                        try {
                            // Only the last entry is inspected. An empty array or a parse error
                            // leaves showPopup true.
                            log = new JSONArray(logContent);
                            if (log.length() > 0) {
                                ExtendedLogEntry last = new ExtendedLogEntry(log.getJSONObject(log.length() - 1));
                                if (DataUtility.isLastEntryUsable(last)) {
                                    DebugUtility.log("isFutureEntry");
                                    showPopup = false;
                                }
                            }
                        } catch (JSONException e) {
                            DebugUtility.logException(e);
                        }
                    }
                }
                // Yes has no listener, so it only closes the dialog and the DB pane stays open.
                // No, or cancelling the dialog, ends the screen.
                if(showPopup){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                    .setTitle(getString(R.string.confirmation))
                    .setMessage(R.string.client_confirm_text)
                    .setPositiveButton(R.string.yes, null)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish(); // return to main
                        }
                    })
                    .show();
                }
            } else
                DebugUtility.log("no popup required");
        }
    }


    /**
     * The menu built by the superclass must contain action_settings_menu; findItem returns null
     * otherwise. The item is hidden on this screen, and returning true keeps the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.action_settings_menu).setVisible(false);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // backToSelection is set by the cancel and menu buttons and by backToMainScreenListener.
        // While it is set, each TestActivity that resumes finishes as well, so a stack of tests
        // and sub-tests unwinds.
        if(Const.backToSelection) {
            finish();
        } else if(Const.dbListChanged) {
            // Task 2 refreshes the DB list. On success, onFinishedRequest reloads the current tab
            // and clears dbListChanged.
            ProgressDialog dialog = PopupController.getProgressDialog(this, getString(R.string.updating));
            new NetworkUtility((byte) 2).setDialog(dialog).execute();

        } else if(Config.offline != offline && dbListAdapter != null)
            dbListAdapter.reloadCurrentTab();
    }


    // -------------  T E S T  -  M E T H O D S -------------

    @TargetApi(Build.VERSION_CODES.M)
    private Intent getIntentAndPermission() {
        // Returns null while the camera permission is being requested. Request code 4 brings the
        // answer to onRequestPermissionsResult, which calls dispatchTakePictureIntent again.
        // Otherwise FotoActivity is chosen on API 21 or higher when Config.allowCam2 is set, and
        // PhotoActivity in every other case.
        Intent	intent	= null;

        // Before API 23 permissions are granted at install time, so the runtime check only applies
        // from M onward.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M	&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 4);
        else
            if(Build.VERSION.SDK_INT > 20	&& Config.allowCam2)
                intent	= new Intent(getApplicationContext(), FotoActivity.class);
            else
                intent	= new Intent(getApplicationContext(), PhotoActivity.class);

        return intent;
    }


    /**
     * Starts one capture. The recorder is used when online and the source is not FOTO; otherwise a
     * photo run starts with freshly created target files. The local offline flag also treats an
     * empty session ID as offline, and it hides the field of the same name.
     */
    private void dispatchTakePictureIntent() {

        // detect offline
        boolean
                offline	= Config.offline || DataSingleton.get().SID.isEmpty()
                , done		= false;

        // offline -> use Foto-Input!
        if(!offline && Config.source != TestDataSource.FOTO) {
            // The recording path creates no files here. Its result arrives under
            // REQUEST_RECORD_AUDIO.
            Intent getDataIntent = new Intent(getApplicationContext(), RecordActivity.class);
            startActivityForResult(getDataIntent, REQUEST_RECORD_AUDIO);
            done = true;
        }

        if(!done) {
            // Group, quick and special tests take no extra photos, so the potency and filter
            // options are ignored for them.
            boolean testTypeAllowsExtraFotos = getTestType() != TestType.GROUP
                    && getTestType() != TestType.QUICK
                    && !isSpecialTest();
            // file-count processing
            byte max = 1;
            // File count: one base photo, or two when potencies are tested (from the sub-test
            // params, or from the footer checkbox when DB selection exists). Four more are added
            // when the result filter is ticked. Example: an online standard test with both boxes
            // ticked gets 2 + 4 = 6 files, and with only the filter 1 + 4 = 5. Offline, both
            // options drop out and max stays 1.
            if(isSubTest() && !offline && subTestParams.testPotencies)
                max = 2;
            else if(!Features.hasNoDBSelection() && testTypeAllowsExtraFotos && this.cbPotenciesTest != null && this.cbPotenciesTest.isChecked() && !offline)
                max = 2;
            if(!Features.hasNoDBSelection() && testTypeAllowsExtraFotos && this.cbResultFilter != null && this.cbResultFilter.isChecked() && !offline)
                max += 4;
            // Each slot is filled by createImageFile below before anything is launched.
            currentPhotoPath = new File[max];

            // Null means the permission request is pending. Nothing is launched, and the retry
            // comes from onRequestPermissionsResult.
            Intent getDataIntent = getIntentAndPermission();

            if(getDataIntent != null) {
                // The caller's test index is forwarded, defaulting to -1 when none was sent.
                getDataIntent.putExtra(EXTRA_TEST_INDEX, getIntent().getShortExtra(EXTRA_TEST_INDEX, (short) -1));
                getDataIntent.putExtra(EXTRA_TEST_TYPE, getTestType());

                // If no activity resolves the intent, nothing starts and no message is shown.
                if(getDataIntent.resolveActivity(getPackageManager()) != null)	{

                    try {
                        for (byte i = 0; i < currentPhotoPath.length; i++) {
                            currentPhotoPath[i] = IO_Util.createImageFile(this);

                            // A null file aborts the whole launch. Slots filled before it keep
                            // their files.
                            if (currentPhotoPath[i] == null) {
                                Toast.makeText(getApplicationContext(), R.string.error_creating_pics_dir, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // The same files extra key is used whichever photo activity was chosen.
                        getDataIntent.putExtra(FotoActivity.EXTRA_FILES, currentPhotoPath);
                        // The result arrives in onActivityResult under REQUEST_TAKE_PHOTO.
                        startActivityForResult(getDataIntent, REQUEST_TAKE_PHOTO);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.error_no_file_for_pic, Toast.LENGTH_SHORT).show();
                        DebugUtility.logException(ex);
                    }
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // A DB row tap opens that DB's details. The adapter's row id is passed as the DB id,
        // narrowed to int.
        Intent		helpIntent	= new Intent(getApplicationContext(), ResultDetailsActivity.class);
        helpIntent.putExtra(ResultDetailsActivity.EXTRA_DB_ID, (int) id);
        startActivity(helpIntent);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Listener for the duplicate-test alert shown from the btn_DBs_selected branch. The
        // negative button continues the test anyway; any other button only closes the alert and
        // leaves the DB pane open.
        dialog.dismiss();

        if(which == DialogInterface.BUTTON_NEGATIVE)
            inflateOrSkipExtratext();
    }



    /**
     * The three panes of the step layout, each with its own container and tab indicator.
     */
    private static enum Screen {	DBS, EXTRA, RESULT
    }

    private void setScreenVisibility(boolean visible, Screen screen) {

        // Shows or hides one pane and marks its indicator active or plain. DBS shows container
        // tab2 with indicator tab1, EXTRA shows tab1 with indicator tab2, and RESULT pairs tab3
        // with tab3.
        Resources r= getResources();
        // Padding is given in density-independent pixels and converted to pixels: 5 dp vertical
        // and 25 dp horizontal. At density 2.0 that is 10 and 50 px.
        int	vert	= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics())
        ,		hor	= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics())
        ,		containerID	= 0
        ,		indicatorID	= 0;

        switch(screen) {
            case DBS:
                containerID = R.id.tab2;
                indicatorID = R.id.tab1_indicator;
                break;
            case EXTRA:
                containerID = R.id.tab1;
                indicatorID = R.id.tab2_indicator;
                break;
            case RESULT:
                containerID = R.id.tab3;
                indicatorID = R.id.tab3_indicator;
                break;
        }

        if(visible) {
            findViewById(containerID).setVisibility(View.VISIBLE);
            findViewById(indicatorID).setBackgroundResource(R.drawable.border_active);

        } else {
            findViewById(containerID).setVisibility(View.GONE);
            findViewById(indicatorID).setBackgroundResource(R.drawable.border);
        }
        // Setting a background resource can replace a view's padding with the drawable's own, so
        // the padding is applied again after it in both branches.
        findViewById(indicatorID).setPadding(hor, vert, hor, vert);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    private void prepareLayout(Screen screen) {
        // Each case wires the views of one pane. The DBS case also decides whether the potency
        // option can be offered at all.
        boolean noPotencies;

        switch(screen) {
            case DBS:

                findViewById(R.id.btn_invert_selection).setVisibility(View.GONE);

                // Here | binds tighter than ||, so this reads as "module neither active nor on
                // credits" OR (offline | no session | music test). All | operands are evaluated,
                // but the truth value matches a plain OR. True hides the potency checkbox further
                // down.
                noPotencies =	(!Modules.potenceTest.isActivated() && !Modules.potenceTest.useCredits())
                        || Config.offline
                | DataSingleton.get().SID.isEmpty()
                | getTestType() == TestType.MUSIC;

                ListView listview = (ListView) findViewById(R.id.lv_DBs);

                // The footer count check keeps the footers from being added a second time to a
                // list view that already has them.
                if(listview.getFooterViewsCount() == 0) {
                    View footer = View.inflate(this, R.layout.test_footer, null);
                    listview.addFooterView(footer);
                    // The checkbox fields are bound only here. In flows that skip this pane they
                    // stay null.
                    cbRes4eachDB					= (CheckBox) footer.findViewById(R.id.cb_res4eachDB);
                    this.cbExtratext			= (CheckBox) footer.findViewById(R.id.cb_extra);
                    this.cbPotenciesTest	= (CheckBox) footer.findViewById(R.id.cb_second_pic);
                    this.cbResultFilter	= (CheckBox) footer.findViewById(R.id.cb_res_filter);
                    ((Button) footer.findViewById(R.id.btn_DBs_selected)).setOnClickListener(this);
                    Button btn =	((Button) footer.findViewById(R.id.btn_cancel));
                    btn.setOnClickListener(this);
                    // A second footer below the options holds the button for buying more DBs.
                    footer = View.inflate(this, R.layout.button_all_dbs, null);
                    listview.addFooterView(footer);
                    btn = (Button) footer.findViewById(R.id.btn_buyDBs);
                    btn.setOnClickListener(this);

                    // The opt-in box is hidden when extra text is not offered or cannot be
                    // skipped. In the latter case inflateOrSkipExtratext shows the text pane
                    // regardless of the box.
                    if(Features.hasNoExtraText() || !Features.canSkipExtraText())
                        this.cbExtratext.setVisibility(View.GONE);
                    // The recording path takes no extra photos, so the potency and filter options
                    // are disabled unless input comes from photos.
                    if(Config.source != TestDataSource.FOTO) {
                        cbPotenciesTest.setEnabled(false);
                        cbResultFilter.setEnabled(false);
                    }
                    // The filter option becomes visible only when its module is active or paid
                    // with credits.
                    if(Modules.resultFilter.isActivated() || Modules.resultFilter.useCredits())
                        cbResultFilter.setVisibility(View.VISIBLE);
                }
                // A fresh adapter each time, replacing any earlier one.
                dbListAdapter = new DBListAdapter(this, listview);

                // On each selection change the selected DBs are counted, and toggleRes4EachDB
                // enables the per-DB option only for more than one.
                if(Features.hasRes4eachDB())
                    dbListAdapter.setOnDBSelectionChanged(
                            new Runnable() {

                                @Override
                                public void run() {
                                    DB[] dbs = dbListAdapter.getItems();
                                    final short selected = DataUtility.countSelectedDBs(dbs);

                                    toggleRes4EachDB(selected);
                                }
                            });
                else
                    cbRes4eachDB.setVisibility(View.GONE);

                // Tabs need the split-DBs module, the setting for this test type, and at least one
                // tab in DataSingleton.
                boolean tabbed = Modules.splitDBs.isActivated()
                        && Config.splitDBs(getTestType())
                        && DataSingleton.get().tabs.size() > 0;

                if(tabbed) {
                    // The first tab is clicked in code through onClick, so it runs the same
                    // toggle-and-load code as a user tap. Index 0 is used when DB search exists,
                    // and 1 otherwise.
                    byte firstTabIndex	= (byte)	(Features.hasDBSearch() ? 0 : 1);
                    SelectDBsActivity.generateTabs(this);
                    LinearLayout tabs	= (LinearLayout) findViewById(R.id.tab_buttons);
                    Button firstTab	= (Button) tabs.getChildAt(firstTabIndex);

                    onClick(firstTab);
                } else
                    findViewById(R.id.tab_buttons).setVisibility(View.GONE);

                // With no tabs and no DBs a message is shown and the method returns. The adapter,
                // row listener and potency handling below are then never set up.
                if(dbListAdapter.getItems().length == 0 && !tabbed) {
                    Toast.makeText(getApplicationContext(), R.string.error_no_testable_dbs, Toast.LENGTH_LONG).show();
                    return;
                }
                listview.setEmptyView(findViewById(R.id.list_empty));
                listview.setAdapter(dbListAdapter);
                listview.setOnItemClickListener(this);

                // ModuleAlert warns only when the potency option is visible and the module runs
                // out soon.
                if(noPotencies)
                    cbPotenciesTest.setVisibility(View.GONE);
                else if(Modules.potenceTest.runsOutSoon())
                    new ModuleAlert(this, getString(R.string.mod_second_pic), 9, ModuleAlert.Bookable.MODULE, null).show();

                break;

            case EXTRA:
                // Cancel is looked up inside tab1 because the DB footer has a button with the same
                // id. The text field is prefilled from DataSingleton, so text entered earlier in
                // the session reappears.
                findViewById(R.id.btn_extraTextDone).setOnClickListener(this);
                findViewById(R.id.tab1).findViewById(R.id.btn_cancel).setOnClickListener(this);
                ((EditText) findViewById(R.id.et_extraText)).setText(DataSingleton.get().extraText);
                break;

            case RESULT:
                // The spinner stays up while PostUtility runs. Its reply goes to
                // onFinishedRequest, whose -1 handling dismisses the spinner.
                spinner = PopupController.getProgressDialog(this, R.string.be_patient);
                spinner.show();

                // Files are posted only on the photo path (offline, no session, or source FOTO),
                // which matches the "img" log field in onFinishedRequest. The recording path posts
                // without files.
                if(Config.offline || DataSingleton.get().SID.isEmpty() || Config.source == TestDataSource.FOTO)
                    new PostUtility().setListener(this).setFiles(currentPhotoPath).execute();
                else
                    new PostUtility().setListener(this).execute();

                // The result footer is added once. Its buttons depend on the test type and on
                // whether sending is a feature.
                if(Features.showTestResults(this)) {
                    ListView lv_statresults	= (ListView) findViewById(R.id.lv_results);
                    if(lv_statresults.getFooterViewsCount() == 0) {
                        View footer	= View.inflate(this, R.layout.button_table, null);
                        lv_statresults.addFooterView(footer);

                        // A quick test offers only a new test, which onClick answers by running
                        // capture again.
                        if(getTestType() == TestType.QUICK) {
                            Button newTest	= ((Button) footer.findViewById(R.id.btn_newTest));
                            newTest.setOnClickListener(this);
                            newTest.setVisibility(View.VISIBLE);

                            ((Button) footer.findViewById(R.id.btn_send)).setVisibility(View.GONE);
                            ((Button) footer.findViewById(R.id.btn_remember)).setVisibility(View.GONE);

                        } else if(!Features.hasSending()) {
                            ((Button) footer.findViewById(R.id.btn_send)).setVisibility(View.GONE);
                            ((Button) footer.findViewById(R.id.btn_remember)).setVisibility(View.GONE);

                            // Without sending, a buy button appears when the tested DBs are
                            // buyable. Their ids come from the sub-test params, or are generated
                            // from the stored DB list for this type and index.
                            short testIndex = getIntent().getShortExtra(EXTRA_TEST_INDEX, (short) -1);
                            int[] dbIDs;

                            if(isSubTest())
                                dbIDs	= DataUtility.parseList(getSubTestParams().getDbIDs(), ",");
                            else
                                dbIDs	= IO_Util.generateDB_IDList(DataSingleton.get().getDBs(), getTestType(), testIndex);

                            if(DataUtility.areDBsBuyable(dbIDs)) {
                                View	v	= footer.findViewById(R.id.btn_buyResult);
                                v.setVisibility(View.VISIBLE);
                                v.setOnClickListener(this);
                            }
                        } else {
                            ((Button) footer.findViewById(R.id.btn_send)).setOnClickListener(this);

                            // Music results can be sent but not remembered in a checklist.
                            if(getTestType() == TestType.MUSIC)
                                ((Button) footer.findViewById(R.id.btn_remember)).setVisibility(View.GONE);
                            else
                                ((Button) footer.findViewById(R.id.btn_remember)).setOnClickListener(this);
                        }
                        ((Button) footer.findViewById(R.id.btn_menu)).setOnClickListener(this);
                    }

                    // Only the result pane is made visible here. The caller has already hidden the
                    // other panes where the step layout is used.
                    setScreenVisibility(true, Screen.RESULT);
                }
        }

    }

    protected void toggleRes4EachDB(short selectedDBs) {

        // The per-DB option needs more than one selected DB and online mode. A disabled box is
        // also unchecked so a stale tick cannot reach showResults4eachDB. Example: selecting two
        // DBs enables it, and going back to one disables and clears it.
        this.cbRes4eachDB.setEnabled(selectedDBs	> 1 && !Config.offline);

        if(!this.cbRes4eachDB.isEnabled() && this.cbRes4eachDB.isChecked())
            this.cbRes4eachDB.setChecked(false);
    }


    @Override
    public void onClick(View view) {

        // The default branch treats any view whose tag is an Integer as a DB tab button.
        switch(view.getId()) {

            // Search tab: tab 0 is loaded, the search panel is shown, and any query already
            // entered is applied again as a filter.
            case R.id.btn_tab_search:
                SelectDBsActivity.toggleTabs(this, (Button) view);
                dbListAdapter.loadTab((short) 0, true);

                search.setVisibility(View.VISIBLE);

                if(searchView.getQuery().length() > 0)
                    dbListAdapter.getFilter().filter(searchView.getQuery());

                break;

            // Server search needs online mode and a connection, and each failure gets its own
            // message.
            case R.id.btn_searchResults:

                if(Config.offline) {
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();

                } else if(!NetworkUtility.isOnline(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();

                } else {
                    // Task 21 carries the query. On success, onFinishedRequest adds the DBs with
                    // matching results to the list.
                    new NetworkUtility((byte) 21)
                            .setDialog(PopupController.getProgressDialog(this, R.string.please_wait))
                            .execute(searchView.getQuery().toString());

                }
                break;

            case R.id.btn_extraTextDone:
                // The text is stored before capture so that onFinishedRequest can write it into
                // the log entry.
                DataSingleton.get().extraText	= ((EditText) findViewById(R.id.et_extraText)).getText().toString();
                dispatchTakePictureIntent();
                break;

            // Quick tests repeat capture from the result screen. dispatchTakePictureIntent
            // allocates new file slots for the new run.
            case R.id.btn_newTest:
                dispatchTakePictureIntent();
                break;

            case R.id.btn_send:
                // Sending needs at least one ticked result; otherwise a message is shown and
                // nothing else happens.
                boolean selectionMade = false;
                for(short i=0; i<resultListAdapter.getSelected().length; i++)
                    if(resultListAdapter.getSelected()[i]) {
                        selectionMade = true;
                        break;
                    }
                if(!selectionMade) {
                    Toast.makeText(getApplicationContext(), R.string.please_pick_one_sendable_item, Toast.LENGTH_LONG).show();
                    break;
                }

                // Non-music results: the user picks a checklist, the selected results are
                // remembered there, and a toast shows res[0] new and res[1] already present
                // entries. An empty checklist stops the flow; otherwise the send explanation runs
                // directly or after the rules dialog.
                if(getTestType() != TestType.MUSIC) {
                    PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener() {

                        @Override
                        public void onListSelected(byte listID) {
                            short[] res = IO_Util.remember(resultListAdapter, listID);
                            Toast.makeText(getApplicationContext(),
                                    res[0] + " " + getString(R.string.entries_remembered)
                                            + (res[1] != 0 ? " - " + res[1] + " " + getString(R.string.entries_already_remembered) : "."),
                                    Toast.LENGTH_SHORT).show();
                            if(DataSingleton.get().getLength(listID) == 0)
                                Toast.makeText(getApplicationContext(), R.string.error_checklist_empty, Toast.LENGTH_LONG).show();
                            else
                                if(Config.skipSendExplanation)
                                    FlowController.getOnSendExplanation(TestActivity.this, getSelectedResults(), listID).run();
                                else
                                    showRules(
                                            FlowController.getOnSendExplanation(TestActivity.this, getSelectedResults(), listID)
                                            , "sendExpl");
                        }
                    });

                } else {
                    // Music results start task 4 with a fixed argument, and onFinishedRequest
                    // passes its results to showBaseFiles. Config.skipSendExplanation decides
                    // whether the rules dialog comes first.
                    if(Config.skipSendExplanation)
                        new NetworkUtility((byte) 4)
                                .setDialog(PopupController.getProgressDialog(this))
                                .execute("78990");
                    else
                        showRules(new Runnable() {

                            @Override
                            public void run() {
                                new NetworkUtility((byte) 4)
                                        .setDialog(PopupController.getProgressDialog(TestActivity.this))
                                        .execute("78990");
                            }
                        }, "sendExpl");
                }
                break;

            case R.id.btn_remember:
                // Same remembering step as for sending, but nothing is sent. The suffix about
                // already remembered entries appears only when that count is above zero.
                PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener() {

                    @Override
                    public void onListSelected(byte listID) {
                        short[]	r = IO_Util.remember(resultListAdapter, listID);

                        Toast.makeText(getApplicationContext(),
                                r[0] + " " + getString(R.string.entries_remembered)
                                        + (r[1] > 0 ? " - " + r[1] + " " + getString(R.string.entries_already_remembered) : ""),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            case R.id.btn_buyResult:
                // The pressed button's id tells the web view which task to run, and the test id
                // identifies the result being bought.
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("task", view.getId());
                intent.putExtra("ID", DataSingleton.get().testID);
                startActivity(intent);
                break;

            case R.id.btn_menu:
                // In a sub-test the flag stays clear, so only this screen closes and the parent
                // test remains. Otherwise every stacked test unwinds through onResume.
                if(!isSubTest())
                    Const.backToSelection = true;
                finish(); //returns to main
                break;

            // Cancel always sets the flag, even in a sub-test.
            case R.id.btn_cancel:
                Const.backToSelection = true;
                finish(); //returns to main
                break;

            case R.id.btn_buyDBs:
                intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("task", view.getId());
                startActivity(intent);
                break;

            case R.id.btn_DBs_selected:
                // The test proceeds only when at least one DB is selected and, with credit-paid
                // tests, the credits suffice. A duplicate-test check against the user's file
                // follows, except for non-step flows, special tests, builds without DB selection
                // and a user id of -1. A duplicate raises the alert whose negative button still
                // continues.
                boolean selected = false;
                DB db;
                for(short i=0; i<dbListAdapter.getCount(); i++) {
                    db	= dbListAdapter.getItem(i);
                    if(db.isSelected()) {
                        selected = true;
                        break;
                    }
                }
                if(!selected)
                    Toast.makeText(getApplicationContext(), R.string.please_pick_one_db, Toast.LENGTH_LONG).show();

                else if(Modules.tests.useCredits() && !IO_Util.checkCredits(dbListAdapter.getItems())) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.attention);
                    dialog.setMessage(R.string.not_enough_credits);
                    dialog.setNeutralButton(R.string.OK, null);
                    dialog.show();

                } else if(!Features.showStepActivity()	|| isSpecialTest() || Features.hasNoDBSelection() || DataSingleton.get().currentUser.getID() == -1)
                    inflateOrSkipExtratext();

                else try {
                    // checkTestOK compares the chosen DBs and test type with the content of the
                    // current user's file.
                    if(DataUtility.checkTestOK(dbListAdapter.getItems(), getTestType(), FS_Utility.getCurrentUserFileContent(this)))
                        inflateOrSkipExtratext();
                    else
                        IO_Util.showDuplicateTestAlert(this, this);

                } catch (IOException e) {
                    // If the user file cannot be read, the duplicate check is dropped and the test
                    // goes on.
                    e.printStackTrace();
                    DebugUtility.logException(e);
                    inflateOrSkipExtratext();
                }
                break;

            default:
                // Tab buttons carry their tab id as an Integer tag. Switching to a DB tab hides
                // the search panel.
                if(view.getTag() instanceof Integer) {
                    short tabID = (short) ((int)	view.getTag());
                    SelectDBsActivity.toggleTabs(this, (Button) view);
                    dbListAdapter.loadTab(tabID, true);
                    dbListAdapter.notifyDataSetChanged();
                    search.setVisibility(View.GONE);
                } else
                    DebugUtility.logError("Unbekannte ID!");
        }
    }


    private void inflateOrSkipExtratext() {
        // The text pane opens when the user ticked the option, or when extra text exists and
        // cannot be skipped. Otherwise any earlier text is cleared so it is not logged with this
        // test, and capture starts. Both callers are reached from the DB pane, which has bound
        // cbExtratext.
        if(this.cbExtratext.isChecked() || (!Features.hasNoExtraText() && !Features.canSkipExtraText())) {
            prepareLayout(Screen.EXTRA);
            setScreenVisibility(false, Screen.DBS);
            setScreenVisibility(true, Screen.EXTRA);

        } else {
            DataSingleton.get().extraText = "";
            dispatchTakePictureIntent();
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        DebugUtility.log("lifecycle", "TestActivity.onActivityResult(" + resultCode + ")");

        // Photo capture and recording: going on needs a connection unless offline mode is set.
        if ((requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_RECORD_AUDIO)	&& resultCode == RESULT_OK) {
            DebugUtility.log("foto success");

            // Connectivity is checked only now. In online mode without a connection, a message is
            // shown, the user stays on this screen and no upload starts.
            if (!NetworkUtility.isOnline(getApplicationContext()) && !Config.offline)
                Toast.makeText(getApplicationContext(), R.string.connect_for_upload, Toast.LENGTH_LONG).show();
            else {
                // The camera index defaults to -1 when the result carries none.
                firstFotoCamIndex = data.getByteExtra(FotoActivity.RESULT_EXTRA_CAM_USED, (byte) -1);
                // Both branches prepare the result pane. With the step layout, the DB and
                // extra-text panes are hidden first.
                if(Features.showStepActivity() && !isSpecialTest()) {
                    setScreenVisibility(false, Screen.EXTRA);
                    setScreenVisibility(false, Screen.DBS);
                    prepareLayout(Screen.RESULT);
                } else
                    prepareLayout(Screen.RESULT);
            }

        } else if(requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_CANCELED) {
            // Group and param tests hand the cancellation back to their caller. Other tests stay
            // open with a message.
            if(getTestType() == TestType.GROUP || getTestType() == TestType.PARAMS) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            } else
                Toast.makeText(getApplicationContext(), R.string.error_no_pic, Toast.LENGTH_SHORT).show();

        } else if(requestCode == REQUEST_TAKE_PHOTO
                && resultCode == PhotoActivity.RESULT_BATCH_CANCELLED) {
            // A cancelled batch is forwarded unchanged to the caller.
            setResult(resultCode, getIntent());
            finish();

        } else if(requestCode == REQUEST_RECORD_AUDIO && resultCode == RESULT_CANCELED)
            Toast.makeText(getApplicationContext(), R.string.error_no_wave, Toast.LENGTH_SHORT).show();

        else if(requestCode == REQUEST_TAKE_PHOTO && resultCode == PhotoActivity.RESULT_FLAWED_IMAGE)
            Toast.makeText(getApplicationContext(), R.string.error_pic_flawed, Toast.LENGTH_SHORT).show();

        else if(requestCode == REQUEST_TAKE_PHOTO)
            switch(resultCode) {
                // Each camera failure code from FotoActivity gets its own long message. Unknown
                // codes are only logged.
                case FotoActivity.RESULT_NO_CAMS_FOUND :
                    Toast.makeText(getApplicationContext(), R.string.no_cams_found, Toast.LENGTH_LONG).show();
                    break;
                case FotoActivity.RESULT_EXCEPTION :
                    Toast.makeText(getApplicationContext(), R.string.foto_exception, Toast.LENGTH_LONG).show();
                    break;
                case FotoActivity.RESULT_CAM_DISABLED_OR_DISCONNECTED :
                    Toast.makeText(getApplicationContext(), R.string.cam_gone, Toast.LENGTH_LONG).show();
                    break;
                case FotoActivity.RESULT_CONFIG_FAILED :
                    Toast.makeText(getApplicationContext(), R.string.cam_config_failed, Toast.LENGTH_LONG).show();
                    break;
                case FotoActivity.RESULT_FOTO_FAILED :
                    Toast.makeText(getApplicationContext(), R.string.capture_failed, Toast.LENGTH_LONG).show();
                    break;
                default:
                    DebugUtility.log("foto result: " + resultCode);
            }
        else if(requestCode == REQUEST_RECORD_AUDIO
                && (resultCode == RecordActivity.RESULT_OPEN_FAILED
                        || resultCode == RecordActivity.RESULT_IO_ERROR)) // non-typical situation
            Toast.makeText(getApplicationContext(), R.string.error_no_file_for_wave, Toast.LENGTH_LONG).show();

        // This is a separate chain from the one above. REQ_BASE_FILES continues the send
        // explanation for a music test. Codes other than photo capture and recording go to the
        // superclass.
        if(requestCode == REQ_BASE_FILES) {
            super.onActivityResult(requestCode, resultCode, data); // task 24 reports to this screen
            // A cancelled base-files screen ends the music send flow. Any other code is passed to
            // the send explanation with the current test id.
            if(resultCode != RESULT_CANCELED) {
                if(Config.skipSendExplanation)
                    FlowController.getOnSendExplanationAfterMusicTest(this, resultCode, getSelectedResults(), DataSingleton.get().testID).run();
                else
                    showRules(FlowController.getOnSendExplanationAfterMusicTest(this, resultCode, getSelectedResults(), DataSingleton.get().testID)
                            , "sendExpl");
            }
        } else if(requestCode != REQUEST_TAKE_PHOTO	&& requestCode != REQUEST_RECORD_AUDIO)
            super.onActivityResult(requestCode, resultCode, data);

        else if(resultCode != RESULT_OK && !isFinishing()
                && (getTestType() == TestType.QUICK
                        || !Features.showStepActivity()	|| isSpecialTest() || Features.hasNoDBSelection())) {
            // Reached for photo or recording results other than RESULT_OK. In capture-only flows
            // no selection pane is shown, so the screen closes with RESULT_OK. The isFinishing
            // check keeps a result already set above from being overwritten. Example: a group test
            // whose photo was cancelled has already finished with RESULT_CANCELED, so this branch
            // is skipped.
            setResult(RESULT_OK, getIntent());
            finish(); // returns to main
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onFinishedRequest(byte forTask, Boolean success, Object data) {
        DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onFinishedRequest: " + forTask);

        // The switch runs only when success is true. For task -1, a null or false result only
        // dismisses the spinner at the end.
        if(success != null			&& success)
            switch(forTask) {
                // Task 21 is the server DB search started by btn_searchResults.
                case 21:
                    dbListAdapter.addDBsWithMatchingResults();
                    break;

                case -1: // Auswertung mit dem Server
                    // The subheader comes from DataSingleton and is hidden when blank. Quick tests
                    // skip it.
                    if(Features.showTestResults(this) && getTestType() != TestType.QUICK) {

                        TextView tv_headsub	= (TextView) findViewById(R.id.tv_resultSubhead);
                        tv_headsub.setText(DataSingleton.get().subHeadTestStd);

                        if(tv_headsub.getText().toString().trim().isEmpty())
                            tv_headsub.setVisibility(View.GONE);
                    }

                    // The log entry gets the time in whole Unix seconds, the extra text and format
                    // version 3, plus the image list on the photo path. Example: a time of 4,500
                    // ms is logged as 4.
                    JSONObject log	= new JSONObject();
                    String dbIDs;

                    // DB ids come from the sub-test params, else from the adapter, else from
                    // DataSingleton when no DB pane was built.
                    if(isSubTest())
                        dbIDs	 = getSubTestParams().getDbIDs();
                    else if(dbListAdapter != null)
                        dbIDs = IO_Util.generateDBList(dbListAdapter.getItems(), getTestType(), getIntent().getShortExtra(EXTRA_TEST_INDEX, (short) -1));
                    else
                        dbIDs = IO_Util.generateDBList(DataSingleton.get().getDBs(), getTestType(), getIntent().getShortExtra(EXTRA_TEST_INDEX, (short) -1));

                    try {
                        log.put("time", 	new Date().getTime() / 1000);
                        log.put("text", 	DataSingleton.get().extraText);
                        log.put("v",	3);

                        if(Config.offline	|| DataSingleton.get().SID.isEmpty() || Config.source == TestDataSource.FOTO)
                            log.put("img", IO_Util.string2JSON(currentPhotoPath, this));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        DebugUtility.logException(e);
                    }

                    Result[] results;
                    boolean error;

                    // Offline or without a session, data is an array of Result evaluated locally.
                    // Online, data is the server's string; a null evaluation counts as an error
                    // and becomes an empty result array.
                    if(Config.offline || DataSingleton.get().SID.isEmpty()) {
                        error = !FlowController.evaluateOfflineTest(log, this, (Result[]) data);
                        results = (Result[]) data;

                    } else {
                        results = FlowController.evaluateOnlineTest(log, this, (String) data, dbIDs);
                        error = results == null;
                        if(results == null)
                            results = new Result[0];
                    }
                    DB[] dbs;

                    // The same fallback as for the ids applies when no DB pane exists.
                    if(dbListAdapter != null)
                        dbs = dbListAdapter.getItems();
                    else
                        dbs = DataSingleton.get().getDBs();


                    try {
                        log.put("db_IDs",	dbIDs);

                        // Named test types log a fixed label. Other types log DB names only when
                        // Features.logTestDBs allows it.
                        switch(getTestType()) {
                            case LIGHT:
                                log.put("DBs", getString(R.string.lightTest));
                                break;
                            case ORGON:
                                log.put("DBs", getString(R.string.orgonTest));
                                break;
                            case QUICK:
                                log.put("DBs", getString(R.string.quicktest));
                                break;
                            case MUSIC:
                                log.put("DBs", getString(R.string.musicTest));
                                break;
                            case PARAMS:
                                log.put("DBs", getString(R.string.test_params));
                                break;
                            default:
                                if(Features.logTestDBs()) {
                                    if(isSubTest())
                                        log.put("DBs", IO_Util
                                                .generateDBNameList(DataUtility.parseList(getSubTestParams().getDbIDs(), ",")));
                                    else
                                        log.put("DBs", IO_Util
                                                .generateDBNameList(dbs, getTestType(), getIntent().getShortExtra(EXTRA_TEST_INDEX, (short) -1)));
                                }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The entry is written whether or not evaluation failed. A write failure
                        // is reported but does not stop the result display.
                        IO_Util.makeLogEntry(log, this);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.error_saving_log, Toast.LENGTH_SHORT).show();
                        DebugUtility.logException(e);
                    }

                    spinner.dismiss();

                    // On success the outcome is checked in this order: the result list if results
                    // are shown, else lamp selection for light tests, else a return to the caller
                    // for group and param tests, else the send explanation.
                    if(!error) {
                        if(Features.showTestResults(this)) {
                            boolean includePotencies;

                            // Potencies follow the sub-test params, are off for quick tests, and
                            // otherwise follow the footer checkbox when DB selection exists.
                            if(isSubTest())
                                includePotencies	= subTestParams.testPotencies;
                            else if(getTestType() == TestType.QUICK) // sollte ohnehin false sein!
                                includePotencies	= false;
                            else if(!Features.hasNoDBSelection())
                                includePotencies 	= cbPotenciesTest.isChecked();
                            else
                                includePotencies = false;

                            ListView list_results	= (ListView) findViewById(R.id.lv_results);
                            resultListAdapter = new ResultListAdapter(this, results, true, false, includePotencies);
                            list_results.setAdapter(resultListAdapter);

                            list_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The rows after the results are footers, so clicks on them are ignored.
                                    if(position < resultListAdapter.getCount()) {	// 'Liste speichern'-Button ausblenden
                                        DebugUtility.log("onItemClick");
                                        FlowController.showResultDetails(TestActivity.this,
                                                resultListAdapter.getItem(position));
                                    }
                                }
                            });
                        } else if(getTestType() == TestType.LIGHT) {
                            // Only the first result's title is passed to lamp selection, and this
                            // screen then closes.
                            Intent intent = new Intent(getApplicationContext(), LampSelectionActivity.class);
                            intent.putExtra(LampSelectionActivity.EXTRA_RESULT, results[0].getTitle());
                            startActivity(intent);
                            finish();

                        } else if(getTestType() == TestType.GROUP	|| getTestType() == TestType.PARAMS) {
                            // The else below belongs to this if, so sub-test collection applies
                            // only to group tests, and only when autorun is enabled.
                            if(getTestType() == TestType.PARAMS)
                                getIntent().putExtra(SendConfigActivity.EXTRA_CONFIG_PARAMS, SendConfig.parse(results));

                            // nötig für mehrere Subtests in GRUPPE-MODUS:
                            else if(Modules.BatchTestMod.autorunSubTests(this))
                                for(Result r: results) {
                                    // A result may name sub-test DB ids as a comma list. A single
                                    // id already among the current batch's DBs is skipped; any
                                    // other list is queued once in autoSubTests. Example: "12"
                                    // with 12 in the batch is skipped, while "12,15" is added
                                    // unless already queued.
                                    if(r.getSubTestIDs().isEmpty())
                                        continue;

                                    String sub = r.getSubTestIDs();
                                    if(!sub.contains(",")) {
                                        int subTest = Integer.parseInt(sub);
                                        if(DataUtility.arrayContains(subTest, DataSingleton.get().batches[DataSingleton.get().currentBatch].getDBs()))
                                            continue;
                                    }
                                    if(!DataUtility.arrayListContains(DataSingleton.get().autoSubTests, sub))
                                        DataSingleton.get().autoSubTests.add(sub);
                                }
                            // The own intent, with any parsed config params added, goes back to
                            // the caller as the result.
                            setResult(RESULT_OK, getIntent());
                            finish(); // returns to main screen

                        } else if(Config.skipSendExplanation)
                            FlowController.getOnSendExplanation(this, results).run();
                        else
                            showRules(
                                    FlowController.getOnSendExplanation(this, results)
                                    , "sendExpl");
                    }
                    break;

                case 4:
                    // Task 4 was started by the music send path, and its results go to the
                    // base-files screen.
                    results = (Result[]) data;
                    FlowController.showBaseFiles(this, results);
                    break;

                case 2:
                    // Task 2 was started by onResume. The flag is cleared only after a successful
                    // reload.
                    if(Const.dbListChanged) {
                        dbListAdapter.reloadCurrentTab();
                        Const.dbListChanged = false;
                    }
                    break;

                case 24:
                    // Task 24 returns a Bundle with a file name and length, which are passed to
                    // SendConfigActivity with the selected results.
                    Intent intent = new Intent(getApplicationContext(), SendConfigActivity.class);
                    intent.putExtra(SendConfigActivity.EXTRA_RESULTS, getSelectedResults());
                    intent.putExtra("file", ((Bundle) data).getString("file"));
                    intent.putExtra("length", ((Bundle) data).getInt("length"));
                    startActivity(intent);
                    break;

                default:
                    DebugUtility.logError("missing case for Net-task " + forTask);
            }

        // A failed or null upload result still closes the spinner shown by the result pane.
        if(forTask == -1
                && (success == null || !success))
            spinner.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 4 matches the request in getIntentAndPermission. A grant retries capture; a denial,
        // or an empty grant array from a cancelled request, shows a message.
        if (requestCode == 4) {
            if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
                dispatchTakePictureIntent();
            else
                Toast.makeText(getApplicationContext(), R.string.no_cam_permission, Toast.LENGTH_LONG).show();
        }
    }


    public SubTestParams getSubTestParams() {
        return this.subTestParams;
    }


    public boolean isSubTest() {
        // Sub-test state comes only from the intent extra read in onCreate.
        return this.subTestParams != null;
    }


    public byte getFirstFotoCamIndex() {
        // Stays -1 until a capture has succeeded.
        return firstFotoCamIndex;
    }


    public boolean showResults4eachDB() {

        // Sub-tests use the option chosen in the triggerSubTest dialog. Top-level tests use the
        // footer checkbox, or false when that footer was never built.
        if(isSubTest())
            return subTestParams.res4eachDB;
        else
            return this.cbRes4eachDB != null ? this.cbRes4eachDB.isChecked() : false;
    }

    /**
     * Per-DB results need more than one id in the comma-separated list. The new TestActivity goes straight to
     * capture because it is a sub-test.
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    public void triggerSubTest(final String db_ids) {
        // The dialog collects the sub-test's options before anything is launched.
        LayoutInflater	li	= LayoutInflater.from(this);
        View contentView		= li.inflate(R.layout.test_options, null);

        final CheckBox
                res4eachDB = (CheckBox)  contentView.findViewById(R.id.cb_res4eachDB)
        ,							cbSecondPic = (CheckBox)  contentView.findViewById(R.id.cb_second_pic);

        // Potency photos need the module, active or on credits, and online mode.
        if(!(Modules.potenceTest.isActivated() || Modules.potenceTest.useCredits()) || Config.offline)
            cbSecondPic.setEnabled(false);

        // Per-DB results need at least two ids, that is a comma in the list, and online mode.
        if(!db_ids.contains(",") || Config.offline)
            res4eachDB.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK starts a new TestActivity on top of this one. It reads the params as a
                // sub-test and goes straight to capture, while this screen stays beneath.
                SubTestParams params = new SubTestParams(db_ids);
                params.testPotencies = cbSecondPic.isChecked();
                params.res4eachDB = res4eachDB.isChecked();

                Intent intent = new Intent(getApplicationContext(), TestActivity.class);
                intent.putExtra(EXTRA_SUBTEST_PARAMS, params);
                startActivity(intent);
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .setView(contentView)
        .setTitle(R.string.settings)
        .show();

    }


    /**
     * Closes the dialog and returns RESULT_OK to the caller. For top-level tests other than group
     * and param it also sets backToSelection, so the stack unwinds. Group and param tests and
     * sub-tests return only to the screen that started them.
     */
    public final DialogInterface.OnClickListener backToMainScreenListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if(!isSubTest()
                    && (getTestType() != TestType.GROUP && getTestType() != TestType.PARAMS))
                Const.backToSelection = true;

            setResult(RESULT_OK, getIntent());
            finish();
        }
    };


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is consumed without action. Filtering happens on each text change, and server
        // search runs through its button.
        return true;
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change enables the server search button for non-empty text and clears earlier
        // server search results on all DBs so they do not linger under a new query. It then
        // filters the list locally.
        this.btnDBSearch.setEnabled(!newText.isEmpty());

        for(DB db: DataSingleton.get().getDBs())
            db.setSearchResult("");

        this.dbListAdapter.getFilter().filter(newText);
        return true;
    }

    public Result[] getSelectedResults() {
        // Collects the ticked results in list order, since the selection flags and the result
        // array share indices up to getTotalCount. Without a result adapter it returns an empty
        // array.
        ArrayList<Result> list = new ArrayList<>();

        if(resultListAdapter != null)
            for(short i=0; i< resultListAdapter.getTotalCount(); i++)
                if(resultListAdapter.getSelected()[i])
                    list.add(resultListAdapter.getResults()[i]);

        return list.toArray(new Result[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Search results are stored on the shared DB objects, so they are cleared when this screen
        // is destroyed with a query still entered.
        if(searchView != null && searchView.getQuery().length() > 0)
            for(DB db: DataSingleton.get().getDBs())
                db.setSearchResult("");
    }

}
