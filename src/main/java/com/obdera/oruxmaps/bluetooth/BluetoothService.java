package com.obdera.oruxmaps.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * A serial (SPP) link to a Bluetooth device, e.g. an external GPS or a heart-rate belt. Its state
 * and what it reads go to the handler: what 8881 with arg1 the new state (9990 none, 9992
 * connecting, 9993 connected), 8882 data read (STRING: one text line, ARRAYBYTE: the bytes read;
 * arg1 their length), 8884 connected to the device named in "device_name", 8885 could not
 * connect, 8886 connection lost.
 */
public class BluetoothService {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 9990;
	public static final int STATE_LISTEN = 9991;
	public static final int STATE_CONNECTING = 9992;
	public static final int STATE_CONNECTED = 9993;

	public static final int MESSAGE_STATE_CHANGE = 8881;
	public static final int MESSAGE_READ = 8882;
	public static final int MESSAGE_DEVICE_NAME = 8884;
	public static final int MESSAGE_UNABLE_CONNECT = 8885;
	public static final int MESSAGE_CONNECTION_LOST = 8886;

	public enum BTMsgType {
		STRING, ARRAYBYTE
	}

	private final Context context;
	private final Handler handler;
	private final BTMsgType msgType;
	private int state = STATE_NONE;
	private BluetoothSocket socket;
	private Thread worker;

	public BluetoothService(Context context, Handler handler, BTMsgType msgType) {
		this.context = context;
		this.handler = handler;
		this.msgType = msgType;
	}

	/** 0 Bluetooth on, 1 no Bluetooth on the device, 2 Bluetooth off. */
	public static int isBTEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return 1;
		return adapter.isEnabled() ? 0 : 2;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int newState) {
		state = newState;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	/** Connects to the device with this address, dropping any link there was. */
	public synchronized void connect(String address) {
		stop();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			handler.sendEmptyMessage(MESSAGE_UNABLE_CONNECT);
			return;
		}
		final BluetoothDevice device;
		try {
			device = adapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			handler.sendEmptyMessage(MESSAGE_UNABLE_CONNECT);
			return;
		}
		setState(STATE_CONNECTING);
		worker = new Thread(() -> run(adapter, device), "bt-link");
		worker.start();
	}

	@SuppressLint("MissingPermission")
	private void run(BluetoothAdapter adapter, BluetoothDevice device) {
		BluetoothSocket s;
		try {
			adapter.cancelDiscovery();
			s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			s.connect();
		} catch (IOException | SecurityException e) {
			synchronized (this) {
				if (worker != Thread.currentThread()) return;
				setState(STATE_NONE);
			}
			handler.sendEmptyMessage(MESSAGE_UNABLE_CONNECT);
			return;
		}
		synchronized (this) {
			if (worker != Thread.currentThread()) {
				close(s);
				return;
			}
			socket = s;
		}
		Message m = handler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle b = new Bundle();
		String name;
		try {
			name = device.getName();
		} catch (SecurityException e) {
			name = device.getAddress();
		}
		b.putString("device_name", name);
		m.setData(b);
		handler.sendMessage(m);
		setState(STATE_CONNECTED);
		try {
			InputStream in = s.getInputStream();
			if (msgType == BTMsgType.STRING) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					handler.obtainMessage(MESSAGE_READ, line.length(), -1, line).sendToTarget();
				}
			} else {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					byte[] data = new byte[n];
					System.arraycopy(buffer, 0, data, 0, n);
					handler.obtainMessage(MESSAGE_READ, n, -1, data).sendToTarget();
				}
			}
		} catch (IOException e) {
			// the link broke or was closed
		}
		synchronized (this) {
			if (worker != Thread.currentThread()) return;
			setState(STATE_NONE);
		}
		handler.sendEmptyMessage(MESSAGE_CONNECTION_LOST);
	}

	/** Drops the link. */
	public synchronized void stop() {
		state = STATE_NONE;
		if (socket != null) {
			close(socket);
			socket = null;
		}
		worker = null;
	}

	private static void close(BluetoothSocket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
