package unnamed;

public class HeightMapCamera {
}
