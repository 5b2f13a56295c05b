package unnamed;

public interface TreeItemClickListener {
}
