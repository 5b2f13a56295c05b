// Stand-in for AndroidFastScroll (me.zhanghai.android.fastscroll): the builder under its full
// name; it works as c does.
package me.zhanghai.android.fastscroll;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollerBuilder extends c {
    public FastScrollerBuilder(RecyclerView view) {
        super(view);
    }
}
