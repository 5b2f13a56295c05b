/*
 * Base for map panels that share one bottom sheet container in the root view. show2 adds the
 * panel's map item to the host with drawing on. It then replaces the container's content with a
 * newly inflated layout and binds an expanded BottomSheetBehavior with a peek height. destroy
 * reverses those steps. Subclasses override the selection, update and overlay hooks, which do
 * nothing here, and reach the map through MapHost. The item may be null, and then neither show2
 * nor destroy touches the host's item list.
 */
package unnamed;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.List;

public abstract class BottomSheetPanel {
    public final MapHost host;
    public final MapContext item;
    /**
     * Set by show2 and null until then, so destroy skips view removal for a panel that was never
     * shown.
     */
    public View sheetView;
    public boolean destroyed;
    public BottomSheetBehavior behavior;
    /**
     * Kept so that destroy and the next show2 can detach exactly the callback that was added.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback;

    public BottomSheetPanel(MapHost host, MapContext item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Can run before show2 because each step checks its own field: a panel that was never shown
     * only gets its flag set and its item, if any, removed from the host.
     */
    public void destroy() {
        destroyed = true;
        if (behavior != null && sheetCallback != null) {
            behavior.removeBottomSheetCallback(sheetCallback);
            sheetCallback = null;
        }
        // Only a view still attached to a parent is detached and hidden, so on a second destroy
        // call this step does nothing.
        if (sheetView != null && sheetView.getParent() != null) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
            sheetView.setVisibility(View.GONE);
        }
        if (item != null) {
            host.removeItem(item);
            host.invalidateMap();
        }
    }

    public boolean isFullScreen() {
        return false;
    }

    public void onItemSelected(MapOverlayItem item) {

    }

    public void onItemUpdated(MapOverlayItem item, boolean isEnergy) {

    }

    public void onItemsChanged(List overlays, MapContext.OverlayListener controlPanel) {

    }

    /**
     * 108 scaled by config.velocity and truncated to int; a factor of 1.5 gives 162 pixels.
     */
    public int getPeekHeight() {
        return (int) (108 * Aplicacion.instance.config.velocity);
    }

    public void show2(ViewGroup parentView, int layoutId, int maxLinesFullScreen) {
        if (item != null) {
            host.addItem(item);
            item.setDrawing(true);
        }
        // The container is looked up from the root view rather than parentView, and it is cleared
        // so it holds only this panel's view.
        ViewGroup bottomSheet = (ViewGroup) parentView.getRootView().findViewById(R.id.bs);
        bottomSheet.removeAllViews();
        sheetView = View.inflate(parentView.getContext(), layoutId, null);
        bottomSheet.addView(sheetView);

        // Detaches the callback left by an earlier show2 before the behaviour reference is
        // replaced, so repeated calls do not stack callbacks.
        if (behavior != null && sheetCallback != null) {
            behavior.removeBottomSheetCallback(sheetCallback);
        }
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(getPeekHeight());
        sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        };
        behavior.addBottomSheetCallback(sheetCallback);
    }

    public interface SheetListener {
        void onPanelToggled(BottomSheetPanel panel, boolean expanded);
    }

    public interface MapHost {
        void addItem(MapContext item);

        void removeItem(MapContext mapContext);

        int[] projectPoints(int x, int y, int[] point);

        void refreshMap();

        void invalidateMap();

        ItemVertex getTrack();

        Location getLastLocation();

        int getMapMode();

        MapSource getRecorder();

        double getDistance();

        float getBearing();

        /** Hosts that record nothing leave this empty. */
        default void stopRecording() {
        }

        float getSpeed();

        int[] convertPoints(int[] coords);

        float getZoom();

        CoefficientProvider getMapOverlay();

        boolean isFollowing();
    }

    public interface FragmentHost {
        FragmentManager getSupportFragmentManager();

        void dismiss();
    }

    /**
     * Implements both LocationListener methods as no-ops, so subclasses override only the ones
     * they use.
     */
    public static abstract class LocatedSheetPanel extends BottomSheetPanel implements LocationListener {

        public LocatedSheetPanel(MapHost host, MapContext item) {
            super(host, item);
        }

        @Override
        public void onLocationChanged(@NonNull Location location) {

        }

        @Override
        public void onLocationSample(MapOverlayItem point, double length, double durationSec, float currentSpeedMps, int[] mapSpeedUnits, boolean isFullTrack) {

        }
    }
}
