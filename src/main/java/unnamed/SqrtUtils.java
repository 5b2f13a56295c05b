package unnamed;

public class SqrtUtils {
}
