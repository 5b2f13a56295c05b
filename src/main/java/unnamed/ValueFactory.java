/*
 * Factory interface that builds an Expression from a Geometry and a list of arguments.
 */
package unnamed;

import java.util.List;

public interface ValueFactory {
   Expression create(Geometry geom, List args);
}
