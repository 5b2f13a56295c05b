/*
 * Abstract base joining SourceItemBase with Reclaimable; it adds no members of its own.
 */
package unnamed;

public abstract class AbstractSourceItem extends SourceItemBase implements Reclaimable {
}
