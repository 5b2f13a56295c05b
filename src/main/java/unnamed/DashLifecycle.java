package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Pauses and resumes a dashboard's widgets: a paused widget hears no value changes; a resumed one
 * listens to its key again and shows the current value.
 */
public class DashLifecycle {

	public DashLifecycle() {
	}

	public void pause(List widgets) {
		AppFonts.recycle(widgets);
	}

	public void resume(List widgets) {
		if (widgets == null) return;
		DataRegistry registry = Aplicacion.instance.broadcaster;
		for (Object w : widgets) {
			if (!(w instanceof DashComponent)) continue;
			DashComponent c = (DashComponent) w;
			registry.register(c, c.dataKey.id);
			c.updateFromModel(null);
		}
	}
}
