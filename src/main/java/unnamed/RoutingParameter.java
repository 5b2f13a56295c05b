package unnamed;

/**
 * One parameter a BRouter profile offers to the user: read from a profile line such as
 * "assign avoid_steps = true # %avoid_steps% | Avoid steps | boolean".
 */
public class RoutingParameter {
    public String name;
    public String description;
    public String type;
    public String value;

    public RoutingParameter() {
    }
}
