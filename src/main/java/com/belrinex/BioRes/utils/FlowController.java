/*
 * Static helpers that move the user between the screens and dialogs of the test, result and send
 * workflow, and turn raw test output into Result arrays. Navigation helpers either start an
 * activity at once or return a Runnable for the caller to run later. Those Runnables first set a
 * skip flag in Config and persist it with IO_Util.saveConfig, then carry on even if saving failed.
 * The two evaluate methods check the test results, append them to the caller's JSON log under
 * "res" and fill the TestActivity's result subheading. Shared state lives in Config, DataSingleton
 * and the static currentActivity, which languageSelectedListener reads and so must be set before a
 * language is picked.
 */
package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.LanguageAdapter;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.CheckListActivity;
import com.belrinex.BioRes.activity.PlaybackActivity;
import com.belrinex.BioRes.activity.ResultDetailsActivity;
import com.belrinex.BioRes.activity.SelectDBsActivity;
import com.belrinex.BioRes.activity.SelectEntriesActivity;
import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.TestType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowController {

    /**
     * The activity that languageSelectedListener saves config with and re-localises. Activities
     * must assign it before their language spinner can fire, or the listener dereferences null.
     */
    public static BaseActivity currentActivity = null;

    /**
     * Resolves the string resource on the given activity and delegates to the text variant.
     */
    public static void finishAlert(final BaseActivity ctx, final int stringID) {
        finishAlert(ctx, ctx.getString(stringID));
    }

    /**
     * Posts the dialog to the UI thread, so it may be called from a background thread. Pressing OK
     * finishes ctx, which makes this the standard way to report a fatal problem and leave the
     * screen.
     */
    public static void finishAlert(final BaseActivity ctx, final String text) {
        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.finish();
                    }
                }).setMessage(text).show();
            }
        });
    }

    /**
     * The Result travels as an intent extra under ResultDetailsActivity.EXTRA_RESULT. The
     * application context only names the target component, while ctx does the actual launch.
     */
    public static void showResultDetails(BaseActivity act, Result result) {
        Intent intent = new Intent(act.getApplicationContext(), ResultDetailsActivity.class);
        intent.putExtra(ResultDetailsActivity.EXTRA_RESULT, result);
        act.startActivity(intent);
    }

    /**
     * Fetches the details from the network rather than showing the local copy. Database id and
     * item id are passed as the two string arguments, and a progress dialog is attached for the
     * duration of the request.
     */
    public static void loadResultDetails(AJAX_Activity act, Result result) {
        NetworkUtility go = new NetworkUtility((byte) 10);
        go.setDialog(PopupController.getProgressDialog(act));
        go.execute(result.getDbID() + "", result.getItemID() + "");
    }

    /**
     * Returns a Runnable for the music-test path. Offline, it only shows a toast. Online, it sends
     * the results with baseSoundID and testID as string arguments to a network task.
     */
    public static Runnable getOnSendExplanationAfterMusicTest(AJAX_Activity ctx, int baseSoundID
            , Result[] results, long testID) {
        return new Runnable() {
            @Override
            public void run() {
                if (Config.offline) {
                    Toast.makeText(ctx, R.string.not_when_offline, Toast.LENGTH_LONG).show();
                } else {
                    // The explanation is marked as seen only once. A failed save just shows a
                    // toast and logs, and sending still proceeds; the in-memory flag stays true
                    // for this session.
                    if (!Config.skipSendExplanation) {
                        Config.skipSendExplanation = true;
                        try {
                            IO_Util.saveConfig(ctx);
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                            DebugUtility.logException(e);
                        }
                    }
                    NetworkUtility go = new NetworkUtility((byte) 24);
                    go.setDialog(PopupController.getProgressDialog(ctx));
                    go.setInputData(results);
                    go.execute(baseSoundID + "", testID + "");
                }
            }
        } ;
    }

    /**
     * Passing -1 as checkListIndex means that no list is preselected, so the user is asked to
     * choose one from a dialog.
     */
    public static Runnable getOnSendExplanation(final BaseActivity ctx, final Result[] results) {
     return getOnSendExplanation(ctx, results, (byte)-1);
    }

    /**
     * Offline shows a toast and does nothing else. Otherwise there are three branches. A
     * TestActivity whose results are hidden goes to SendConfigActivity after a credit check. A
     * SelectEntriesActivity in music mode goes straight to SendConfigActivity. Every other case
     * opens a check list, either the given index or one chosen in a dialog.
     */
    public static Runnable getOnSendExplanation(final BaseActivity ctx, final Result[] results, final byte checkListIndex) {
        return new Runnable() {
            @Override
            public void run() {
                if (Config.offline) {
                    Toast.makeText(ctx, R.string.not_when_offline, Toast.LENGTH_LONG).show();
                } else {
                    if (!Config.skipSendExplanation) {
                        Config.skipSendExplanation = true;
                        try {
                            IO_Util.saveConfig(ctx);
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                            DebugUtility.logException(e);
                        }
                    }

                    // Sums the credits of all selected databases and blocks only when that sum is
                    // positive and larger than the user's balance. Example: selected databases
                    // cost 3 and 5, so the sum is 8; a balance of 6 shows the alert, while a
                    // balance of 8 proceeds.
                    if (!Features.showTestResults(ctx) && ctx instanceof TestActivity){
                        short db_credits = 0;
                        for (short i = 0; i < DataSingleton.get().getDBs().length; i++) {
                            if (DataSingleton.get().getDBs()[i].isSelected()) {
                                db_credits += DataSingleton.get().getDBs()[i].getCredits();
                            }
                        }
                        if ((db_credits > 0) && (DataSingleton.get().userCredits < db_credits)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(R.string.attention).setMessage(R.string.not_enough_credits)
                                    .setNeutralButton(R.string.OK, null).show();
                        } else {
                            Intent intent = new Intent(ctx.getApplicationContext(), SendConfigActivity.class);
                            intent.putExtra(SendConfigActivity.EXTRA_RESULTS, results);
                            ctx.startActivity(intent);
                        }
                    }else {
                        // Music mode skips the check list entirely. The early return keeps the
                        // check-list branch below from also running.
                        if (ctx instanceof SelectEntriesActivity) {
                            SelectEntriesActivity sea = (SelectEntriesActivity) ctx;
                            if (sea.isMusicMode()){
                                Intent intent = new Intent(ctx.getApplicationContext(), SendConfigActivity.class);
                                intent.putExtra(SendConfigActivity.EXTRA_RESULTS, results);
                                ctx.startActivity(intent);
                                return;
                            }
                        }
                        // Any non-negative index opens that list directly. The default -1 from the
                        // two-argument overload falls through to the selection dialog.
                        if (checkListIndex>-1){
                            openCheckList(checkListIndex, ctx);
                        } else {
                        PopupController.showCheckListsDialog(ctx, new OnCheckListSelectedListener() {
                            @Override
                            public void onListSelected(byte index) {
                                openCheckList(index, ctx);
                            }
                        });
                    }
                    }
                }
            }
        };
    }
    /**
     * Package-private so that other helpers can open a list by index. The index is sent as
     * CheckListActivity.EXTRA_LIST_INDEX.
     */
    static void openCheckList(byte index, Context ctx){
        Intent sendIntent = new Intent(ctx.getApplicationContext(), CheckListActivity.class);
        sendIntent.putExtra(CheckListActivity.EXTRA_LIST_INDEX, index);
        ctx.startActivity(sendIntent);
    }

    /**
     * Marks the send rules as seen, persisting the flag best-effort, and then always opens
     * database selection, even when saving failed.
     */
    public static Runnable getOnSendRules(final BaseActivity ctx) {
        return new Runnable() {
            @Override
            public void run() {
                if (!Config.skipSendRules) {
                    Config.skipSendRules = true;
                    try {
                        IO_Util.saveConfig(ctx);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ctx, R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                        DebugUtility.logException(e);
                    }
                }
                Intent intent = new Intent(ctx.getApplicationContext(), SelectDBsActivity.class);
                ctx.startActivity(intent);
            }
        };
    }

    /**
     * Shared spinner listener. It swaps Config.lang, saves it, and only then re-localises
     * currentActivity.
     */
    public static final AdapterView.OnItemSelectedListener languageSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The language code of the chosen row (its view may not be laid out yet). The listener
            // acts on currentActivity, not on the view's own activity.
            String lang = LanguageAdapter.locales[position];
            // The old code is kept so the locale switch can report what changed, and so the config
            // can be rolled back if anything fails.
            String oldLang = Config.lang;
            Config.lang = lang;
            try {
                IO_Util.saveConfig(currentActivity);
                // Runs only after saveConfig succeeded. If either call throws JSONException or
                // IOException, Config.lang is restored, so memory does not claim a language that
                // was never saved.
                currentActivity.setLocale(oldLang, lang, false);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Config.lang = oldLang;
                Toast.makeText(currentActivity, R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                DebugUtility.logException(e);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same pattern as getOnSendRules. It marks the test rules as seen, then starts TestActivity
     * with the requested TestType as an extra.
     */
    public static Runnable getOnTestRules(final BaseActivity ctx, final TestType type) {
        return new Runnable() {
            @Override
            public void run() {
                if (!Config.skipTestRules) {
                    Config.skipTestRules = true;
                    try {
                        IO_Util.saveConfig(ctx);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ctx, R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                        DebugUtility.logException(e);
                    }
                }
                Intent testIntent = new Intent(ctx.getApplicationContext(), TestActivity.class);
                testIntent.putExtra(BaseActivity.EXTRA_TEST_TYPE, type);
                ctx.startActivity(testIntent);
            }
        };
    }

    /**
     * launches a configured search engine or asks for suggestions
     *
     * @param searchStr
     * @param ctx
     */
    public static void launchWebSearch(String searchStr, BaseActivity ctx) {
        // Hyphen separators are dropped before searching, so "Artist - Title" becomes "Artist
        // Title". A hyphen without surrounding spaces is kept.
        String s = searchStr.replace(" - ", " ");
        // A configured custom engine bypasses the system search intent and uses the URL template
        // branch.
        if (Config.useCustomSearchEngine)
            launchWebSearch(Config.customSearchEngine, s, ctx);
        else {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, s); // query contains search string
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Devices without a handler for ACTION_WEB_SEARCH throw ActivityNotFoundException. In
            // that case the query falls back to a Google URL template.
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                launchWebSearch("https://www.google.com/search?q=%s", s, ctx);
            }
        }
    }

    /**
     * launches a web search not asking for suggestions
     *
     * @param searchStr
     * @param ctx       context
     */
    private static void launchWebSearch(String hostURL, String searchStr, BaseActivity ctx) {
        try {
            String q = URLEncoder.encode(searchStr, "UTF-8");
            Uri u = Uri.parse(String.format(hostURL, q));
            Intent intent = new Intent(Intent.ACTION_VIEW, u);
            ctx.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            // should not be throwing this, we are using UTF-8
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
            DebugUtility.logException(e);
            Toast.makeText(ctx, R.string.error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reads "file" and "length" from the result bundle and forwards them under PlaybackActivity's
     * extra keys. The "disableRays" extra is added only when it is true.
     */
    public static void launchPlayback(Bundle result, float duration, boolean disableRays, BaseActivity ctx) {
        Intent intent = new Intent(ctx.getApplicationContext(), PlaybackActivity.class);
        if (disableRays) {
            intent.putExtra("disableRays", disableRays);
        }
        // The duration is multiplied by 60 and rounded up to an int. Examples: 1.5 gives 90, and
        // 0.01 gives 1 rather than 0.
        intent.putExtra("duration", (int) Math.ceil(60 * duration));
        intent.putExtra(PlaybackActivity.EXTRA_FILE, result.getString("file"));
        intent.putExtra(PlaybackActivity.EXTRA_LENGTH, result.getInt("length"));
        ctx.startActivity(intent);
    }

    /**
     * Builds a next, delete and back button row. All three buttons share one listener, so that
     * listener must tell them apart by view id. The extra checkbox is always hidden.
     */
    public static View inflateCancelDeleteNext(BaseActivity ctx, View.OnClickListener listener, String text) {
        View creditsView = View.inflate(ctx, R.layout.buttons_next_cancel, null);
        Button okBtn = creditsView.findViewById(R.id.btn_DBs_selected);
        okBtn.setOnClickListener(listener);
        creditsView.findViewById(R.id.cb_extra).setVisibility(View.GONE);
        Button deleteBtn = creditsView.findViewById(R.id.btn_delete);
        deleteBtn.setVisibility(View.VISIBLE);
        deleteBtn.setOnClickListener(listener);

        // The credits line, with the caller's text, is shown only when the send module uses
        // credits; otherwise it keeps the layout's default visibility.
        if (Modules.send.useCredits()) {
            TextView tv_credits = creditsView.findViewById(R.id.tv_credits_send);
            tv_credits.setVisibility(View.VISIBLE);
            tv_credits.setText(text);
        }

        Button cancelBtn = creditsView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(listener);
        cancelBtn.setText(R.string.back);
        return creditsView;
    }

    /**
     * Opens entry selection in mode "BS" with the given entries. The user's choice comes back
     * through the caller's onActivityResult with request code REQ_BASE_FILES.
     */
    public static void showBaseFiles(final BaseActivity ctx, final Result[] entries) {
        Intent intent = new Intent(ctx.getApplicationContext(), SelectEntriesActivity.class);
        intent.putExtra(SelectEntriesActivity.EXTRA_MODE, "BS");
        intent.putExtra(SelectEntriesActivity.EXTRA_RESULTS, entries);
        ctx.startActivityForResult(intent, BaseActivity.REQ_BASE_FILES);
    }

    /**
     * Validates results produced on the device and logs them. It returns true only when at least
     * one result exists and the light-test format check passes. An empty array shows a
     * back-to-main-menu popup and returns false.
     */
    public static boolean evaluateOfflineTest(JSONObject log, TestActivity act, Result[] results) {
        boolean success = false;
        if (results.length == 0) {
            PopupController.showBackToMainMenuPopup(act, act.getString(R.string.error_no_results));
        } else {
            DebugUtility.log("results", results.length + "");

            // a light test result title must have the form "number,percent;r,g,b"
            if (act.getTestType()==TestType.LIGHT) {
                // Accepts 0 to 255 with no leading zeros. For example "7" and "255" match, while
                // "07" and "256" do not.
                String v0_to_255 ="(0|[1-9][0-9]?|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
                // Only the first result's title is checked. The first number may be 0 to 65999 and
                // the percent 10 to 100. Example: "1200,85;255,0,128" passes, while
                // "1200,5;255,0,128" fails because the percent needs two digits or must be 100.
                if (!results[0].getTitle().matches("^(0|[1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-5][0-9]{3}),(100|[1-9][0-9]);("+ v0_to_255 +",){2}"+ v0_to_255)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setNeutralButton(R.string.OK, act.backToMainScreenListener);
                    builder.setMessage(R.string.flawed_results);
                    builder.show();
                    return false;
                }
            }

            // prepare result log
            JSONArray resultsJSON = new JSONArray();

            try {
                // Special tests and builds with logging disabled leave the log untouched. A
                // JSONException while building the log is printed but does not fail the
                // evaluation.
                if (Features.logTestResults() && !act.isSpecialTest()) {
                    for (int i = 0; i < results.length; i++) {
                        resultsJSON.put(results[i].toLogResult().toJSON());
                    }
                    log.put("res", resultsJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The subheading is filled from DataSingleton and hidden when it ends up blank. Quick
            // tests and layouts without the view skip this step.
            if (Features.showTestResults(act)) {
                if (act.getTestType() != TestType.QUICK) {
                    TextView tv = act.findViewById(R.id.tv_resultSubhead);
                    if (tv != null) {
                        tv.setText(DataSingleton.get().subHeadTestStd);
                        if (tv.getText().toString().trim().isEmpty())
                            tv.setVisibility(View.GONE);
                    }
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Parses the server's JSON test response into Results and logs them. It returns null when the
     * response is empty, reports a server error, has no entries, fails the light-test check or
     * throws a JSONException; each of these cases shows a popup first.
     */
    public static Result[] evaluateOnlineTest(JSONObject log, TestActivity act, String resultJSON, String dbIDs) {
        Result[] results = null;
        if (!resultJSON.isEmpty()) {
            try {
                JSONObject json = new JSONObject(resultJSON);
                // A null "data" object means the server reported an error. Its message is shown
                // unless it is empty or the literal text "null", in which case a generic error is
                // shown.
                if (json.isNull("data")) {
                    DebugUtility.logError("Server-Fehler:" + json.getInt("error_no") + "\nFehlertext: " + json.getString("error_msg"));
                    String popupMessage = json.getString("error_msg");
                    if (popupMessage.isEmpty() || popupMessage.equalsIgnoreCase("null"))
                        popupMessage = act.getString(R.string.error_general);
                    PopupController.showBackToMainMenuPopup(act, popupMessage);
                } else {
                    JSONObject data = json.getJSONObject("data");
                    // The credit balance is updated from every successful response, even one with
                    // no results. The value is narrowed to short.
                    DataSingleton.get().userCredits = (short) data.getInt("avail_credits");
                    String result_comment = data.optString("result_comment");
                    JSONArray entries = data.optJSONArray("results");

                    // The optional HTML "test_msg" becomes a clickable footer under the result
                    // list. It is added before the empty-results check, so it can appear even when
                    // a popup follows.
                    if (Features.showStepActivity() && !act.isSpecialTest()) {
                        String html = data.optString("test_msg");
                        if (Features.showTestResults(act) && !html.isEmpty()) {
                            ListView lv = act.findViewById(R.id.lv_results);
                            if (lv != null) {
                                TextView footer = new TextView(act);
                                footer.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                                footer.setText(NetworkUtility.parseHTML(html));
                                footer.setTextColor(DataUtility.getColor(R.color.blue_dark, act));
                                footer.setMovementMethod(LinkMovementMethod.getInstance());
                                lv.addFooterView(footer);
                            }
                        }
                    }

                    if (entries == null || entries.length() == 0) {
                        PopupController.showBackToMainMenuPopup(act, act.getString(R.string.error_no_results));
                    } else {
                        DebugUtility.log("results", entries.length() + "");

                        // Only non-quick tests carry a test id. It is stored globally and written
                        // to the log as "ID"; a missing "test_id" throws and ends in the
                        // flawed-results popup.
                        if (act.getTestType() != TestType.QUICK) {
                            DataSingleton.get().testID = data.getLong("test_id");
                            log.put("ID", DataSingleton.get().testID);
                        }

                        results = new Result[entries.length()];

                        JSONArray resultsJSON = new JSONArray();

                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject match = entries.getJSONObject(i);

                            // A missing image leaves it null. An invalid Base64 image also leaves
                            // it null and shows a toast with a 1-based position, so one bad
                            // picture does not drop its entry.
                            byte[] image = null;
                            if (!match.isNull("img")) {
                                try {
                                    image = Base64.decode(match.getString("img"), Base64.DEFAULT);
                                } catch (IllegalArgumentException iae) {
                                    DebugUtility.logError("Bild Fehler bei index:" + i + "; " + iae.getMessage());
                                    String error = "" + act.getString(R.string.flawed_pic_at) + " " + (i + 1) + act.getString(R.string.entry);
                                    Toast.makeText(act.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                    DebugUtility.logException(iae);
                                }
                            }

                            // bundle results
                            if (act.getTestType() == TestType.QUICK) {
                                // Quick tests expect "trigger" as two comma-separated integers,
                                // each narrowed to a byte. For example "3,7" gives 3 and 7. A
                                // trigger without a comma throws ArrayIndexOutOfBoundsException,
                                // which the JSONException catch below does not handle.
                                String[] trigger = match.getString("trigger").split(",");

                                results[i] = new Result(
                                        match.getInt("db_id"),
                                        match.getInt("item_id"),
                                        match.getString("title"),
                                        match.optString("subtitle"),
                                        match.getString("text"),
                                        match.optString("group", ""),
                                        match.getString("url"),
                                        match.getString("source"),
                                        match.getString("description").replaceAll("\\\\n", System.getProperty("line.separator")),
                                        match.getString("send").equals("1"),
                                        match.getString("potenz").equals("1"),
                                        match.isNull("percent") ? null : Float.valueOf(match.getString("percent")),
                                        match.isNull("intensity") ? null : match.getInt("intensity"),
                                        match.optString("subtest_id", ""),
                                        match.optString("subtest_text", ""),
                                        (byte) Integer.parseInt(trigger[0]),
                                        (byte) Integer.parseInt(trigger[1]),
                                        image,
                                        new Date());
                            } else {
                                results[i] = new Result(
                                        match.getInt("db_id"),
                                        match.getInt("item_id"),
                                        match.getString("title"),
                                        match.optString("subtitle"),
                                        match.getString("text"),
                                        match.optString("group", ""),
                                        match.getString("url"),
                                        match.getString("source"),
                                        match.getString("description").replaceAll("\\\\n", System.getProperty("line.separator")),
                                        match.getString("send").equals("1"),
                                        match.getString("potenz").equals("1"),
                                        match.optString("potency"),
                                        match.isNull("percent") ? null : Float.valueOf(match.getString("percent")),
                                        match.isNull("intensity") ? null : match.getInt("intensity"),
                                        match.optString("subtest_id", ""),
                                        match.optString("subtest_text", ""),
                                        image,
                                        new Date());
                            }
                            // Each result is serialised for the log as it is built. The log array
                            // is attached later, only after validation passes.
                            resultsJSON.put(results[i].toLogResult().toJSON());
                        }

                        // Get scale info
                        if (!dbIDs.contains(",")) {
                            JSONObject scale = data.optJSONObject("scale_info");
                            if (scale != null && act.getFirstFotoCamIndex() >= 0) {
                                int max = scale.getInt("max");
                                int avg = scale.getInt("avg");
                                int min = scale.getInt("min");
                                int db_id = scale.getInt("db_id");

                                try {
                                    // Its output is written to the "testvalues" file only when
                                    // processScaleInfo returns non-null. IO errors are logged and
                                    // do not affect the results.
                                    JSONObject scaleJSON = IO_Util.processScaleInfo(db_id, act.getFirstFotoCamIndex(), min, avg, max, IO_Util.getCameraCount(act));
                                    if (scaleJSON != null)
                                        FS_Utility.filePutContent(scaleJSON.toString(), "testvalues", act);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    DebugUtility.logException(e);
                                }
                            }
                        }

                        // a light test result title must have the form "number,percent;r,g,b"
                        if (act.getTestType()==TestType.LIGHT) {
                            String v0_to_255 ="(0|[1-9][0-9]?|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
                            // The same title format check as in evaluateOfflineTest, applied to
                            // the first parsed result. On failure it returns null before anything
                            // is written to the log.
                            if (!results[0].getTitle().matches("^(0|[1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-5][0-9]{3}),(100|[1-9][0-9]);("+ v0_to_255 +",){2}"+ v0_to_255)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                builder.setNeutralButton(R.string.OK, act.backToMainScreenListener).setMessage(R.string.flawed_results).show();
                                return null;
                            }
                        }
                        // prepare log list
                        if (Features.logTestResults() && !act.isSpecialTest()) {
                            log.put("res", resultsJSON);
                        }

                        if (Features.showTestResults(act)) {
                            if (act.getTestType() != TestType.QUICK) {
                                TextView tv = act.findViewById(R.id.tv_resultSubhead);
                                // The server's "result_comment" is appended on a new line after
                                // the standard subheading, and the view is hidden if both are
                                // blank.
                                tv.setText(DataSingleton.get().subHeadTestStd + "\n" + result_comment);
                                if (tv.getText().toString().trim().isEmpty())
                                    tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DebugUtility.logException(e);
                PopupController.showBackToMainMenuPopup(act, act.getString(R.string.flawed_results));
                return null;
            }
        } else {
            // An empty response body never reaches the parser; it gets its own popup and results
            // stays null.
            PopupController.showBackToMainMenuPopup(act, act.getString(R.string.error_flawed_server_response));
        }

        return results;
    }

    /**
     * Returns true only when the app is still battery-optimised and a settings screen was started.
     * ActivityNotFoundException is left for the caller to handle.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean openBatteryScreenIfRequired(Context context) throws ActivityNotFoundException {
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            // Two APP_MODE values request the exemption dialog directly for this package. All
            // other modes open the general battery optimisation list instead.
            if (App.APP_MODE == 20 || App.APP_MODE == 16) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            context.startActivity(intent);
            return true;
        } else {
            DebugUtility.log("battery not optimized");
        }
        return false;
    }

    /**
     * Starts a calibration
     * @param parent the parent activity
     */
    public static void startCalibration(BaseActivity parent) {
        // Asks for confirmation first. "No" only dismisses the dialog, and "yes" starts
        // SendActivity in CALIBRATE mode.
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendData data = new SendData();
                // A fixed text is turned into send colors so the send screen has data to display.
                // Duration 8 and the CALIBRATE mode are passed as extras alongside it.
                String dummy = "Das ist eine Kalibrierung. Es wird nicht gesendet.";
                data.sendColors = DataUtility.textToColors(dummy, parent);
                Intent intent = new Intent(parent.getApplicationContext(), SendActivity.class);
                intent.putExtra(SendActivity.EXTRA_DURATION, 8);
                intent.putExtra(SendActivity.EXTRA_SEND_MODE, SendMode.CALIBRATE);
                intent.putExtra(SendActivity.EXTRA_SEND_DATA, data);
                parent.startActivity(intent);
            }
        })
                .setNegativeButton(R.string.no, null)
                .setMessage(R.string.calibration_notice).show();
    }

}
