/*
 * Builds a picker of waypoint types. Each call to get inflates a new scroll layout and adds one
 * button per type from the shared type list. Types whose tipo is 1 go in the first column and all
 * others in the second. Each button carries its TipoWpt as its tag, so the single click listener
 * passed in can tell which type was chosen.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa.TiposWpts.TipoWpt;

import java.util.ArrayList;

public class ViewWptTipos {
	private Context context;
	private OnClickListener ocl1;
	
	public ViewWptTipos(Context context, OnClickListener ocl1){
		this.ocl1=ocl1;
		this.context=context;
	}
	
	
	public View get(){		
		
		ScrollView llo= (ScrollView)View.inflate(context, R.layout.wpt_tipos, null);
		LinearLayout ll1= (LinearLayout)llo.findViewById(R.id.Ll_1);
		LinearLayout ll2= (LinearLayout)llo.findViewById(R.id.Ll_2);
		
		ArrayList<TipoWpt> tw=PuntoInteresMapa.tiposWpts.getTiposWpt();
		for (TipoWpt t:tw){
			if (t.tipo==1) visitaNodo(ll1, ocl1, t);
			else visitaNodo(ll2, ocl1, t);
		}
		
		return llo;
		
	}
	
	private void visitaNodo(LinearLayout ll_container, OnClickListener ocl, TipoWpt tw){

		Button tv;
        tv = new Button(context);
        tv.setTag(tw);
        tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fondo_boton_select));
        // setPadding takes raw pixels, unlike the text size below, which is given in
        // density-independent units.
        tv.setPadding(18, 18, 18, 18);
        LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setText(tw.nombre);
        tv.setTextColor(Color.WHITE);
        // Only the first icon is used, and it is shown to the right of the name. A null first
        // entry leaves the button as text only.
        Bitmap res=tw.getIcono()[0];
        if (res!=null) tv.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(res), null);
	
        tv.setOnClickListener(ocl);
        
        ll_container.addView(tv);
		
		
	}

}
