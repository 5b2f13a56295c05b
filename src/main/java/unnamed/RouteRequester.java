/*
 * Requests a route through RouteFinder and turns the result into a Track with turn markers. Both
 * provider entry points go through startRouting, which holds the Handler or RouteCallback only
 * weakly and passes a callback to RouteFinder. The result reaches deliverResult, which either
 * posts a message to the handler or runs the callback via runOnMainThread. cancel sets a volatile
 * flag that deliverResult checks, so results arriving after it are dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteRequester implements RouteProvider
{
	/**
	 * Volatile so a cancel from one thread is seen by the thread delivering the result; it is
	 * never reset, so a cancelled instance delivers nothing more.
	 */
	public volatile boolean cancelled = false;

	public static void notifyListener(RouteCallback callback, Track route, String message)
	{
        callback.onResult(route, message, 0);
	}

    @Override
    public void routeWithHandler(List points, Handler handler, boolean avoidHighways, int travelMode, int timeSensitivity, double maxWalkingDistance, double maxWalkingTime, String ... extras)
    {
        startRouting(points, handler, null, extras);
    }

    @Override
    public void routeWithCallback(List points, RouteCallback listener, boolean avoidHighways, int travelMode, int timeSensitivity, double maxWalkingDistance, double maxWalkingTime, String... extras)
    {
        startRouting(points, null, listener, extras);
    }

    @Override
    public void cancel()
    {
        cancelled = true;
    }

	public final void deliverResult(WeakReference<Handler> handlerRef, WeakReference<RouteCallback> listenerRef, RouteFinder.RouteResult routeResult, int errType, String sErrMsg)
	{
		if (cancelled)
			return;
		if (handlerRef != null)
		{
			Handler handler = handlerRef.get();
			if (handler == null) return;
			// The message carries errType in arg1 and, in obj, either the converted Track or an
			// error string.
			Message msg = handler.obtainMessage(6749);
			msg.arg1 = errType;

			if (routeResult != null)
			{
				msg.obj = convertRoute(routeResult, true);
			}
			else
			{
				// Without a route, the given error text is used, falling back to a localized
				// resource string.
				msg.obj = sErrMsg != null ? sErrMsg : Aplicacion.instance.getString(R.string.err_mapquest);
			}
			// Checked again because a cancel may arrive while the route is being converted above.
			if (cancelled)
				return;
			handler.sendMessage(msg);
		}
		else if (listenerRef != null)
		{
			RouteCallback listener = listenerRef.get();
			// A collected handler or listener means nobody holds it anymore, so the result is
			// silently dropped.
			if (listener == null) return;

			Track r = null;
			if (routeResult != null)
				r = convertRoute(routeResult, false);
			final String newsErrMsg = sErrMsg;
			final Track newr = r;
			// The listener gets both the track and any error text, invoked through runOnMainThread
			// with a third argument of 0.
			Aplicacion.instance.runOnMainThread(() -> notifyListener(listener, newr, newsErrMsg));
		}
	}

	public final void startRouting(List points, Handler handler, RouteCallback listener, String ... extras)
    {
		final WeakReference<Handler> handlerRef = handler == null ? null : new WeakReference<>(handler);
		// Only weak references are kept so a pending route does not keep the caller's handler or
		// listener alive.
		final WeakReference<RouteCallback> listenerRef = listener != null ? new WeakReference<>(listener) : null;
		RouteFinder.ResultListener rc = (routeResult, errType, sErrMsg) -> deliverResult(handlerRef, listenerRef, routeResult, errType, sErrMsg);
        RouteFinder rf = new RouteFinder();
        // extras must hold at least two entries; the first two go to requestRoute, and fewer throw
        // ArrayIndexOutOfBoundsException.
        rf.requestRoute(points, extras[0], extras[1], rc);
    }

	public final Track convertRoute(RouteFinder.RouteResult i_routeJson, boolean bPri)
	{
		Track route = new Track();
		RouteFinder.RouteResult routeJson = i_routeJson;
		route.length = routeJson.distance;
		long fullTime = routeJson.totalTime;
		// Negative total times are clamped to 0.
		if (fullTime <= 0)
			fullTime = 0;
		// construir los puntos para reconstruir la ruta
		int num = routeJson.points.size();
		ArrayList<TrackPoint> trackPoints = new ArrayList<>();
		TrackPoint pantLocation = null;
		for (int i = 0; i < num; i++)
		{
			RouteFinder.RouteResult.RoutePoint rp = routeJson.points.get(i);
			// Each point is linked to the one built before it, and every point gets time 0.
			pantLocation = new TrackPoint(rp.longitude, rp.latitude, rp.elevation, 0L, pantLocation);
			trackPoints.add(pantLocation);
		}
		// se crea el primer segmento
		route.getCurrentSegment().length = routeJson.distance;
		route.getCurrentSegment().setPoints(trackPoints);

		// incluir los waypoints de cambio de ruta
		num = routeJson.maneuvers.size();
		for (int i = 0; i < num; i++)
		{
			RouteFinder.RouteResult.Maneuver m = routeJson.maneuvers.get(i);
			// Maneuver types without a case, and type 6 with a subType outside 1 to 5, keep marker
			// type 0; for example type 5 becomes 15 and -8 becomes 1003.
			int idx = 0;
			switch (m.type)
			{
                case 0:
					idx = 1002;
					break;
				case 1:
					idx = 1016;
					break;
                case 2:
                    idx = 1001;
                    break;
                case 3:
                    idx = 1018;
                    break;
				case 4:
				case 5:
                    idx = 15;
                    break;
				case 6:
					switch (m.subType)
					{
						case 1:
							idx = 1009;
							break;
						case 2:
							idx = 1010;
							break;
						case 3:
							idx = 1011;
							break;
						case 4:
							idx = 1012;
							break;
						case 5:
							idx = 1013;
							break;
					}
					break;
                case 7:
                    idx = 1014;
                    break;
				case -3:
                    idx = 1019;
                    break;
				case -7:
                    idx = 1015;
                    break;
                case -98:
				case -8:
                    idx = 1003;
                    break;
				case -1:
                    idx = 1017;
                    break;
				case 8:
                    idx = 1003;
                    break;
				case -2:
                    idx = 1000;
                    break;
			}
			Waypoint wm = new Waypoint(route, 0, 0, m.longitude, m.latitude, m.elevation, new Date(), idx, "", "", m.name);
			wm.description = m.description;
			wm.track = route;
			route.getMarkers().add(wm);
		}
		// The track is saved before totalTime, duration and group are set; with bPri, true on the
		// handler path, endpoints are added after saving.
		route.save();
		if (bPri)
			route.addTrackEndpoints();
		route.totalTime = fullTime;
		// Segment duration is the total time times 1000, so a totalTime of 90 gives 90000.
		route.getCurrentSegment().duration = fullTime * 1000L;
		route.setGroup(StringUtils2.decode("--&"));
		return route;
	}

}
