package unnamed;

public class AngleUtils {
}
