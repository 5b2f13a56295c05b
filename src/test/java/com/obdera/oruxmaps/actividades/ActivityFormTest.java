package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.form.FormManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import unnamed.IconEntry;

/** A form built and kept in the form list, then filled: it gives back the values filled in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFormTest {

	private static final String FORM = "[{\"type\":\"TEXT\",\"name\":\"Observer\",\"defaultValue\":\"\"},"
			+ "{\"type\":\"INTEGER\",\"name\":\"Count\",\"defaultValue\":\"0\"},"
			+ "{\"type\":\"SELECTOR\",\"name\":\"Weather\",\"defaultValue\":\"sun\",\"options\":[\"sun\",\"rain\"]}]";

	@Test
	public void builtFormIsListedAndKeepsTheValuesFilledIn() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();

		// the builder hands its form back to the form list, which stores it when left
		ActivityController<ActivityFormListManager> list = Robolectric.buildActivity(ActivityFormListManager.class).setup();
		list.get().onActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("form", FORM).putExtra("tipoWpt", "Survey"));
		list.pause();
		IconEntry survey = null;
		for (IconEntry e : FormManager.getFormsAsWptType()) if ("Survey".equals(e.name)) survey = e;
		assertNotNull(survey);
		assertEquals(FORM, survey.getForm());

		Intent fill = new Intent(app, ActivityForm.class).putExtra("form", survey.getForm()).putExtra("title", "Survey")
				.putExtra("data", "Survey\nObserver ↣ Ana\nCount ↣ 12\nWeather ↣ rain\n");
		ActivityForm form = Robolectric.buildActivity(ActivityForm.class, fill).setup().get();
		ShadowLooper.idleMainLooper();
		form.onOptionsItemSelected(new RoboMenuItem(100));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
		Intent result = Shadows.shadowOf(form).getResultIntent();
		String data = result.getStringExtra("data");
		assertTrue(data, data.contains("Observer ↣ Ana\n"));
		assertTrue(data, data.contains("Count ↣ 12\n"));
		assertTrue(data, data.contains("Weather ↣ rain\n"));
		Bundle values = result.getBundleExtra("bundle");
		assertEquals("Ana", values.getString("Observer"));
		assertEquals("12", values.getString("Count"));
	}

	/** A form edited after the list screen was recreated replaces the original instead of being added again. */
	@Test
	public void formEditedAfterRecreateReplacesTheOriginal() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();

		ActivityController<ActivityFormListManager> list = Robolectric.buildActivity(ActivityFormListManager.class).setup();
		list.get().onActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("form", FORM).putExtra("tipoWpt", "Walk"));
		// the Walk row tapped, then its editor opened
		list.get().selectedIndex = list.get().forms.size() - 1;
		list.recreate();
		list.get().onActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("form", FORM).putExtra("tipoWpt", "Walk"));
		list.pause();
		int walks = 0;
		for (IconEntry e : FormManager.getFormsAsWptType()) if ("Walk".equals(e.name)) walks++;
		assertEquals(1, walks);
	}

	@Test
	public void aSectionKeepsItsListAndTheStoredTime() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		String form = "[{\"type\":\"CONTAINER\",\"name\":\"Sky\",\"list\":["
				+ "{\"type\":\"SELECTOR\",\"name\":\"Weather\",\"defaultValue\":\"sun\",\"options\":[\"sun\",\"rain\"]},"
				+ "{\"type\":\"TIME\",\"name\":\"At\"}]}]";

		// a list in a section and a stored time are shown and given back as filled in
		Intent fill = new Intent(app, ActivityForm.class).putExtra("form", form).putExtra("title", "Survey")
				.putExtra("data", "Survey\nWeather ↣ rain\nAt ↣ 07:30\n");
		ActivityForm activity = Robolectric.buildActivity(ActivityForm.class, fill).setup().get();
		ShadowLooper.idleMainLooper();
		activity.onOptionsItemSelected(new RoboMenuItem(100));
		String data = Shadows.shadowOf(activity).getResultIntent().getStringExtra("data");
		assertTrue(data, data.contains("Weather ↣ rain\n"));
		assertTrue(data, data.contains("At ↣ 07:30\n"));
	}

	/** A picked document with no file path behind it is kept as its content address; the form goes on. */
	@Test
	public void aPickedDocumentWithNoFilePathIsKept() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		Intent fill = new Intent(app, ActivityForm.class).putExtra("form", "[{\"type\":\"PHOTO\",\"name\":\"Pic\"}]")
				.putExtra("title", "Survey").putExtra("data", "Survey\n");
		ActivityForm form = Robolectric.buildActivity(ActivityForm.class, fill).setup().get();
		ShadowLooper.idleMainLooper();

		// a cloud document: the provider gives no file path and no content to copy
		Intent picked = new Intent().setData(Uri.parse("content://cloud.docs/document/42"));
		form.handleResultUri(picked, form.getFormController().getElement("Pic"));
		ShadowLooper.idleMainLooper();
		form.onOptionsItemSelected(new RoboMenuItem(100));
		String data = Shadows.shadowOf(form).getResultIntent().getStringExtra("data");
		assertTrue(data, data.contains("Pic ↣ content://cloud.docs/document/42\n"));
	}
}
