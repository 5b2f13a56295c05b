/*
 * Fills a status bar container with small icons that reflect the app's current modes. The
 * constructor sets a tint from the light or dark base color and creates one compass view that
 * lasts for the whole instance. updateIcons clears the container and rebuilds it in a fixed order
 * from the shared config, several singletons and its own arguments, then appends the compass last.
 * When BuildFlags.hideStatusIcons is set, the container is hidden and no field is set, and
 * updateIcons checks that same flag before touching them.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmapsbeta.R;

public class StatusBarIcons {
    public ViewGroup container;
    public boolean dark;
    public ColorStateList tint;
    public RotatingView compass;

    public StatusBarIcons(ViewGroup container, boolean darkMode) {
        if (BuildFlags.hideStatusIcons) {
            // 8 is View.GONE, so the bar takes no space and the fields stay null.
            container.setVisibility(8);
        } else {
            this.container = container;
            this.dark = darkMode;
            // Dark mode picks base_d and light mode base_l, and this one tint is reused by addIcon
            // and the compass.
            int colorRes = darkMode ? R.color.base_d : R.color.base_l;
            this.tint = ColorStateList.valueOf(container.getResources().getColor(colorRes));
            this.compass = new RotatingView(container.getContext());
            // The compass always uses the light drawable and gets its mode-specific look from the
            // tint.
            this.compass.setImageResource(R.drawable.status_brujula_l);
            this.compass.setId(R.id.view_compass);
            this.compass.setImageTintList(this.tint);
            this.container.addView(compass);
        }
    }

    /**
     * Adds an icon tinted with the mode color, appended after the existing children.
     */
    public final void addIcon(int iconRes) {
        AppCompatImageView icon = new AppCompatImageView(this.container.getContext());
        icon.setImageResource(iconRes);
        icon.setImageTintList(this.tint);
        this.container.addView(icon);
    }

    /**
     * Adds an icon without tint, for drawables that come in separate light and dark versions, as
     * the recording icon below does.
     */
    public final void addPlainIcon(int iconRes) {
        AppCompatImageView icon = new AppCompatImageView(this.container.getContext());
        icon.setImageResource(iconRes);
        this.container.addView(icon);
    }

    /**
     * Adds an icon with a tint given by the caller instead of the mode color.
     */
    public final void addTintedIcon(int iconRes, ColorStateList tintColors) {
        AppCompatImageView icon = new AppCompatImageView(this.container.getContext());
        icon.setImageResource(iconRes);
        icon.setImageTintList(tintColors);
        this.container.addView(icon);
    }

    public void updateIcons(boolean mapScroll, boolean compassOff, boolean grid, boolean gridUTM, boolean gridLL, boolean lock, boolean zoomSpeed) {
        if (!BuildFlags.hideStatusIcons) {
            // Removing all views also detaches the compass, which is why it is re-added at the
            // end; the order of the checks below is the order of the icons.
            this.container.removeAllViews();
            AppConfig cfg = Aplicacion.instance.config;
            // In floating mode the GPS icon always appears in the mode tint. Signal states 2 and 1
            // each add a second GPS icon with its own fixed color, and other states add none.
            if (cfg.floating) {
                addIcon(R.drawable.status_gps_l);
            }
            if (cfg.floating && cfg.gpsSignalState == 2) {
                addTintedIcon(R.drawable.status_gps_l, ColorStateList.valueOf(-16711936));
            }
            if (cfg.floating && cfg.gpsSignalState == 1) {
                addTintedIcon(R.drawable.status_gps_l, ColorStateList.valueOf(-65536));
            }
            if (cfg.subtitle) {
                addIcon(R.drawable.status_ext_gps);
            }
            if (cfg.enlarged) {
                // The dark or light recording drawable is chosen here because this icon is added
                // without tint.
                addPlainIcon(dark ? R.drawable.status_rec_d : R.drawable.status_rec_l);
            }
            if (cfg.oneMode) {
                addIcon(R.drawable.status_one);
            }
            // The track icon also shows when the current track already has points, even if
            // cfg.enlarged is false.
            if (cfg.enlarged || TrackLogger.getInstance().getCurrentTrack().hasPoints()) {
                addIcon(R.drawable.status_track_l);
            }
            if (RouteTracker.getInstance().hasRoute()) {
                addIcon(R.drawable.status_route_l);
            }
            if (OverlayLayerManager.getInstance().isLoading()) {
                addIcon(R.drawable.status_ic_capas_l);
            }
            if (cfg.directionMode) {
                addIcon(R.drawable.status_direccion_l);
            }
            if (cfg.wptNameMode) {
                addIcon(R.drawable.dash_wpt_name);
            }
            if (cfg.boxActive) {
                addIcon(R.drawable.status_box_s_l);
            }
            if (cfg.routeAlarm) {
                addIcon(R.drawable.status_alarm_route);
            }
            if (cfg.waypointAlarm) {
                addIcon(R.drawable.status_alarm_wpt);
            }
            if (cfg.sosRunning) {
                addIcon(R.drawable.status_ic_sos_l);
            }
            if (cfg.sarActive) {
                addIcon(R.drawable.status_search);
            }
            if (cfg.rtl) {
                addIcon(R.drawable.dash_heart_rate);
            }
            if (cfg.antEnabled) {
                addIcon(R.drawable.status_st_ant_l);
            }
            if (cfg.xHidden) {
                addIcon(R.drawable.status_bk);
            }
            if (cfg.temperatureSensor) {
                addIcon(R.drawable.status_temp);
            }
            if (cfg.btSensorEnabled) {
                addIcon(R.drawable.status_baro);
            }
            if (cfg.kerned) {
                addIcon(R.drawable.status_tp);
            }
            if (cfg.netActive) {
                addIcon(R.drawable.status_net);
            }
            // Any one of the four network flags shows a single shared icon.
            if (cfg.networkSend || cfg.networkReceive || cfg.networkShare || cfg.networkSync) {
                addIcon(R.drawable.status_network_s_l);
            }
            if (cfg.multiTracking) {
                addIcon(R.drawable.status_multitracking_l);
            }
            if (cfg.varioEnabled) {
                addIcon(R.drawable.status_ic_vario_l);
            }
            if (cfg.aisOn) {
                addIcon(R.drawable.status_ais);
            }
            if (cfg.aprsEnabled) {
                addIcon(R.drawable.status_aprs);
            }
            if (OverlayLayerManager.getInstance().isAreaActive()) {
                addIcon(R.drawable.status_geofence);
            }
            if (cfg.showShadowLayer) {
                addIcon(R.drawable.status_shadows2);
            }
            if (cfg.contours) {
                addIcon(R.drawable.status_contours);
            }
            if (cfg.showReliefLayer) {
                addIcon(R.drawable.status_relief);
            }
            if (cfg.showSlopeLayer) {
                addIcon(R.drawable.status_slopes);
            }
            if (cfg.showAspectLayer) {
                addIcon(R.drawable.status_aspect);
            }
            // The three grid icons come from the arguments, not the config, and can appear
            // together.
            if (grid) {
                addIcon(R.drawable.status_grid);
            }
            if (gridUTM) {
                addIcon(R.drawable.status_grid_utm);
            }
            if (gridLL) {
                addIcon(R.drawable.status_grid_ll);
            }
            if (OverlayLayerManager.getInstance().isEnabled()) {
                addIcon(R.drawable.status_oculta_over);
            }
            if (RouteTracker.getInstance().isOverlayActive()) {
                addIcon(R.drawable.status_oculta_ruta);
            }
            if (RouteTracker.getInstance().isOverlayReady()) {
                addIcon(R.drawable.status_hide_route_wpts);
            }
            if (OverlayLayerManager.getInstance().isInteractive()) {
                addIcon(R.drawable.status_hide_layer_wpts);
            }
            if (TrackLogger.getInstance().hasOverlay()) {
                addIcon(R.drawable.status_hide_track_wpts);
            }
            if (cfg.nightMode) {
                addIcon(R.drawable.status_night);
            }
            if (mapScroll) {
                addIcon(R.drawable.status_map_scroll_l);
            }
            if (lock) {
                addIcon(R.drawable.status_lock);
            }
            if (zoomSpeed) {
                addIcon(R.drawable.status_zoom_speed);
            }
            // 0 is View.VISIBLE and 8 is View.GONE, so the compass shows when compassOff is true
            // and is hidden otherwise; either way it is added back as the last child.
            this.compass.setVisibility(compassOff ? 0 : 8);
            this.container.addView(this.compass);
        }
    }
}
