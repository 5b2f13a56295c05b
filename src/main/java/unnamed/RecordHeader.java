package unnamed;

/**
 * The header of a shapefile record, handed to the record readers.
 */
public class RecordHeader {
}
