/*
 * Illegal-argument exception for a local instant that falls into a daylight-saving gap. Its
 * message gives the instant to the millisecond and the zone id when there is one.
 */
package unnamed;

public class IllegalInstantException extends IllegalArgumentException {

    public IllegalInstantException(String message) {
        super(message);
    }

    public IllegalInstantException(long instantLocal, String zoneId) {
        super(gapMessage(instantLocal, zoneId));
    }

    /**
     * Formats the local millis with the pattern; when zoneId is null, the parenthesised zone
     * suffix is left out.
     */
    public static String gapMessage(long instantLocal, String zoneId) {
        String localDateTime = DatePatterns.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new TimeInstant(instantLocal));
        return "Illegal instant due to time zone offset transition (daylight savings time 'gap'): " +
                localDateTime + (zoneId != null ? " (" + zoneId + ")" : "");
    }

}
