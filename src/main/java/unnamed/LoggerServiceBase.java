package unnamed;

/**
 * Base of the sensor loggers (TPMS): a track controller that also re-publishes its sensors'
 * last readings and saves its state in the background. Both hooks do nothing by default.
 */
public abstract class LoggerServiceBase extends AbstractTrackController implements LoggerService {

    public LoggerServiceBase() {
    }

    /** Publishes the last readings again, after a change of units or labels. */
    public void refreshSensors() {
    }

    /** Saves the logger's state off the main thread. */
    public void saveStateAsync() {
    }
}
