package unnamed;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;

import java.nio.charset.StandardCharsets;

/**
 * NMEA receivers plugged in by USB (USB serial, CDC data interface): the first attached device
 * with a bulk input endpoint is opened and read line by line. Lines go to the handler as message
 * 8882 (obj the line, arg1 its length); 14893875 tells that the device may not be used (no
 * permission) and 14935011 that the link was lost.
 */
public class UsbDeviceManager {

    private static final UsbDeviceManager INSTANCE = new UsbDeviceManager();

    private Thread reader;
    private UsbDeviceConnection connection;
    private UsbInterface claimed;

    public static UsbDeviceManager getInstance() {
        return INSTANCE;
    }

    /** Opens the first usable device; false when there is none. */
    public synchronized boolean connect(Handler handler) {
        disconnect();
        UsbManager manager = (UsbManager) Aplicacion.instance.getSystemService(Context.USB_SERVICE);
        if (manager == null) return false;
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface itf = device.getInterface(i);
                UsbEndpoint in = null;
                for (int e = 0; e < itf.getEndpointCount(); e++) {
                    UsbEndpoint ep = itf.getEndpoint(e);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                }
                if (in == null) continue;
                if (!manager.hasPermission(device)) {
                    handler.sendEmptyMessage(14893875);
                    return true;
                }
                UsbDeviceConnection c = manager.openDevice(device);
                if (c == null) return false;
                if (!c.claimInterface(itf, true)) {
                    c.close();
                    return false;
                }
                connection = c;
                claimed = itf;
                start(handler, c, in);
                return true;
            }
        }
        return false;
    }

    private void start(Handler handler, UsbDeviceConnection c, UsbEndpoint in) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[Math.max(64, in.getMaxPacketSize())];
            StringBuilder line = new StringBuilder();
            while (!Thread.currentThread().isInterrupted()) {
                long started = SystemClock.uptimeMillis();
                int n = c.bulkTransfer(in, buffer, buffer.length, 1000);
                if (n < 0) {
                    synchronized (UsbDeviceManager.this) {
                        if (connection != c) return;
                    }
                    // A timeout fails only after about the 1000 ms it waits; a lost link fails at once.
                    if (SystemClock.uptimeMillis() - started < 500) {
                        handler.sendEmptyMessage(14935011);
                        return;
                    }
                    continue;
                }
                String s = new String(buffer, 0, n, StandardCharsets.US_ASCII);
                for (int i = 0; i < s.length(); i++) {
                    char ch = s.charAt(i);
                    if (ch == '\n' || ch == '\r') {
                        if (line.length() > 0) {
                            String l = line.toString();
                            handler.obtainMessage(8882, l.length(), 0, l).sendToTarget();
                            line.setLength(0);
                        }
                    } else {
                        line.append(ch);
                    }
                }
            }
        }, "usb-nmea");
        reader = t;
        t.start();
    }

    public synchronized void disconnect() {
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        if (connection != null) {
            if (claimed != null) connection.releaseInterface(claimed);
            connection.close();
            connection = null;
            claimed = null;
        }
    }
}
