package unnamed;

public interface RenderOptionsHandler {
}
