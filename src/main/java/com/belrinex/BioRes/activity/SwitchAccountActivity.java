/*
 * Lets the user enter an email and password on the reused login layout, validates them, and starts
 * background network requests that show a progress dialog. The change-contact button sends the
 * email and password under task code 5, and forgot-password sends only the email under task code
 * 8. Results come back in onFinishedRequest, where only a successful task 5 persists the config
 * and closes the activity.
 */
package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

public class SwitchAccountActivity extends AJAX_Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login layout's explanation text is hidden, and both of its buttons are routed to
        // onClick here.
        setContentView(R.layout.activity_login);
        findViewById(R.id.tv_loginExplanation).setVisibility(View.GONE);
        findViewById(R.id.btn_forgotPwd).setOnClickListener(this);
        // With no stored contact email the heading offers an existing account; otherwise it offers
        // a different one and prefills the email field.
        if (Config.contactEmail.isEmpty()) {
            ((TextView) findViewById(R.id.tv_loginHead)).setText(R.string.existingAccount);
        } else {
            ((TextView) findViewById(R.id.tv_loginHead)).setText(R.string.differentAccount);
            ((EditText) findViewById(R.id.et_ID_email)).setText(Config.contactEmail);
        }
        findViewById(R.id.btn_changeContact).setOnClickListener(this);
        //	Toggle Password visibility
        CheckBox cb = (CheckBox) findViewById(R.id.cb_show_password);
        cb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email field is taken from the clicked button's root view, so both branches share it.
        EditText et_mail = (EditText) v.getRootView().findViewById(R.id.et_ID_email);
        switch (v.getId()) {
            case R.id.btn_changeContact:
                EditText et_pwd = (EditText) v.getRootView().findViewById(R.id.et_pwd);
                if (et_mail.getText().toString().trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(
                        et_mail.getText().toString().trim().toLowerCase(Locale.getDefault())).matches()) {
                    Toast.makeText(getApplicationContext(), R.string.please_enter__valid__email,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The password is not trimmed, and anything under four characters, including
                // empty, stops here.
                if (et_pwd.getText().toString().isEmpty() || et_pwd.getText().toString().length() < 4) {
                    Toast.makeText(getApplicationContext(), R.string.error_pwd_length, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Task code 5 is the one onFinishedRequest acts on; email is passed first, then
                // password.
                new NetworkUtility((byte) 5).setDialog(PopupController.getProgressDialog(this))
                        .execute(et_mail.getText().toString().trim(), et_pwd.getText().toString());
                break;
            case R.id.btn_forgotPwd:
                if (et_mail.getText().toString().trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(
                        et_mail.getText().toString().trim().toLowerCase(Locale.getDefault())).matches()) {
                    Toast.makeText(getApplicationContext(), R.string.please_enter__valid__email,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                new NetworkUtility((byte) 8).setDialog(PopupController.getProgressDialog(this))
                        .execute(et_mail.getText().toString().trim());
                break;
            default:
                DebugUtility.log("Unbekannte ID!");
                break;
        }
    }

    @Override
    public void onFinishedRequest(byte task, Boolean success, Object result) {
        // success is a boxed Boolean, so the null check avoids an unboxing exception; failures and
        // task 8 results get no handling here.
        if (task == 5 && success != null && success) {
            try {
                IO_Util.saveConfig(getApplicationContext());
                Toast.makeText(getApplicationContext(), R.string.switch_success, Toast.LENGTH_LONG).show();
                finish();
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                DebugUtility.logException(e);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EditText pass = (EditText) findViewById(R.id.et_pwd);
        // Unchecked masks the password; checked switches to plain visible text.
        if (!isChecked) {
            pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }
}
