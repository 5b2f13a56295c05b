/*
 * Intro page that shows one text given at creation. newInstance stores the text in the arguments
 * under the key tx. onCreateView inflates the layout, sets the page's image url and fills the text
 * view, using an empty string when the text is missing.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;

public class TextFragment extends IntroPageFragment {
    public static TextFragment newInstance(String text) {
        TextFragment fragment = new TextFragment();
        Bundle args = new Bundle();
        args.putString("tx",text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_conf0,null);
        imageUrl="https://app.example/appimages/conf_permisos.png";
        TextView messg_tx = (TextView) layout.findViewById(R.id.tv_content);
        messg_tx.setText(getArguments().getString("tx", ""));
        return layout;
    }
}
