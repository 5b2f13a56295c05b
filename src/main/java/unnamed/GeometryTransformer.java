/*
 * Rebuilds a geometry tree one node type at a time through the input's own GeometryFactory.
 * transformGeometry records the input and its factory, then dispatches on the runtime type to a
 * per-type method, where the first matching instanceof wins. Each per-type method takes
 * coordinates from transformCoordinates, which copies by default, builds its result with factory
 * calls and recurses into collection members. Only transformGeometry sets factory, so direct calls
 * to the per-type methods must follow at least one transformGeometry call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.GeometryFactory;

public abstract class GeometryTransformer
{
  /**
   * Read only by transformCollection; the multi-type methods drop empty members regardless of this
   * flag.
   */
  public boolean skipEmpty = true;

  /**
   * In transformCollection, true builds the result through factory.c with GeometryFactory.A
   * applied to the list, and false passes the list to factory.a.
   */
  public boolean createCollection = true;
  public boolean isFiltered = false;
  public GeometryFactory

  factory = null;
  /**
   * When false, transformLineString builds sequences of 1 to 3 points with factory.f instead of
   * factory.j.
   */
  public boolean allowDegenerate = false;
  /**
   * Overwritten by every transformGeometry call, including the recursive ones from
   * transformCollection, so afterwards it holds the last member visited rather than the top-level
   * input.
   */
  public GeometryBase inputGeom;

  public GeometryTransformer()
  {

  }

  public final CoordSequence copy(CoordSequence seq)
  {
    return seq.copy();
  }

  public final CoordSequence createSequence(Coordinate[] coords)
  {
    return factory.t().a(coords);
  }

  public final GeometryBase transformGeometry(GeometryBase geom)
  {
    // Store the geometry for future reference
    this.inputGeom = geom;
    // Initialize factory for future use
    factory = geom.getFactory();

    if (geom instanceof PointGeometry)
      return transformPoint((PointGeometry) geom, null);
    else if (geom instanceof PolygonCollection)
      return transformMultiPoint((PolygonCollection) geom, null);
    else if (geom instanceof RingGeometry)
      return transformLineString((RingGeometry) geom, null);
    else if (geom instanceof LineGeometry)
      return transformLinearRing((LineGeometry) geom, null);
    else if (geom instanceof MultiLineGeometry)
      return transformMultiLineString((MultiLineGeometry) geom, null);
    else if (geom instanceof PolygonGeometry)
      return transformPolygon((PolygonGeometry) geom, null);
    else if (geom instanceof MultiPolygonGeometry)
      return transformMultiPolygon((MultiPolygonGeometry) geom, null);
    else if (geom instanceof GeometryGroup)
      return transformCollection((GeometryGroup) geom, null);

    throw new IllegalArgumentException("Unknown Geometry subtype: "
            + geom.getClass().getName());
  }

  /**
   * Convenience method which provides standard way of copying CoordinateSequences.
   * Subclasses can override this to transform the sequence in some fashion.
   */
  public CoordSequence transformCoordinates(CoordSequence coords, GeometryBase parent)
  {
    return copy(coords);
  }

  public GeometryBase transformCollection(GeometryGroup geom, GeometryBase parent)
  {
    List<GeometryBase> geoms = new ArrayList<GeometryBase>();
    for (int i = 0; i < geom.getNumGeometries(); i++)
    {
      GeometryBase input = geom.getGeometryN(i);
      // Recursing through transformGeometry handles members of any supported type, but it also
      // resets inputGeom and factory to the member's.
      GeometryBase transformGeom = transformGeometry(input);
      if (transformGeom == null) continue;
      // Null results are always dropped; empty ones are dropped only while skipEmpty is set.
      if (skipEmpty && transformGeom.isEmpty()) continue;
      geoms.add(transformGeom);
    }

    if (createCollection)
      return factory.c(GeometryFactory.A(geoms));

    return factory.a(geoms);
  }

  public GeometryBase transformLinearRing(LineGeometry geom,
      GeometryBase parent)
  {
    CoordSequence seq = transformCoordinates(geom.getCoordinateSequence(), geom);
    return factory.f(seq);
  }

  public GeometryBase transformLineString(RingGeometry geom,
      GeometryBase parent)
  {
    CoordSequence seq = transformCoordinates(geom.getCoordinateSequence(),
            geom);

    // A null sequence from an overriding transformCoordinates is passed on to factory.j rather
    // than failing on size().
    if (seq == null)
      return factory.j(null);

    int size = seq.size();
    // too few points for a ring: fall back to a line
    if (size > 0 && size < 4 && !allowDegenerate)
      return factory.f(seq);

    return factory.j(seq);
  }

  public GeometryBase transformMultiLineString(MultiLineGeometry geom,
      GeometryBase parent)
  {
    List<GeometryBase> transGeomList = new ArrayList<GeometryBase>();
    for (int i = 0; i < geom.getNumGeometries(); i++)
    {
      GeometryBase transformGeom = transformLinearRing((LineGeometry) geom.getGeometryN(i), geom);
      if (transformGeom == null) continue;
      if (transformGeom.isEmpty()) continue;
      transGeomList.add(transformGeom);
    }

    // When every member was dropped, factory.k supplies the result instead of factory.a with an
    // empty list.
    if (transGeomList.isEmpty())
      return factory.k();

    return factory.a(transGeomList);
  }

  public GeometryBase transformMultiPoint(PolygonCollection geom,
      GeometryBase parent)
  {
    List<GeometryBase> transGeomList = new ArrayList<GeometryBase>();
    for (int i = 0; i < geom.getNumGeometries(); i++)
    {
      GeometryBase transformGeom = transformPoint(
              (PointGeometry) geom.getGeometryN(i), geom);
      if (transformGeom == null) continue;
      if (transformGeom.isEmpty()) continue;
      transGeomList.add(transformGeom);
    }

    if (transGeomList.isEmpty())
      return factory.m();

    return factory.a(transGeomList);
  }

  public GeometryBase transformMultiPolygon(MultiPolygonGeometry geom,
      GeometryBase parent)
  {
    List<GeometryBase> transGeomList = new ArrayList<GeometryBase>();
    for (int i = 0; i < geom.getNumGeometries(); i++)
    {
      GeometryBase transformGeom = transformPolygon(
              (PolygonGeometry) geom.getGeometryN(i), geom);
      if (transformGeom == null) continue;
      if (transformGeom.isEmpty()) continue;
      transGeomList.add(transformGeom);
    }

    if (transGeomList.isEmpty())
      return factory.o();

    return factory.a(transGeomList);
  }

  public GeometryBase transformPoint(PointGeometry geom,
      GeometryBase parent)
  {
    return factory.q(transformCoordinates(geom.getCoordinateSequence(), geom));
  }

  public GeometryBase transformPolygon(PolygonGeometry geom, GeometryBase parent)
  {
    boolean isAllValidLinearRings = true;

    GeometryBase shell = transformLineString(geom.getExteriorRing(), geom);
    boolean shellIsNullOrEmpty = shell == null || shell.isEmpty();
    // An empty input polygon whose shell also comes back null or empty maps to factory.r.
    if (geom.isEmpty() && shellIsNullOrEmpty)
      return factory.r();

    // A shell that is null, empty or not a RingGeometry cannot form a polygon, so the result falls
    // back to a plain collection below.
    if (shellIsNullOrEmpty
            || !(shell instanceof RingGeometry))
      isAllValidLinearRings = false;

    List<GeometryBase> holes = new ArrayList<GeometryBase>();

    for (int i = 0; i < geom.getNumInteriorRing(); i++)
    {
      GeometryBase hole = transformLineString(geom.getInteriorRingN(i), geom);
      if (hole == null || hole.isEmpty())
      {
        continue;
      }

      if (!(hole instanceof RingGeometry))
        isAllValidLinearRings = false;

      holes.add(hole);
    }

    // A polygon is built with factory.s only when the shell and every kept hole are RingGeometry
    // instances.
    if (isAllValidLinearRings)
      return factory.s((RingGeometry) shell,
              (RingGeometry[]) holes.toArray(new RingGeometry[0]));

    // The fallback keeps the non-null shell followed by the kept holes, in order.
    List<GeometryBase> components = new ArrayList<GeometryBase>();
    if (shell != null)
      components.add(shell);
    components.addAll(holes);
    return factory.a(components);

  }
}
