/*
 * Keeps a map from event type to its listeners, guarded by the instance lock. post copies the
 * type's list under the lock and then delivers outside it: on the calling thread when that is the
 * main thread, otherwise through a main-looper Handler. Each listener is checked again at
 * delivery, so one unregistered between post and delivery is skipped. The add, remove, subscribe,
 * publish and dispatch variants only forward to register, unregister and post.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's event bus: listeners register under an event {@link BaseEvent.Type}; a posted event
 * reaches every listener of its type, on the UI thread (right away when posted there).
 */
public class EventBus2 {

	private final HashMap<BaseEvent.Type, List<Object>> listeners = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public synchronized void register(BaseEvent.Type type, Object listener) {
		List<Object> list = listeners.get(type);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(type, list);
		}
		// Registering a listener twice for a type keeps one entry, so it is called once per event.
		if (!list.contains(listener)) list.add(listener);
	}

	public synchronized void unregister(BaseEvent.Type type, Object listener) {
		List<Object> list = listeners.get(type);
		if (list != null) {
			list.remove(listener);
			// An emptied list is dropped, so post returns early for a type nobody listens to.
			if (list.isEmpty()) listeners.remove(type);
		}
	}

	public void post(final BaseEvent event) {
		final List<Object> targets;
		synchronized (this) {
			List<Object> list = listeners.get(event.getType());
			if (list == null) return;
			// The copy lets listeners register or unregister during delivery without disturbing
			// this loop.
			targets = new ArrayList<>(list);
		}
		Runnable delivery = () -> {
			for (Object l : targets) {
				// a listener removed meanwhile is skipped
				if (isRegistered(event.getType(), l)) event.accept(l);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) delivery.run();
		else handler.post(delivery);
	}

	private synchronized boolean isRegistered(BaseEvent.Type type, Object listener) {
		List<Object> list = listeners.get(type);
		return list != null && list.contains(listener);
	}

	/** The map's centre: a waypoint posted under Waypoint.LOCATION_CHANGED to ResultCallback listeners. */
	public void post(final Waypoint center) {
		post(new BaseEvent() {
			@Override
			public Type getType() {
				return Waypoint.LOCATION_CHANGED;
			}

			@Override
			public void accept(Object handler) {
				((ResultCallback) handler).onResult(center);
			}
		});
	}

	public void publish(BaseEvent event) {
		post(event);
	}

	public void dispatch(BaseEvent event) {
		post(event);
	}

	public void addListener(BaseEvent.Type type, Object listener) {
		register(type, listener);
	}

	public void subscribe(BaseEvent.Type type, Object listener) {
		register(type, listener);
	}

	public void registerListener(BaseEvent.Type type, Object listener) {
		register(type, listener);
	}

	public void removeListener(BaseEvent.Type type, Object listener) {
		unregister(type, listener);
	}

	public void unsubscribe(BaseEvent.Type type, Object listener) {
		unregister(type, listener);
	}

	public void unregisterListener(BaseEvent.Type type, Object listener) {
		unregister(type, listener);
	}
}
