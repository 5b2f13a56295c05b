/*
 * Shows a spinner and a "connecting" text with the sensor's name and address. It closes on a tap
 * or after a 30-second timeout posted on a main-looper handler. While open, it listens for state
 * events, and if asked to, it closes once a heart-rate logger reports STARTED. onDestroy undoes
 * both the timeout and the subscription.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.AbstractTrackController;
import unnamed.ServiceState;
import unnamed.StateEvent;

/**
 * Small dialog shown while a Bluetooth LE sensor connects. Extras: "mac" the device address,
 * "device_name" a string resource naming the sensor, "close" to close by itself once the
 * sensor's logger has started. It closes on a tap, and after 30 s at the latest.
 */
public class ActivityBluetoothSmartSearchDialog extends Activity implements StateEvent.Handler {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean closeWhenConnected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String mac = getIntent().getStringExtra("mac");
		int nameRes = getIntent().getIntExtra("device_name", 0);
		closeWhenConnected = getIntent().getBooleanExtra("close", false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// Sixteen density-independent pixels turned into pixels: at density 2.0 the padding is 32
		// px on each side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(this));
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		// A resource id of 0 means no name was passed, so that line stays empty; the address line
		// is added only when a non-empty mac was given.
		String name = nameRes != 0 ? getString(nameRes) : "";
		text.setText(getString(R.string.title_connecting) + "\n" + name + (mac != null && !mac.isEmpty() ? "\n" + mac : ""));
		layout.addView(text);
		layout.setOnClickListener(v -> finish());
		setContentView(layout);

		Aplicacion.instance.progressNotifier.subscribe(StateEvent.TOPIC, this);
		// The timeout finishes the dialog even if no matching event arrives.
		handler.postDelayed(this::finish, 30_000);
	}

	@Override
	public void onStateEvent(StateEvent event) {
		// Without the "close" extra, events are ignored and only a tap or the timeout closes the
		// dialog.
		if (!closeWhenConnected || !(event.service instanceof AbstractTrackController)) return;
		AbstractTrackController c = (AbstractTrackController) event.service;
		if (c.getLoggerType() == ServiceState.LoggerType.HEARTLOGGER && c.getState() == ServiceState.ServiceStateValue.STARTED) {
			// finish is posted to the main looper instead of being called here, so it runs on the
			// UI thread whatever thread delivers the event.
			handler.post(this::finish);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending timeout so it cannot call finish after the activity is gone, and stops
		// the notifier from holding this activity.
		handler.removeCallbacksAndMessages(null);
		Aplicacion.instance.progressNotifier.unsubscribe(StateEvent.TOPIC, this);
		super.onDestroy();
	}
}
