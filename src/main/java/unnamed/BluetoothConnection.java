/*
 * Wraps one Bluetooth link behind Reader2: a serial stream run by BluetoothService, or a GATT
 * connection to a low-energy device, with progress reported to a Handler. For the serial kind, an
 * interposed handler mirrors each state change before forwarding it. For the LE kind, connectLe
 * opens the GATT link and gattCallback discovers services. It then queues client-config descriptor
 * writes, which writeNext sends one at a time, and passes each changed value to the protocol
 * listener. Failures go through lost, which closes the link and reports why.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.obdera.oruxmaps.bluetooth.BluetoothService;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A link to a Bluetooth device whose state and data go to a handler, with the codes of
 * {@link BluetoothService} (8881 state change with arg1 9990 none, 9992 connecting, 9993
 * connected; 8882 data; 8885 could not connect; 8886 connection lost). Two kinds: a serial (SPP)
 * link that reads text lines or bytes (NMEA receivers), and a Bluetooth LE link whose
 * notifications a {@link SensorProtocol.Listener} turns into messages (environment sensors).
 */
public class BluetoothConnection implements Reader2 {

    /**
     * Links now in the connected state, across all instances, kept by setState; a concurrent set
     * because GATT callbacks arrive on a Bluetooth binder thread.
     */
    private static final Set<BluetoothConnection> CONNECTED = ConcurrentHashMap.newKeySet();

    private final Context context;
    private final Handler handler;
    private final BluetoothService serial;
    private final SensorProtocol.Listener protocol;
    /**
     * The open GATT client, or null while there is no LE link; callbacks from any other client are
     * ignored.
     */
    private BluetoothGatt gatt;
    private int state = BluetoothService.STATE_NONE;
    /**
     * Client-config descriptors still to be written, sent in order by writeNext; guarded by this.
     */
    private final ArrayDeque<BluetoothGattDescriptor> pendingWrites = new ArrayDeque<>();

    /** A serial link delivering text lines (STRING) or bytes (ARRAYBYTE). */
    public BluetoothConnection(Handler handler, Reader2.DataFormat format) {
        this.context = null;
        this.protocol = null;
        // A state change updates state and CONNECTED without a second notice, then a copy of every
        // message goes to the caller's handler, since the message being dispatched cannot itself
        // be sent again.
        this.handler = new Handler(handler.getLooper(), msg -> {
            if (msg.what == BluetoothService.MESSAGE_STATE_CHANGE) setState(msg.arg1, false);
            handler.sendMessage(handler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj));
            return true;
        });
        this.serial = new BluetoothService(null, this.handler,
                format == Reader2.DataFormat.STRING ? BluetoothService.BTMsgType.STRING : BluetoothService.BTMsgType.ARRAYBYTE);
    }

    /** A Bluetooth LE link to a sensor spoken to with the given protocol. */
    public BluetoothConnection(Context context, Handler handler, SensorProtocol.Listener protocol) {
        this.context = context;
        this.handler = handler;
        this.protocol = protocol;
        this.serial = null;
    }

    /** Number of links connected now. */
    public static int getConnectedCount() {
        return CONNECTED.size();
    }

    /** Connects to the device with this address, dropping any link there was. */
    public void connect(String address) {
        if (serial != null) {
            serial.connect(address);
            return;
        }
        connectLe(address);
    }

    @Override
    public void setSource(String address) {
        connect(address);
    }

    @Override
    public synchronized int getState() {
        // The serial kind keeps its state inside BluetoothService; only the LE kind uses the state
        // field.
        return serial != null ? serial.getState() : state;
    }

    @Override
    public void stop() {
        if (serial != null) {
            serial.stop();
            setState(BluetoothService.STATE_NONE, false);
            return;
        }
        BluetoothGatt g;
        // Taking gatt and clearing it under the lock makes late callbacks of the old client fail
        // the g != gatt check, and ends any pending descriptor writes; close runs outside the
        // lock.
        synchronized (this) {
            g = gatt;
            gatt = null;
            pendingWrites.clear();
        }
        setState(BluetoothService.STATE_NONE, false);
        if (g != null) {
            try {
                g.close();
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * With tell, the caller's handler also gets a state-change message carrying newState in arg1.
     */
    private void setState(int newState, boolean tell) {
        synchronized (this) {
            state = newState;
        }
        if (newState == BluetoothService.STATE_CONNECTED) CONNECTED.add(this);
        else CONNECTED.remove(this);
        if (tell) handler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    @SuppressLint("MissingPermission")
    private void connectLe(String address) {
        stop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter or a malformed address reports could-not-connect at once, with the
        // state left at none by the stop above.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            handler.sendEmptyMessage(BluetoothService.MESSAGE_UNABLE_CONNECT);
            return;
        }
        setState(BluetoothService.STATE_CONNECTING, true);
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            BluetoothGatt g = device.connectGatt(context, false, gattCallback);
            synchronized (this) {
                gatt = g;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            setState(BluetoothService.STATE_NONE, true);
            handler.sendEmptyMessage(BluetoothService.MESSAGE_UNABLE_CONNECT);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from a client that stop or a newer connect has replaced are dropped.
            if (g != gatt) return;
            // A link-level connection is not reported yet: the state turns connected only once
            // services are discovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    g.discoverServices();
                } catch (SecurityException e) {
                    lost(true);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Never connected: could not connect; connected before: the link was lost.
                lost(getState() != BluetoothService.STATE_CONNECTED);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lost(true);
                return;
            }
            // Example: a listener asking for a measurement and the battery level, on a device
            // offering both, gets two notifications enabled and two descriptor writes queued;
            // characteristics a service lacks are skipped.
            setState(BluetoothService.STATE_CONNECTED, true);
            for (BluetoothGattService service : g.getServices()) {
                for (UUID uuid : protocol.characteristics()) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                    if (c == null) continue;
                    try {
                        g.setCharacteristicNotification(c, true);
                    } catch (SecurityException e) {
                        continue;
                    }
                    BluetoothGattDescriptor d = c.getDescriptor(SensorProtocol.CLIENT_CONFIG);
                    if (d != null) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        synchronized (BluetoothConnection.this) {
                            pendingWrites.add(d);
                        }
                    }
                }
            }
            // Starts the write chain; each onDescriptorWrite sends the next, so the queued writes
            // go out one after another.
            writeNext(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Moves on whatever the status, so one failed write does not hold back the rest.
            writeNext(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The listener decides which messages, if any, reach the handler.
            protocol.onValue(c.getUuid(), c.getValue(), handler);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) protocol.onValue(c.getUuid(), c.getValue(), handler);
        }
    };

    /** GATT takes one descriptor write at a time. */
    @SuppressLint("MissingPermission")
    private void writeNext(BluetoothGatt g) {
        BluetoothGattDescriptor d;
        synchronized (this) {
            d = pendingWrites.poll();
        }
        // An empty queue ends the chain, as does stop, which clears it.
        if (d == null) return;
        try {
            g.writeDescriptor(d);
        } catch (SecurityException ignored) {
        }
    }

    private void lost(boolean neverConnected) {
        stop();
        // stop changes the state without telling, so the none state is sent here, followed by the
        // reason code.
        handler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, BluetoothService.STATE_NONE, -1).sendToTarget();
        handler.sendEmptyMessage(neverConnected ? BluetoothService.MESSAGE_UNABLE_CONNECT : BluetoothService.MESSAGE_CONNECTION_LOST);
    }
}
