/*
 * Creates a Session from a source id, a playable class, play parameters and a media clock.
 */
package unnamed;

public interface SessionFactory
{
  Session create(final String sourceId,
                                  final Class playableClass,
                                  final PlayParams playParams,
                                  final MediaClock mediaClock);
}
