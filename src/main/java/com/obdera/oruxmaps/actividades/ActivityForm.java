/*
 * Shows a form built from the "form" definition, prefilled from the "data" pairs, and on accept
 * returns the form as a pair string and a bundle with RESULT_OK. Button fields start other
 * activities, and startActivityForResult records which field asked. onActivityResult resolves the
 * returned URI on the application executor behind a blocking dialog, then hands it to that field
 * on the UI thread. In test mode there is no cancel button and accept just cancels.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.github.dkharrat.nexusdialog.FormActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.form.ButtonFormController;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;
import com.obdera.oruxmaps.modelo.form.ItemToForm;
import com.obdera.oruxmaps.modelo.form.MyFormSectionController;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import unnamed.AlertDialog2;
import unnamed.DrawableUtils;
import unnamed.FormField;
import unnamed.FormSection;
import unnamed.MediaNoteEditor;
import unnamed.ViewUnbinder;

public class ActivityForm extends FormActivity {

	public boolean testMode;
	public String formDefinition;
	public String formData;
	public String formTitle;
	/**
	 * Id of the field whose activity is running, taken from the "orux_id" extra of its intent.
	 */
	public String pendingItemId;
	/**
	 * At most one blocking dialog is tracked, because showBlockingDialog dismisses the previous
	 * one first.
	 */
	public Dialog progressDialog;

	/**
	 * Runs hideProgressSafely on the main thread, directly when already on it and posted
	 * otherwise.
	 */
	private void dismissProgressDialog() {
		if (Aplicacion.instance == null)
			return;
		final Runnable r = () -> {
			hideProgressSafely();
		};
		if (Aplicacion.instance.isMainThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	private boolean finishIfAppNotStarted() {
		if (!Aplicacion.instance.isStarted()) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void initForm() {
		// Without a definition there is nothing to show, so the activity closes.
		if (formDefinition == null) {
			finish();
			return;
		}
		List<Item> items = FormPrinter.fromString(formDefinition);
		HashMap<String, String> data = FormPrinter.getPairs(formData);
		FormSection top = new MyFormSectionController(this, formTitle);

		// A section item closes the current section and starts a new one. For example, [A, S, B]
		// gives the titled section holding A, then S holding B; if the first item is a section,
		// the titled section is added empty.
		for (int i = 0; i < items.size(); i++) {
			FormField tf = ItemToForm.translate(this, items.get(i), data);
			if (tf instanceof FormSection) {
				getFormController().addSection(top);
				top = (FormSection) tf;
			} else {
				top.addElement(tf);
			}

		}
		// The last open section is added after the loop.
		getFormController().addSection(top);
	}

	public final void showBlockingDialog(String message) {
		dismissProgressDialog();
		progressDialog = new AlertDialog2(this, 6, false).setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public final void hideProgressSafely() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The field is cleared even when the dialog was not showing, so a later call does
			// nothing.
			progressDialog = null;
		} catch (Exception e) {
			// ignore
		}
	}

	public final void applyButtonResult(FormField tf, Uri fileUri) {
		// Results that arrive while the activity is closing are dropped.
		if (isDestroyed() || isFinishing()) return;
		((ButtonFormController) tf).onButtonActionResult(fileUri);
		dismissProgressDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without a recorded field or returned data the result cannot be routed, so an error is
		// shown.
		if (pendingItemId == null || data == null) {
			Aplicacion.instance.showMessage(R.string.error, 0, 3);
			return;
		}
		final FormField tf = getFormController().getElement(pendingItemId);
		if (!(tf instanceof ButtonFormController)) {
			Aplicacion.instance.showMessage(R.string.error, 0, 3);
			return;
		}
		// The dialog stays up until applyButtonResult dismisses it after the background work.
		showBlockingDialog(getString(R.string.proceso_largo));
		Aplicacion.instance.mainExecutor.execute(() -> {
			handleResultUri(data, tf);
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views the activity creates.
		setTheme(Aplicacion.instance.config.theme);
		formData = getIntent().getStringExtra("data");
		formDefinition = getIntent().getStringExtra("form");
		formTitle = getIntent().getStringExtra("title");
		testMode = getIntent().getBooleanExtra("test", false);
		super.onCreate(savedInstanceState);
		// Stops here if the application has not started; finish has already been called.
		if (finishIfAppNotStarted())
			return;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.fill_form));
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!testMode) {
			menu.add(0, android.R.id.home, 0, R.string.cancel)
					.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.iconTint))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, 100, 0, R.string.aceptar)
				.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.iconTint))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroy() {
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 100:
				if (testMode) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					// Old errors are cleared before validating, so only the current ones are
					// shown.
					getFormController().resetValidationErrors();
					if (getFormController().isValidInput()) {
						Intent data = new Intent();
						// The result carries the pair string under "data" and a bundle under
						// "bundle".
						String pairs = FormPrinter.toString(getFormController());
						data.putExtra("data", pairs);
						Bundle bundle = FormPrinter.printAsBundle(getFormController());
						data.putExtra("bundle", bundle);
						setResult(RESULT_OK, data);
						finish();
					} else {
						getFormController().showValidationErrors();
					}
				}
				return true;
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public final void handleResultUri(Intent data, FormField tf) {
		Uri uri = data.getData();
		// content URIs are turned into file URIs through the resolved path. Other schemes, a
		// content URI whose path cannot be resolved, or a null URI, pass through unchanged.
		if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content")) {
			String path = MediaNoteEditor.resolveFilePath(ActivityForm.this, uri);
			if (path != null)
				uri = Uri.fromFile(new File(path));
		}
		Uri finalUri = uri;
		runOnUiThread(() -> {
			applyButtonResult(tf, finalUri);
		});
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every launch records its "orux_id" extra, which onActivityResult uses to find the field;
		// a launch without it leaves the id null.
		pendingItemId = intent.getStringExtra("orux_id");
		super.startActivityForResult(intent, requestCode);
	}
}
