package unnamed;

public class ZoomShiftingConsumer {
}
