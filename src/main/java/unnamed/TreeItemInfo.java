package unnamed;

public class TreeItemInfo {
}
