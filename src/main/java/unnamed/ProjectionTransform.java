package unnamed;

public class ProjectionTransform {
}
