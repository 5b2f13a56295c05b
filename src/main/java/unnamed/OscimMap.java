package unnamed;

public class OscimMap {
}
