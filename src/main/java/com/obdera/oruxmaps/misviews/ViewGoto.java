/*
 * Collects a coordinate to go to, typed either as latitude/longitude text or as UTM northing,
 * easting, zone and hemisphere, and turns it into a latitude/longitude pair on request. A radio
 * group selects the input mode. Its listener stores the choice in modo, swaps the field labels,
 * shows or hides the zone row, and rewrites any values already typed into the new mode. getLatLon
 * reads the fields according to modo, so the last chosen mode decides how the same text is parsed.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.CoordUtil;

public class ViewGoto extends ScrollView{
	private LinearLayout llo_utm;
	private EditText et_wpt_lat;
	private EditText et_wpt_lon;
	private EditText et_wpt_utm_z;
	private Spinner sp_ns;
	private TextView tv_lat;
	private TextView tv_lon;
	/**
	 * Id of the checked radio button. It stays 0 until the user changes the group, so before then
	 * calcula parses the fields as latitude/longitude text.
	 */
	private int modo;
	
	public double[] getLatLon() throws Exception{
		double[] res = calcula();
		return res;
	}
	
	/**
	 * Clears only the text; the mode, the labels and the hemisphere spinner keep their current
	 * state.
	 */
	public void reset(){
		et_wpt_lat.setText("");
		et_wpt_lon.setText("");
		et_wpt_utm_z.setText("");
	}
	public ViewGoto(Context context) {
		super(context);
		init(context);
	}

	public ViewGoto(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

	public ViewGoto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
	
	private void init(Context context){
        inflate(context,R.layout.gotopointgrad3 , this);
		llo_utm=(LinearLayout)findViewById(R.id.Ll_utmZone);
		et_wpt_lat=(EditText)findViewById(R.id.EditTextLat);
		et_wpt_lon=(EditText)findViewById(R.id.EditTextLon);
		et_wpt_utm_z=(EditText)findViewById(R.id.Et_utmZone);
		sp_ns=(Spinner)findViewById(R.id.Sp_ns);
		tv_lat=(TextView)findViewById(R.id.Tv_lat);
		tv_lon=(TextView)findViewById(R.id.Tv_lon);
		
	
		RadioGroup rg_coord =(RadioGroup)findViewById(R.id.RadioGroup01);
		rg_coord.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int modo) {
				// While UTM is selected, the latitude field holds the northing and the longitude
				// field holds the easting, which is why the labels switch.
				ViewGoto.this.modo=modo;
				if (modo!=R.id.Rb_coord_utm) {				
					llo_utm.setVisibility(View.GONE);
					tv_lat.setText(R.string.lat);
					tv_lon.setText(R.string.lon);
					
				}else{
					llo_utm.setVisibility(View.VISIBLE);
					tv_lat.setText(R.string.ynort);
					tv_lon.setText(R.string.xeast);
				}
				
			
				Editable latt;
				Editable lont;
				Editable zont;

				latt=et_wpt_lat.getText();
				lont=et_wpt_lon.getText();
				zont=et_wpt_utm_z.getText();
				// There is nothing to convert unless both fields hold text, but the labels and
				// zone row have already been switched.
				if (latt==null || latt.length()<=0 || lont==null || lont.length()<=0) return;
				// convert the values already typed to the newly selected format
				switch(modo){
				case R.id.Rb_coord_degrees:
					try{
						// Without a zone the UTM numbers cannot be converted, so they stay in the
						// fields under the degree labels.
						if (zont==null || zont.length()<=0 ) return;
						// Spinner position 0 is passed as the northern hemisphere. The result goes
						// through the current datum's toWGS84 before it is shown.
						double[] res= CoordUtil.fromUtm(Integer.parseInt(zont.toString()) , Double.parseDouble(lont.toString()), Double.parseDouble(latt.toString()),sp_ns.getSelectedItemPosition()==0);
						double[] towgs=new double[2];
						AppStatus.getInstance().datum.toWGS84(new double[]{res[0],res[1]},towgs);
						et_wpt_lat.setText(CoordUtil.formateaLat(towgs[0],0));
						et_wpt_lon.setText(CoordUtil.formateaLon(towgs[1],0));
					}catch(Exception e){
						
					}
					
					break;
				case R.id.Rb_coord_utm:
					// A parse or conversion failure is swallowed here, as in the branch above, so
					// the typed text stays in place under the new labels.
					try{
						double[] res= CoordUtil.toUtm(CoordUtil.leeCoordenada(et_wpt_lat.getText().toString()),CoordUtil.leeCoordenada(et_wpt_lon.getText().toString()));
						et_wpt_lat.setText(String.valueOf(res[2]));
						et_wpt_lon.setText(String.valueOf(res[1]));
						et_wpt_utm_z.setText(String.valueOf((int)res[0]));
						// Selects entry 0 when res[2] is positive and entry 1 otherwise. Entry 0
						// is the one that calcula's UTM branch passes as true.
						sp_ns.setSelection(res[2]>0?0:1);
					}catch(Exception e){
						
					}
					
					break;
				}
			}			
		});
	}
	
	/**
	 * Unlike the listener, this method catches nothing. An empty zone or a non-numeric UTM field
	 * makes Integer.parseInt or Double.parseDouble throw NumberFormatException, and getLatLon
	 * passes that to its caller.
	 */
	private double[] calcula() throws Exception{
		Editable latt;
		Editable lont;
		Editable zont;

		latt=et_wpt_lat.getText();
		lont=et_wpt_lon.getText();
		zont=et_wpt_utm_z.getText();
		double[] latLon;
		if (modo==R.id.Rb_coord_utm){
			double[] res= CoordUtil.fromUtm(Integer.parseInt(zont.toString()) , Double.parseDouble(lont.toString()), Double.parseDouble(latt.toString()),sp_ns.getSelectedItemPosition()==0);
			latLon=new double[2];
			AppStatus.getInstance().datum.toWGS84(new double[]{res[0],res[1]},latLon);
		} else {
			// The order is latitude then longitude, the same order the UTM branch produces.
			latLon= new double[]{CoordUtil.leeCoordenada(latt.toString()) , CoordUtil.leeCoordenada(lont.toString())};
		}
		return latLon;
	}

	
}
