/*
 * Shows the slope color legend in a dialog with a single OK button. When the configured maxSlope
 * differs from 25, the ten value labels are recomputed from it. At exactly 25, the inflated
 * layout's labels are shown unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

public abstract class  SlopeLegendDialog {
    public static void showLegend(final Context ctx){
        View laview = View.inflate(ctx, R.layout.legend_slope, null);
        // Each positive label gets maxSlope times 5/5, 4/5, 3/5, 2/5 and 1/5, plus 0.5, cast to
        // int, which rounds a non-negative value half up. A maxSlope of 30 gives 30 %, 24 %, 18 %,
        // 12 % and 6 %.
        if(Aplicacion.instance.config.maxSlope !=25){
            TextView tv=(TextView)laview.findViewById(R.id.tv_25);
            TextView tvs[]=new TextView[]{tv,(TextView)laview.findViewById(R.id.tv__25)};
            // No Locale is passed, so the default locale formats the number; %% prints a literal
            // percent sign.
            tv.setText(String.format("%d %%"
                    , (int)( Aplicacion.instance.config.maxSlope +0.5)));
            // The paired negative label copies the positive label's text with a leading minus, for
            // example -30 %.
            tvs[1].setText(String.format("-%s",tvs[0].getText()));

            tv=(TextView)laview.findViewById(R.id.tv_20);
            tvs=new TextView[]{tv,(TextView)laview.findViewById(R.id.tv__20)};
            tv.setText(String.format("%d %%"
                    , (int)( Aplicacion.instance.config.maxSlope *4/5+0.5)));
            tvs[1].setText(String.format("-%s",tvs[0].getText()));

            tv=(TextView)laview.findViewById(R.id.tv_15);
            tvs=new TextView[]{tv,(TextView)laview.findViewById(R.id.tv__15)};
            tv.setText(String.format("%d %%"
                    , (int)( Aplicacion.instance.config.maxSlope *3/5+0.5)));
            tvs[1].setText(String.format("-%s",tvs[0].getText()));

            tv=(TextView)laview.findViewById(R.id.tv_10);
            tvs=new TextView[]{tv,(TextView)laview.findViewById(R.id.tv__10)};
            tv.setText(String.format("%d %%"
                    , (int)( Aplicacion.instance.config.maxSlope *2/5+0.5)));
            tvs[1].setText(String.format("-%s",tvs[0].getText()));

            tv=(TextView)laview.findViewById(R.id.tv_5);
            tvs=new TextView[]{tv,(TextView)laview.findViewById(R.id.tv__5)};
            tv.setText(String.format("%d %%"
                    , (int)( Aplicacion.instance.config.maxSlope /5+0.5)));
            tvs[1].setText(String.format("-%s",tvs[0].getText()));
        }
        new CustomDialog.Builder(ctx).setPositiveButton(ctx.getString(R.string.ok), null)
                .setView(laview).create().show();
    }
}
