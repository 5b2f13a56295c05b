/*
 * Runs one Drive sign-in or sign-out step without UI of its own, then finishes with a result. A
 * true "logout" extra revokes access. An "account" extra tries a silent sign-in first; otherwise
 * the interactive sign-in is launched with request code 1. That interactive result comes back in
 * onActivityResult, which returns the signed-in email in the "account" extra.
 */
package com.obdera.oruxmaps.drive;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class LoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("logout", false)) {
            DriveHelper.signOut(this)
                    .addOnFailureListener(this::onLogoutFailure)
                    .addOnSuccessListener(this::onLogoutSuccess);
        } else {
            if (getIntent().getStringExtra("account") == null) {
                // No known account, so the flow goes straight to the interactive picker.
                DriveHelper.startSignIn(this, 1);
            } else {
                DriveHelper.trySilentSignIn(this)
                        .addOnFailureListener(this::onSilentSignInFailed)
                        .addOnSuccessListener(this::onSilentSignInSuccess);
            }
        }
    }

    public final void onSilentSignInFailed(Exception e) {
        // silent sign in failed, fall back to the interactive sign in
        DriveHelper.startSignIn(this, 1);
    }

    /**
     * This path sets RESULT_OK without an "account" extra; the caller keeps the account it passed
     * in.
     */
    public final void onSilentSignInSuccess(GoogleSignInAccount account) {
        setResult(RESULT_OK);
        finish();
    }

    public final void onLogoutFailure(Exception e) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void onLogoutSuccess(Void unused) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches both startSignIn calls above. Any other code goes to the
        // superclass.
        if (requestCode == 1) {
            // resultCode is not checked. The returned intent is parsed, and a parse failure ends
            // in RESULT_CANCELED through onFailure.
            if (data != null) {
                DriveHelper.signInFromIntent(this, data, new DriveHelper.SignInListener() {
                    @Override
                    public void onSuccess(DriveHelper helper, String account) {
                        Intent i = new Intent();
                        i.putExtra("account", account);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        // Error al iniciar sesion
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
