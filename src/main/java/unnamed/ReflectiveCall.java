/*
 * Names a factory that builds a MainDispatcher from an argument list and reports its parameter
 * count; instantiate may throw reflection exceptions.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ReflectiveCall {
    String name();
    MainDispatcher instantiate(List args)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
    int getParamCount();
}
