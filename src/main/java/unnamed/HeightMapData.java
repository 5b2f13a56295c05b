package unnamed;

public class HeightMapData {
}
