/*
 * Works as a toggle: opened while signed in, it logs out and closes; otherwise it shows the form.
 * The sign-in request runs on LoginHandler's thread, and its result comes back to mHandler on the
 * main looper. On success, the ID is recorded both in HIMEManager and in the preferences.
 */
package com.elsavan.android.hime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavan.android.composer.ImsInputHangul;

/**
 * The login screen of the user-dictionary settings. Logged out, it signs in with an ID and a
 * password through LoginHandler and keeps them in loginPrefs (the password encrypted) when "stay
 * logged in" is checked; the first sync after the login follows. Logged in, it logs out.
 */
public class Login extends AppCompatActivity {
    private EditText mId;
    private EditText mPassword;
    private CheckBox mSaveLogin;

    /**
     * Bound to the main looper so the toast and finish run on the UI thread. Messages without a
     * RESULT entry are ignored.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("RESULT");
            if (result == null) {
                return;
            }
            if (result.equals("success")) {
                onLoggedIn();
            } else {
                Toast.makeText(Login.this, R.string.login_failure, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the activity's views are built with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        HIMEManager manager = HIMEManager.getInstance(this);
        // Already signed in: log out at once and close without showing the layout.
        if (manager.gLogin) {
            logout();
            finish();
            return;
        }
        setContentView(R.layout.login);
        mId = findViewById(R.id.login_id);
        mPassword = findViewById(R.id.login_password);
        mSaveLogin = findViewById(R.id.login_save);
        Button login = findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String id = mId.getText().toString().trim();
        String password = mPassword.getText().toString();
        // Empty fields are caught here, before any request is sent; the ID is trimmed but the
        // password is sent exactly as typed.
        if (id.length() == 0) {
            Toast.makeText(this, R.string.login_need_id, Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            Toast.makeText(this, R.string.login_need_password, Toast.LENGTH_SHORT).show();
        } else {
            new LoginHandler(id, password).doLogin(mHandler, this);
        }
    }

    private void onLoggedIn() {
        HIMEManager manager = HIMEManager.getInstance(this);
        // The ID is read again from the field, trimmed as in login().
        String id = mId.getText().toString().trim();
        manager.gLogin = true;
        manager.setLoginID(id);
        // SaveLogin records the checkbox either way. The password is stored encrypted only when
        // the box is checked, and removed otherwise.
        SharedPreferences.Editor editor = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("LoginID", id)
                .putBoolean("SaveLogin", mSaveLogin.isChecked());
        if (mSaveLogin.isChecked()) {
            editor.putString("Password", manager.getEncryptedString(mPassword.getText().toString()));
        } else {
            editor.remove("Password");
        }
        editor.commit();
        // The first sync runs only when the selected dictionary supports a user dictionary. Its
        // null handler means no result is reported back.
        if (manager.isSupportUserDict(this, ImsInputHangul.getHanInput())) {
            manager.gFirstSyncAfterLogin = true;
            manager.doUserDictSync(this, ImsInputHangul.getHanInput(), null, false);
        }
        finish();
    }

    private void logout() {
        // Keeps the stored LoginID but drops the password and turns SaveLogin off; the manager's
        // login ID is left as it was.
        HIMEManager.getInstance(this).gLogin = false;
        SharedPreferences prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefs.edit().remove("Password").putBoolean("SaveLogin", false).commit();
    }
}
