package org.obrenix.proj4j;

import org.obrenix.proj4j.datum.EPSG_DB_Adapter;

/**
 * Stand-in for the proj4j fork's CRSFactory: EPSG names are looked up in the app's EPSG database
 * (EPSG_DB_Adapter), and the parameters are parsed by the served org.locationtech.proj4j.
 */
public class CRSFactory {

    private final org.locationtech.proj4j.CRSFactory factory = new org.locationtech.proj4j.CRSFactory();

    public CRSFactory() {
    }

    /**
     * "EPSG:code" (or a bare code) to its system; null when the code is unknown.
     */
    public CoordinateReferenceSystem createFromName(String name) {
        String code = name.contains(":") ? name.substring(name.indexOf(':') + 1).trim() : name.trim();
        String params = null;
        EPSG_DB_Adapter db = null;
        try {
            // Fails (an Error) when Proj4Context has no context yet; the served registry is used then.
            db = EPSG_DB_Adapter.getDatumDBAdapter();
            db.open();
            params = paramsOf(db.getEPSG(code));
        } catch (Throwable ignored) {
        } finally {
            if (db != null) db.close();
        }
        if (params != null && !params.isEmpty()) {
            return createFromParameters(name, params);
        }
        try {
            return new CoordinateReferenceSystem(factory.createFromName(name.contains(":") ? name : "EPSG:" + name));
        } catch (Exception e) {
            return null;
        }
    }

    public CoordinateReferenceSystem createFromParameters(String name, String params) {
        return new CoordinateReferenceSystem(factory.createFromParameters(name, params));
    }

    /** A line of the EPSG table, "<code> +proj=... <>", to its parameters. */
    private static String paramsOf(String line) {
        if (line == null) {
            return null;
        }
        String s = line.trim();
        int end = s.indexOf('>');
        if (s.startsWith("<") && end > 0) {
            s = s.substring(end + 1);
        }
        if (s.endsWith("<>")) {
            s = s.substring(0, s.length() - 2);
        }
        return s.trim();
    }
}
