package unnamed;

/** The header shared by the records of a shapefile (shape type and bounds). */
public class CommonHeader {
}
