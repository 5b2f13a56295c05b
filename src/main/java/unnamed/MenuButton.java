package unnamed;

/**
 * A quick-access button of the map screen: its key, the action it runs, its view id, icon, a
 * second icon (0 for none) and its label.
 */
public class MenuButton {

    public final int key;
    public final int action;
    public final int viewId;
    public final int icon;
    public final int altIcon;
    public final int label;

    public MenuButton(int key, int action, int viewId, int icon, int altIcon, int label) {
        this.key = key;
        this.action = action;
        this.viewId = viewId;
        this.icon = icon;
        this.altIcon = altIcon;
        this.label = label;
    }
}
