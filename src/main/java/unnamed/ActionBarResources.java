package unnamed;

/**
 * Resource ids used by the action bar.
 */
public abstract class ActionBarResources {

    public static final int abc_action_bar_embed_tabs;

    public static final int abc_config_actionMenuItemAllCaps = 2131034113;

    static {
        // Assigned here rather than inline, so other classes read it at runtime instead of
        // inlining it.
        abc_action_bar_embed_tabs = 2131034112;
    }

}
