package unnamed;

public class ControlPointProjection {
}
