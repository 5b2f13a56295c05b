/*
 * Shared number and time formatters. df2, df1 and df0 show at most two, one or no decimals.
 * formatter00, formatter000 and formatter00000 zero-pad, for example 7 becomes "07", "007" or
 * "00007". fecha_hora gives a compact yyyyMMdd_HHmm stamp.
 */
package com.obdera.oruxmaps.utilidades;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class StringUtilities {
	public static final DecimalFormat df2 = new DecimalFormat("#.##");
	public static final DecimalFormat df1 = new DecimalFormat("#.#");
	public static final DecimalFormat df0 = new DecimalFormat("#");

	public static final DecimalFormat formatter00 = new DecimalFormat("00");
	public static final DecimalFormat formatter000 = new DecimalFormat("000");	
	public static final DecimalFormat formatter00000 = new DecimalFormat("00000");
	public static final SimpleDateFormat fecha_hora	= new SimpleDateFormat("yyyyMMdd'_'HHmm");

	public static final DateFormat hora	= SimpleDateFormat.getTimeInstance();

}
