package unnamed;

public class DemFolder {
}
