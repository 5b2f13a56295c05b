/*
 * Holds one process-wide set of public, mutable settings plus a debug logger. The single instance
 * is built when the class loads and is handed out by getInstance, so every caller reads and writes
 * the same fields. Fields without an initializer start at the Java defaults (false, 0, 0.0 or
 * null), while the block near the end gives explicit starting values. log writes its text to the
 * Android system log at debug level under a fixed tag, and it does not consult the static query
 * flag itself.
 */
package unnamed;

import android.content.res.ColorStateList;

/**
 * Has no declared constructor, so the default public one exists and other code could still create
 * separate instances apart from the shared one.
 */
public class WidgetStyle {
	/** True while the NMEA connection trace is on: connections and sentences go to the system log. */
	public static boolean query;
	/**
	 * Created eagerly during class initialization, so getInstance never returns null and needs no
	 * lazy check.
	 */
	private static final WidgetStyle TRACE = new WidgetStyle();

	/**
	 * Returns the same object on every call, so a value set through one caller's reference is seen
	 * by all others.
	 */
	public static WidgetStyle getInstance() {
		return TRACE;
	}

	/**
	 * Sends the message at debug priority with the tag "nmea"; the message is passed through
	 * unchanged.
	 */
	public void log(String message) {
		android.util.Log.d("nmea", message);
	}

	/**
	 * From here on, each field lacking an initializer starts as false, 0, 0.0F, 0L or null until
	 * some caller assigns it.
	 */
	public boolean flag1;
	public boolean flag2;
	public String text1;
	public boolean flag3;
	public boolean flag4;
	public int number1;
	public boolean flag5;
	public boolean flag6;
	public boolean flag7;
	public String text2;
	public boolean flag8;
	public boolean flag9;
	public int number2;
	public boolean flag10;
	public boolean flag11;
	public long longValue1;
	public String text3;
	/**
	 * Array references start null; a caller must assign an array before reading its length or
	 * elements.
	 */
	public int[] intArray1;
	public boolean flag12;
	public int number3;
	public boolean flag13;
	public boolean flag14;
	public String text4;
	public int[] intArray2;
	public boolean flag15;
	public int number4;
	public boolean flag16;
	public boolean flag17;
	public String text5;
	public boolean flag18;
	public boolean flag19;
	public int number5;
	public boolean flag20;
	public String text6;
	public String text7;
	public boolean flag21;
	public float floatValue1;
	public int number6;
	public boolean flag22;
	public String text8;
	public String text9;
	public boolean flag23;
	public boolean flag24;
	public int number7;
	public boolean flag25;
	public String text10;
	public String text11;
	public int number8;
	public int number9;
	public boolean flag26;
	public String text12;
	public String text13;
	public int number10;
	/**
	 * Starts null like the other object-typed fields, so code reading it must handle the
	 * unassigned case.
	 */
	public ColorStateList colors1;
	public boolean flag27;
	public String text14;
	public String text15;
	public int number11;
	public boolean flag28;
	public ColorStateList colors2;
	public boolean flag29;
	public String text16;
	public String text17;
	public int number12;
	public boolean flag30;
	public int number13;
	public int number14;
	public String text18;
	public int number15;
	public int number16;
	public boolean flag31;
	public boolean flag32;
	public int number17;
	public String text19;
	public int number18;
	public int number19;
	public boolean flag33;
	public boolean flag34;
	public int number20;
	public String text20;
	public ZoneTrend zoneTrend1;
	public float floatValue2;
	public String text21;
	public boolean flag35;
	public int number21;
	public String text22;
	public ZoneTrend zoneTrend2;
	public float floatValue3;
	public String text23;
	public boolean flag36;
	public int number22;
	public String text24;
	public ZoneTrend zoneTrend3;
	public float floatValue4;
	public String text25;
	public int number23;
	public String text26;
	public float floatValue5;
	public String text27;
	public boolean flag37;
	public int number24;
	public boolean flag38;
	public float floatValue6;
	public String text28;
	public boolean flag39;
	public boolean flag40;
	public boolean flag41;
	public boolean flag42;
	public String text29;
	public boolean flag43;
	public String text30;
	public String text31;
	public boolean flag44;
	public boolean flag45;
	public boolean flag46;
	public boolean flag47;
	public int number25;
	public boolean flag48;
	public boolean flag49;
	public String text32;
	public int number26;
	public int number27;
	public boolean flag50;
	public boolean flag51;
	public boolean flag52;
	public String text33;
	public boolean flag53;
	public boolean flag54;
	public boolean flag55;
	public String text34;
	public boolean flag56;
	public boolean flag57;
	public boolean flag58;
	public boolean flag59;
	public String text35;
	public boolean flag60;
	public boolean flag61;
	public boolean flag62;
	public boolean flag63;
	public float floatValue7;
	public boolean flag64;
	public boolean flag65;
	public boolean flag66;
	public boolean flag67;
	public boolean flag68;
	public int number28;
	public float floatValue8;
	public boolean flag69;
	public boolean flag70;
	public boolean flag71;
	public boolean flag72;
	public boolean flag73;
	public float floatValue9;
	public boolean flag74;
	public boolean flag75;
	public String text36;
	public boolean flag76;
	public double doubleValue1;
	public String text37;
	public boolean flag77;
	public boolean flag78;
	public boolean flag79;
	public String text38;
	public boolean flag80;
	public double doubleValue2;
	public boolean flag81;
	public boolean flag82;
	public boolean flag83;
	public boolean flag84;
	/**
	 * Object reference with no initializer, so it stays null until assigned.
	 */
	public StyleElement styleElement;
	public int number29;
	public boolean flag85;
	public boolean flag86;
	public boolean flag87;
	public boolean flag88;
	public float floatValue10;
	public boolean flag89;
	public boolean flag90;
	public boolean flag91;
	public boolean flag92;
	public boolean flag93;
	public int number30;
	public float floatValue11;
	public boolean flag94;
	public long longValue2;
	public int number31;
	public boolean flag95;
	public boolean flag96;
	public boolean flag97;
	public float floatValue12;
	public boolean flag98;
	public boolean flag99;
	public int number32;
	public boolean flag100;
	public int number33;
	public int number34;
	public boolean flag101;
	public boolean flag102;
	public boolean flag103;
	public boolean flag104;
	public boolean flag105;
	public double doubleValue3;
	public int number35;
	public boolean flag106;
	public boolean flag107;
	public boolean flag108;
	public boolean flag109;
	public boolean flag110;
	public double doubleValue4;
	public boolean flag111;
	public boolean flag112;
	public int number36;
	public boolean flag113;
	public String text39;
	public boolean flag114;
	public double doubleValue5;
	public boolean flag115;
	public boolean flag116;
	public boolean flag117;
	public String text40;
	public boolean flag118;
	public boolean flag119;
	public boolean flag120;
	public boolean flag121;
	public String text41;
	public boolean flag122;
	public int number37;
	public boolean flag123;
	public boolean flag124;
	public boolean flag125;
	public boolean flag126;
	public String text42;
	public int number38;
	public boolean flag127;
	public boolean flag128;
	public boolean flag129;
	public boolean flag130;
	public boolean flag131;
	public int number39;
	public boolean flag132;
	public boolean flag133;
	public String text43;
	public boolean flag134;
	public boolean flag135;
	public boolean flag136;
	public boolean flag137;
	public boolean flag138;
	public String text44;
	public String text45;
	public boolean flag139;
	public boolean flag140;
	public boolean flag141;
	public boolean flag142;
	public boolean flag143;
	public boolean flag144;
	public int number40;
	public boolean flag145;
	public boolean flag146;
	public boolean flag147;
	public boolean flag148;
	public double doubleValue6;
	public boolean flag149;
	public int number41;
	public boolean flag150;
	public boolean flag151;
	public String text46;
	public String text47;
	public boolean flag152;
	public int number42;
	public boolean flag153;
	public boolean flag154;
	public String text48;
	public boolean flag155;
	public String text49;
	public float floatValue13;
	public int number43;
	public int number44;
	public String text50;
	public String text51;
	public boolean flag156;
	public String text52;
	public boolean flag157;
	public boolean flag158;
	public boolean flag159;
	public boolean flag160;
	public boolean flag161;
	public boolean flag162;
	public String text53;
	public int number45;
	public boolean flag163;
	public boolean flag164;
	public boolean flag165;
	public boolean flag166;
	public String text54;
	public int number46;
	public float floatValue14;
	public boolean flag167;
	public String text55;
	public boolean flag168;
	public String text56;
	public int number47;
	public boolean flag169;
	public float floatValue15;
	public boolean flag170;

	/**
	 * Unlike the fields above, this one starts true instead of the default false.
	 */
	public boolean flag171 = true;
	public int number48 = 1024;
	/**
	 * Defaults to a full stop as the decimal separator character.
	 */
	public char decimalSeparator = '.';

	/**
	 * Final and initialized to true, so it cannot be reassigned and always reads true.
	 */
	public final boolean flag172 = true;

	/**
	 * These eight factors and scale1 start at 1.0 rather than 0.0, so each holds a nonzero value
	 * before anything assigns it.
	 */
	public double factor1 = 1.0;
	public double factor2 = 1.0;
	public double factor3 = 1.0;
	public double factor4 = 1.0;
	public double factor5 = 1.0;
	public double factor6 = 1.0;
	public double factor7 = 1.0;
	public double factor8 = 1.0;
	public float scale1 = 1.0F;
	public float floatValue16 = 0.0F;

	/**
	 * The reference is final, but the array has three slots that all start null and can each be
	 * replaced; its length stays fixed at 3.
	 */
	public final DashboardItems.DashboardItem[] dashboardItems = new DashboardItems.DashboardItem[3];

	/**
	 * Starts at -1 instead of 0, so a reader can tell this value apart from an assigned 0 or any
	 * other non-negative number.
	 */
	public int number49 = -1;
	public int number50 = -1;
	public int number51 = -1;
	public int number52 = -1;

	public float scale2 = 1.0F;
	public int number53 = 10;
	/**
	 * Starts at 12000, while number53 starts at 10 and number55 at 1000.
	 */
	public int number54 = 12000;
	public boolean flag173 = true;
	public int number55 = 1000;
	/**
	 * Starts at the largest int, 2147483647; adding even 1 to it in int arithmetic wraps to
	 * -2147483648.
	 */
	public int number56 = Integer.MAX_VALUE;
	public boolean flag174 = true;
	public boolean flag175 = true;
	public boolean flag176 = true;
	/**
	 * The only explicitly initialized boolean here set to false, which is the same value Java
	 * would give it anyway.
	 */
	public boolean flag177 = false;
	/**
	 * Stored as text, not as a number, so code that needs the value 30 must parse it first.
	 */
	public String text57 = "30";
	public boolean flag178 = true;
	public boolean flag179 = true;
	/**
	 * Starts as an empty string rather than null, so calls such as length() return 0 instead of
	 * throwing.
	 */
	public String text58 = "";
	/**
	 * Starts at 25.0 as a double.
	 */
	public double doubleValue7 = 25.0;
	public boolean flag180 = true;
	/**
	 * Starts at 1 rather than the int default of 0.
	 */
	public int number57 = 1;
	public boolean flag181 = true;
}
