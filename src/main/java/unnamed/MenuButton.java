package unnamed;

public class MenuButton {
}
