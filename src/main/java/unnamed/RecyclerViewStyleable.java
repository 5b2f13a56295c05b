/*
 * Each index constant below is a position in the RecyclerView array. For example,
 * RecyclerView_spanCount = 10 selects its eleventh entry, so both must change together.
 */
package unnamed;

public abstract class RecyclerViewStyleable {

    public static final int[] RecyclerView = new int[]{
            16842948, 16842987, 16842993, 2130969116, 2130969117, 2130969118, 2130969119,
            2130969120, 2130969296, 2130969680, 2130969789, 2130969804
    };
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
