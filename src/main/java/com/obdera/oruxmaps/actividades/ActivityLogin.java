package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Date;

import unnamed.AccountSyncTask;
import unnamed.Credentials;
import unnamed.UserProfiles;

/**
 * Sign-in to the app's web account, a stand-in for the account service's sign-in: the user name
 * and password are stored as the account, unchecked, the account is reloaded, and the account sync
 * is asked for (a stand-in too, it reaches no server).
 */
public class ActivityLogin extends Activity {

    public EditText userView;
    public EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        userView = new EditText(this);
        userView.setHint(R.string.login_user);
        userView.setSingleLine(true);
        passwordView = new EditText(this);
        passwordView.setHint(R.string.login_password);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button login = new Button(this);
        login.setText(R.string.login);
        login.setOnClickListener(v -> login());
        root.addView(userView);
        root.addView(passwordView);
        root.addView(login);
        setContentView(root);
    }

    public final void login() {
        String user = userView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.no_registrado, Toast.LENGTH_LONG).show();
            return;
        }
        Credentials account = new Credentials(-1L, user, password, user, "", new Date(), 0, 0, 0, false, 0);
        UserProfiles.saveUserProfile(account);
        Aplicacion.instance.loadAccount(false);
        if (Aplicacion.instance.hasAccount()) new AccountSyncTask().start();
        finish();
    }
}
