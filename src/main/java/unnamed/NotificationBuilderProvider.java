package unnamed;

import android.app.Notification;

/**
 * Interface para proveer instancias de Notification.Builder
 * desde fuera del objeto que la necesita para notificar.
 */
public interface NotificationBuilderProvider {
	/**
	 * Crea el builder.
	 * @return Notification.Builder
	 */
	Notification.Builder createBuilder();
	
}
