package unnamed;

/** What a finished operation reports to its callback. */
public class CallbackResult {
}
