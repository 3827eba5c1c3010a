/*
 * Runs a login screen in one of three modes taken from a byte intent extra. Two modes show the
 * login layout for registering or changing credentials, and the third logs in with no input and
 * then forwards to user selection, an update screen or a web view. Requests run as NetworkUtility
 * tasks with a progress dialog, and their outcome comes back through onFinishedRequest. That
 * method saves the config on success, picks the next screen or the activity result, and finishes.
 * Credentials and the offline flag are shared through static Config fields, which changeLogin also
 * writes.
 */
package com.belrinex.BioRes.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.WebViewConfig;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AJAX_Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
  public static final byte ERROR_WRONG_PASSWORD = 102;

  /**
   * Valid values for EXTRA_MODE. The default of 0 used when the extra is absent matches none of
   * them, so onCreate throws.
   */
  public static final byte
    MODE_REGISTER = 1, MODE_CHANGE_LOGIN = 2, MODE_NO_UI = 3;

  public static final String EXTRA_MODE = "mode";

  /**
   * Builds the screen, or starts work directly, depending on the mode. Any mode other than the
   * three constants throws IllegalArgumentException.
   */
  @Override
  @SuppressLint("CutPasteId")
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    switch (getIntent().getByteExtra(EXTRA_MODE, (byte)0)){
      case MODE_REGISTER:
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_forgotPwd).setOnClickListener(this);
        findViewById(R.id.btn_changeContact).setOnClickListener(this);
        // The show-password checkbox toggles masking of et_pwd through onCheckedChanged.
        CheckBox cbShowPassword = (CheckBox) findViewById(R.id.cb_show_password);
        cbShowPassword.setOnCheckedChangeListener(this);
        break;
      case MODE_CHANGE_LOGIN:
        setContentView(R.layout.activity_login);
        ((TextView)findViewById(R.id.tv_loginHead)).setText(R.string.changeLogin);
        // Change-login mode reuses the login layout with its explanations hidden, and pre-fills
        // the fields from the stored Config email and password.
        findViewById(R.id.tv_loginExplanation).setVisibility(View.GONE);
        findViewById(R.id.tv_pwdExplanation).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.et_ID_email)).setText(Config.contactEmail);
        ((EditText)findViewById(R.id.et_pwd)).setText(Config.pwd);
        findViewById(R.id.btn_forgotPwd).setVisibility(View.GONE);
        findViewById(R.id.btn_changeContact).setOnClickListener(this);
        CheckBox cbShowPasswordChange = (CheckBox) findViewById(R.id.cb_show_password);
        cbShowPasswordChange.setOnCheckedChangeListener(this);
        break;
      case MODE_NO_UI:
        // With no network or with Config.offline set, login is skipped and the selection screen
        // opens at once. SelectUserMed is used when client management is activated. The return
        // stops onCreate from reaching the login request.
        if(!NetworkUtility.isOnline(getApplicationContext()) || Config.offline){
          if(getIntent().getByteExtra(EXTRA_MODE, (byte)0) == MODE_NO_UI){
            if(Modules.clientManagement.isActivated())
              startActivity(new Intent(getApplicationContext(), SelectUserMed.class));
            else
              startActivity(new Intent(getApplicationContext(), SelectUserActivity.class));
          }
          finish();
          return;
        }
        // Without a stored email, the presence of a "hash" file decides the path. If the file
        // exists, login starts only when IO_Util.getHash() is non-empty, and the activity finishes
        // otherwise. If there is no such file, login starts without parameters. With a stored
        // email, login sends the email and password.
        if(Config.contactEmail.isEmpty())
          if(FS_Utility.fileExists("hash", getApplicationContext())){
            if(!IO_Util.getHash().isEmpty())
              triggerLogin(R.string.please_wait);
            else
              finish();
          }else
            triggerLogin(R.string.please_wait);
        else
          triggerLogin(R.string.logging_in, Config.contactEmail, Config.pwd);
        break;
      default:
        throw new IllegalArgumentException("No mode or illegal mode specified for "+getClass().getName());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu){// Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Handles both buttons. Invalid input or a missing connection shows a toast and returns before
   * any request is made.
   */
  @Override
  public void onClick(View v){
    // The email field is looked up once and shared by both button branches.
    EditText et_mail = ((EditText)v.getRootView().findViewById(R.id.et_ID_email));
    switch (v.getId()){
      case R.id.btn_changeContact:
        if(Config.offline){
          Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
          break;
        }else if(!NetworkUtility.isOnline(getApplicationContext())){
          Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
          break;
        }else {
          EditText et_pwd = ((EditText)v.getRootView().findViewById(R.id.et_pwd));
          if(et_mail.getText().toString().trim().isEmpty()
            || !Patterns.EMAIL_ADDRESS.matcher(et_mail.getText().toString().trim().toLowerCase(Locale.getDefault())).matches()){
            Toast.makeText(getApplicationContext(), R.string.please_enter__valid__email, Toast.LENGTH_SHORT).show();
            break;
          }else if(et_pwd.getText().toString().isEmpty()
            || et_pwd.getText().toString().length() < 4){
            Toast.makeText(getApplicationContext(), R.string.error_pwd_length, Toast.LENGTH_SHORT).show();
            break;
          }
          // Register mode sends task 12 and change-login mode sends task 6, both with [email,
          // password]. onFinishedRequest sets RESULT_OK only for task 12 in register mode.
          if(getIntent().getByteExtra(EXTRA_MODE, (byte)0) == MODE_REGISTER){
            new NetworkUtility((byte)12).setDialog(PopupController.getProgressDialog(this))
                                          .execute(new String[]{et_mail.getText().toString().trim(),
                                                                et_pwd.getText().toString()});
          }else{
            new NetworkUtility((byte)6).setDialog(PopupController.getProgressDialog(this))
                                          .execute(new String[]{et_mail.getText().toString().trim(),
                                                                et_pwd.getText().toString()});
          }
        }
        break;
      case R.id.btn_forgotPwd:
        if(Config.offline) {
          Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
          break;
        }else if(!NetworkUtility.isOnline(getApplicationContext())){
          Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
          break;
        }else{
          if(et_mail.getText().toString().trim().isEmpty()
            || !Patterns.EMAIL_ADDRESS.matcher(et_mail.getText().toString().trim().toLowerCase(Locale.getDefault())).matches()){
            Toast.makeText(getApplicationContext(), R.string.please_enter__valid__email, Toast.LENGTH_SHORT).show();
            break;
          }
          // Forgot-password sends only the trimmed email, as task 8.
          new NetworkUtility((byte)8).setDialog(PopupController.getProgressDialog(this))
                                        .execute(et_mail.getText().toString().trim());
        }
        break;
      default:
        DebugUtility.log("Unbekannte ID!");
    }
  }

  /**
   * REQUEST_WEBVIEW results carry the WebViewConfig back under "config". Selection or update
   * starts if the config does not block or the web view returned RESULT_OK. The activity finishes
   * in both cases.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    switch(requestCode){
      case REQUEST_WEBVIEW:
        WebViewConfig wvConf = (WebViewConfig)data.getSerializableExtra("config");
        if(!wvConf.block || resultCode == RESULT_OK)
          triggerUserSelectionOrUpdate();
        finish();
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Sends only the changed fields: the email URL-encoded and the password as its MD5 hash. For
   * example, if only the password changed, the URL gets &pwd=… and no &email. Returns false with a
   * toast when nothing changed, the answer is null, error_no > 0, or the JSON cannot be parsed.
   * Toasts go through runOnUiThread, so the method can run on a worker thread. On success only the
   * in-memory Config is updated.
   */
  public boolean changeLogin(String anEmail, String aPwd) throws IOException{
    if(TextUtils.equals(Config.contactEmail, anEmail) && TextUtils.equals(Config.pwd, aPwd)){
      runOnUiThread(new AsyncToast(getApplicationContext(), getString(R.string.error_data_unchanged)));
      return false;
    }

    String answer = NetworkUtility.execRequest(Const.getServiceURL()
                                               + "?api=" + 3
                                               + "&mode=changeLogin"
                                               + "&appkey=" + "YOUR_APP_KEY"
                                               + (!TextUtils.equals(Config.contactEmail, anEmail)?
                                                 ("&email=" + URLEncoder.encode(anEmail, "UTF-8")):"")
                                               + (!TextUtils.equals(Config.pwd, aPwd)?
                                                 ("&pwd=" + DataUtility.MD5(aPwd)):"")
                                               + "&sid=" + DataSingleton.get().SID, this);
    if(answer == null){
      runOnUiThread(new AsyncToast(getApplicationContext(), getString(R.string.error_flawed_login_response)));
      return false;
    }

    try{
      JSONObject jReply = new JSONObject(answer);
      // Any error_no above 0 is a failure, and the server's error_msg is shown. A missing error_no
      // key throws JSONException and takes the catch path.
      if(jReply.getInt("error_no")>0){
        runOnUiThread(new AsyncToast(getApplicationContext(), jReply.getString("error_msg")));
        return false;
      }else {
        Config.contactEmail = anEmail;
        Config.pwd = aPwd;
        return true;
      }
    }catch(JSONException e){
      runOnUiThread(new AsyncToast(getApplicationContext(),
                                   getString(R.string.error_flawed_login_response)));
      e.printStackTrace();
      DebugUtility.logException(e);
      return false;
    }
  }

  /**
   * On API 26–28 without READ_PHONE_STATE, the title and parameters are stored as pending data and
   * a permission hint is shown instead of sending. Otherwise task 5 runs with aParameters, which
   * is either empty or [email, password].
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void triggerLogin(int aTitleID, String... aParameters){
    ProgressDialog dialog = PopupController.getProgressDialog(this, getString(aTitleID));
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
      && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
      && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
      setPendingRequestData(aTitleID, aParameters);
      showPhoneStatePopup(this);
    }else{
      new NetworkUtility((byte)5).setDialog(dialog).execute(aParameters);
    }
  }

  /**
   * The dialog is built on the calling thread but shown via runOnUiThread. Its OK button dismisses
   * it and requests READ_PHONE_STATE with request code 2.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private static void showPhoneStatePopup(final AJAX_Activity instance){
    final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
    builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialogInterface, int i){
        dialogInterface.dismiss();
        instance.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                    2);
      }}
    ).setTitle(R.string.hint_title).setMessage(R.string.phone_state);
    instance.runOnUiThread(new Runnable(){
       @Override
       public void run(){
        builder.create().show();
       }
    });
  }

  @SuppressLint("NewApi")
  @Override
  public void onBackPressed(){
    // In no-UI mode with skipIntro set, back closes the whole task affinity rather than returning
    // to the previous screen.
    if(getIntent().getByteExtra(EXTRA_MODE, (byte)0) == MODE_NO_UI
       && Config.skipIntro)
      finishAffinity();
    else
      super.onBackPressed();
  }

  /**
   * A null success skips saving and navigation and only finishes. In no-UI mode, a WebViewConfig
   * result opens WebViewActivity and returns without finishing, because onActivityResult finishes
   * later. Otherwise selection or update starts even after a failed request, unless DataSingleton
   * flagged a wrong password.
   */
  @Override
  public void onFinishedRequest(byte aTaskID, Boolean success, Object resultData){
    if(success != null){
      if(success){
        try{
          IO_Util.saveConfig(getApplicationContext());
        }catch(JSONException | IOException e){
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
          DebugUtility.logException(e);
        }
      }
      byte mode = getIntent().getByteExtra(EXTRA_MODE, (byte)0);
      if(mode == MODE_NO_UI){
        if(success){
          if(resultData instanceof WebViewConfig){
            Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
            webIntent.putExtra("config", (WebViewConfig)resultData);
            webIntent.putExtra("task", 2);
            startActivityForResult(webIntent, REQUEST_WEBVIEW);
            return;
          }
        }
        if(!DataSingleton.get().gotWrongPwd)
          triggerUserSelectionOrUpdate();
      }else if(mode == MODE_REGISTER && success && aTaskID == 12)
        setResult(RESULT_OK);
    }
    finish();
  }

  void triggerUserSelectionOrUpdate(){
    // A non-empty Const.updateVersion sends the user to UpdateActivity instead of a user-selection
    // screen.
    if(Const.updateVersion.isEmpty()){
      if(Modules.clientManagement.isActivated())
        startActivity(new Intent(getApplicationContext(), SelectUserMed.class));
      else
        startActivity(new Intent(getApplicationContext(), SelectUserActivity.class));
    }else
      startActivity(new Intent(getApplicationContext(), UpdateActivity.class));
  }

  /**
   * When checked, the password is shown as plain text. When unchecked, it is masked again.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
    EditText pass = (EditText) findViewById(R.id.et_pwd);
    if(!isChecked){
      pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }else{
      pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }
  }
}
