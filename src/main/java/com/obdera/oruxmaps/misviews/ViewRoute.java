/*
 * Presents the options for starting a route and reports the choices through boolean getters. The
 * options are a track action (new, continue, start GPS or nothing), a navigation mode (follow the
 * route, navigate waypoints or none) and alarm checkboxes. Listeners on the three navigation
 * buttons keep them mutually exclusive by hand. Each listener enables only the checkboxes that
 * belong to the chosen mode and clears the rest. The first constructor's flags hide the controls
 * for a missing route or missing waypoints, while the XML constructors show everything.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.obdera.oruxmapsbeta.R;

public class ViewRoute extends ScrollView{
	private CheckBox invertir, alarmaRuta, alarmaWptSeguir, alarmaWptWptNav;
	private RadioButton nuevoTrack, startgps, nada, continueTrack, noNav,
			rbSeguirRuta, rbWptNav;

	public ViewRoute(Context context, boolean hasWPts, boolean hasRoute) {
		super(context);
		init(context, hasWPts, hasRoute);
	}

	public ViewRoute(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When inflated from XML the view has no hasWPts or hasRoute flags, so both the route and
		// the waypoint options stay visible.
		init(context, true, true);
	}

	public ViewRoute(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, true, true);
	}

	private void init(Context context, boolean hasWPts, boolean hasRoute) {
		View.inflate(context, R.layout.route_starter, this);
		invertir = (CheckBox) findViewById(R.id.checkBox1);
		alarmaRuta = (CheckBox) findViewById(R.id.checkBox2);
		alarmaWptSeguir = (CheckBox) findViewById(R.id.checkBox3);
		alarmaWptWptNav = (CheckBox) findViewById(R.id.checkBox5);

		// The waypoint-navigation alarm starts disabled, and only the rbWptNav listener enables
		// it.
		alarmaWptWptNav.setEnabled(false);

		nuevoTrack = (RadioButton) findViewById(R.id.radio2);
		startgps = (RadioButton) findViewById(R.id.radio0);
		nada = (RadioButton) findViewById(R.id.radio3);
		continueTrack = (RadioButton) findViewById(R.id.radio1);
		noNav = (RadioButton) findViewById(R.id.radioButton3);
		rbSeguirRuta = (RadioButton) findViewById(R.id.radioButton1);
		rbWptNav = (RadioButton) findViewById(R.id.radioButton2);


		// Hiding a control leaves its checked state untouched, and the getters read that state
		// regardless of visibility.
		if (!hasRoute) {
			rbSeguirRuta.setVisibility(View.GONE);
			invertir.setVisibility(View.GONE);
			alarmaRuta.setVisibility(View.GONE);
			alarmaWptSeguir.setVisibility(View.GONE);
		}
		if (!hasWPts) {
			rbWptNav.setVisibility(View.GONE);
			alarmaWptWptNav.setVisibility(View.GONE);
		}

		rbSeguirRuta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking another button fires that button's listener with isChecked false.
				// Every listener ignores that case, so these cross-updates do not cascade.
				if (isChecked) {
					invertir.setEnabled(true);
					alarmaRuta.setEnabled(true);
					alarmaWptSeguir.setEnabled(true);
					alarmaWptWptNav.setEnabled(false);
					rbWptNav.setChecked(false);
					alarmaWptWptNav.setChecked(false);
					noNav.setChecked(false);
				}
			}
		});

		rbWptNav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Choosing waypoint navigation clears every route option, so isInvertir,
				// isAlarmaRuta and isAlarmaWptSeguir report false afterwards.
				if (isChecked) {
					invertir.setEnabled(false);
					alarmaRuta.setEnabled(false);
					alarmaWptSeguir.setEnabled(false);
					alarmaWptWptNav.setEnabled(true);
					rbSeguirRuta.setChecked(false);
					invertir.setChecked(false);
					alarmaRuta.setChecked(false);
					alarmaWptSeguir.setChecked(false);
					noNav.setChecked(false);
				}
			}
		});
		noNav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Choosing no navigation disables and clears all four alarm checkboxes as well as
				// the other two navigation buttons.
				if (isChecked) {
					invertir.setEnabled(false);
					alarmaRuta.setEnabled(false);
					alarmaWptSeguir.setEnabled(false);
					rbSeguirRuta.setChecked(false);
					invertir.setChecked(false);
					alarmaRuta.setChecked(false);
					alarmaWptSeguir.setChecked(false);
					alarmaWptWptNav.setEnabled(false);
					rbWptNav.setChecked(false);
					alarmaWptWptNav.setChecked(false);
				}
			}
		});
	}

	/**
	 * Each getter reads the live widget state, so the result reflects the view at the moment of
	 * the call.
	 */
	public boolean isWptNav() {
		return rbWptNav.isChecked();
	}

	public boolean isInvertir() {
		return invertir.isChecked();
	}

	public boolean isAlarmaRuta() {
		return alarmaRuta.isChecked();
	}

	public boolean isAlarmaWptSeguir() {
		return alarmaWptSeguir.isChecked();
	}

	public boolean isAlarmaWptWptNav() {
		return alarmaWptWptNav.isChecked();
	}

	public boolean isNuevoTrack() {
		return nuevoTrack.isChecked();
	}

	public boolean isContinueTrack() {
		return continueTrack.isChecked();
	}

	public boolean startGPS() {
		return startgps.isChecked();
	}

	public boolean nada() {
		return nada.isChecked();
	}

	public boolean noNav() {
		return noNav.isChecked();
	}

}
