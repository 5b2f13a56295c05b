package unnamed;

/**
 * Where an Exporter writes its output.
 */
public interface ExportTarget {
}
