/*
 * Converts between text and numeric coordinates. leeCoordenada parses degree, degree-minute or
 * degree-minute-second strings into signed decimal degrees. formatea, formateaLat and formateaLon
 * render decimal degrees in a style chosen by an integer mode, and formatea also produces grid
 * notations. toUtm and fromUtm, and the grid modes of formatea, all reuse the projection held in
 * MapaRaiz.utm and may change its zone and hemisphere.
 */
package com.obdera.oruxmaps.utilidades;

import android.location.Location;

import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.TranslatorSwissMercator;
import com.obdera.oruxmaps.geoloc.projection.GdcToUtmConverter;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.mapas.MapaRaiz;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CoordUtil  {
	private static final String	degreeSign			= "°";
	private static final String	minuteMark			= "'";
	/**
	 * These shared formats use the default locale, so their decimal separator follows the device
	 * setting; only numberFormat is fixed to English.
	 */
	public static DecimalFormat	integerFormat      = new DecimalFormat("##");
	public static DecimalFormat	twoDecimalFormat	= new DecimalFormat("##.##");
	public static DecimalFormat	fourDecimalFormat	= new DecimalFormat("##.####");
	public static DecimalFormat	threeDecimalFormat	= new DecimalFormat("##.###");
	public static DecimalFormat	fiveDecimalFormat	= new DecimalFormat("##.#####");
	public static DecimalFormat	eightDecimalFormat	= new DecimalFormat("##.########");
	public static NumberFormat	numberFormat		= NumberFormat.getInstance(Locale.ENGLISH);
	
	
	// ***** CALCULOS DE COORDENADAS
	public static double leeCoordenada(String coord) throws Exception {
		double res=0;
		boolean negativa=false;
		// Degree, minute and second marks become spaces and a decimal comma becomes a point, so
		// 40°25'30"N turns into "40 25 30 N".
		coord=coord.toUpperCase().trim().replace(CoordUtil.degreeSign.charAt(0), ' ').replace(CoordUtil.minuteMark.charAt(0), ' ').replace('"',' ').replace(',', '.');
		int len=coord.length(); 
		if (len<1) throw new Exception();		
		
		// PRIMERO EL CACHO LATIN
		if  (coord.startsWith("-")){
			negativa=true;
			coord=coord.substring(1, len).trim(); 
		} else if  (coord.startsWith("+")){
			coord=coord.substring(1, len).trim(); 
		}
		len=coord.length(); 
		// A trailing N or E keeps the sign, and S or W makes the result negative. S or W never
		// flips an already negative value back. Any other letter throws.
		char letra=coord.charAt(len-1); 
		if (Character.isLetter(letra)){
			switch (letra){
			case 'N':
				break;
			case 'E':
				break;
			case 'S':
				negativa=true;
				break;
			case 'W':
				negativa=true;
				break;
			default:
				throw new Exception();
			}
			coord=coord.substring(0, len-1).trim(); 		
		}
		
		String[] valores=coord.split("[ ]+"); 
		// One to three fields are accepted; more than three throws.
		if (valores.length==0 || valores.length>3) throw new Exception();
				
		// Each field is divided by another factor of 60: "40 25 30" gives 40 + 25/60 + 30/3600 =
		// 40.425.
		int div=1; 
		for (int i=0;i<valores.length;i++){
			res=res+Double.parseDouble(valores[i].trim())/div;
			div*=60;
		}
		if (negativa) res=-res;	
		return res;		
	}
	
	// FORMATEAR COORDENADAS
	public static String formatea(Location loc, int modo, Datum datum){
		String res=null;
		double[] latlonD=new double[2];
		double[] latlonO=new double[2];
		latlonO[0]=loc.getLatitude();
		latlonO[1]=loc.getLongitude();
		
		// Modes 0–2 format the datum-converted latlonD and mode 4 projects it. Modes 5–7 work from
		// the unconverted latlonO.
		datum.fromWGS84(latlonO, latlonD);
		double[] utmCoords = new double[2];
		utmCoords[0] = 0;
		utmCoords[1]=0;
		double lat=latlonD[0];
		double lon=latlonD[1];
		char l_lat, l_lon; 
		StringBuilder ft= new StringBuilder(35);
		// Hemisphere letters replace the sign, so the numbers formatted below are never negative.
		if (lat<0.0) {
			l_lat='S';
			lat=-lat; 
		} else {
			l_lat='N';
		}
		if (lon<0.0) {
			l_lon='W';
			lon=-lon; 
		} else {
			l_lon='E';
		}
		// Modes without a case, such as 3, return null.
		switch(modo){
		case 0:
			res=ft.append(fourDecimalFormat.format(lat)).append(degreeSign).append(l_lat).append(' ').append(fourDecimalFormat.format(lon)).append(degreeSign).append(l_lon).toString();
			break;
		case 1:
			// Degrees and decimal minutes: 40.425 splits into 40 and 0.425*60 = 25.5, printed as
			// 40°25.5'N.
			int latg=(int) lat;
			double latm=(lat-latg)*60;
			int lonSec=(int) lon;
			double lonm=(lon-lonSec)*60;
			res=ft.append(latg).append(degreeSign).append(twoDecimalFormat.format(latm)).append(minuteMark).append(l_lat).append(' ').append(lonSec).append(degreeSign).append(twoDecimalFormat.format(lonm)).append(minuteMark).append(l_lon).toString();
			break;
		case 2:
			int latgs=(int) lat;
			latm=(lat-latgs)*60;
			// Degrees and minutes are truncated, while seconds are rounded by integerFormat:
			// 40.425 prints as 40°25'30"N.
			double latsec=(latm-((int)latm))*60;	
			
			int longs=(int) lon;
			lonm=(lon-longs)*60;
			double lonsecs=(lonm-((int)lonm))*60;	
			res=ft.append(latgs).append(degreeSign).append((int)latm).append(minuteMark).append(integerFormat.format(latsec)).append('"').append(l_lat).append(' ').append(longs).append(degreeSign).append((int)lonm).append(minuteMark).append(integerFormat.format(lonsecs)).append('"').append(l_lon).toString();
			break;
		case 4:
			// Zone number, band letter, and the two projected values, each truncated to an
			// integer.
			utmCoords=toUtm(latlonD[0], latlonD[1]);
			res=ft.append((int) utmCoords[0]).append(UtmProjection.latitudeToUtmLetter(latlonO[0])).append(" ").append((int) utmCoords[1]).append(" ").append((int)utmCoords[2]).toString();
			break;
		case 5:
			utmCoords=toUtm(latlonO[0], latlonO[1]);
			res=MapaRaiz.utm.convertUTMToMGRS((int) utmCoords[0], UtmProjection.latitudeToUtmLetter(latlonO[0]), latlonO[0], utmCoords[1], utmCoords[2],0);
			break;
		case 6:
			res=MapaRaiz.utm.geospatialToOSGB(latlonO[0], latlonO[1]);
			break;
		case 7:
			utmCoords=TranslatorSwissMercator.WGS84toLV03(latlonO[0], latlonO[1], utmCoords);
			res=new StringBuilder(String.valueOf((int) utmCoords[0])).append(" ").append(String.valueOf((int) utmCoords[1])).toString();
			break;
		}
		return res;
	}
	public static String formateaLat(double lat, int modo){
		String res=null;
		StringBuilder ft= new StringBuilder(18);
		char l_lat; 
		if (lat<0.0) {
			l_lat='S';
			lat=-lat; 
		} else {
			l_lat='N';
		}
		// Uses the same mode numbers as formatea with more precision: up to eight decimals for
		// degrees, five for minutes and three for seconds. Unlisted modes return null.
		switch(modo){
		case 0:
			res=ft.append(eightDecimalFormat.format(lat)).append(degreeSign).append(l_lat).toString();
			break;
		case 1:
			int latg=(int)lat;
			double latm=(lat-latg)*60;
			res=ft.append(latg).append(degreeSign).append(fiveDecimalFormat.format(latm)).append(minuteMark).append(l_lat).toString();
			break;
		case 2:
			int latSec=(int)lat;
			latm=(lat-latSec)*60;
			double latsec=(latm-((int)latm))*60;	
			res=ft.append(latSec).append(degreeSign).append((int)latm).append(minuteMark).append(threeDecimalFormat.format(latsec)).append('"').append(l_lat).toString();
			break;
		}
		return res;
	}
	public static String formateaLon(double lon, int modo){
		String res=null;
		StringBuilder ft= new StringBuilder(18);
		char l_lon;
		if (lon<0.0) {
			l_lon='W';
			lon=-lon; 
		} else {
			l_lon='E';
		}
		// Mirrors formateaLat, using E/W letters.
		switch(modo){
		case 0:
			res=ft.append(eightDecimalFormat.format(lon)).append(degreeSign).append(l_lon).toString();
			break;
		case 1:
			int lon_i=(int)lon;
			double lonm=(lon-lon_i)*60;
			res=ft.append(lon_i).append(degreeSign).append(fiveDecimalFormat.format(lonm)).append(minuteMark).append(l_lon).toString();
			break;
		case 2:
			lon_i=(int)lon;
			lonm=(lon-lon_i)*60;
			double lonsecs=(lonm-((int)lonm))*60;	
			res=ft.append(lon_i).append(degreeSign).append((int)lonm).append(minuteMark).append(threeDecimalFormat.format(lonsecs)).append('"').append(l_lon).toString();
			break;
		}
		return res;
	}

	// COORDENADAS UTM
	public static double[] toUtm( double lat, double lon){
		double[] from = new double[2];
		int newZone = GdcToUtmConverter.recalculaZona(lon);
		UtmProjection utm = MapaRaiz.utm;
		// The shared projection is reconfigured only when the zone or hemisphere differs. The
		// change persists for every later user of MapaRaiz.utm.
		if ( utm.getZone( ) != newZone || utm.isNorth() != (((lat >= 0.0)))) {
			utm.setNorthZone(lat>=0.0, newZone);
		}
		utm.latLonToProj(lat, lon, from);
		// Returns {zone, first projected value, second projected value}, with the zone stored as a
		// double.
		double[] result=new double [3];
		result[0] = result[1] = result[2]=0;
		result[0] = GdcToUtmConverter.recalculaZona( lon) ;		
		result[1]=from[0];
		result[2]=from[1];
		return result;
	}
	public static double[] fromUtm(int zona, double x,double y, boolean norte){
		double[] res={0,0};
		UtmProjection utm = MapaRaiz.utm;
		// Like toUtm, this may switch the shared projection's zone and hemisphere. The result
		// holds the two values projToLatLon writes.
		if ( utm.getZone( ) != zona || utm.isNorth() != norte) {
			utm.setNorthZone(norte, zona);
		}
		utm.projToLatLon(x, y,res);
		return res;
	}
}
