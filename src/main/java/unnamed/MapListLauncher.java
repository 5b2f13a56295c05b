package unnamed;

public class MapListLauncher {
}
