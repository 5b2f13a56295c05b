package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;

/**
 * Views of one row of the purchase screen; a tap on the row's button is passed on with the row's
 * position (kept in the row's tag).
 */
public class SkuViewHolder {

    public interface SkuRowListener {
        void onSkuSelected(int position);
    }

    public final View itemView;
    public final TextView titleView;
    public final TextView stateView;
    public final Button button;

    public SkuViewHolder(View itemView, SkuRowListener listener) {
        this.itemView = itemView;
        titleView = itemView.findViewById(R.id.title);
        stateView = itemView.findViewById(R.id.state);
        button = itemView.findViewById(R.id.state_button);
        if (button != null) {
            button.setOnClickListener(v -> {
                Object tag = itemView.getTag();
                if (tag instanceof Integer) listener.onSkuSelected((Integer) tag);
            });
        }
    }
}
