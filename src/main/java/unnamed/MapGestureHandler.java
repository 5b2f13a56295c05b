/*
 * Turns touch gestures on a map view into map changes: taps and long presses go to layers from the
 * top down, single-finger drags pan the center, flings drive a Scroller that this class animates
 * by re-posting itself on its handler, pinches scale and then zoom, and two-finger twists rotate.
 * The gesture detectors call the listener methods, while handleRotation is not a detector callback
 * and is fed raw events by its caller. The shared flags scaling, rotationActive and
 * doubleTapTracking keep gestures apart: onDown clears the first two, and scroll, fling and long
 * press return early while any applicable flag is set.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import org.mapsforge.map.android.view.MapView;

/**
 * Handle all map gestures in the MapView
 */
public class MapGestureHandler extends GestureDetector.SimpleOnGestureListener implements
        ScaleGestureDetector.OnScaleGestureListener, Runnable {
	/**
	 * Natural log of 2, used to turn a scale factor into a zoom-level difference as log2(scale).
	 */
	public static final double logOfTwo = Math.log(2);
	public boolean doubleTapZoomEnabled = true;
	public final Handler handler;
	public final MapView mapView;
	public final Scroller scroller;
	public boolean doubleTapTracking;
	/**
	 * When false, the double-tap and scale-begin callbacks decline the gesture.
	 */
	public boolean gesturesEnabled;
	/**
	 * Scroller position at the previous fling step; run subtracts the current position from it to
	 * get the step's delta.
	 */
	public int lastScrollX;
	public int lastScrollY;
	/**
	 * Screen point a discrete-zoom pinch pivots around; onScaleEnd also uses it to work out how
	 * far to move the center.
	 */
	public float scaleFocusX;
	public float scaleFocusY;
	public boolean scaling;
	public boolean rotationEnabled=false;
	public boolean rotationActive;
	/**
	 * Map position pinned during a discrete scale; null means scale about the actual center.
	 */
	public Geometry2 scalePivot;
	public float zoomScale;
	/**
	 * Zoom level when the pinch began; continuous zoom adds log2(zoomScale) to it.
	 */
	public byte startZoomLevel;
	/**
	 * Product of all scale factors in the current pinch, compared with scaleThreshold to hold off
	 * scaling while rotation is possible.
	 */
	public float accumulatedScale;

	public MapGestureHandler(MapView mapView) {
		// The handler is bound to the constructing thread's looper, so fling steps posted by this
		// class run on that thread.
		this.handler = new Handler(Looper.myLooper());
		this.gesturesEnabled = true;
		this.mapView = mapView;
		scroller = new Scroller(mapView.getContext());
	}

	/**
	 * Stop all callbacks.
	 */
	public void cancelCallbacks() {
		// Passing null removes every pending callback and message, including the re-posted steps
		// of a running fling.
		handler.removeCallbacksAndMessages(null);
	}

	public boolean handleRotation(MotionEvent event) {
		if (rotationEnabled) {
			// Only an exact two-finger touch rotates, and never while a pinch is scaling.
			if (event.getPointerCount() == 2 && !scaling) {
				if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					// When the second finger lands both angles are reset, so the threshold is
					// measured from this touch.
					initialAngle = previousAngle = pointerAngle(event);
				}
				float angle = pointerAngle(event);
				float deltaAngle = angle - previousAngle;
				previousAngle += deltaAngle;
				// rotation only starts once the fingers have turned past the threshold
				if (!rotationActive && angularDistance(initialAngle, previousAngle) < rotationThresholdDegrees) {
					return false;
				}
				long now = System.currentTimeMillis();
				// Rotation steps are throttled to one per rotateIntervalMillis; with 25 ms, a move
				// 10 ms after the last applied step is skipped and its delta carried into the next
				// one.
				if (now - rotateIntervalMillis > lastRotateTime) {
					rotationActive = true;
					lastRotateTime = now;
					// Rotates the map by the delta around the view center.
					mapView.g(new RotationTransform(mapView.getMapRotation().degrees + deltaAngle,
							mapView.getWidth() * 0.5f, mapView.getHeight() * 0.5f));
					mapView.getLayerManager().redrawLayers();
				} else {
					// keep the unapplied turn so the next applied rotation includes it
					previousAngle -= deltaAngle;
				}
			}
		}
		// Returns true in every case except while still under the threshold, including when
		// rotation is disabled.
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		if (!gesturesEnabled) {
			return false;
		}

		// ACTION_DOWN of the second tap starts tracking and ACTION_UP zooms in one level if still
		// tracked; a scale gesture ending in between clears tracking in onScaleEnd, so that UP is
		// ignored.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// this is the start of a double-tap
				this.doubleTapTracking = true;
				break;

			case MotionEvent.ACTION_UP:
				if (doubleTapTracking) {
					Listener2 listener = mapView.getModel().position;
					// At maximum zoom nothing changes, but tracking is still cleared and the event
					// consumed.
					if (doubleTapZoomEnabled && listener.getZoomLevel() < listener.getZoomLevelMax()) {
						// Continuous zoom just adds one to the current zoom without a pivot or
						// center move.
						if (AppSettings.continuousZoom) {
							mapView.f();
							listener.setZoom(listener.getZoom() + 1);
						} else {
							Point2D mapCenter = mapView.getModel().dimensionModel.getDimension().getCenter();
							double moveHorizontal = (mapCenter.x - event.getX())
									+ mapView.getOffsetX();
							// Halving gives the center move for a one-level zoom; a tap 200 px
							// right of center with no offset gives -100.
							moveHorizontal /= Math.pow(2, 1);

							double moveVertical = (mapCenter.y - event.getY())
									+ mapView.getOffsetY();
							moveVertical /= Math.pow(2, 1);

							// zoom around the position of the double-tap
							Geometry2 centre = mapView.getMapViewProjection().fromPixels(event.getX(), event.getY());
							if (centre != null) {
								mapView.e();
								mapView.f();
								listener.setPivot(centre);

								// With the map rotated, the screen-space move is passed through a
								// rotation by the map's angle before it is applied.
								if ((moveHorizontal != 0 || moveVertical != 0) && !RotationTransform.isIdentity(mapView.getMapRotation())) {
									RotationTransform t = new RotationTransform(mapView.getMapRotation().degrees, 0, 0);
									Point2D p = t.rotate(moveHorizontal, moveVertical);
									moveHorizontal = p.x;
									moveVertical = p.y;
								}
								listener.moveCenterAndZoom(moveHorizontal, moveVertical, (byte) 1);
							}
						}
					}

					this.doubleTapTracking = false;
					return true;
				}
		}

		return false;
	}

	/**
	 * Smallest difference between two angles in degrees, handling wraparound for atan2-range
	 * inputs; 170 and -170 give 180 - |340 - 180| = 20.
	 */
	public static double angularDistance(double angle0, double angle1) {
		return 180.0 - Math.abs(Math.abs(angle0 - angle1) - 180.0);
	}

	/**
	 * Direction in degrees (-180 to 180) of the line from pointer 1 to pointer 0; the event must
	 * carry at least two pointers.
	 */
	public static float pointerAngle(MotionEvent event) {
		// using only first 0 and 1 pointers for angle
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Each new touch sequence clears the rotation and scaling flags and stops any running
		// fling, so touching the map halts its momentum.
		rotationActive = false;
		scaling = false;
		scroller.forceFinished(true);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// Only plain single-finger flings animate.
		if (scaling || rotationActive || e1.getPointerCount() != 1 || e2.getPointerCount() != 1) {
			return false;
		}

		// The fling starts at 0,0 with the negated velocity and unbounded limits; run turns
		// successive Scroller positions into map scrolls.
		scroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
				Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

		lastScrollX = 0;
		lastScrollY = 0;

		// Drops any previous fling steps before posting the first step of this one.
		handler.removeCallbacksAndMessages(null);
		handler.post(this);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		if (scaling || doubleTapTracking || rotationActive) {
			return;
		}

		Point2D motionEvent = new Point2D(event.getX(), event.getY());
		// Removes the view offset and then the map rotation so fromPixels gets unshifted,
		// unrotated pixel coordinates.
		Point2D clicked = motionEvent.offset(-mapView.getOffsetX(), -mapView.getOffsetY());
		Geometry2 centre;

		if (!RotationTransform.isIdentity(mapView.getMapRotation())) {
			clicked = mapView.getMapRotation().unrotatePoint(clicked);
			centre = mapView.getMapViewProjection().fromPixels(clicked.x, clicked.y);
		} else {
			centre = mapView.getMapViewProjection().fromPixels(clicked.x, clicked.y);
		}

		if (centre != null) {
			// Layers are offered the press from last to first, stopping at the first that consumes
			// it; a null from getLayerAt, when the list shrank meanwhile, ends the loop.
			for (int i = mapView.getLayerManager().getLayers().size() - 1; i >= 0; i--) {
				MapLayer layer = getLayerAt(mapView.getLayerManager().getLayers(), i);
				if(layer == null) break;
				// Each layer's position is converted the other way, rotated and then offset, to
				// screen coordinates; a null result is passed to the layer as is.
				final Point2D point2 = mapView.getMapViewProjection().toPixels(layer.getPosition());
				Point2D rotated = point2;
				if(point2!=null) {
					if (!RotationTransform.isIdentity(mapView.getMapRotation())) {
						rotated = mapView.getMapRotation().rotatePoint(point2, true);
					}
					rotated = rotated.offset(mapView.getOffsetX(), mapView.getOffsetY());
				}

				if (layer.onLongPress(centre, rotated,
						motionEvent)) {
					break;
				}
			}
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// A rotation in progress swallows scale events without zooming.
		if (rotationActive) return true;

		// Non-positive factors are ignored so the product and the later logarithm stay valid.
		if (detector.getScaleFactor() <= 0) {
			return true;
		}
		accumulatedScale *= detector.getScaleFactor();
		// With rotation enabled, scaling waits while accumulatedScale stays within scaleThreshold
		// of 1 (0.8 to 1.2 with the default 0.2).
		if (rotationEnabled && !scaling && Math.abs(accumulatedScale - 1f) <= scaleThreshold) {
			return true;
		}
		scaling = true;
		zoomScale = zoomScale * detector.getScaleFactor();
		if (!AppSettings.continuousZoom) {
			mapView.getModel().position.setPivot(scalePivot);
		}
		mapView.getModel().position.setScaleFactor(zoomScale); // apply the scale change
		// calculate the zoom level corresponding to the current scale
		if (AppSettings.continuousZoom) {
			// log2 of the total scale, so 4 gives 2 levels, is added to the starting zoom and
			// clamped at 0.
			double result = (Math.log(zoomScale) / logOfTwo);
			if (!Double.isNaN(result) && result != 0) {
				mapView.getModel().position.updateZoom(Math.max(0, startZoomLevel + result), false);
			}
		}

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (!gesturesEnabled) {
			return false;
		}
		if (rotationActive) {
			return false;
		}
		// Both scale trackers start from the model's scale factor divided by 2 to the power of the
		// zoom level.
		zoomScale = accumulatedScale = (float) (mapView.getModel().position.getScaleFactor() / Math.pow(2, mapView.getModel().position.getZoomLevel()));
		startZoomLevel = mapView.getModel().position.getZoomLevel();
		if (AppSettings.continuousZoom) {
			mapView.f();
		} else {
			// A scale that begins while a double tap is tracked pivots on the view center plus
			// offset, or on nothing when the offset is zero, rather than on the fingers' focus.
			if (doubleTapTracking) {
				mapView.f();
				// get the centre point of the double tap
				if (mapView.getOffsetX() == 0 && mapView.getOffsetY() == 0) {
					// map has not been moved, scale directly from actual center
					scalePivot = null;
				} else {
					// if the map has been moved, scaling needs to happen relative to the current center with offset
					mapView.e();
					scaleFocusX = (this.mapView.getWidth() * (float) 0.5) + mapView.getOffsetX();
					scaleFocusY = (this.mapView.getHeight() * (float) 0.5) + mapView.getOffsetY();
					scalePivot = mapView.getMapViewProjection().fromPixels(scaleFocusX, scaleFocusY);
				}
			} else {
				// get the focal point of the pinch
				mapView.e();
				mapView.f();

				// Otherwise the pinch's focal point is the pivot.
				scaleFocusX = detector.getFocusX();
				scaleFocusY = detector.getFocusY();

				scalePivot = mapView.getMapViewProjection().fromPixels(scaleFocusX, scaleFocusY);
			}
		}

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Discrete zoom only: the scaling done during the pinch becomes a whole number of zoom
		// levels.
		if (!AppSettings.continuousZoom) {
			double result = (Math.log(zoomScale) / logOfTwo);
			if (!Double.isNaN(result) && result != 0) {
				// With roundZoomLevel the count is rounded, otherwise rounded away from zero; 1.2
				// becomes 1 or 2, and -1.2 becomes -1 or -2.
				byte zoomLevelDiff = (byte) (AppSettings.roundZoomLevel ? Math.round(result) : (result < 0 ? Math.round(Math.floor(result)) : Math.round(Math.ceil(result))));

				Listener2 listener = mapView.getModel().position;
				// A zero difference or a missing pivot zooms in place without moving the center.
				if (zoomLevelDiff == 0 || scalePivot == null) {
					listener.zoomBy(zoomLevelDiff);
				} else {
					Point2D mapCenter = mapView.getModel().dimensionModel.getDimension().getCenter();
					double moveHorizontal = 0;
					double moveVertical = 0;
					if (zoomLevelDiff > 0) {
						// For each zoom-in level still within the maximum, the center moves by the
						// focus offset divided by 2^i; two levels with the focus 100 px right of
						// center give -50 then -25, total -75.
						for (int i = 1; i <= zoomLevelDiff && listener.getZoomLevel() + i <= listener.getZoomLevelMax(); i++) {
							double moveHorizontalStep = (mapCenter.x - scaleFocusX) + mapView.getOffsetX();
							moveHorizontal += moveHorizontalStep / Math.pow(2, i);
							double moveVerticalStep = (mapCenter.y - scaleFocusY) + mapView.getOffsetY();
							moveVertical += moveVerticalStep / Math.pow(2, i);
						}
					} else {
						// Zooming out mirrors this with negative i, so dividing by 2^(i+1)
						// multiplies by 1, 2, 4 and so on with the sign flipped; one level out
						// with the focus 100 px right gives +100.
						for (int i = -1; i >= zoomLevelDiff && listener.getZoomLevel() + i >= listener.getZoomLevelMin(); i--) {
							double moveHorizontalStep = (mapCenter.x - scaleFocusX) + mapView.getOffsetX();
							moveHorizontal -= moveHorizontalStep / Math.pow(2, (i + 1));
							double moveVerticalStep = (mapCenter.y - scaleFocusY) + mapView.getOffsetY();
							moveVertical -= moveVerticalStep / Math.pow(2, (i + 1));
						}
					}
					listener.setPivot(scalePivot);
					if ((moveHorizontal != 0 || moveVertical != 0) && !RotationTransform.isIdentity(mapView.getMapRotation())) {
						RotationTransform t = new RotationTransform(mapView.getMapRotation().degrees, 0, 0);
						Point2D p = t.rotate(moveHorizontal, moveVertical);
						moveHorizontal = p.x;
						moveVertical = p.y;
					}
					listener.moveCenterAndZoom(moveHorizontal, moveVertical, zoomLevelDiff);
				}
			}
		}

		// Cleared in every case so the double tap's ACTION_UP does not zoom a second time.
		this.doubleTapTracking = false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Multi-touch, scaling or rotating gestures don't pan.
		if (scaling || rotationActive || e1.getPointerCount() != 1 || e2.getPointerCount() != 1) {
			return false;
		}

		// When layersHandleScroll is set, the topmost layer that returns true claims the drag,
		// given raw start and current positions.
		if (AppSettings.layersHandleScroll) {
			for (int i = mapView.getLayerManager().getLayers().size() - 1; i >= 0; i--) {
				MapLayer layer = getLayerAt(mapView.getLayerManager().getLayers(), i);
				if (layer == null) break;
				// Let each layer handle the event, starting with the top-most layer.
				if (
						layer.onScroll(e1.getX(), e1.getY(), e2.getX(), e2.getY())) {
					return true;
				}
			}
		}

		// No layer handled this onScroll event
		if ((distanceX != 0 || distanceY != 0) && !RotationTransform.isIdentity(mapView.getMapRotation())) {
			// The distances are rotated to map orientation, then negated below because
			// GestureDetector reports them as previous minus current position.
			RotationTransform t = new RotationTransform(mapView.getMapRotation().degrees, 0, 0);
			Point2D p = t.rotate(distanceX, distanceY);
			distanceX = (float) p.x;
			distanceY = (float) p.y;
		}
		mapView.e();
		mapView.getModel().position.moveCenter(-distanceX, -distanceY, false);

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// Same coordinate conversion and top-down layer dispatch as onLongPress; the first layer
		// whose onTap returns true consumes the tap.
		Point2D motionEvent = new Point2D(event.getX(), event.getY());
		Point2D clicked = motionEvent.offset(-mapView.getOffsetX(), -mapView.getOffsetY());
		Geometry2 centre;

		if (!RotationTransform.isIdentity(mapView.getMapRotation())) {
			clicked = mapView.getMapRotation().unrotatePoint(clicked);
			centre = mapView.getMapViewProjection().fromPixels(clicked.x, clicked.y);
		} else {
			centre = mapView.getMapViewProjection().fromPixels(clicked.x, clicked.y);
		}

		if (centre != null) {
			for (int i = mapView.getLayerManager().getLayers().size() - 1; i >= 0; i--) {
				MapLayer layer = getLayerAt(mapView.getLayerManager().getLayers(), i);
				// Unlike onLongPress, a vanished layer ends the search with false.
				if (layer == null) return false;
				final Point2D point2 = mapView.getMapViewProjection().toPixels(layer.getPosition());
				Point2D rotated = point2;
				if(point2!=null) {
					if (!RotationTransform.isIdentity(mapView.getMapRotation())) {
						rotated = mapView.getMapRotation().rotatePoint(point2, true);
					}
					rotated = rotated.offset(mapView.getOffsetX(), mapView.getOffsetY());
				}

				if (layer.onTap(centre,rotated,
						motionEvent)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void run() {
		// computeScrollOffset advances the Scroller; the step still scrolls by the latest delta,
		// but re-posts only while the fling is running.
		boolean scrolling = !scroller.isFinished() && scroller.computeScrollOffset();
		Listener2 listener = mapView.getModel().position;

		// get the current scroll values
		double scrollX = lastScrollX - scroller.getCurrX();
		double scrollY = lastScrollY - scroller.getCurrY();

		if ((scrollX != 0 || scrollY != 0) && !RotationTransform.isIdentity(mapView.getMapRotation())) {
			RotationTransform t = new RotationTransform(mapView.getMapRotation().degrees, 0, 0);
			Point2D p = t.rotate(scrollX, scrollY);
			scrollX = p.x;
			scrollY = p.y;

		}
		listener.scrollBy(scrollX, scrollY);

		// set the new last scroll values
		lastScrollX = scroller.getCurrX();
		lastScrollY = scroller.getCurrY();

		// keep going while the fling is still running
		if (scrolling) {
			handler.post(this);
		}
	}

	/**
	 * Returns the layer at the given index, or null if the index is out of range.
	 */
	public static MapLayer getLayerAt(LayerList layers, int index) {
		// Locking the list keeps the bounds check and get on the same size, giving null instead of
		// an exception when layers were removed after the caller read size().
		synchronized (layers) {
			if (index >= 0 && index < layers.size()) {
				return layers.get(index);
			} else {
				return null;
			}
		}
	}

	/**
	 * Degrees the two fingers must turn before rotation starts; static, so shared by every
	 * handler.
	 */
	static public double rotationThresholdDegrees = 15;
	/**
	 * Allowed deviation of accumulatedScale from 1 before a pinch scales while rotation is
	 * enabled.
	 */
	static public double scaleThreshold = 0.2;
	/**
	 * Minimum milliseconds between applied rotation steps.
	 */
	static public long rotateIntervalMillis = 25;

	/**
	 * Angle of the last applied rotation step, in pointerAngle's degrees.
	 */
	public float previousAngle;
	/**
	 * Angle when the second finger landed, the origin for the rotation threshold.
	 */
	public float initialAngle;
	public long lastRotateTime;
}
