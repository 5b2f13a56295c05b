package unnamed;

public class EventPayload {
}
