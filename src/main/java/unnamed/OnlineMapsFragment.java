package unnamed;

public class OnlineMapsFragment {
}
