package unnamed;

public class CategoryFilter {
}
