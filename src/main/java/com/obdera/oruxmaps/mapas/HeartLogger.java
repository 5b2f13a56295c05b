/*
 * Collects heart-rate samples from a chest strap and turns them into a running log, calorie
 * estimates and dashboard strings. A strap is reached either through the ANT+ manager, whose
 * callbacks read the current BPM, or through a Bluetooth service whose messages go to a private
 * Handler. That Handler picks a byte-stream parser from the connected device's name, and each
 * parser reassembles frames and extracts BPM and battery. Every accepted reading goes through
 * recibidoBPM, which throttles by a minimum interval, updates the shared HeartBeatLog, refreshes
 * the display strings, notifies the UI handler and checks the alarm limits. connect must run
 * before disconnect, since disconnect uses the ANT+ manager or Bluetooth service that connect
 * created.
 */
package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmapsbeta.R;
import com.dsi.ant.antplusdemo.AntPlusManager;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.SoundPlayer;
import com.obdera.oruxmaps.utilidades.TTSService;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;

import java.util.ArrayList;

/**
 * Process-wide singleton; it also registers itself with TrackLogger so that it is called on each
 * periodic speech tick while logging.
 */
public class HeartLogger implements Observable, TrackLogger.OnTTSTimeListener {

    public static final int MSG_HB_CONNECTED = 53330;
    public static final int MSG_HB_CONNECTION_LOST = 53331;
    public static final int MSG_HB_UNABLE_CONNECT = 53332;

    /**
     * Rebuilt on every resetPreferences, so profile changes take effect on the next connect.
     */
    private CalCalculator calCalculator;
    private boolean heartLogging;
    /**
     * Minimum milliseconds between accepted samples; readings arriving sooner are dropped, not
     * averaged.
     */
    private long mintime;
    private HeartBeatLog heartBeatLog = new HeartBeatLog();
    /**
     * Time of the last accepted sample; starting at 0 means the first reading always passes the
     * throttle.
     */
    private long lastSent;
    private long lastWarn;
    /**
     * Alarm settings read as [on flag, low limit, high limit]; the alarm fires only when element 0
     * equals 1.
     */
    private int[] maxMin = new int[]{0, 0, 250};


    private Tratador tratador;
    private Handler stateListener;

    // ant plus wrapper
    private AntPlusManager antPlusManager;
    private final AntPlusManager.Callbacks antCallBacks = new AntPlusManager.Callbacks() {
        @Override
        public void errorCallback() {
            drawError();
        }

        @Override
        public void notifyAntStateChanged() {
            drawWindow();
        }

        @Override
        public void notifyChannelStateChanged(byte channel) {
            drawChannel(channel);
        }

        @Override
        public void notifyChannelDataChanged(byte channel) {
            drawChannelData(channel);
        }

        // Only channel 0 is handled; a CLOSED or OFFLINE monitor is reported as a lost connection
        // and speech is unregistered, while a tracking monitor is read at once.
        private void drawChannel(byte channel) {
            switch (channel) {
                case 0:
                    switch (antPlusManager.getHrmState()) {
                        case CLOSED:
                        case OFFLINE:
                            if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_CONNECTION_LOST);
                            heartLogging = false;
                            activarTTS(false);
                            break;
                        case TRACKING_STATUS:
                        case TRACKING_DATA:
                            drawChannelData(channel);
                            break;
                    }

                    break;
            }
        }

        // The channel is inspected only when the ANT state check reports that channels can be
        // shown.
        private void drawWindow() {
            boolean showChannels = antPlusManager.checkAntState();
            if (showChannels) {
                drawChannel((byte) 0);
            }
        }


        // In the tracking states the manager's current BPM is logged with battery 0; ANT+ readings
        // carry no battery level here and skip the 25–225 range check that the byte parsers apply.
        private void drawChannelData(byte channel) {
            switch (channel) {
                case 0:
                    switch (antPlusManager.getHrmState()) {
                        case CLOSED:
                            break;
                        case TRACKING_STATUS:
                        case TRACKING_DATA:
                            recibidoBPM(antPlusManager.getBPM(), 0);
                        case OFFLINE:
                            break;
                    }

                    break;
            }
        }
    };

    private void drawError() {
    }


    // variables para los modulos
    private final String calUnits = " cal";
    private AppStatus status;
    private BluetoothService mBTService;
    private Handler mHandler;
    private String mConnectedDeviceName;
    /**
     * Alarm sound used by checkPulso when speech is off.
     */
    private String hrmSound = PrefManager.getAlarma("app_ringtone_hrm");
    // variables para el interface Dashboard
    final private String def = "---";
    /**
     * Display strings served to the dashboard; they stay empty until the first sample, and
     * calories start as "---".
     */
    private String bpm = "", bpmMin = "", bpmMax = "", bpmMed = "", bat = "", cal = def, calPelon = def;

    /**
     * Loads the profile settings at creation so calCalculator and mintime are set before any
     * reading arrives.
     */
    private HeartLogger() {
        super();
        status = AppStatus.getInstance();
        resetPreferences();
    }

    private static HeartLogger instance;
    /**
     * Lazily created and not synchronized, so the first call is expected from one thread.
     */
    public static HeartLogger getHeartLogger() {
        if (instance == null) instance = new HeartLogger();
        return instance;
    }

    public void setUIHandler(Handler main) {
        stateListener = main;
    }

    /**
     * Sends a refresh request to the UI handler with the given arg1; this does nothing when no
     * handler is set.
     */
    public void requestDashboardRefresh(int reacciona) {
        if (stateListener != null) {
            Message msg = stateListener.obtainMessage(268423170);
            msg.arg1 = reacciona;
            stateListener.sendMessage(msg);
        }
    }

    public HeartBeatLog getHeartBeatLog() {
        return heartBeatLog;
    }

    public void setHeartBeatLog(HeartBeatLog heartBeatLog) {
        this.heartBeatLog = heartBeatLog;
    }

    public void resetHeartBeatLog() {
        heartBeatLog = new HeartBeatLog();
    }

    public boolean isHeartLogging() {
        return heartLogging;
    }

    public String getmConnectedDeviceName() {
        return mConnectedDeviceName;
    }

    public CalCalculator getCalCalculator() {
        return calCalculator;
    }

    /**
     * The Handler is created on the calling thread's Looper on first use, so the first connect
     * must come from a thread that has one.
     */
    public void connect(String deviceAddress, Handler stateListener) {
        if (mHandler == null) startHandler();
        resetPreferences();
        // With ANT+ the connection is reported and logging starts at once; with Bluetooth these
        // happen later, when the service's state message reaches mHandler.
        if (status.antPlus) {
            if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_CONNECTED);
            heartLogging = true;
            if (status.tts) activarTTS(true);
            antPlusManager = AntPlusManager.getSingelton(AppStatus.getInstance(), null, antCallBacks);
            antPlusManager.resumeMessageProcessing();
        } else {
            if (mBTService == null)
                mBTService = new BluetoothService(status, mHandler, BluetoothService.BTMsgType.ARRAYBYTE);
            // 9993: already connected
            if (mBTService.getState() != 9993)
                mBTService.connect(deviceAddress);
        }
        // Assigned last, so the ANT+ branch reports through the parameter it was given; from here
        // on, later events go to this listener.
        this.stateListener = stateListener;
    }

    /**
     * Every numeric setting is stored as a string; a stored value that is not a number makes
     * parseDouble or parseLong throw NumberFormatException.
     */
    public void resetPreferences() {
        maxMin = PrefManager.getMinMaxHxm();
        SharedPreferences settings = PrefManager.getSettings(AppStatus.getInstance().perfilActual);
        double edad = Double.parseDouble(settings.getString("heartMonitor_edad", "0"));
        // A weight in pounds is converted to kilograms, so 154 lb becomes about 69.85 kg.
        double coefPeso = "kg".equals(settings.getString("peso_units", "kg")) ? 1 : 0.45359237;
        double peso = Double.parseDouble(settings.getString("heartMonitor_peso", "0")) * coefPeso;
        double maxPulso = Double.parseDouble(settings.getString("heartMonitor_max_pulso", "0"));
        boolean hombre = "0".equals(settings.getString("heartMonitor_sexo", "0"));
        double maxVo2 = Double.parseDouble(settings.getString("heartMonitor_vo2max", "0"));
        if (maxVo2 > 0) calCalculator = new CalCalculatorVo2(edad, peso, maxPulso, hombre, maxVo2);
        else calCalculator = new CalCalculator(edad, peso, maxPulso, hombre);
        // The interval is stored in seconds, so the default "2" gives 2000 ms between accepted
        // samples.
        mintime = 1000 * Long.parseLong(settings.getString("heartMonitor_mintime", "2"));
    }

    /**
     * Clears the listener, so events from a closing connection no longer reach the UI.
     */
    public void disconnect() {
        if (status.antPlus) {
            antPlusManager.shutDown();
        } else {
            mBTService.stop();
        }
        stateListener = null;
    }

    /**
     * Registers the singleton, which is the same object as this, as the periodic speech listener,
     * or removes it.
     */
    private void activarTTS(boolean on) {
        if (on)
            TrackLogger.getTrackLogger().addOnTTSListener(instance);
        else
            TrackLogger.getTrackLogger().removeOnTTSListener(instance);
    }

    private void startHandler() {
        // Receives the Bluetooth service's messages: state changes, raw data chunks, the device
        // name and failure notices.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // bluetooth state changed
                    case 8881:
                        switch (msg.arg1) {
                            case 9993:
                                // When the connected state arrives, the UI is told, logging starts
                                // and speech is attached if it is enabled.
                                if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_CONNECTED);
                                heartLogging = true;
                                if (status.tts) activarTTS(true);
                                break;
                            case 9990:
                            case 9991:
                                heartLogging = false;
                                break;
                            case 9992:
                                heartLogging = false;
                                break;

                        }
                        break;
                    // data read
                    case 8882:
                        byte[] readBuf = (byte[]) msg.obj;
                        // Chunks are dropped until a device name has chosen a parser, and empty
                        // reads are skipped.
                        if (tratador != null && msg.arg1 > 0) tratador.trataMensaje(readBuf, msg.arg1);
                        break;
                    // connected device name
                    case 8884:
                        // The name prefix selects the frame format, and any unrecognised name
                        // falls back to the HxM parser.
                        mConnectedDeviceName = msg.getData().getString("device_name");
                        if (mConnectedDeviceName.startsWith("ST"))
                            tratador = new TratadorST();
                        else if (mConnectedDeviceName.startsWith("Polar"))
                            tratador = new TratadorPolar();
                        else
                            tratador = new TratadorHxM();
                        break;
                    // unable to connect
                    case 8885:
                        if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_UNABLE_CONNECT);
                        heartLogging = false;
                        activarTTS(false);
                        break;
                    // connection lost
                    case 8886:
                        if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_CONNECTION_LOST);
                        heartLogging = false;
                        activarTTS(false);
                        break;
                }
            }
        };
    }


    /**
     * Example of the throttle: with mintime 2000, readings at 0, 1500 and 2100 ms are kept at 0
     * and 2100; the reading at 1500 is ignored.
     */
    private void recibidoBPM(int bpm, int bat) {
        long time = System.currentTimeMillis();
        if ((time - lastSent) >= mintime) {
            lastSent = time;
            if (bpm > heartBeatLog.maxBpm) heartBeatLog.maxBpm = bpm;
            if (bpm < heartBeatLog.minBpm) heartBeatLog.minBpm = bpm;
            int size = heartBeatLog.bpm.size();
            // Running mean over all stored samples, for example a mean of 100 over 3 samples plus
            // a new 120 gives (300 + 120) / 4 = 105.
            heartBeatLog.mediaBpm = (heartBeatLog.mediaBpm * size + bpm) / (size + 1);
            heartBeatLog.bpm.add(bpm);
            heartBeatLog.bpmTime.add(time);
            heartBeatLog.bat = bat;
            resetAllObs();
            requestDashboardRefresh(32);
            checkPulso(bpm);
        }
    }

    /**
     * Speaks or rings at most once every 12 seconds while the pulse is outside [low, high], for
     * example with limits 60 and 170 a pulse of 175 triggers the "max" phrase.
     */
    private void checkPulso(int bpm) {
        long t = System.currentTimeMillis();
        if (((t - lastWarn) > 12000) && (maxMin[0] == 1) && ((bpm > maxMin[2]) || (bpm < maxMin[1]))) {
            lastWarn = t;
            if (status.tts) {
                TTSService mTts = TTSService.getTTSService();
                String pulso;
                if (bpm > maxMin[2]) pulso = String.format(status.getString(R.string.tts_hrm_max), bpm);
                else pulso = String.format(status.getString(R.string.tts_hrm_min), bpm);
                mTts.play(pulso, 1);
            } else {
                SoundPlayer.playAlarm(hrmSound);
            }
        }
    }

    /**
     * Byte 2 holds the payload length n; payload bytes 3 to n+2 are folded into an 8-bit
     * shift-register checksum and compared with byte n+3, so the array must hold at least n+4
     * bytes.
     */
    private boolean checkSum(byte[] readBuf) {
        boolean res = false;
        if (readBuf.length >= 5) {
            int l = (readBuf[2] & 0xFF) + 3;
            byte cs = readBuf[l];
            byte crc = 0;
            byte b;

            for (int j = 3; j < l; j++) {
                b = readBuf[j];
                crc = (byte) (b ^ crc);

                // Each bit step shifts right and XORs in 0x8C when the low bit was set; masking
                // with 0xFF stops the sign from spreading on the shift.
                for (int i = 0; i < 8; i++) {
                    if ((crc & 0x01) != 0) {
                        crc = (byte) (((crc & 0xFF) >> 1) ^ 0x8C);
                    } else {
                        crc = (byte) ((crc & 0xFF) >> 1);
                    }
                }
            }
            if (crc == cs) res = true;
        }
        return res;
    }

    private interface Tratador {
        void trataMensaje(byte[] readBuf, int length);
    }

    /**
     * Accumulates chunks in a 256-byte buffer until a whole frame has arrived, then validates it
     * and reads BPM from byte 12 and battery from byte 11.
     */
    private class TratadorHxM implements Tratador {
        byte[] buff = new byte[256];
        int l, index = 0;

        @Override
        public void trataMensaje(byte[] readBuf, int length) {
            // A chunk that would reach the buffer size discards everything buffered, the new chunk
            // included.
            if (index + length >= 256)
                index = 0;
            else {
                System.arraycopy(readBuf, 0, buff, index, length);
                index = index + length;
                if (index > 3) {
                    // Total frame length is the payload length in byte 2 plus 5, for example 55
                    // gives a 60-byte frame.
                    l = (buff[2] & 0xFF) + 5;
                    if (l <= index) {
                        if ((heartBeatLog != null) && (checkSum(buff))) {
                            int bpm = buff[12] & 0xFF;
                            if ((bpm >= 25) && (bpm <= 225)) {
                                int bat = buff[11] & 0xFF;
                                recibidoBPM(bpm, bat);
                            }
                        }
                        // The buffer is cleared after each complete frame, whether it was valid or
                        // not, so any bytes that followed it are dropped.
                        index = 0;
                    }
                }
            }
        }
    }

    ;
    /**
     * Frames start with 0xFE and carry their own total length in byte 1; bytes that arrive after
     * one frame are kept for the next.
     */
    private class TratadorPolar implements Tratador {
        byte[] buff = new byte[64];
        int len, index = 0;

        @Override
        public void trataMensaje(byte[] readBuf, int length) {
            if (index + length >= 64)
                index = 0;
            else {
                System.arraycopy(readBuf, 0, buff, index, length);
                index = index + length;
                if (index > 3) {
                    // Data that does not begin with the start byte is discarded, and collection
                    // resyncs on a later chunk.
                    if ((buff[0] & 0xFF) != 0xFE) index = 0;
                    else {
                        len = buff[1] & 0xFF;
                        if (len <= index) {
                            int restoLen = index - len;
                            if ((heartBeatLog != null) && (len > 5) && ((buff[0] & 0xFF) == 0xFE)) {
                                int bpm = buff[5] & 0xFF;
                                if ((bpm >= 25) && (bpm <= 225)) {
                                    // Bits 5–6 of byte 4 give a level from 0 to 3, scaled to 0,
                                    // 33, 66 or 100 percent.
                                    int bat = ((buff[4] & 0x7F) >> 5) * 100 / 3;
                                    recibidoBPM(bpm, bat);
                                }
                            }
                            if (restoLen == 0) index = 0;
                            else {
                                // Shifts the leftover bytes of the next frame to the front of the
                                // buffer.
                                System.arraycopy(buff, len, buff, 0, restoLen);
                                index = restoLen;
                            }
                        }
                    }
                }
            }
        }
    }

    ;
    /**
     * Collects 17-byte frames that begin with 0xFA, where the heart rate is given as a beat
     * interval instead of a BPM value.
     */
    private class TratadorST implements Tratador {
        byte[] buff = new byte[64];
        int index = 0;

        @Override
        public void trataMensaje(byte[] readBuf, int length) {

            if (index + length >= 64) {
                index = 0;
            } else {

                int pos = 0;
                // At the start of a frame, bytes before the first 0xFA are skipped; with no 0xFA
                // in the chunk, nothing is copied.
                if (index == 0) {
                    pos = length;
                    for (int i = 0; i < length; i++) {
                        if (readBuf[i] == (byte) 0xfa) {
                            pos = i;
                            break;
                        }
                    }
                }
                System.arraycopy(readBuf, pos, buff, index, length - pos);
                index = index + length - pos;
                if ((heartBeatLog != null) && (index >= 17)) {
                    int b0 = buff[0] & 0xFF;
                    int b1 = buff[1] & 0xFF;
                    int b2 = buff[2] & 0xFF;
                    int b3 = buff[3] & 0xFF;
                    int b6 = buff[6] & 0xFF;
                    int b7 = buff[7] & 0xFF;
                    int b8 = buff[8] & 0xFF;
                    // The frame is accepted only when byte 1 and byte 2 sum to 255 and byte 3 is
                    // 129.
                    if ((b0 == 250) && (b1 + b2 == 255) && (b3 == 129)) {
                        // Bytes 6–8 form a 24-bit interval in seconds, for example a raw 3,264,506
                        // gives 0.8 s and 60 / 0.8 = 75 BPM.
                        double val = (65536 * b6 + 256 * b7 + b8) * 2.4506e-07;
                        if (val > 0) {
                            int ppm = (int) (60 / (val));
                            if ((ppm >= 25) && (ppm <= 225)) {

                                // For example a raw 56 gives 100 and 28 gives 50.
                                int bat = (buff[4] & 0xFF) * 100 / 56;
                                recibidoBPM(ppm, bat);
                            }
                        }
                    }
                    // Any buffer of 17 or more bytes is consumed whole, so each chunk after the
                    // start is appended until a frame can be checked.
                    index = 0;
                }
            }
        }


    }

    ;

    // Desde aqui interface Dashboard

    @Override
    public String dameValor(int propiedad) {
        // Property indices 0–5 are current, minimum, maximum, mean, battery and calories with
        // their unit; any other index gives an empty string.
        String res;
        switch (propiedad) {
            case 0:
                res = bpm;
                break;
            case 1:
                res = bpmMin;
                break;
            case 2:
                res = bpmMax;
                break;
            case 3:
                res = bpmMed;
                break;
            case 4:
                res = bat;
                break;
            case 5:
                res = cal;
                break;
            default:
                res = "";
        }
        return res;
    }

    /**
     * Same as dameValor except that calories come without the " cal" suffix.
     */
    @Override
    public String dameValorPelon(int propiedad) {
        String res;
        switch (propiedad) {
            case 0:
                res = bpm;
                break;
            case 1:
                res = bpmMin;
                break;
            case 2:
                res = bpmMax;
                break;
            case 3:
                res = bpmMed;
                break;
            case 4:
                res = bat;
                break;
            case 5:
                res = calPelon;
                break;
            default:
                res = "";
        }
        return res;
    }

    @Override
    public String dameDescr(int propiedad) {
        return "";
    }

    @Override
    public String dameUnidades(int propiedad) {
        String res;
        switch (propiedad) {
            case 0:
            case 1:
            case 2:
            case 3:
                res = "bpm";
                break;
            case 4:
                res = "%";
                break;
            case 5:
                res = "cal";
                break;
            default:
                res = "";
        }
        return res;
    }

    @Override
    public String dameValorDecimales(int propiedad) {
        return "";
    }

    /**
     * Called only after a sample has been stored, so minBpm has already left its Integer.MAX_VALUE
     * start value.
     */
    private void resetAllObs() {
        setBpm();
        setBpmMax();
        setBpmMin();
        setBpmMed();
        setBat();
        setCal();
    }

    private void setCal() {
        if (heartBeatLog.bpm.size() > 0) {
            // Elapsed time runs from the first stored sample to now, paired with the running mean
            // pulse.
            calPelon = String.valueOf((int) calCalculator.getCalorias(System.currentTimeMillis() - heartBeatLog.bpmTime.get(0), heartBeatLog.mediaBpm));
            cal = calPelon + calUnits;
        } else {
            cal = def;
            calPelon = def;
        }
    }

    private void setBpm() {
        int size = heartBeatLog.bpm.size();
        if (size > 0) bpm = "" + heartBeatLog.bpm.get(size - 1);
        else bpm = def;
    }

    private void setBpmMax() {
        bpmMax = "" + heartBeatLog.maxBpm;
    }

    private void setBpmMin() {
        bpmMin = "" + heartBeatLog.minBpm;
    }

    private void setBpmMed() {
        bpmMed = "" + (int) heartBeatLog.mediaBpm;
    }

    private void setBat() {
        bat = "" + heartBeatLog.bat;
    }

    /**
     * Speaks the current and mean pulse strings only while logging is active.
     */
    @Override
    public void onTTSTime() {
        if (heartLogging) {
            TTSService mTts = TTSService.getTTSService();
            String pulso = String.format(status.getString(R.string.tts_hrm), bpm);
            mTts.play(pulso, 1);
            pulso = String.format(status.getString(R.string.tts_hrm_avg), bpmMed);
            mTts.play(pulso, 1);

        }
    }


    // -------------------- FIN  interface Dashboard ---

    public class CalCalculator {
        /**
         * Profile values: age, weight in kilograms, maximum pulse and sex.
         */
        final double edad, peso, maxPulso;
        final boolean hombre;

        public CalCalculator(double edad, double peso, double maxPulso, boolean hombre) {
            this.edad = edad;
            this.peso = peso;
            this.maxPulso = maxPulso;
            this.hombre = hombre;
        }

        /**
         * Estimates calories over time ms from the mean pulse. For a man with pulse 150, weight 70
         * and age 30 the sum is 59.505, divided by 4.184 gives 14.222, times 60 gives 853.3 per
         * hour, and 30 minutes gives 426.
         */
        public double getCalorias(long time, float avgPulso) {
            return (hombre)
                    ? (-55.0969 + (0.6309 * avgPulso) + (0.1988 * peso) + (0.2017 * edad)) / 4.184 * 60 * time / (1000 * 60 * 60)
                    : (-20.4022 + (0.4472 * avgPulso) - (0.1263 * peso) + (0.074 * edad)) / 4.184 * 60 * time / (1000 * 60 * 60);
        }
    }

    /**
     * Chosen in resetPreferences when a positive VO2max is set, adding that value to the same
     * per-hour form.
     */
    public class CalCalculatorVo2 extends CalCalculator {
        final double maxVo2;

        public CalCalculatorVo2(double edad, double peso, double maxPulso, boolean hombre, double maxVo2) {
            super(edad, peso, maxPulso, hombre);
            this.maxVo2 = maxVo2;
        }

        @Override
        public double getCalorias(long time, float avgPulso) {
            return (hombre)
                    ? (-95.7735 + (0.634 * avgPulso) + (0.404 * maxVo2) + (0.394 * peso) + (0.271 * edad)) / 4.184 * 60 * time / (1000 * 60 * 60)
                    : (-59.3954 + (0.450 * avgPulso) + (0.380 * maxVo2) + (0.103 * peso) + (0.274 * edad)) / 4.184 * 60 * time / (1000 * 60 * 60);

        }
    }

    ;

    /**
     * Shared by the parsers, the dashboard strings and storage; bpm and bpmTime grow together, one
     * entry per accepted sample, with bpmTime in ascending order.
     */
    public static class HeartBeatLog {
        public int bat;
        public int maxBpm;
        /**
         * Starting at Integer.MAX_VALUE lets the first sample always become the minimum.
         */
        public int minBpm = Integer.MAX_VALUE;
        public float mediaBpm;
        public ArrayList<Integer> bpm = new ArrayList<Integer>();
        public ArrayList<Long> bpmTime = new ArrayList<Long>();
        public long trackId = -1;
        public int lastBpmInDB;

        /**
         * Writes this log on a new thread; exceptions are caught and discarded, so the caller gets
         * no result.
         */
        public void updateDB() {
            Thread t = new Thread() {
                public void run() {
                    try {
                        TrackDBAdapter.getTrackDBAdapter().insertHeartLog(HeartBeatLog.this);
                    } catch (Exception e) {
                    }
                }
            };
            t.start();
        }

        /**
         * Returns null when the database read throws.
         */
        public static HeartBeatLog fromDB(long trackId) {
            HeartBeatLog res = null;
            try {
                res = TrackDBAdapter.getTrackDBAdapter().getHeartLog(trackId);
            } catch (Exception e) {
            }
            return res;
        }

        /**
         * Cursor kept between calls so that lookups with rising times resume where the last one
         * stopped.
         */
        int index;

        public int mejorPulso(long time) {
            // obtiene el latido con tiempo mas cercano siempre que este a menos de 4 segundos
            int res = -1;
            // Holds the last valid position; with fewer than two samples no lookup is made and -1
            // is returned.
            int size = bpmTime.size() - 1;
            if (size <= 0) return res;
            long test = bpmTime.get(index);

            // A time before the cursor but after the first sample restarts the search from 0; a
            // time before the first sample gives -1.
            if (time < test) {
                if (time > bpmTime.get(0)) {
                    index = 0;
                    return mejorPulso(time);
                }
                return res;
            }

            int temp;
            // Advances to the last sample whose time is not after the requested time, for example
            // with times 0, 2000 and 4000 a request for 4500 stops at index 2.
            for (temp = index; temp < size; temp++) {
                if (bpmTime.get(temp + 1) > time) {
                    break;
                }
            }
            index = temp;
            // For the example above, 4500 − 4000 = 500 is under 4000, so bpm[2] is returned, while
            // a request for 9000 gives -1.
            if ((time - bpmTime.get(index)) < 4000)
                res = bpm.get(index);
            return res;
        }
    }

    ;

}
