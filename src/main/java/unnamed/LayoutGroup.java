/*
 * Collects layout widgets into numbered groups per orientation and measures a group with a linear
 * solver. applyTo copies widgets into another group and records the target id in lastId.
 * removeIfEmpty later replays that move onto the matching group in a list and drops this group
 * once it is empty. measure adds the parent container and each widget to the solver and minimizes.
 * It then snapshots each widget's anchor values into measuredList and returns the container's
 * extent on the chosen axis.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Group of widgets that are measured together in one orientation.
 */
public class LayoutGroup {
	public ArrayList<LayoutWidget> widgets = new ArrayList<>();
	public boolean changed = false;
	/**
	 * Static counter; each new group takes its current value as its id and then increments it.
	 */
	public static int nextId;
	public ArrayList<WidgetBounds> measuredList = null;

	/**
	 * Snapshot of one widget's solved anchor positions; the widget is held weakly, so the snapshot
	 * does not keep it alive.
	 */
	public class WidgetBounds {
		public WeakReference<LayoutWidget> widget;
		public int left, right, top, bottom, baseline, groupIndex;

		public WidgetBounds(LayoutWidget widget, LinearSolver system, int orientation) {
			this.widget = new WeakReference<>(widget);
			left = system.valueOf( widget.leftAnchor );
			top = system.valueOf( widget.topAnchor );
			right = system.valueOf( widget.rightAnchor );
			bottom = system.valueOf( widget.bottomAnchor );
			baseline = system.valueOf(widget.baselineAnchor);
			this.groupIndex = orientation;
		}
	}

	/**
	 * Id of the group this one was last merged into, or -1 if none.
	 */
	public int lastId = -1;
	public int id = nextId++;

	public LayoutGroup(int orientation) {
		this.orientation = orientation;
	}

	public boolean addWidget(LayoutWidget widget) {
		// Duplicates are rejected, so merging the same widget twice leaves a single entry.
		if (widgets.contains(widget)) {
			return false;
		}
		widgets.add(widget);
		return true;
	}

	public void removeIfEmpty(ArrayList<LayoutGroup> list) {
		int sizeOfGroup = widgets.size();
		// Repeats the earlier merge into the group whose id equals lastId; addWidget's duplicate
		// check means only widgets added since then are new there.
		if (lastId != -1 && sizeOfGroup > 0) {
			for (int i = 0; i < list.size(); i++) {
				LayoutGroup gp = list.get(i);
				if (lastId != gp.id) {
					continue;
				}
				applyTo(orientation, gp);
			}
		}
		// Removal depends only on emptiness, so a group whose widgets were copied elsewhere stays
		// in the list.
		if (sizeOfGroup == 0) {
			list.remove(this);
		}
	}

	public int getId() {
		return id;
	}

	public int orientation;

	public int getOrientation() {
		return orientation;
	}

	public final String orientationName() {
		if (orientation == 0) {
			return "Horizontal";
		} else if (orientation == 1) {
			return "Vertical";
		} else if (orientation == 2) {
			return "Both";
		}
		return "Unknown";
	}

	public int measure(LinearSolver system, int orientation) {
		if (widgets.size() == 0) {
			return 0;
		}
		return computeLayout(system, widgets, orientation);
	}

	public void applyTo(int orientation, LayoutGroup target) {
		Iterator<LayoutWidget> iterator = widgets.iterator();
		while (iterator.hasNext()) {
			LayoutWidget widget = iterator.next();
			target.addWidget(widget);
			if (orientation == 0) {
				// Orientation 0 updates the horizontal group id; any other value, including 2,
				// updates the vertical one.
				widget.horizontalGroup = target.getId();
			} else {
				widget.verticalGroup = target.getId();
			}
		}
		lastId = target.id;
	}

	public void setChanged(boolean value) {
		changed = value;
	}

	public void setOrientation(int value) {
		orientation = value;
	}

	public final int computeLayout(LinearSolver system, ArrayList<LayoutWidget> widgets, int orientation) {
		// All widgets are taken to share the parent of the first one, which must be a
		// LayoutContainer.
		LayoutContainer constraintWidgetContainer = (LayoutContainer)widgets.get(0).getParent();
		system.reset();
		constraintWidgetContainer.addToSolver(system, false);
		for (int i = 0; i < widgets.size(); i++) {
			LayoutWidget widget2 = widgets.get(i);
			widget2.addToSolver(system, false);
		}
		if (orientation == 0 && constraintWidgetContainer.horizontalChainCount > 0) {
			ChainSolver.apply(constraintWidgetContainer, system, widgets, 0);
		}
		if (orientation == 1 && constraintWidgetContainer.verticalChainCount > 0) {
			ChainSolver.apply(constraintWidgetContainer, system, widgets, 1);
		}
		// A failed minimize is only printed, so measurement continues with whatever values the
		// solver holds.
		try {
			system.minimize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		measuredList = new ArrayList<>();
		for (int i = 0; i < widgets.size(); i++) {
			LayoutWidget widget3 = widgets.get(i);
			WidgetBounds bounds = new WidgetBounds(widget3, system, orientation);
			measuredList.add(bounds);
		}
		int startPoint, endPoint;
		if (orientation == 0) {
			startPoint = system.valueOf(constraintWidgetContainer.leftAnchor);
			endPoint = system.valueOf(constraintWidgetContainer.rightAnchor);
			system.reset();
		} else {
			startPoint = system.valueOf(constraintWidgetContainer.topAnchor);
			endPoint = system.valueOf(constraintWidgetContainer.bottomAnchor);
			system.reset();
		}
		// Extent on the axis; for example, left 10 and right 250 give 240. The anchor values were
		// read before the reset.
		return endPoint - startPoint;
	}

	@Override
	public String toString() {
		String info = orientationName() + " [" + id + "] <";
		Iterator<LayoutWidget> iterator = widgets.iterator();
		while (iterator.hasNext()) {
			LayoutWidget widget = iterator.next();
			info = (info + " ") + widget.getDebugName();
		}
		return info + " >";
	}
}
