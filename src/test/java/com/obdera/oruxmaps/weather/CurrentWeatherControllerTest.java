/*
 * Runs CurrentWeatherController and ForecastWeatherController against a local WeatherServer, whose
 * address replaces the openweathermap URL in the default preferences. Each controller request
 * answers through a callback with the parsed object and an error string. The tests capture both in
 * an AtomicReference and poll until it is set. setUp seeds two stations, Lugo and Madrid, and
 * gives only Madrid two forecast steps. tearDown stops the server, so each test starts with a
 * fresh one.
 */
package com.obdera.oruxmaps.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.CurrentWeather;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.WeatherServer;
import unnamed.PreferenceStore;
import unnamed.ServiceUrls;

/** Current weather and forecast at a position, from the weather service. */
@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherControllerTest {

	private WeatherServer server;

	@Before
	public void setUp() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		server = new WeatherServer();
		// Step times are in seconds since the epoch, and the forecast steps are placed 600 s and
		// 11400 s after this instant.
		long now = System.currentTimeMillis() / 1000;
		server.stations.add(new WeatherServer.Station("Lugo", 43.01, -7.56,
				new WeatherServer.Step(now, 9.5, 1015, 80, "light rain", "10d")));
		WeatherServer.Station madrid = new WeatherServer.Station("Madrid", 40.42, -3.70,
				new WeatherServer.Step(now, 24.0, 1011, 30, "clear sky", "01d"));
		madrid.forecast.add(new WeatherServer.Step(now + 600, 25.0, 1011, 28, "clear sky", "01d"));
		madrid.forecast.add(new WeatherServer.Step(now + 11400, 27.5, 1010, 25, "few clouds", "02d"));
		server.stations.add(madrid);
		server.start();
		// The preference is committed before any controller is built, so the requests in each test
		// go to the stub.
		PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "openweathermap", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits at most 500 rounds of 20 ms, about 10 s, and idles the main looper each round so
	 * callbacks posted to the main thread can run. On timeout it returns null, and the caller then
	 * fails when it indexes the array.
	 */
	private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
		for (int i = 0; i < 500 && ref.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return ref.get();
	}

	@Test
	public void currentWeatherAndForecastAtAPosition() throws Exception {
		AtomicReference<Object[]> current = new AtomicReference<>();
		// The point 40.40, -3.60 lies nearest the Madrid station, and the reply is expected to be
		// Madrid's, with an empty error string on success.
		new CurrentWeatherController().getCurrent(40.40, -3.60, (cw, error) -> current.set(new Object[]{cw, error}));
		CurrentWeather cw = (CurrentWeather) await(current)[0];
		assertEquals("", current.get()[1]);
		assertEquals("Madrid", cw.name);
		assertEquals(24.0, cw.main.temp, 1e-9); // units=metric
		assertEquals("clear sky", cw.weather.get(0).description);

		AtomicReference<Object[]> forecast = new AtomicReference<>();
		new ForecastWeatherController().getForecast(40.40, -3.60, (fw, error) -> forecast.set(new Object[]{fw, error}));
		ForecastWeather fw = (ForecastWeather) await(forecast)[0];
		assertEquals(2, fw.getList().size());
		assertEquals(27.5, fw.getList().get(1).main.temp, 1e-9);
		assertEquals("few clouds", fw.getList().get(1).weather.get(0).description);
	}

	@Test
	public void aForecastAtAnotherPositionIsNotTheCachedOne() throws Exception {
		// Lugo gets one forecast step here, so a count of 1 can only come from a new request at
		// Lugo's position; reusing Madrid's reply would give 2.
		server.stations.get(0).forecast.add(new WeatherServer.Step(System.currentTimeMillis() / 1000 + 600, 10.5, 1015, 82, "light rain", "10d"));
		AtomicReference<Object[]> madrid = new AtomicReference<>();
		new ForecastWeatherController().getForecast(40.40, -3.60, (fw, error) -> madrid.set(new Object[]{fw, error}));
		assertEquals(2, ((ForecastWeather) await(madrid)[0]).getList().size());

		AtomicReference<Object[]> lugo = new AtomicReference<>();
		new ForecastWeatherController().getForecast(43.01, -7.56, (fw, error) -> lugo.set(new Object[]{fw, error}));
		ForecastWeather fw = (ForecastWeather) await(lugo)[0];
		assertEquals(1, fw.getList().size());
		assertEquals("light rain", fw.getList().get(0).weather.get(0).description);
	}

	@Test
	public void anHttpErrorGivesTheServiceMessage() throws Exception {
		AtomicReference<Object[]> current = new AtomicReference<>();
		// Latitude 95 is outside the ±90 range, so the stub answers with an HTTP error, and its
		// message has to reach the callback's error text.
		new CurrentWeatherController().getCurrent(95.0, 0.0, (cw, error) -> current.set(new Object[]{cw, error}));
		assertNull(await(current)[0]);
		assertTrue(String.valueOf(current.get()[1]), String.valueOf(current.get()[1]).contains("wrong latitude"));

		// nothing listening: the connection error's text
		PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "openweathermap", "http://127.0.0.1:1/data/2.5/").commit();
		AtomicReference<Object[]> down = new AtomicReference<>();
		new CurrentWeatherController().getCurrent(40.0, -3.0, (cw, error) -> down.set(new Object[]{cw, error}));
		assertNull(await(down)[0]);
		assertTrue(String.valueOf(down.get()[1]).length() > 0);
	}
}
