/*
 * Mutable tree node for POI categories that holds a title, a depth given by the caller, a parent
 * and a Vector of children. Links are made from the child side: the constructor and setParent
 * append the node to the parent's children, and getDescendants walks those lists.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class LinkedPoiCategory implements PoiCategory {
	
	public final Vector children;
	public final String title;
	public PoiCategory parent;
	public int depth;

	/**
	 * parent may be null for a root; otherwise it must be a LinkedPoiCategory, because it is cast
	 * before addChild; depth is stored as passed and is not derived from the parent.
	 */
	public LinkedPoiCategory(String title, PoiCategory parent, int depth) {
		this.title = title;
		this.parent = parent;
		this.depth = depth;
		this.children= new Vector();	
		if (parent!=null){
			((LinkedPoiCategory)parent).addChild(this);
		}
	}

	@Override
	public int getDepth() {
		return depth;
	}

	/**
	 * Depth-first walk with an explicit stack that leaves out this node itself, so a root with
	 * child A, where A has child B, gives the set {A, B}.
	 */
	@Override
	public Collection getDescendants() {
		Set<PoiCategory> descendants = new HashSet<PoiCategory>();
		Stack<PoiCategory> stack = new Stack<PoiCategory>();
		stack.push(this);
		while(!stack.isEmpty()){
			PoiCategory cat = stack.pop();
			Iterator<PoiCategory> it = cat.getChildren().iterator();
			while(it.hasNext()){
				PoiCategory child = it.next();
				descendants.add(child);
				stack.push(child);
			}
		}
		return descendants;
	}

	@Override
	public void setParent(PoiCategory parent) {
		this.parent = parent;
		((LinkedPoiCategory)parent).addChild(this);
	}

    public final void addChild(LinkedPoiCategory child) {
        this.children.add(child);
    }

	@Override
	public Collection  getChildren() {
		return children;
	}

	@Override
	public PoiCategory getParent() {
		return parent;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String toString(){
		return "DoubleLinked POICategory: ('"+title+"',"+depth+") @ "+Integer.toHexString(hashCode());
	}
}
