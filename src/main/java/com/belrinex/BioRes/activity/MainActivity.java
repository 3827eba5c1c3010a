/*
 * Builds the main screen, picking the landscape or portrait layout and showing, hiding and wiring
 * each test, checklist, sharing and module button from Features and Modules flags. Clicks arrive
 * in onClick, which checks offline mode, network, session id, booking and credits in a fixed order
 * per button. It then starts TestActivity with a TestType extra, opens another activity, or runs
 * one of the launch Runnable fields, sometimes only after a rules dialog or a ModuleAlert. Each
 * time the window gains focus, button colours and enabled states, the start text and the
 * retry-login menu item are refreshed from DataSingleton, Config and the network state. The music
 * button works through a context menu, and the light-test choice dialog answers through this
 * activity's DialogInterface click handler. Results come back through onActivityResult for batch
 * tests and through onFinishedRequest for the manual music send.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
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
import com.belrinex.BioRes.utils.SelectionDialog;

import java.io.IOException;

/**
 * Implements both View.OnClickListener and DialogInterface.OnClickListener, so the two onClick
 * overloads below are told apart only by their parameter types; in this class only the choice
 * dialog in launchLightTest registers this activity as a dialog listener.
 */
public class MainActivity extends AJAX_Activity implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Item ids for the music button's context menu, added in onCreateContextMenu and matched by
     * the switch in onContextItemSelected, so each must stay unique.
     */
    private static final byte MENU_SOUND_TEST = 1;
    private static final byte MENU_SEND_STATIC_SOUND = 2;
    private static final byte MENU_SEND_OLD_SOUND = 3;

    /**
     * Options menu captured in onCreateOptionsMenu; it stays null until then, which is why
     * onWindowFocusChanged checks it before touching the retry-login item.
     */
    private Menu menu;

    // -------------------------------------------------------------------------------------------

    private final Runnable launchOrgonTest = new Runnable() {
        @Override
        public void run() {
            // Starts the orgon test with no further checks; onClick has already handled offline
            // mode, booking and credits before this runs, either directly or as the continuation
            // handed to a ModuleAlert.
            Intent orgonIntent = new Intent(getApplicationContext(), TestActivity.class);
            orgonIntent.putExtra(EXTRA_TEST_TYPE, TestType.ORGON);
            startActivity(orgonIntent);
        }
    };

    private final Runnable launchMusicTest = new Runnable() {
        @Override
        public void run() {
            // When rules are not skipped, the runnable from FlowController goes to showRules
            // instead of being run, so the rules dialog decides whether the music test starts;
            // otherwise the same runnable runs at once.
            if(!Config.skipTestRules) {
                //ask first for user consent
                showRules(FlowController.getOnTestRules(MainActivity.this, TestType.MUSIC), "test");
            }else
                FlowController.getOnTestRules(MainActivity.this, TestType.MUSIC).run();
        }
    };

    private final Runnable launchMusicManualSend = new Runnable() {
        @Override
        public void run() {
            // Clears any earlier selection first, so the entry with id 78986 is the only one
            // marked selected when generateDBList builds the request list from getDBs.
            DataSingleton.get().clearDBSelection();
            DB db = DataSingleton.get().getDBbyID(78986);

            // With no entry for that id, only an error toast appears and no request is sent.
            if(db == null){
                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }else{
                db.setSelected(true);

                // Sends with task code 4 behind a progress dialog; the task 4 branch of
                // onFinishedRequest below then opens SelectEntriesActivity with the returned
                // results.
                new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(MainActivity.this))
                        .execute(IO_Util.generateDBList(DataSingleton.get().getDBs(), null, (short) -1));
            }


        }
    };

    private final Runnable launchLightTest = new Runnable() {
        @Override
        public void run() {
            // If hue is ready the light test starts at once; otherwise the user chooses between
            // light and display, and the answer arrives in onClick(DialogInterface, int).
            if(Modules.hue.isHueReady())
                startLightTest();
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setPositiveButton(R.string.light, MainActivity.this);
                builder.setNeutralButton(R.string.display, MainActivity.this);
                // Cancel has a null listener, so it only closes the dialog and never reaches this
                // activity's dialog handler.
                builder.setNegativeButton(R.string.cancel, null);
                builder.setTitle(R.string.choice_light);
                builder.show();
            }
        }
    };

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // --- Initialisation
        if(Features.isLandscape())
            setContentView(R.layout.activity_main_advanced);
        else
            setContentView(R.layout.activity_main);

        // The quick-test button is made visible and clickable only when the feature is on;
        // otherwise it keeps the visibility the layout gives it.
        if(Features.hasQuickTest()){
            View quicktest = findViewById(R.id.btn_quicktest);
            quicktest.setVisibility(View.VISIBLE);
            quicktest.setOnClickListener(this);
        }

        // Self-test is wired in every case; it is a LinearLayout whose first child is the label
        // TextView, the same shape setButtonState and the label change below rely on.
        LinearLayout selftest = (LinearLayout)findViewById(R.id.btn_selftest);
        selftest.setOnClickListener(this);

        // Without the object test its button is removed and the self-test label switches to the
        // generic startTest text.
        if(Features.hasObjectTest())
            findViewById(R.id.btn_objecttest).setOnClickListener(this);
        else{
            findViewById(R.id.btn_objecttest).setVisibility(View.GONE);
            //change text if more than one test is not available
            TextView tv = (TextView)selftest.getChildAt(0);
            tv.setText(R.string.startTest);
        }

        // btn is reused for several buttons below; send, prepare-send and clear are either all
        // wired or all hidden together.
        Button btn = (Button)findViewById(R.id.btn_sendCheckList);
        if(Features.hasManualSendingAndChecklist()){
            btn.setOnClickListener(this);
            findViewById(R.id.btn_prepSend).setOnClickListener(this);
            findViewById(R.id.btn_clearCheckList).setOnClickListener(this);
        }else{
            btn.setVisibility(View.GONE);
            findViewById(R.id.btn_prepSend).setVisibility(View.GONE);
            findViewById(R.id.btn_clearCheckList).setVisibility(View.GONE);
        }

        // With the batch module active the group-test button is wired without a null check, so the
        // chosen layout must contain it; when inactive it is hidden only in the landscape layout,
        // and only if present there.
        if(Modules.batchTest.isActivated())
            findViewById(R.id.btn_grouptest).setOnClickListener(this);
        else if(Features.isLandscape()){
            View grouptest = findViewById(R.id.btn_grouptest);
            if(grouptest != null)
                grouptest.setVisibility(View.GONE);
        }

        // The test-log button is wired in every case; with extended log its label changes and
        // onClick opens ExtendedLogviewActivity instead of LogviewActivity.
        btn = (Button)findViewById(R.id.btn_testLog);
        btn.setOnClickListener(this);
        if(Features.hasExtendedLog())
            btn.setText(R.string.testLogExtended);

        // --- advanced profile
        if(Features.hasAdditionalWebviews()) {
            // Hints and causes both open WebViewActivity, which tells them apart by the view id
            // sent as the "task" extra.
            View view = findViewById(R.id.btn_hints);
            view.setVisibility(View.VISIBLE); view.setOnClickListener(this);
            view = findViewById(R.id.btn_causes);
            view.setVisibility(View.VISIBLE); view.setOnClickListener(this);
        }

        // With no user selection there is one implicit user with id 0 and empty strings, typed
        // ANIMAL when App.APP_MODE is 6 or 7 and HUMAN otherwise; the start text and the group
        // test later read this currentUser.
        if(!Features.hasUserSelection()){ // only one user
            if(App.APP_MODE == 6 || App.APP_MODE == 7)
                DataSingleton.get().currentUser = new User(0, User.Type.ANIMAL, "", "");
            else
                DataSingleton.get().currentUser = new User(0, User.Type.HUMAN, "", "");
        }

        // Share and feedback are null-checked here and in onWindowFocusChanged because a layout
        // may lack them.
        Button btn2 = (Button)findViewById(R.id.btn_share);
        if(btn2 != null)
            btn2.setOnClickListener(this);

        btn2 = (Button)findViewById(R.id.btn_feedback);
        if(btn2 != null)
            btn2.setOnClickListener(this);

        // The news button appears only when IO_Util reports news and the advanced action bar is
        // off; otherwise it is left unwired.
        if(IO_Util.hasNews(this) && !Features.hasAdvancedActionbar()) {
            btn2 = (Button) findViewById(R.id.btn_news);
            btn2.setVisibility(View.VISIBLE);
            btn2.setOnClickListener(this);
        }

        // add modules if booked
        btn = (Button)findViewById(R.id.btn_lightTest);
        // Light, orgon and music each follow the same rule: shown and enabled when the module is
        // supported, hidden otherwise; onWindowFocusChanged later changes enabled state only for
        // visible ones.
        if(Modules.hue.isSupported()){
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            btn.setEnabled(true);
        }else
            btn.setVisibility(View.GONE);

        btn = (Button)findViewById(R.id.btn_orgonTest);
        if(Modules.orgon.isSupported()){
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            btn.setEnabled(true);
        }else
            btn.setVisibility(View.GONE);

        btn = (Button)findViewById(R.id.btn_musicTest);
        if(Modules.music.isSupported()){
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            btn.setEnabled(true);

            // Registering the context menu lets onClick call showContextMenu on this button and
            // have onCreateContextMenu fill in the three music actions.
            registerForContextMenu(btn);
        }else
            btn.setVisibility(View.GONE);

        // The diode warning gets a null continuation, so nothing runs after the alert is closed.
        if(Modules.diode.runsOutSoon()){
            new ModuleAlert(this, getString(R.string.diode), 7, ModuleAlert.Bookable.MODULE, null).show();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // All refreshing happens only when focus is gained, so returning from another activity or
        // dialog re-reads network, session and checklist state; losing focus changes nothing here.
        if(hasFocus){
            //disable checklist buttons if necessary
            Button btn = (Button)findViewById(R.id.btn_sendCheckList);
            // Applies only with a single checklist: send and clear follow whether list 0 has
            // entries. With 3 entries and send disabled, or 0 entries and send enabled, one toggle
            // runs; matching states are left alone. && binds tighter than ||, so each line is one
            // whole case.
            if(DataSingleton.get().getLength((byte)0) > 0 && !btn.isEnabled() && Features.getMaxChecklists() == 1 ||
                    DataSingleton.get().getLength((byte)0) == 0 && btn.isEnabled() && Features.getMaxChecklists() == 1)
                toggleCheckListButtons();

            //online and logged in
            if(NetworkUtility.isOnline(getApplicationContext()) && !DataSingleton.get().SID.isEmpty()){
                //toggle button states
                View btn2 = findViewById(R.id.btn_selftest);
                // Network up and session present: self-test always shows as available, the other
                // tests only when offline mode is off. setButtonState recolours the label only, so
                // taps still reach onClick, which repeats its own checks.
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, true);

                btn2 = findViewById(R.id.btn_quicktest);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, !Config.offline);

                btn2 = findViewById(R.id.btn_objecttest);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, !Config.offline);

                btn2 = findViewById(R.id.btn_prepSend);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, !Config.offline);

                btn2 = findViewById(R.id.btn_grouptest);
                // Group-test may be missing from the layout, so unlike the others it is
                // null-checked.
                if(btn2 != null && btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, !Config.offline);

                // Share, feedback and the module buttons are plain Buttons, so they get setEnabled
                // rather than the label recolouring.
                btn2 = findViewById(R.id.btn_share);
                if(btn2 != null)
                    ((Button)btn2).setEnabled(true);

                btn2 = findViewById(R.id.btn_feedback);
                if(btn2 != null)
                    ((Button)btn2).setEnabled(true);

                // add modules if booked
                btn2 = findViewById(R.id.btn_lightTest);
                if(btn2.getVisibility() == View.VISIBLE)
                    ((Button)btn2).setEnabled(true);

                btn2 = findViewById(R.id.btn_orgonTest);
                if(btn2.getVisibility() == View.VISIBLE)
                    ((Button)btn2).setEnabled(true);

                btn2 = findViewById(R.id.btn_musicTest);
                if(btn2.getVisibility() == View.VISIBLE)
                    ((Button)btn2).setEnabled(true);
            }else{
                // No network or no session: self-test shows available exactly when offline mode is
                // on, matching onClick, which skips the network and session checks for self-test
                // in offline mode; every other test shows unavailable and the plain buttons are
                // disabled.
                View btn2 = findViewById(R.id.btn_selftest);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, Config.offline);

                btn2 = findViewById(R.id.btn_quicktest);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, false);

                btn2 = findViewById(R.id.btn_objecttest);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, false);

                btn2 = findViewById(R.id.btn_prepSend);
                if(btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, false);

                btn2 = findViewById(R.id.btn_grouptest);
                if(btn2 != null &&btn2.getVisibility() == View.VISIBLE)
                    setButtonState((LinearLayout)btn2, false);

                btn2 = findViewById(R.id.btn_share);
                if(btn2 != null)
                    ((Button)btn2).setEnabled(false);

                btn2 = findViewById(R.id.btn_feedback);
                if(btn2 != null)
                    ((Button)btn2).setEnabled(false);

                // add modules if booked
                btn2 = findViewById(R.id.btn_lightTest);
                if(btn2.getVisibility() == View.VISIBLE)
                    ((Button)btn2).setEnabled(false);

                btn2 = findViewById(R.id.btn_orgonTest);
                if(btn2.getVisibility() == View.VISIBLE)
                    ((Button)btn2).setEnabled(false);

                btn2 = findViewById(R.id.btn_musicTest);
                if(btn2.getVisibility() == View.VISIBLE)
                    ((Button)btn2).setEnabled(false);
            }

            //set start text
            TextView home = (TextView)findViewById(R.id.tv_starttext);
            // The start text needs a current user and a layout with tv_starttext; it shows only
            // when getFutureText is non-empty and showFutureText agrees, otherwise it is hidden
            // and cleared.
            if(DataSingleton.get().currentUser != null && home != null){
                String text = DataSingleton.get().currentUser.getFutureText();
                if(!text.isEmpty() && DataSingleton.get().currentUser.showFutureText()){
                    home.setText(text);
                    home.setVisibility(View.VISIBLE);
                }else{
                    DebugUtility.log("No start entry found");
                    home.setVisibility(View.GONE);
                    home.setText("");
                }
            }

            //show retry-option if session id absent
            if(menu != null){
                // The retry-login item is visible exactly while the session id is empty, giving
                // the user a way to log in again from this screen.
                if(DataSingleton.get().SID.isEmpty())
                    menu.findItem(R.id.action_retry_login).setVisible(true);
                else
                    menu.findItem(R.id.action_retry_login).setVisible(false);
            }
        }

        // The superclass is called after the refresh on every focus change, gained or lost.
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Clears the shared backToSelection flag whenever this screen resumes, so a value set
        // elsewhere does not survive a return here.
        if(Const.backToSelection){
            Const.backToSelection = false;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only retry-login is handled here; every other item goes to the superclass and its return
        // value is passed on.
        boolean ret = true;

        if(item.getItemId() == R.id.action_retry_login){
            // Checks offline mode first, then connectivity, and only then asks StartActivity to
            // log in again.
            if(Config.offline)
                Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
            else if(NetworkUtility.isOnline(getApplicationContext()))
                StartActivity.triggerLogin(this);
            else
                Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show(); // --- show toast
        }else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    /**
     * finishAffinity needs API 16, hence the annotation; with no user selection and the intro
     * skipped, back closes every activity of this task instead of returning to an earlier screen.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBackPressed(){
        if(!Features.hasUserSelection() && Config.skipIntro)
            finishAffinity();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Kept for onWindowFocusChanged, whose findItem for action_retry_login relies on this menu
        // holding that item.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    // -------------------------------------------------------------------------------------------

    // ------- helper

    private void toggleCheckListButtons(){
        // Flips send and clear independently, so they stay in step only if they were in the same
        // enabled state beforehand.
        Button btn = (Button)findViewById(R.id.btn_sendCheckList);
        btn.setEnabled(!btn.isEnabled());

        btn = (Button)findViewById(R.id.btn_clearCheckList);
        btn.setEnabled(!btn.isEnabled());
    }

    /**
     * Changes colour only, blue for available and red for not, and leaves the layout enabled; the
     * first child must be a TextView or the cast fails.
     */
    private void setButtonState(LinearLayout btn, boolean enabled){
        if(enabled){
            TextView tv = (TextView)btn.getChildAt(0);
            tv.setTextColor(DataUtility.getColor(R.color.blue_normal,this));
        }else{
            TextView tv = (TextView)btn.getChildAt(0);
            tv.setTextColor(DataUtility.getColor(R.color.red_normal,this));
        }
    }

    // ------- click handling

    @Override
    public void onClick(View view){
        // Dispatches on the clicked view's id; unknown ids fall through to the default branch and
        // are only logged.
        DebugUtility.log("lifecycle", "Main.onClick");
        switch(view.getId()){
            case R.id.btn_quicktest:
                // Quick test checks offline mode, then network, then session id, and starts
                // TestActivity only when all three pass.
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else if(!NetworkUtility.isOnline(getApplicationContext())) // --- check online-state
                    Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show(); // --- show toast
                else if(DataSingleton.get().SID.isEmpty()) // --- no session id?
                    Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                else{
                    Intent quickTestIntent = new Intent(getApplicationContext(), TestActivity.class);
                    quickTestIntent.putExtra(EXTRA_TEST_TYPE, TestType.QUICK);
                    startActivity(quickTestIntent);
                }
                break;
            case R.id.btn_selftest:
                // The module check passes when the tests module is activated or pays by credits;
                // in offline mode the network and session checks are skipped; with no entries from
                // getDBs a data_not_ready toast appears instead.
                if(!Modules.tests.isActivated() && !Modules.tests.useCredits())
                    Toast.makeText(getApplicationContext(), R.string.module_tests_disabled, Toast.LENGTH_LONG).show();
                else if(!NetworkUtility.isOnline(getApplicationContext()) && !Config.offline) // --- check online-state
                    Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show(); // --- show toast
                else if(DataSingleton.get().SID.isEmpty() && !Config.offline) // --- no session id?
                    Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                else if(DataSingleton.get().getDBs().length == 0) // --- show toast, that data will be reloaded
                    Toast.makeText(getApplicationContext(), R.string.data_not_ready, Toast.LENGTH_SHORT).show();
                else{
                    // Same rules gate as the music test: the self-test runnable either goes
                    // through showRules or runs at once.
                    if(!Config.skipTestRules)
                        showRules(FlowController.getOnTestRules(this, TestType.SELF), "test");
                    else
                        FlowController.getOnTestRules(this, TestType.SELF).run();
                }
                break;
            case R.id.btn_objecttest:
                // Offline mode blocks the object test outright, then the module check runs; the
                // network and session checks below are reached only when Config.skipTestRules is
                // true.
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else if(!Modules.tests.isActivated() && !Modules.tests.useCredits())
                    Toast.makeText(getApplicationContext(), R.string.module_tests_disabled, Toast.LENGTH_LONG).show();
                else if(!Config.skipTestRules)
                    showRules(FlowController.getOnTestRules(this, TestType.OBJECT), "test");
                else if(!NetworkUtility.isOnline(getApplicationContext())) // --- check online-state
                    Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show(); // --- show toast
                else if(DataSingleton.get().SID.isEmpty()) // --- no session id?
                    Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                else{
                    FlowController.getOnTestRules(this, TestType.OBJECT).run();
                }
                break;
            case R.id.btn_clearCheckList:
                // The dialog passes the chosen checklist index to the listener, which clears that
                // list; with a single checklist the buttons then flip, as the list is empty.
                PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener() {
                    @Override
                    public void onListSelected(byte i) {
                        DataSingleton.get().clearCheckList(i);

                        if (Features.getMaxChecklists() == 1)
                            toggleCheckListButtons();
                    }
                });
                break;
            case R.id.btn_sendCheckList:
                // The send explanation runnable gets null as its second argument and either runs
                // at once or after the sendExpl rules dialog.
                if(Config.skipSendExplanation)
                    FlowController.getOnSendExplanation(this, null).run();
                else
                    showRules(FlowController.getOnSendExplanation(this, null), "sendExpl");
                break;
            case R.id.btn_prepSend:
                // The session check applies only when send rules are skipped; with rules enabled
                // the rules dialog gets the runnable.
                if(!Config.skipSendRules)
                    showRules(FlowController.getOnSendRules(this), "send");
                else if(DataSingleton.get().SID.isEmpty()) // --- no session id?
                    Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                else
                    FlowController.getOnSendRules(this).run();
                break;
            case R.id.btn_testLog:
                // The same setting that changed this button's label in onCreate picks which log
                // activity opens.
                if(Features.hasExtendedLog()) // --- open logfile
                    startActivity(new Intent(getApplicationContext(), ExtendedLogviewActivity.class));
                else
                    startActivity(new Intent(getApplicationContext(), LogviewActivity.class));
                break;
            case R.id.btn_hints:
            case R.id.btn_causes:
                // The view id is sent as the "task" extra; the light, orgon and music branches
                // send their own button ids to the same activity when a module is not booked.
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("task", view.getId());
                startActivity(intent);
                break;
            case R.id.btn_share:
                // Share and feedback both open EmailActivity and differ only in the "mode" extra;
                // both are refused in offline mode.
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else{
                    Intent shareIntent = new Intent(getApplicationContext(), EmailActivity.class);
                    shareIntent.putExtra("mode", "share");
                    startActivity(shareIntent);
                }
                break;
            case R.id.btn_feedback:
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else{
                    Intent feedbackIntent = new Intent(getApplicationContext(), EmailActivity.class);
                    feedbackIntent.putExtra("mode", "feedback");
                    startActivity(feedbackIntent);
                }
                break;
            case R.id.btn_news:
                String news = null;
                // If reading news.html from the cache fails, news stays null and no dialog is
                // shown.
                try {
                    news = FS_Utility.fileGetCache("news.html", this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                }

                //show dialog
                if (news != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.news);
                    // parseHTML turns the cached file into the message; links become clickable
                    // only through the movement method set after show(), because the dialog's
                    // message TextView is found only once the dialog is shown.
                    builder.setMessage(NetworkUtility.parseHTML(news));
                    builder.setNeutralButton(R.string.OK, null);

                    AlertDialog alert = builder.create();
                    alert.show();
                    ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            // --- modules
            case R.id.btn_lightTest:
                // Light test: offline mode stops it first; a break inside the nested checks below
                // leaves the whole switch, so later steps are skipped.
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else {
                    // When hue pays by credits, entry 8885 must exist and cost no more than the
                    // user's balance: a cost of 5 with 3 credits gives the too_few_credits toast,
                    // while a cost of 3 with 3 credits passes.
                    if(Modules.hue.useCredits()){
                        DB db = DataSingleton.get().getDBbyID(8885);
                        if(db == null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setNeutralButton(R.string.OK, null);
                            builder.setTitle(R.string.error);
                            builder.setMessage(R.string.database_not_found);
                            builder.show();
                            break;
                        }else if(db.getCredits() > DataSingleton.get().userCredits) {
                            Toast.makeText(getApplicationContext(), R.string.too_few_credits, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // Neither activated nor using credits means the module is not booked, so
                    // WebViewActivity opens with this button id instead of a test.
                    if(!Modules.hue.isActivated() && !Modules.hue.useCredits()) { // module not booked
                        Intent intent2 = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent2.putExtra("task", view.getId());
                        startActivity(intent2);
                        break;
                    }

                    // Near expiry, the ModuleAlert gets launchLightTest as its continuation;
                    // otherwise the runnable runs at once.
                    if(Modules.hue.runsOutSoon()){
                        new ModuleAlert(this, getString(R.string.lightTest), 4, ModuleAlert.Bookable.MODULE, launchLightTest).show();
                    }else
                        launchLightTest.run();
                }
                break;
            case R.id.btn_orgonTest:
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else{
                    // Orgon follows the same credit, booking and expiry sequence as the light
                    // test, using entry 52785 and launchOrgonTest.
                    if(Modules.orgon.useCredits()){
                        DB db = DataSingleton.get().getDBbyID(52785);
                        if(db == null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setNeutralButton(R.string.OK, null);
                            builder.setTitle(R.string.error);
                            builder.setMessage(R.string.database_not_found);
                            builder.show();
                            break;
                        }else if(db.getCredits() > DataSingleton.get().userCredits) {
                            Toast.makeText(getApplicationContext(), R.string.too_few_credits, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    if(!Modules.orgon.isActivated() && !Modules.orgon.useCredits()) {
                        Intent intent2 = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent2.putExtra("task", view.getId());
                        startActivity(intent2);
                        break;
                    }

                    if(Modules.orgon.runsOutSoon()){
                        new ModuleAlert(this, getString(R.string.orgonTest), 5, ModuleAlert.Bookable.MODULE, launchOrgonTest).show();
                    }else
                        launchOrgonTest.run();
                }
                break;
            case R.id.btn_musicTest:
                // Registered in onCreate, so the tap opens the menu built in onCreateContextMenu;
                // the actual work happens in onContextItemSelected.
                view.showContextMenu();

                //show options: start test, play a fixed frequency, replay a former test result
                break;
            case R.id.btn_grouptest:
                // Group test refuses in offline mode, without network or without a session id,
                // each with its own toast and break.
                if(Config.offline) {
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                    break;
                }
                if(!NetworkUtility.isOnline(getApplicationContext())) { // --- check online-state
                    Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
                    break;
                }
                if(DataSingleton.get().SID.isEmpty()) { // --- no session id?
                    Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Lists all batches from DataSingleton; the anonymous subclass's onClick runs when
                // one is picked.
                SelectionDialog sel = new SelectionDialog<BatchTest>(this, R.string.pick_batch, DataSingleton.get().batches){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // which is the picked row's index, stored as the current batch and
                        // narrowed to short.
                        DataSingleton.get().currentBatch = (short) which;

                        // A temporary group with id -1 holding only the current user, so the group
                        // test runs for that single person.
                        DataSingleton.get().currentGroup = new Group((short)-1, "Temp");
                        DataSingleton.get().currentGroup.addMember(DataSingleton.get().currentUser.getID()); //add selected user

                        // directly start selection intent
                        Intent intent2 = new Intent(MainActivity.this.getApplicationContext(), TestActivity.class);
                        intent2.putExtra(EXTRA_TEST_TYPE, TestType.GROUP);
                        // The test index starts at 0, the first iteration of the batch.
                        intent2.putExtra(TestActivity.EXTRA_TEST_INDEX, (short)0);
                        // REQ_BATCH_TEST is matched in onActivityResult.
                        MainActivity.this.startActivityForResult(intent2, REQ_BATCH_TEST);
                    }

                    @Override
                    public boolean filterItem(BatchTest item){
                        return true;
                    }
                };
                sel.show();

                break;
            default:
                //logging
                DebugUtility.log("Unbekannte ID!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQ_BATCH_TEST is the group test started from the batch dialog. Its result goes to
        // SelectUserMed. Every other request goes to the superclass.
        if (requestCode == REQ_BATCH_TEST)
            SelectUserMed.onBatchIterationDone(resultCode, data, this, null, false);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    void startLightTest(){
        // Repeats the offline, network and session checks because it is also reached from the
        // choice dialog, not only after onClick's own checks.
        if(Config.offline)
            Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
        else if(!NetworkUtility.isOnline(getApplicationContext())) // --- check online-state
            Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show(); // --- show toast
        else if(DataSingleton.get().SID.isEmpty()) // --- no session id?
            Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
        else {
            Intent lightIntent = new Intent(getApplicationContext(), TestActivity.class);
            lightIntent.putExtra(EXTRA_TEST_TYPE, TestType.LIGHT);
            startActivity(lightIntent);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissed before either branch so the dialog is gone when the next activity opens.
        dialog.dismiss();

        // Positive is the light choice, reached only when hue is not ready, so the user is sent to
        // HueConfigActivity to set it up.
        if(which == DialogInterface.BUTTON_POSITIVE){ //positive button = light, which is not ready yet
            Toast.makeText(getApplicationContext(), R.string.hue_not_ready, Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), HueConfigActivity.class));
        }else{
            // The neutral display button is the only other one wired to this listener, so this
            // branch runs the light test through startLightTest.
            startLightTest();
        }
    }

    @Override
    public void onFinishedRequest(byte task, Boolean success, Object resultData){
        // success is a Boolean and may be null; null counts as failure, and the check avoids
        // unboxing it.
        if(task == 4 && success != null && success) { //FS redirect after upload
            Intent intent = new Intent(getApplicationContext(), SelectEntriesActivity.class);
            intent.putExtra(SelectEntriesActivity.EXTRA_MODE, "FS");
            // resultData must be a Result array for task 4, or this cast throws.
            intent.putExtra(SelectEntriesActivity.EXTRA_RESULTS, (Result[]) resultData);
            startActivity(intent);
        }
    }

    // -------------------------------------------- context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the music button gets menu items; other views registered for a context menu would
        // open it empty.
        if(v.getId() == R.id.btn_musicTest){
            menu.setHeaderTitle(R.string.choose_action);
            menu.add(0, MENU_SOUND_TEST, 1, R.string.startTest);
            // These two labels are string literals, not resources, so they are not translated like
            // the first item.
            menu.add(0, MENU_SEND_STATIC_SOUND, 2, "feste Frequenz abspielen");
            menu.add(0, MENU_SEND_OLD_SOUND, 3, "Testergebnis erneut abspielen");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Switches on the ids from onCreateContextMenu.
        switch(item.getItemId()){
            case MENU_SOUND_TEST:
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else if(Modules.music.isActivated() || Modules.music.useCredits()) {
                    if(Modules.music.runsOutSoon()){
                        new ModuleAlert(this, getString(R.string.musicTest), 10, ModuleAlert.Bookable.MODULE, launchMusicTest).show();
                    }else
                        launchMusicTest.run();
                }else{
                    intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("task", R.id.btn_musicTest);
                    startActivity(intent);
                }
                break;
            case MENU_SEND_STATIC_SOUND:
                if(Config.offline)
                    Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
                else{
                    // Manual send follows the light test's sequence: entry 78986 must exist and
                    // cost no more than userCredits, unbooked leads to WebViewActivity, and near
                    // expiry goes through a ModuleAlert before launchMusicManualSend.
                    if(Modules.music.useCredits()){
                        DB db = DataSingleton.get().getDBbyID(78986);
                        if(db == null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setNeutralButton(R.string.OK, null);
                            builder.setTitle(R.string.error);
                            builder.setMessage(R.string.database_not_found);
                            builder.show();

                            break;
                        }else if(db.getCredits() > DataSingleton.get().userCredits) {
                            Toast.makeText(getApplicationContext(), R.string.too_few_credits, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    if(!Modules.music.isActivated() && !Modules.music.useCredits()) {
                        intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("task", R.id.btn_musicTest);
                        startActivity(intent);
                        break;
                    }

                    if(Modules.music.runsOutSoon()){
                        new ModuleAlert(this, getString(R.string.musicTest), 10, ModuleAlert.Bookable.MODULE, launchMusicManualSend).show();
                    }else
                        launchMusicManualSend.run();
                }
                break;
            case MENU_SEND_OLD_SOUND:
                // Replaying a former result just opens SelectSoundActivity, without the offline or
                // booking checks of the other two items.
                intent = new Intent(getApplicationContext(), SelectSoundActivity.class);
                startActivity(intent);
                break;
            default:
                DebugUtility.logError("noch nicht implementierte Kontext-Option");
        }

        // Returns true for every item, including unknown ones, so the event is treated as handled
        // here.
        return true;
    }

}
