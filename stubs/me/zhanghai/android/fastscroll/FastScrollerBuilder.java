// Stand-in for AndroidFastScroll (me.zhanghai.android.fastscroll): FastScrollerBuilder.
// new FastScrollerBuilder(list).useMd2Style().build() adds a fast scroller to the list: a thumb
// along the right edge, shown while the list is longer than its view, that scrolls the list when
// dragged.
// useMd2Style() picks the Material look (the only one here), build() builds it.
package me.zhanghai.android.fastscroll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScrollerBuilder {
    public final RecyclerView view;

    public FastScrollerBuilder(RecyclerView view) {
        this.view = view;
    }

    public FastScrollerBuilder useMd2Style() {
        return this;
    }

    public Scroller build() {
        Scroller scroller = new Scroller(view);
        view.addItemDecoration(scroller);
        view.addOnItemTouchListener(scroller);
        return scroller;
    }

    public static class Scroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
        public final RecyclerView view;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final float width;
        public final float height;
        public boolean dragging;

        public Scroller(RecyclerView view) {
            this.view = view;
            float density = view.getResources().getDisplayMetrics().density;
            this.width = 6 * density;
            this.height = 48 * density;
            paint.setColor(0x99888888);
        }

        public boolean scrollable() {
            return view.computeVerticalScrollRange() > view.computeVerticalScrollExtent();
        }

        public float thumbTop() {
            int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
            float track = view.getHeight() - height;
            return range <= 0 ? 0 : track * view.computeVerticalScrollOffset() / range;
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The thumb is drawn whenever the list is scrollable and never fades out, unlike the
            // library, which hides it a while after scrolling stops.
            if (!scrollable()) return;
            float top = thumbTop();
            float right = parent.getWidth();
            canvas.drawRoundRect(right - width, top, right, top + height, width / 2, width / 2, paint);
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && scrollable() && e.getX() >= rv.getWidth() - 4 * width) {
                float top = thumbTop();
                if (e.getY() >= top - height / 2 && e.getY() <= top + height * 1.5f) {
                    dragging = true;
                    return true;
                }
            }
            return dragging;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (!dragging) return;
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                return;
            }
            RecyclerView.Adapter<?> adapter = rv.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) return;
            // A drag here scrolls to whole items, picked by where the finger is. Example at
            // density 1: height is 48, so on a 1000 px view a finger at y 476 gives fraction 476 /
            // 952 = 0.5. With 101 items that rounds to item 50.
            float fraction = Math.max(0f, Math.min(1f, e.getY() / Math.max(1f, rv.getHeight() - height)));
            int position = Math.round(fraction * (adapter.getItemCount() - 1));
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                rv.scrollToPosition(position);
            }
            rv.invalidate();
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
