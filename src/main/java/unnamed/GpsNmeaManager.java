/*
 * Reads NMEA text from one of three sources (a TCP socket, Bluetooth or USB, chosen by config
 * flags) and turns depth, heading and wind sentences into DataRegistry fields that are published
 * on the main thread. AIS lines starting with !AIVDM are parsed and posted on the event bus. Any
 * other sentence goes to an optional NMEA parser, but only when config.basic is set. The socket
 * thread calls processSentence directly, while Bluetooth and USB are given a main-looper Handler
 * whose message 8882 carries a sentence in. The flags started, ipConnected and btConnected are
 * shared across connect, disconnect, reconnect and the handler, and a lost connection is retried
 * 20 s later only while started is true.
 */
package unnamed;

import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class GpsNmeaManager {
    /**
     * Set as soon as connectTcp has launched its thread, not once the socket connects; disconnect
     * uses it to choose what to tear down.
     */
    public boolean ipConnected;
    /**
     * Set right after a Bluetooth connect is requested; it plays the same role in disconnect as
     * ipConnected.
     */
    public boolean btConnected;
    /**
     * True between start3 and stop; it gates the sentences fed from the socket thread, the delayed
     * reconnect, and which message the handler shows when a connection is lost.
     */
    public boolean started;
    /**
     * Created lazily on the main looper by connectBluetooth or connectUsb, and never by
     * connectTcp; while it is null, showConnectionLost schedules no retry.
     */
    public Handler handler;
    /**
     * The live TCP reader thread; connectTcp cancels and replaces it, and disconnect cancels it
     * and clears it.
     */
    public ControllableThread socketThread;
    /**
     * Created once and reused by later Bluetooth connects.
     */
    public BluetoothConnection bluetoothConnection;
    public final NmeaParser sentenceParser;
    public final Aplicacion app;
    public final DataRegistry dataStore;
    public LocationListener locationListener;
    public final EventBus2 eventBus;
    /**
     * Set by setListeners and cleared by clearListeners; a parser exists only when a non-null
     * listener was supplied.
     */
    public com.github.petr_s.nmea.NMEAHandler nmeaListener;
    public com.github.petr_s.nmea.NMEAParser nmeaParser;
    /**
     * These seven fields are filled in by processSentence, get their units from updateUnits, and
     * are published through dataStore.
     */
    public final DataRegistry.DataField dbsValue;
    public final DataRegistry.DataField dbtValue;
    public final DataRegistry.DataField awsValue;
    public final DataRegistry.DataField awaValue;
    public final DataRegistry.DataField twaValue;
    public final DataRegistry.DataField twsValue;
    public final DataRegistry.DataField hdmValue;

    /**
     * Disconnects before clearing started; a retry that was already scheduled then finds started
     * false and does nothing.
     */
    public void stop() {
        this.disconnect();
        this.started = false;
    }

    /**
     * Does nothing if already started; units are refreshed before connecting so the published
     * fields carry the current config units.
     */
    public void start3() {
        if (!this.started) {
            this.updateUnits();
            this.connect();
            this.started = true;
        }
    }

    /**
     * A null nmeaListener keeps whatever parser was set earlier rather than clearing it.
     */
    public void setListeners(LocationListener locationListener, com.github.petr_s.nmea.NMEAHandler nmeaListener) {
        this.locationListener = locationListener;
        this.nmeaListener = nmeaListener;
        if (nmeaListener != null) {
            this.nmeaParser = new com.github.petr_s.nmea.NMEAParser(nmeaListener);
            this.nmeaParser.q(true);
        }
    }

    /**
     * The single instance is built when InstanceHolder is first loaded, that is, on the first call
     * here.
     */
    public static GpsNmeaManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Reads Aplicacion.instance and its broadcaster and progressNotifier, so these must be set
     * before the first getInstance call.
     */
    public GpsNmeaManager() {
        this.sentenceParser = new NmeaParser();
        this.app = Aplicacion.instance;
        this.dataStore = this.app.broadcaster;
        this.eventBus = this.app.progressNotifier;
        this.dbsValue = new DataRegistry.DataField(DataRegistry.DataKeys.DBS);
        this.dbtValue = new DataRegistry.DataField(DataRegistry.DataKeys.DBT);
        this.awsValue = new DataRegistry.DataField(DataRegistry.DataKeys.AWS);
        this.awaValue = new DataRegistry.DataField(DataRegistry.DataKeys.AWA);
        this.twaValue = new DataRegistry.DataField(DataRegistry.DataKeys.TWA);
        this.twsValue = new DataRegistry.DataField(DataRegistry.DataKeys.TWS);
        this.hdmValue = new DataRegistry.DataField(DataRegistry.DataKeys.HDM);
    }

    /**
     * These static bridges let the anonymous Handler and the socket thread reach this manager's
     * members.
     */
    public static Aplicacion getApp(GpsNmeaManager manager) {
        return manager.app;
    }

    public static boolean isStarted(GpsNmeaManager manager) {
        return manager.started;
    }

    public static void notifyConnectionLost(GpsNmeaManager manager) {
        manager.showConnectionLost();
    }

    public static void feedSentence(GpsNmeaManager manager, String sentence, int length) {
        manager.processSentence(sentence, length);
    }

    /**
     * Depth fields take config.zLabel, wind speeds take config.uri, and angle fields use degrees.
     */
    public final void updateUnits() {
        this.dbsValue.unit = this.dbtValue.unit = this.app.config.zLabel;
        this.awsValue.unit = this.twsValue.unit = this.app.config.uri;
        this.awaValue.unit = this.twaValue.unit = this.hdmValue.unit = "°";
    }

    /**
     * The retry itself calls reconnect, which checks started again, so a stop during the 20 000 ms
     * wait cancels the retry's effect.
     */
    public final void showConnectionLost() {
        AlertUtils.play(this.app.config.notes);
        this.app.showMessage(R.string.con_lost_plus, 1, 2);
        if (this.handler != null) {
            this.handler.postDelayed(() -> {
            this.reconnect();
        }, 20000L);
        }

    }

    /**
     * The length argument comes from the caller, and lines of 6 characters or fewer are dropped.
     * Branches are tried in order and the first match wins: the AIVDM prefix, then substring tests
     * for DBS, DBT, HDM, VWR and MWV, so for example "$SDDBT,..." takes the DBT branch. This can
     * run on the socket thread, which is why publishing is posted to the main thread.
     */
    public final void processSentence(String sentence, int length) {
        if (WidgetStyle.query) {
            WidgetStyle.getInstance().log(sentence);
        }

        if (length > 6) {
            if (sentence.startsWith("!AIVDM")) {
                // A failure to parse one AIS line is swallowed, so the stream keeps being read.
                try {
                    NmeaParser.NmeaSentence message = this.sentenceParser.parse(sentence.trim());
                    if (message != null) {
                        this.eventBus.post(new AisMessageEvent(message, false));
                    }
                } catch (Exception ignored) {
                }
            } else if (sentence.contains("DBS,")) {
                // Each field is parsed and set only if its key is enabled in dataStore; publishing
                // then happens on the main thread.
                if (this.dataStore.isEnabled(this.dbsValue.key)) {
                    float depth = NmeaParseUtils.parseDbs(sentence.trim(), (short)1);
                    DisplayValues.setValue(this.dbsValue, depth, "%,.2f");
                    this.app.runOnMainThread(() -> {
                    this.refreshDepthSurface();
                });
                }
            } else if (sentence.contains("DBT,")) {
                if (this.dataStore.isEnabled(this.dbtValue.key)) {
                    float depth = NmeaParseUtils.parseDbt(sentence.trim(), (short)1);
                    DisplayValues.setValue(this.dbtValue, depth, "%,.2f");
                    this.app.runOnMainThread(() -> {
                    this.refreshDepthBelow();
                });
                }
            } else if (sentence.contains("HDM,")) {
                if (this.dataStore.isEnabled(this.hdmValue.key)) {
                    float heading = NmeaParseUtils.parseHdm(sentence.trim());
                    DisplayValues.setValue(this.hdmValue, heading, "%,.2f");
                    this.app.runOnMainThread(() -> {
                    this.refreshHeading();
                });
                }
            } else if (sentence.contains("VWR,")) {
                WindReading reading = NmeaParseUtils.parseVwr(sentence);
                // Angle and speed are written together when either of the apparent-wind keys is
                // enabled.
                if (reading != null && (this.dataStore.isEnabled(this.awaValue.key) || this.dataStore.isEnabled(this.awsValue.key))) {
                    // Zero-padded to three digits, so an angle of 45 becomes "045".
                    this.awaValue.value = String.format(Aplicacion.systemLocale, "%03d", reading.angle);
                    // knots to m/s
                    double speed = this.app.config.nestedStyle.convert(reading.speed * 0.51444444444D);
                    // The integer part goes to value and the remainder to fraction. For a speed of
                    // 12.5, value is "12" and fraction is ".50" (0.5 × 100), or ":30" (0.5 × 60)
                    // when factor() is above 10.
                    this.awsValue.value = String.valueOf((int)speed);
                    if (this.app.config.nestedStyle.factor() > 10.0D) {
                        this.awsValue.fraction = String.format(Aplicacion.systemLocale, ":%02d", (int)((speed - (double)((int)speed)) * 60.0D));
                    } else {
                        this.awsValue.fraction = String.format(Aplicacion.systemLocale, ".%02d", (int)((speed - (double)((int)speed)) * 100.0D));
                    }

                    this.app.runOnMainThread(() -> {
                    this.refreshApparentWind();
                });
                }
            } else if (sentence.contains("MWV,")) {
                WindReading reading = NmeaParseUtils.parseMwv(sentence);
                if (reading != null) {
                    // knots to m/s
                    double speed = this.app.config.nestedStyle.convert(reading.speed * 0.51444444444D);
                    // MWV readings are split by subclass: an apparent reading updates aws and awa,
                    // a true reading updates tws and twa, and any other type is ignored.
                    if (reading instanceof ApparentWindReading) {
                        if (this.dataStore.isEnabled(this.awaValue.key) || this.dataStore.isEnabled(this.awsValue.key)) {
                            this.awsValue.value = String.valueOf((int)speed);
                            if (this.app.config.nestedStyle.factor() > 10.0D) {
                                this.awsValue.fraction = String.format(Aplicacion.systemLocale, ":%02d", (int)((speed - (double)((int)speed)) * 60.0D));
                            } else {
                                this.awsValue.fraction = String.format(Aplicacion.systemLocale, ".%02d", (int)((speed - (double)((int)speed)) * 100.0D));
                            }

                            this.awaValue.value = String.format(Aplicacion.systemLocale, "%03d", reading.angle);
                            this.app.runOnMainThread(() -> {
                            this.refreshApparentWindFromMwv();
                        });
                        }
                    } else if (reading instanceof TrueWindReading && (this.dataStore.isEnabled(this.twsValue.key) || this.dataStore.isEnabled(this.twaValue.key))) {
                        this.twsValue.value = String.valueOf((int)speed);
                        if (this.app.config.nestedStyle.factor() > 10.0D) {
                            this.twsValue.fraction = String.format(Aplicacion.systemLocale, ":%02d", (int)((speed - (double)((int)speed)) * 60.0D));
                        } else {
                            this.twsValue.fraction = String.format(Aplicacion.systemLocale, ".%02d", (int)((speed - (double)((int)speed)) * 100.0D));
                        }

                        this.twaValue.value = String.format(Aplicacion.systemLocale, "%03d", reading.angle);
                        this.app.runOnMainThread(() -> {
                        this.refreshTrueWind();
                    });
                    }
                }
            } else if (this.app.config.basic && this.nmeaParser != null) {
                this.nmeaParser.parse(sentence);
            }

        }
    }

    /**
     * config.elastic selects TCP, otherwise config.forced selects Bluetooth, otherwise USB is
     * used. USB sets neither flag, so disconnect later falls through to the USB branch.
     */
    public final void connect() {
        if (WidgetStyle.query) {
            WidgetStyle.getInstance().log("Connect..." + System.currentTimeMillis());
        }

        if (this.app.config.elastic) {
            this.connectTcp();
            this.ipConnected = true;
        } else if (this.app.config.forced) {
            this.connectBluetooth();
            this.btConnected = true;
        } else {
            this.connectUsb();
        }

    }

    /**
     * The handler must exist first because it is handed to the connection, which is created only
     * once and then connected using config.caption.
     */
    public final void connectBluetooth() {
        if (this.handler == null) {
            this.createHandler();
        }

        if (this.bluetoothConnection == null) {
            this.bluetoothConnection = new BluetoothConnection(this.handler, Reader2.DataFormat.STRING);
        }

        this.bluetoothConnection.connect(this.app.config.caption);
    }

    /**
     * Only the transport named by the flags is torn down, and with neither flag set the USB
     * manager is disconnected. Both flags are cleared afterwards.
     */
    public final void disconnect() {
        if (WidgetStyle.query) {
            WidgetStyle.getInstance().log("Disconnect... " + new Date());
        }

        if (this.ipConnected) {
            if (this.socketThread != null) {
                this.socketThread.cancel();
                this.socketThread = null;
            }
        } else if (this.btConnected) {
            if (this.bluetoothConnection != null) {
                this.bluetoothConnection.stop();
            }
        } else {
            UsbDeviceManager.getInstance().disconnect();
        }

        this.ipConnected = false;
        this.btConnected = false;
    }

    /**
     * Bound to the main looper, so every case runs on the UI thread. While started, each loss code
     * goes through showConnectionLost and so leads to a retry; when stopped, only a closed message
     * is shown.
     */
    public final void createHandler() {
        this.handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch(message.what) {
                    case 8881:
                        // Code 8881 with any arg1 other than 9993 does nothing.
                        switch(message.arg1) {
                            case 9993:
                                GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.ais_tracking, 1, 4);
                        }

                        return;
                    case 8882:
                        // obj carries the sentence text and arg1 carries its length.
                        GpsNmeaManager.feedSentence(GpsNmeaManager.this, (String)message.obj, message.arg1);
                        return;
                    case 8885:
                        if (GpsNmeaManager.isStarted(GpsNmeaManager.this)) {
                            GpsNmeaManager.notifyConnectionLost(GpsNmeaManager.this);
                        } else {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.bt_closed, 1, 3);
                        }

                        return;
                    case 8886:
                        if (GpsNmeaManager.isStarted(GpsNmeaManager.this)) {
                            GpsNmeaManager.notifyConnectionLost(GpsNmeaManager.this);
                        } else {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.bt_closed, 1, 4);
                        }

                        return;
                    case 14893875:
                        if (GpsNmeaManager.isStarted(GpsNmeaManager.this)) {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.usb_not_permission, 1, 2);
                            GpsNmeaManager.notifyConnectionLost(GpsNmeaManager.this);
                        } else {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.usb_closed, 1, 4);
                        }

                        return;
                    case 14935011:
                        if (GpsNmeaManager.isStarted(GpsNmeaManager.this)) {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.usb_con_lost_plus, 1, 2);
                            GpsNmeaManager.notifyConnectionLost(GpsNmeaManager.this);
                        } else {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.usb_closed, 1, 4);
                        }

                        return;

                    case 14935027:
                        if (GpsNmeaManager.isStarted(GpsNmeaManager.this)) {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.usb_not_found, 1, 2);
                            GpsNmeaManager.notifyConnectionLost(GpsNmeaManager.this);
                        } else {
                            GpsNmeaManager.getApp(GpsNmeaManager.this).showMessage(R.string.usb_closed, 1, 4);
                        }
                    }

                }
                };
    }

    /**
     * Any previous reader is cancelled before a new one starts, so at most one thread is held in
     * socketThread.
     */
    public final void connectTcp() {
        if (this.socketThread != null) {
            this.socketThread.cancel();
        }

        ControllableThread thread = new ControllableThread() {
            @Override
            public void run() {
                BufferedReader reader = null;
                // The socket is closed by try-with-resources and the reader in the finally block.
                try (Socket socket = new Socket()) {
                    if (WidgetStyle.query) {
                        WidgetStyle.getInstance().log("Connect, by IP: " + Aplicacion.instance.config.dialogTitle);
                    }

                    // address is "host:port"
                    String[] address = Aplicacion.instance.config.dialogTitle.split(":");
                    // The connect times out after 10 000 ms; an address with no ':' makes
                    // address[1] throw, and that is handled by the catch below like any other
                    // failure.
                    socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 10000);

                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // stopRequested is checked only between lines, so a blocked readLine keeps the
                    // thread waiting until data arrives or an error occurs.
                    while(!this.stopRequested) {
                        String line = reader.readLine();
                        if (line == null) {
                            // End of stream is turned into an exception so that a closed peer
                            // takes the same message and retry path as an error.
                            throw new EOFException();
                        }
                        // Lines read while not started are discarded.
                        if (GpsNmeaManager.isStarted(GpsNmeaManager.this) && line != null) {
                            GpsNmeaManager.feedSentence(GpsNmeaManager.this, line, line.length());
                        }
                    }

                } catch (Exception e) {
                    if (WidgetStyle.query) {
                        WidgetStyle.getInstance().log("Error, by IP: " + (e.getMessage() != null ? e.getMessage() : ""));
                    }

                    Aplicacion.instance.showMessage(R.string.error_ais, 1, 3);
                    GpsNmeaManager.notifyConnectionLost(GpsNmeaManager.this);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }

                }

            }
        };
        this.socketThread = thread;
        thread.start();
    }

    /**
     * && binds tighter than ||, so the test is elastic, or gated, or (forced with an existing
     * connection whose state is not 9993). With only gated set, connect then picks USB.
     */
    public final void reconnect() {
        if (this.started) {
            if (this.app.config.elastic || this.app.config.gated || this.app.config.forced && this.bluetoothConnection != null && this.bluetoothConnection.getState() != 9993) {
                this.connect();
            }
        }

    }

    public final void connectUsb() {
        if (this.handler == null) {
            this.createHandler();
        }

        // A failed USB connect shows not-found and then goes through the loss path, which retries
        // after 20 s while started.
        if (!UsbDeviceManager.getInstance().connect(this.handler)) {
            this.app.showMessage(R.string.usb_not_found, 1, 3);
            this.showConnectionLost();
        }
    }

    /**
     * These are posted via runOnMainThread from processSentence and publish either one field or a
     * speed and angle pair.
     */
    public final void refreshDepthSurface() {
        this.dataStore.publish(this.dbsValue);
    }

    public final void refreshDepthBelow() {
        this.dataStore.publish(this.dbtValue);
    }

    public final void refreshHeading() {
        this.dataStore.publish(this.hdmValue);
    }

    public final void refreshApparentWind() {
        this.dataStore.publishPair(this.awsValue, this.awaValue);
    }

    public final void refreshApparentWindFromMwv() {
        this.dataStore.publishPair(this.awsValue, this.awaValue);
    }

    public final void refreshTrueWind() {
        this.dataStore.publishPair(this.twsValue, this.twaValue);
    }

    public void clearListeners() {
        this.locationListener = null;
        this.nmeaListener = null;
        this.nmeaParser = null;
    }

    /**
     * Being abstract, the holder is never instantiated; it exists only to hold the singleton,
     * which is created when the class initialises.
     */
    public abstract static class InstanceHolder {
        public static final GpsNmeaManager instance = new GpsNmeaManager();

        public static GpsNmeaManager get() {
            return instance;
        }
    }
}
