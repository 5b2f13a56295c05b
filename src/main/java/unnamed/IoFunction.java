package unnamed;

import java.io.IOException;

/** A step that may fail with an IOException. */
public interface IoFunction {
	Object apply(Object input) throws IOException;
}
