/*
 * Holds two fixed integer resource identifiers, one of them assigned in a static initializer.
 */
package unnamed;

public abstract class IconResourceIds {

    public static final int ic_arrow_down_24dp;

    public static final int preference_list_divider_material = 2131232054;

    static {
        ic_arrow_down_24dp = 2131231737;
    }

}
