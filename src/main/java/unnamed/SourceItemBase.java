package unnamed;

/**
 * The common base type of the source items (AbstractSourceItem).
 */
public abstract class SourceItemBase {
    public SourceItemBase() {
    }
}
