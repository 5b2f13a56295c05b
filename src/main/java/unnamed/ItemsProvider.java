package unnamed;

public interface ItemsProvider {
}
