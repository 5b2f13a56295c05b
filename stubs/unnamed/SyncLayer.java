/* Stand-in for the Mapsforge map view position observer (renamed): while running, moves the target view to the source view's centre and zoom. */
package unnamed;

public class SyncLayer implements Runnable {

	public final ResourceHolder.Position source;
	public final ResourceHolder.Position target;

	public SyncLayer(ResourceHolder.Position source, ResourceHolder.Position target) {
		this.source = source;
		this.target = target;
		source.addObserver(this);
		run();
	}

	@Override
	public void run() {
		target.setCenterAndZoom(source.latitude, source.longitude, source.zoom);
	}

	public void stop() {
		source.removeObserver(this);
	}
}
