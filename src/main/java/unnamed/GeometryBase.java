/*
 * Abstract base for geometry objects that holds the factory, spatial reference id and user data,
 * and caches the envelope. Subclasses supply coordinates, envelope computation, sort order, exact
 * equality, same-class ordering, new instances and visitor traversal. The base builds ordering,
 * equality, hashing, text output and copying on top of these. The envelope is computed on first
 * request and dropped by clearEnvelope or invalidate, which must run after coordinates change so
 * the next request recomputes it.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.locationtech.jts.geom.GeometryFactory;

public abstract class GeometryBase
    implements Cloneable, Comparable, Serializable
{

    /**
     * Lazily filled cache; null means it has not been computed yet or was invalidated.
     */
    public Envelope envelope;
    public final GeometryFactory factory;
    public int srid;
    public Object userData = null;

    public GeometryBase(GeometryFactory factory) {
        this.factory = factory;
        // The id is copied from the factory at construction and can later change without affecting
        // the factory.
        this.srid = factory.getSRID();
    }

    public PrecisionModel getPrecisionModel()
    {
        return factory.getPrecisionModel();
    }

    public abstract Coordinate[] getCoordinates();

    public abstract int getNumPoints();

    public Object getUserData()
    {
        return userData;
    }

    public boolean isSameClass(GeometryBase g)
    {
        return getClass().getName().equals(g.getClass().getName());
    }

    public abstract boolean isEmpty();

    public String toText()
    {
        WktWriter writer = new WktWriter();
        return writer.write(this);
    }

    /**
     * Orders different kinds by getSortOrder, then places empty geometries before non-empty ones;
     * only same-kind pairs where both are non-empty reach compareToSameClass.
     */
    public int compareTo(Object o)
    {
        GeometryBase other = (GeometryBase)o;
        if(getSortOrder() != other.getSortOrder())
            return getSortOrder() - other.getSortOrder();
        if(isEmpty() && other.isEmpty())
            return 0;
        if(isEmpty())
            return -1;
        if(other.isEmpty())
            return 1;
        return compareToSameClass(o);
    }

    /**
     * Delegates to equalsExact with zero tolerance after a same-reference shortcut.
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof GeometryBase))
            return false;
        return equalsGeometry((GeometryBase)o);
    }

    /**
     * Hashes only the envelope, computing and caching it on first use.
     */
    public int hashCode()
    {
        return getEnvelope().hashCode();
    }

    /**
     * Compares element by element in iteration order, and the first difference decides; otherwise
     * the longer collection is larger, so [1,2] against [1,2,3] gives -1.
     */
    public int compareCollections(Collection a, Collection b)
    {
        Iterator i = a.iterator();
        Iterator j = b.iterator();
        boolean tempVar = i.hasNext() && j.hasNext();
        do
        {
            if(!tempVar)
                break;
            Comparable aElement = (Comparable)i.next();
            Comparable bElement = (Comparable)j.next();
            int comparison = aElement.compareTo(bElement);
            if(comparison != 0)
                return comparison;
            tempVar = i.hasNext() && j.hasNext();
        } while(true);
        if(i.hasNext())
            return 1;
        if(j.hasNext())
            return -1;
        return 0;
    }

    /**
     * The clone gets its own envelope copy when one is cached and shares the userData reference;
     * its factory comes from newInstance.
     */
    public GeometryBase copy()
    {
        GeometryBase clone = newInstance();
        clone.envelope = envelope != null ? envelope.copy() : null;
        clone.srid = srid;
        clone.userData = userData;
        return clone;
    }

    public abstract Envelope computeEnvelope();
    public abstract int getSortOrder();
    public abstract void applyFilter(CoordinateFilter filter);
    public abstract void applyVisitor(Visitor visitor);
    public abstract GeometryBase newInstance();
    public abstract boolean equalsExact(GeometryBase other, double d);

    public boolean equalsGeometry(GeometryBase geometry)
    {
        return this == geometry || equalsExact(geometry, 0.0);
    }

    /**
     * A zero distance uses Coordinate.equals instead of computing a distance.
     */
    public boolean isWithinDistance(Coordinate c1, Coordinate c2, double distance)
    {
        if(distance == 0.0D)
            return c1.equals(c2);
        else
            return c1.distance(c2) <= distance;
    }

    public abstract int compareToSameClass(Object obj);

    /**
     * Returns false for an empty array; every element must be non-null.
     */
    public static boolean anyNotEmpty(GeometryBase g[])
    {
        for(int i = 0; i < g.length; i++)
            if(!g[i].isEmpty())
                return true;

        return false;
    }

    public static boolean containsNull(Object o[])
    {
        for(int i = 0; i < o.length; i++)
            if(o[i] == null)
                return true;

        return false;
    }

    public void invalidate()
    {
        applyVisitor(invalidator);
    }

    public void clearEnvelope()
    {
        envelope = null;
    }

    public String toString()
    {
        return toText();
    }

    // Drops the cached envelope of every visited geometry
    public static final Visitor invalidator = new Visitor()
    {

        @Override
        public void visit(GeometryBase geom)
        {
            geom.clearEnvelope();
        }

    };

    /**
     * Returns a new Envelope built from the cached one rather than the cached object itself.
     */
    public Envelope getEnvelope()
    {
        if(envelope == null)
            envelope = computeEnvelope();
        return new Envelope(envelope);
    }

    public GeometryFactory getFactory()
    {
        return factory;
    }
}
