package unnamed;

/** Where a loaded tile packet belongs (its tile address). */
public class Address2 {
}
