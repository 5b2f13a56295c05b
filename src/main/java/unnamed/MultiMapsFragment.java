package unnamed;

public class MultiMapsFragment {
}
