package unnamed;

public class PagerFragmentAdapter {
}
