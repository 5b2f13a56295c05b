package unnamed;

public class CategoryManager {
}
