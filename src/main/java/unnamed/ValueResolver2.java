/*
 * Declares two conversions of an object against a Chronology: one yields a Chronology, the other a
 * long.
 */
package unnamed;

public interface ValueResolver2 extends Converter {

    Chronology resolveValue(final Object object, final Chronology chronology);

    long resolveLong(final Object object, final Chronology chronology);

}
