/*
 * Maps projection names to numeric codes, and builds comma-joined parameter strings for a given
 * code. The type argument picks one of two naming schemes. Type 0 uses short names, and type 1
 * uses longer names and may look at the comma-separated params to choose between codes.
 * buildCoordinateString reorders or fills in params fields for a code like those returned here, or
 * takes a zone from the first usable point in segments. Unmatched names give 0, and unlisted codes
 * give an empty string.
 */
package unnamed;

import java.util.ArrayList;

public abstract class CoordinateSystems {

    /**
     * Checks run in order and the first match wins. startsWith lets names with extra trailing text
     * match, while the France names need an exact match. A type other than 0 or 1, or a name that
     * matches nothing, returns 0.
     */
    public static int getProjectionCode(String projName, String params, int type) {
        if (type == 0) {
            if (projName.startsWith("UTM")) {
                return 2;
            }
            if (projName.startsWith("Mercator")) {
                //mercator
                return 3;
            }
            if (projName.startsWith("Swiss Grid")) {
                //swiss
                return 4;
            }
            if (projName.startsWith("Lat/Long")) {
                //latlong
                return 5;
            }
            if (projName.startsWith("(IG) Irish Grid")) {
                return 6;
            }
            if (projName.startsWith("Transversal Mercator")) {
                return 9;
            }
            if (projName.startsWith("Lambert 2SP")) {
                return 8;
            }
            if (projName.equals("France Lambert I")) {
                //lambert 1
                return 13;
            }
            if (projName.equals("France Lambert II")) {
                //lambert 2
                return 14;
            }
            if (projName.equals("France Lambert III")) {
                //lambert 3
                return 15;
            }
            if (projName.startsWith("Polyconic")) {
                return 10;
            }
        } else if (type == 1) {
            if (projName.startsWith("(UTM) Universal Transverse Mercator")) {
                return 2;
            }
            if (projName.startsWith("Mercator")) {
                //mercator
                return 3;
            }
            if (projName.startsWith("(SUI) Swiss Grid")) {
                //swiss
                return 4;
            }
            if (projName.startsWith("Latitude/Longitude")) {
                // Field 0 is not checked; non-blank fields 1 to 7 give 9, otherwise 5.
                // String.split drops trailing empty fields, so "a,b,c,d,e,f,g," yields only 7
                // elements and gives 5.
                String[] splits = params.split(",");
                if (splits.length > 7 && !splits[1].trim().isEmpty() && !splits[2].trim().isEmpty() && !splits[3].trim().isEmpty() && !splits[4].trim().isEmpty() && !splits[5].trim().isEmpty() && !splits[6].trim().isEmpty() && !splits[7].trim().isEmpty()) {
                    return 9;
                }
                return 5;
            }
            if (projName.startsWith("(IG) Irish Grid")) {
                return 6;
            }
            if (projName.startsWith("Transverse Mercator")) {
                String[] splits = params.split(",");
                // Code 7 needs at least six fields with these exact leading values. Otherwise
                // at least six fields with fields 1 to 5 non-blank give 9. If neither test
                // passes, matching continues with the later names.
                if (splits.length >= 6 && splits[1].trim().startsWith("0") && splits[2].trim().startsWith("5.38763") && splits[4].trim().startsWith("155000"))
                    return 7;
                else if (splits.length >= 6 && !splits[1].trim().isEmpty() && !splits[2].trim().isEmpty() && !splits[3].trim().isEmpty() && !splits[4].trim().isEmpty() && !splits[5].trim().isEmpty()) {
                    return 9;
                }
            }
            // A "Transverse Mercator" name that failed both tests above matches none of the later
            // prefixes and ends at 0.
            if (projName.startsWith("Lambert Conformal Conic")) {
                return 8;
            }
            if (projName.equals("(I) France Zone I")) {
                return 13;
            }
            if (projName.equals("(II) France Zone II")) {
                return 14;
            }
            if (projName.equals("(III) France Zone III")) {
                return 15;
            }
            if (projName.startsWith("Polyconic (American)")) {
                return 10;
            }
            if (projName.startsWith("(A)Lambert Azimuthual Equal Area")) {
                return 12;
            }
            if (projName.startsWith("(SG) Swedish Grid")) {
                return 17;
            }
            if (projName.startsWith("(ITA1) Italy Grid Zone 1")) {
                return 22;
            }
            if (projName.startsWith("(ITA2) Italy Grid Zone 2")) {
                return 23;
            }
            if (projName.startsWith("(VICMAP-TM) Victoria Aust.(pseudo AMG)")) {
                return 20;
            }
            if (projName.startsWith("(VICGRID) Victoria Australia")) {
                return 24;
            }
            if (projName.startsWith("(VG94) VICGRID94 Victoria Australia")) {
                return 19;
            }
            if (projName.startsWith("(BNG) British National Grid")) {
                return 18;
            }
            if (projName.startsWith("(MT0) Montana State Plane Zone 2500")) {
                return 21;
            }
            if (projName.startsWith("(NZG) New Zealand Grid")) {
                return 25;
            }
        }
        return 0;
    }

    public static String buildCoordinateString(int coordSys, String projParams, ArrayList<MapPoint> segments, int type) {
        // Any type other than 0 takes the second switch. Codes not listed in the chosen switch
        // fall through to the empty string at the end.
        if (type == 0) {
            switch (coordSys) {
                case 2:
                    try {
                        // If params[0] is blank, the case breaks and returns "" without looking at
                        // segments. The segment scan runs only when this throws, as with a null
                        // projParams or one holding only commas, since ",,".split(",") is an empty
                        // array.
                        String[] params = projParams.split(",");
                        if (!params[0].trim().isEmpty())
                            return params[0].trim();
                    } catch (Exception e) {
                        // The first non-null point decides: its stored zone when easting is set,
                        // otherwise a zone computed from its longitude. Points with both values
                        // NaN are skipped, and if none qualify the result is "".
                        for (MapPoint n : segments) {
                            if (n != null)
                                if (!Double.isNaN(n.easting))
                                    return n.zone;
                                else if (!Double.isNaN(n.longitude))
                                    return String.valueOf(GeoMath.zoneForLongitude(n.longitude));
                        }
                    }
                    break;
                case 3:
                    return "0.0";
                case 8:
                    String res2 = "";
                    // The split sits outside the try, so a null projParams throws here instead of
                    // giving "".
                    String[] params = projParams.split(",");
                    try {
                        // Reorders the fields as 2,3,0,1,4,5, so "a,b,c,d,e,f" becomes
                        // "c,d,a,b,e,f". Fewer than six fields throw, and the caught exception
                        // leaves "".
                        res2 = params[2].trim() + "," + params[3].trim() + "," + params[0].trim() + "," + params[1].trim() + "," + params[4].trim() + "," + params[5].trim();
                    } catch (Exception ignored) {
                    }
                    return res2;
                case 9:
                    String res = "";
                    params = projParams.split(",");
                    try {
                        if (!params[0].trim().isEmpty() && !params[2].trim().isEmpty() && !params[3].trim().isEmpty() && !params[4].trim().isEmpty() && !params[1].trim().isEmpty()) {
                            // With fields 0 to 4 non-blank, "a,b,c,d,e" becomes "a,b,e,c,d".
                            res = params[0].trim() + "," + params[1].trim() + "," + params[4].trim() + "," + params[2].trim() + "," + params[3].trim();
                        }
                    } catch (Exception ignored) {
                    }
                    return res;
                case 10:
                    // Returns field 0 untrimmed, unlike the other cases.
                    return projParams.split(",")[0];
            }
        } else {
            String[] values;
            switch (coordSys) {
                case 12:
                    String res = "";
                    values = projParams.split(",");
                    try {
                        if (!values[1].trim().isEmpty() && !values[2].trim().isEmpty()) {
                            // Swaps fields 1 and 2 and ignores field 0, so "x,10,20" gives
                            // "20,10".
                            res = values[2].trim() + "," + values[1].trim();
                        }
                    } catch (Exception ignored) {
                    }
                    return res;
                case 9:
                    res = "";
                    values = projParams.split(",");
                    try {
                        if (!values[1].trim().isEmpty() && !values[2].trim().isEmpty() && !values[3].trim().isEmpty() && !values[4].trim().isEmpty() && !values[5].trim().isEmpty()) {
                            // Swaps fields 1 and 2, then appends 3 to 5, so "x,a,b,c,d,e" gives
                            // "b,a,c,d,e".
                            res = values[2].trim() + "," + values[1].trim() + "," + values[3].trim() + "," + values[4].trim() + "," + values[5].trim();
                        }
                    } catch (Exception ignored) {
                    }
                    return res;
                case 8:
                    res = "";
                    values = projParams.split(",");
                    try {
                        // Only an exactly empty field is replaced; a field of spaces is kept and
                        // trimmed to empty in the output. For "n,,p,q,,,30,40", field 1 becomes
                        // 35.0, fields 4 and 5 become 0.0, and the result is
                        // "35.0,p,30,40,0.0,0.0".
                        if (values[1].equals(""))
                            values[1] = String.valueOf((Double.parseDouble(values[6].trim()) + Double.parseDouble(values[7].trim())) / 2);
                        if (values[4].equals("")) values[4] = "0.0";
                        if (values[5].equals("")) values[5] = "0.0";

                        // Needs at least eight fields. With fewer, or with an unparsable field 6
                        // or 7 when field 1 is empty, the exception leaves res as "".
                        res = values[1].trim() + "," + values[2].trim() + "," + values[6].trim() + "," + values[7].trim() + "," + values[4].trim() + "," + values[5].trim();
                    } catch (Exception ignored) {
                    }
                    return res;
                case 3:
                    return "0.0";
                case 2:
                    // Same point scan as the type 0 fallback, but here it always runs and
                    // projParams is not read.
                    for (MapPoint n : segments) {
                        if (n != null)
                            if (!Double.isNaN(n.easting))
                                return n.zone;
                            else if (!Double.isNaN(n.longitude))
                                return String.valueOf(GeoMath.zoneForLongitude(n.longitude));
                    }
                    break;
            }
        }

        return "";
    }
}
