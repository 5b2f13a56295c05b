/*
 * onCreate builds a padded vertical list inside a scroll view, and loadTrack picks the track. show
 * then runs compute on each segment's points and adds the results into one Stats for the whole
 * track. addBlock turns a Stats into a heading and a text of labelled lines, converting metres and
 * m/s with the factors and units of the application config. compute and distance are static and
 * keep no state. Stats.add merges totals so that altitude extremes left as NaN by empty segments
 * do not spoil the result.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.List;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.PolylineShape;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.TrackPoint;

/**
 * Statistics of a track: the whole track, then each segment (distance, times, speeds, climbs and
 * altitudes), computed from the points. The track is the stored one given by the "track" id
 * extra, the track being recorded ("mainTrack"), or one handed over as "track_seg_stats" through
 * the application.
 */
public class ActivityStats extends MiSherlockFragmentActivity {

    /**
     * Name of the state file of a killed trip computer, which the old menu (ActivityMenuPpal)
     * reopens when it is found. This screen keeps no state, so it writes none.
     */
    public static String STATE_ = "state_tc";

    /** Speeds below this (m/s) count as stopped. */
    public static final double MOVING_SPEED = 0.5;

    /** Totals over a list of points. */
    public static class Stats {
        public double distance;
        public long duration;
        public long movingTime;
        public double maxSpeed;
        public double ascent;
        public double descent;
        /**
         * NaN means no point has been seen yet. compute and add replace it with the first real
         * value instead of comparing against it.
         */
        public double minAltitude = Double.NaN;
        public double maxAltitude = Double.NaN;
        public int points;

        /** Mean speed over the moving time, m/s. */
        public double movingSpeed() {
            // Milliseconds are turned into seconds; e.g. 1500 m over 600000 ms of moving time
            // gives 2.5 m/s. With no moving time the result is 0 instead of a division by zero.
            return movingTime > 0 ? distance / (movingTime / 1000.0) : 0;
        }

        /** Mean speed over the whole time, m/s. */
        public double averageSpeed() {
            return duration > 0 ? distance / (duration / 1000.0) : 0;
        }

        /**
         * Merges another segment's totals. Sums are added, maxSpeed takes the larger, and altitude
         * extremes skip a NaN side, so an empty segment leaves the other side's values.
         */
        public void add(Stats o) {
            distance += o.distance;
            duration += o.duration;
            movingTime += o.movingTime;
            maxSpeed = Math.max(maxSpeed, o.maxSpeed);
            ascent += o.ascent;
            descent += o.descent;
            if (!Double.isNaN(o.minAltitude)) minAltitude = Double.isNaN(minAltitude) ? o.minAltitude : Math.min(minAltitude, o.minAltitude);
            if (!Double.isNaN(o.maxAltitude)) maxAltitude = Double.isNaN(maxAltitude) ? o.maxAltitude : Math.max(maxAltitude, o.maxAltitude);
            points += o.points;
        }
    }

    /**
     * Sums the point-to-point distances; times come from points with a time (0 is none).
     * Ascent and descent add the altitude changes between consecutive points.
     */
    public static Stats compute(List points) {
        Stats s = new Stats();
        TrackPoint prev = null;
        for (Object o : points) {
            TrackPoint p = (TrackPoint) o;
            s.points++;
            double alt = p.altitude;
            s.minAltitude = Double.isNaN(s.minAltitude) ? alt : Math.min(s.minAltitude, alt);
            s.maxAltitude = Double.isNaN(s.maxAltitude) ? alt : Math.max(s.maxAltitude, alt);
            if (prev != null) {
                // Distance and climb are counted between every pair of consecutive points,
                // whatever their times.
                double d = distance(prev.lat, prev.lon, p.lat, p.lon);
                s.distance += d;
                // Ascent and descent are both kept positive; e.g. altitudes 100, 130, 110 give
                // ascent 30 and descent 20.
                double dz = alt - prev.altitude;
                if (dz > 0) s.ascent += dz;
                else s.descent -= dz;
                // Time, speed and moving time need both points timed and the time going forward. A
                // 0 time, or a repeated or earlier timestamp, adds distance but no duration.
                if (prev.time > 0 && p.time > prev.time) {
                    long dt = p.time - prev.time;
                    s.duration += dt;
                    // Speed of this step in m/s. For example, 10 m in 4000 ms gives 2.5 m/s and
                    // counts as moving because it is at least MOVING_SPEED; a 1 m step in the same
                    // time (0.25 m/s) adds to duration only.
                    double v = d / (dt / 1000.0);
                    if (v > s.maxSpeed) s.maxSpeed = v;
                    if (v >= MOVING_SPEED) s.movingTime += dt;
                }
            }
            prev = p;
        }
        return s;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula on a sphere whose radius is given in metres. min(1, ...) keeps asin's
        // argument in range when rounding pushes it just past 1 for nearly opposite points.
        double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
        double dlat = r2 - r1, dlon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels for the current screen density.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        list.setPadding(pad, pad, pad, pad);
        scroll.addView(list);
        setContentView(scroll);
        Track track = loadTrack();
        // No track came from any source, so a message is shown and the screen closes before
        // anything is drawn.
        if (track == null) {
            Aplicacion.instance.showMessage(R.string.chart_nodata, 0, 3);
            finish();
            return;
        }
        setTitle(track.getBaseName());
        show(track);
    }

    private Track loadTrack() {
        // A handed-over track wins over the intent extras and is taken out of the store. mainTrack
        // comes next, then a stored id, where -1 means none.
        Object handed = Aplicacion.instance.removeExtra("track_seg_stats");
        if (handed instanceof Track) return (Track) handed;
        if (getIntent().getBooleanExtra("mainTrack", false)) return TrackLogger.getInstance().getCurrentTrack();
        long id = getIntent().getLongExtra("track", -1L);
        return id > -1 ? TrackDbHelper.loadTrack(id, true, true, false) : null;
    }

    private void show(Track track) {
        Stats total = new Stats();
        List<PolylineShape> segments = track.getSegments();
        Stats[] per = new Stats[segments.size()];
        for (int i = 0; i < per.length; i++) {
            per[i] = compute(segments.get(i).getPoints());
            total.add(per[i]);
        }
        addBlock(track.getBaseName(), total);
        // Per-segment blocks are added only when there are two or more segments, since a single
        // one would repeat the totals. Unnamed segments are titled by their 1-based place, e.g.
        // "#3".
        if (per.length > 1) {
            for (int i = 0; i < per.length; i++) {
                String name = segments.get(i).name;
                addBlock(name != null && !name.isEmpty() ? name : "#" + (i + 1), per[i]);
            }
        }
    }

    private void addBlock(String title, Stats s) {
        AppConfig c = Aplicacion.instance.config;
        TextView head = new TextView(this);
        head.setText(title);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        list.addView(head);
        StringBuilder sb = new StringBuilder();
        // Distance is held in metres and shown multiplied by the configured factor, with two
        // decimals.
        line(sb, R.string.stats_distance, String.format(Locale.getDefault(), "%.2f %s", s.distance * c.distanceFactor, c.distanceUnit));
        line(sb, R.string.stats_duration, time(s.duration));
        line(sb, R.string.stats_moving_time, time(s.movingTime));
        line(sb, R.string.stats_avg_speed, speed(s.averageSpeed(), c));
        line(sb, R.string.stats_moving_speed, speed(s.movingSpeed(), c));
        line(sb, R.string.stats_max_speed, speed(s.maxSpeed, c));
        line(sb, R.string.stats_ascent, alt(s.ascent, c));
        line(sb, R.string.stats_descent, alt(s.descent, c));
        // Altitudes are shown only when some point was seen; an empty track leaves them NaN.
        if (!Double.isNaN(s.maxAltitude)) {
            line(sb, R.string.stats_max_alt, alt(s.maxAltitude, c));
            line(sb, R.string.stats_min_alt, alt(s.minAltitude, c));
        }
        line(sb, R.string.stats_points, String.valueOf(s.points));
        TextView body = new TextView(this);
        body.setText(sb.toString());
        list.addView(body);
    }

    private void line(StringBuilder sb, int label, String value) {
        sb.append(getString(label)).append(": ").append(value).append('\n');
    }

    private static String time(long ms) {
        // Milliseconds become h:mm:ss, dropping the remainder; e.g. 3725000 ms gives "1:02:05".
        // Hours are not wrapped, so long tracks show more than 24.
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    private static String speed(double mps, AppConfig c) {
        return String.format(Locale.getDefault(), "%.1f %s", mps * c.speedFactor, c.speedUnit);
    }

    private static String alt(double m, AppConfig c) {
        return String.format(Locale.getDefault(), "%.0f %s", m * c.altitudeFactor, c.altitudeUnit);
    }
}
