package unnamed;

/** Same as {@link DisposableBag}, under the name some screens use. */
public class DisposableGroup extends DisposableBag {
}
