package unnamed;

public class WmtsMapsFragment {
}
