/*
 * Builds the purchase list once in onCreate. Three entries go into an ItemAdapter, and each gets a
 * view holder from SkuDetailsAdapter and is bound to it. The rows are then stacked in a vertical
 * layout inside a scroll view, so no recycling list is used.
 */
package com.obdera.billingmodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdera.oruxmapsbeta.R;

import unnamed.BillingSession;
import unnamed.ItemAdapter;
import unnamed.SkuDetails;
import unnamed.SkuDetailsAdapter;
import unnamed.SkuViewHolder;

/**
 * The purchase screen: the app's products with their purchase state and a buy button each.
 */
public class BaseGamePlayActivity extends Activity {

    public ItemAdapter items;
    public SkuDetailsAdapter adapter;

    public BaseGamePlayActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ItemAdapter();
        // The first entry has a null product id and a third argument of 0, while both products
        // pass 1. The loop below creates each row's view holder from getType().
        items.items.add(new SkuDetails(null, getString(R.string.billing_products), 0));
        items.items.add(new SkuDetails("gold_monthly", getString(R.string.billing_gold_monthly), 1));
        items.items.add(new SkuDetails("gold_yearly", getString(R.string.billing_gold_yearly), 1));
        adapter = new SkuDetailsAdapter(this, items, new BillingSession());

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.items.size(); i++) {
            SkuDetails details = items.getItem(i);
            SkuViewHolder holder = adapter.createViewHolder(list, details.getType());
            // Each row view carries its position in items as its tag.
            holder.itemView.setTag(i);
            // Binding comes after the holder is created and before the view is added, so each row
            // is filled in when it enters the layout.
            adapter.bindSkuRow(details, holder);
            list.addView(holder.itemView);
        }
        ScrollView root = new ScrollView(this);
        root.addView(list);
        setContentView(root);
    }
}
