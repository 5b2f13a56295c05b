/*
 * Shows a 3D height-map view of one layer of a map, centred on a point passed in the launching
 * Intent, and draws it through a GLTextureView. onCreate reads texture and tessellation
 * preferences and the intent extras. It then builds HeightMapData and a HeightMapProcessor centred
 * on the tile that holds the requested point, wraps the processor in a GlRendererAdapter, and
 * creates a HeightMapCamera that drives both. A progress dialog stays up until the processor calls
 * onLoadFinished, which starts the camera on its own thread. Touch gestures become camera move,
 * tilt, rotate and zoom calls, and onStop releases everything and finishes the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.gl.GLTextureView;
import com.obdera.oruxmapsbeta.R;

import unnamed.HeightMapProcessor;
import unnamed.LocationService;
import unnamed.CoefficientProvider;
import unnamed.GlRendererAdapter;
import unnamed.PreferenceStore;
import unnamed.ActivityUtils;
import unnamed.HeightMapCamera;
import unnamed.MapSource;
import unnamed.PrefsHelper;
import unnamed.HeightMapData;

public class ActivityHeightMap extends MiSherlockFragmentActivity implements HeightMapProcessor.Callback {

    public GLTextureView glView;
    public GlRendererAdapter renderer;
    public HeightMapCamera camera;
    public HeightMapData mp;
    /**
     * Thread that runs the camera, created only in onLoadFinished once the data has loaded.
     */
    public Thread hilo;
    /**
     * Position of the previous touch event, updated at the end of every onTouchEvent, so each
     * single-finger move is measured from the last event and not from where the gesture began.
     */
    public float touchStartX;
    public float touchStartY;
    /**
     * Finger distance and angle at the last applied multi-touch step; both are replaced after each
     * step, so zoom and rotation are applied as increments.
     */
    public float startSpacing;
    public float startAngle;
    public final PointF myMiddle = new PointF();
    public int mode=0;// 0=none; 1=desplaza; 2=multitouch
    /**
     * Accumulated rotation in radians, kept between 0 and 2π, used to turn single-finger drags
     * into the rotated camera frame.
     */
    public float angle_rotacion = 0;


    public final GLTextureView.OnCrashListener crashListener = this::onGlCrash;

    /**
     * A GL crash may be reported off the UI thread, so the error handling is posted to it.
     */
    public final void onGlCrash() { runOnUiThread( this::showGlError); }

    private void showGlError() {
        if (!isFinishing()) finish();
        safeToast( R.string.err_gl, 3);
    }

    /**
     * Runs from onStop, so leaving the screen always ends the activity. The crash listener is
     * detached before the view is dropped. The camera is stopped and the height data released only
     * if they exist, and the service registry is paused only when the application has started.
     */
    private void releaseResources() {
        if (glView != null) glView.setOnCrashListener(null);
        glView = null;
        if( camera != null) camera.stop();
        camera = null;
        if( mp != null) mp.release();
        mp = null;
        renderer = null;
        hilo = null;
        if (Aplicacion.instance.isStarted()) Aplicacion.instance.serviceRegistry.pause();
        finish();
    }

    /**
     * Called from onStart; the camera can be null when onCreate returned early, and then only the
     * service registry is resumed.
     */
    private void resumeCamera() {
        Aplicacion.instance.serviceRegistry.resume();
        if(camera!=null) camera.resume();
    }

    /**
     * Processor callback; it may arrive after the activity is destroyed or finishing, so the
     * redraw is skipped then.
     */
    @Override
    public void requestRedraw() {
        if (!destroyed && !isFinishing() && glView != null ){
            glView.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Aplicacion.instance.config.themeId);

        super.onCreate(savedInstanceState);
        // On an early return no camera is created, and onTouchEvent then ignores all input.
        if (finishIfAppNotStarted()) return;
        glView = new GLTextureView(this);
        glView.setOnCrashListener(crashListener);
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName);
        int maxTexture = PrefsHelper.getInt(prefs, "texture_size", 512);
        String texFilter = prefs.getString("texture_filter", "bilinear");
        int tesspernorm = PrefsHelper.getInt(prefs, "complex", 24);
        // Maximum camera altitude, 400 by default, read with the configured altitude unit factor.
        float height3dMaxMeters = (float) PrefsHelper.getDouble(prefs, "cam_alt_3d", 400, aplicacion.config.altitudeUnitFactor, 0, 0);
        float mapHeightMeters = PrefsHelper.getFloat(prefs, "height_multi", 0.4f);
        Intent intent = getIntent();
        int x = intent.getIntExtra("x",0);
        int y = intent.getIntExtra("y",0);
        // The escala extra is square-rooted to give mappxMts; with escala 4, mappxMts is 2.
        float mappxMts = (float) Math.sqrt(intent.getFloatExtra("escala",0));
        int mapIndex = intent.getIntExtra("indiceMapa",0);
        String mapName = intent.getStringExtra("mapa");
        // A missing map name, an unknown map or a layer index past the map's layers all finish the
        // activity before any content is set.
        if (mapName == null){
            finish();
            return;
        }
        MapSource mapSource = Aplicacion.instance.dataStore.findMap(mapName);
        if (mapSource == null || mapIndex >= mapSource.layers.length) {
            finish();
            return;
        }
        int mapinPak = mapSource.getTileSize();
        mp = new HeightMapData(mapSource, mapIndex, prefs.getBoolean("_3d_no_bug",true));

        // With height_multi 0.4 and mappxMts 2, xyMts = 2 × 0.4 / 2 = 0.4.
        float xyMts = 2.0f * mapHeightMeters / mappxMts;


        // Tiles per 512 px; 256 px tiles give 2, so the default complex value of 24 becomes a
        // tessellation of 12 per tile. Tiles larger than 512 px give 0, which is clamped to 1 to
        // avoid dividing by zero.
        int ntilesperside = 512 / mapinPak;
        if (ntilesperside == 0) ntilesperside = 1;
        // Max 3d is 9x9 tiles
        int ntilesxFull3d = Math.min((int) Math.sqrt(mp.getTileCount()), 9);
        int ntilesyFull3d = ntilesxFull3d;
        // The texture size never exceeds the tile size; a 256 px tile with the default 512 limit
        // gives 256.
        int imageTexSize = Math.min(maxTexture, mapinPak);

        CoefficientProvider coefficients = mapSource.layers[mapIndex].getCoefficients();
        int[] pixel = new int[2];
        double lon = intent.getDoubleExtra("lon", 0.0);
        coefficients.toPixel(intent.getDoubleExtra("lat", 0.0), lon, pixel);
        // center of the tile that contains the requested point
        int halfTile = mapinPak / 2;
        // Integer division snaps to the tile's origin; with 256 px tiles, pixel 600 gives 2 × 256
        // + 128 = 640.
        int centerX = pixel[0] / mapinPak * mapinPak + halfTile;
        int centerY = pixel[1] / mapinPak * mapinPak + halfTile;

        // This activity is the processor's callback. The "nearest" filter is passed as 0 and any
        // other value as 1.
        HeightMapProcessor processor = new HeightMapProcessor(
                this,
                mp, ntilesxFull3d, ntilesyFull3d, mapinPak, true, tesspernorm / ntilesperside, imageTexSize, "nearest".equals(texFilter) ? 0 : 1, xyMts
                , centerX, centerY);
        renderer = new GlRendererAdapter(this, processor);
        glView.setRenderer(renderer);
        setContentView(glView);
        setActionBar("3D");
        camera = new HeightMapCamera( renderer, processor, 0, 0, height3dMaxMeters);

        // Places the last known location relative to the grid centre; pixel 700 with centre 640
        // gives an offset of 60.
        Location loc = LocationService.getInstance().getLastLocation(true);

        if(loc!= null){
            coefficients.toPixel(loc.getLatitude(), loc.getLongitude(), pixel);
            processor.setLocation(pixel[0] - centerX, pixel[1] - centerY);

        }
        DialogInterface.OnCancelListener cancelListener = this::onProgressCancelled;
        // Cancelling the progress dialog finishes the activity through onProgressCancelled.
        displayProgressDialog(getString(R.string.proceso_largo), cancelListener, true);
        ActivityUtils.setUp(this);
    }

    public final void onProgressCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including home, cancels and closes the view.
        setResult(Activity.RESULT_CANCELED);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        resumeCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseResources();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // no reaccionamos si la camara aun no existe
        if (camera == null) {
            return false;
        }
        int action = event.getAction();
        // Extract the action code
        switch (action & MotionEvent.ACTION_MASK) {
            // Mode 1 means single-finger panning.
            case MotionEvent.ACTION_DOWN:
                // finger down on empty surface -> move north-south/east-west
                mode = 1;
                camera.startTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN :
                // starts multi-touch
                startSpacing = getSpacing(event);
                startAngle = getAngle(event);
                // Multi-touch starts only if the two fingers are more than 10 px apart; otherwise
                // the mode stays as it was.
                if (startSpacing > 10f) {
                    computeMidPoint(myMiddle, event);
                    mode = 2;
                    camera.startTouch();
                }
                break;
            // Lifting any finger ends the whole gesture; a finger left on the screen does not pan
            // again until a new ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                mode = 0;
                camera.endTouch();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            {
                mode = 0;
                camera.endTouch();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    // moving finger(s) on empty surface
                    float movX = event.getX() - touchStartX;
                    float movY = event.getY() - touchStartY;
                    // rotate the movement by the current heading
                    float cos = (float) Math.cos(angle_rotacion);
                    float sin = (float) Math.sin(angle_rotacion);
                    // Rotates the drag by the current heading and negates it; at angle 0, a 10 px
                    // drag to the right gives deltaX −10 and deltaY 0.
                    float deltaX = -(movX * cos - movY * sin);
                    float deltaY = -(movX * sin + movY * cos);
                    camera.move( deltaX, deltaY);
                } else if (mode == 2 && event.getPointerCount() >= 2) {
                    // pitch and altitude
                    float newSpacing = getSpacing(event);
                    if (newSpacing > 10f) {
                        float newAngle = getAngle(event);
                        // Vertical motion of the finger midpoint drives the tilt; moving both
                        // fingers up 40 px gives scale 40 and a tilt of 0.1.
                        float scale = myMiddle.y;
                        computeMidPoint(myMiddle, event);
                        scale -= myMiddle.y;
                        // Half the change in the angle between the fingers, with the sign
                        // reversed, becomes the rotation step.
                        float angle = -(newAngle - startAngle) * 0.5f;
                        camera.tilt( scale * 0.0025f);
                        camera.rotate(angle);
                        // Zoom gets the raw change in finger distance in pixels.
                        camera.zoom(newSpacing - startSpacing);
                        angle_rotacion += angle;
                        // Wraps the heading back into 0–2π.
                        if (angle_rotacion > 6.2831855f) {
                            angle_rotacion -= 6.2831855f;
                        } else if (angle_rotacion < 0) {
                            angle_rotacion += 6.2831855f;
                        }
                        startSpacing = newSpacing;
                        startAngle = newAngle;
                    }
                }
                break;
        }
        // Stored for every event type, so the first move after ACTION_DOWN measures from the down
        // position.
        touchStartX = event.getX();
        touchStartY = event.getY();
        // Tell the renderer it can draw
        glView.invalidate();
        return true;
    }

    /**
     * Angle in radians (−π to π) of the line from pointer 1 to pointer 0; at least two pointers
     * are needed.
     */
    public final float getAngle(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.atan2(dy, dx);
    }

    /**
     * Writes the midpoint of the first two pointers into the given point rather than returning a
     * new one.
     */
    public final void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Euclidean distance between the first two pointers; offsets of 30 and 40 give 50.
     */
    public final float getSpacing(MotionEvent event) {
        float x = (event.getX(0) - event.getX(1));
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void onLoadFinished() {
        if (!destroyed && !isFinishing()){
            dismissProgressDialog();
            hilo = new Thread(camera);
            hilo.start();
            glView.invalidate();
        }
    }

}
