/*
 * Builds a list of the paired Bluetooth devices and hands back the address of the row tapped.
 * Names and addresses go into two lists filled side by side, so a row's position also picks its
 * address. With no adapter, or without the Bluetooth permission, the list stays empty and only
 * back leaves the screen.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices; the one picked is returned (RESULT_OK) with its MAC address
 * in EXTRA_DEVICE_ADDRESS. Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so leaving by back, or with nothing to pick, reports a cancel.
		setResult(Activity.RESULT_CANCELED);
		final ArrayList<String> direcciones = new ArrayList<String>();
		ArrayList<String> nombres = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			try {
				Set<BluetoothDevice> paired = adapter.getBondedDevices();
				if (paired != null)
					for (BluetoothDevice d : paired) {
						direcciones.add(d.getAddress());
						// Added at the same index as its address above, which is what lets
						// onItemClick use position directly.
						nombres.add(d.getName() + "\n" + d.getAddress());
					}
			} catch (SecurityException ignored) {
				// no Bluetooth permission: the list stays empty
			}
		}
		ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, direcciones.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		setContentView(lv);
	}
}
