// Stand-in for ByteHamster SearchPreference (com.bytehamster.lib.preferencesearch, JitPack only):
// the search screen. It reads the preferences of the indexed XML files (key, title, summary and
// the nested screen holding each) and lists those whose title or summary holds the typed text;
// a picked row goes to the activity's SearchResultListener as key, XML file and nested screen.
package com.bytehamster.lib.preferencesearch;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import unnamed.SearchResult;
import unnamed.SearchResultListener;

public class SearchPreferenceFragment extends Fragment {

    static final String TAG = "SearchPreferenceFragment";
    static final String ARG_FILES = "files";
    static final String ARG_CRUMBS = "crumbs";
    private static final String NS = "http://schemas.android.com/apk/res/android";

    /** One preference of an indexed file. */
    private static class Item {
        String key, title, summary, crumbs, screen;
        int file;

        @Override
        public String toString() {
            return title + "\n" + crumbs;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final List<Item> shown = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int[] files = requireArguments().getIntArray(ARG_FILES);
        String[] crumbs = requireArguments().getStringArray(ARG_CRUMBS);
        items.clear();
        for (int i = 0; i < files.length; i++) read(files[i], crumbs[i]);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TypedValue bg = new TypedValue();
        requireContext().getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        layout.setBackgroundColor(bg.data);
        layout.setClickable(true);
        EditText bar = new EditText(requireContext());
        bar.setSingleLine(true);
        bar.setHint(android.R.string.search_go);
        ListView list = new ListView(requireContext());
        ArrayAdapter<Item> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, shown);
        list.setAdapter(adapter);
        bar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matching here is a plain lowercase substring test on title and summary, in file
                // order, and an empty query lists nothing. This is unlike the library, which
                // scores and ranks its matches and can show search history.
                String q = s.toString().trim().toLowerCase(Locale.ROOT);
                shown.clear();
                if (!q.isEmpty()) {
                    for (Item item : items) {
                        if (item.title.toLowerCase(Locale.ROOT).contains(q)
                                || item.summary.toLowerCase(Locale.ROOT).contains(q)) shown.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            Item item = shown.get(position);
            ((SearchResultListener) requireActivity()).onSearchResultClicked(new SearchResult(item.key, item.file, item.screen));
        });
        layout.addView(bar);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /** Adds the keyed preferences of one XML file; screens holds the keys of the nested screens open at each depth. */
    private void read(int file, String crumbs) {
        Deque<String> screens = new ArrayDeque<>();
        try (XmlResourceParser parser = getResources().getXml(file)) {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                boolean screen = "PreferenceScreen".equals(parser.getName());
                if (ev == XmlPullParser.END_TAG && screen) {
                    screens.pop();
                } else if (ev == XmlPullParser.START_TAG) {
                    String key = text(parser, "key");
                    if (screen) screens.push(parser.getDepth() > 1 && key != null ? key : "");
                    String title = text(parser, "title");
                    if (key == null || title == null || screen) continue;
                    Item item = new Item();
                    item.key = key;
                    item.title = title;
                    item.summary = text(parser, "summary") == null ? "" : text(parser, "summary");
                    item.crumbs = crumbs;
                    item.file = file;
                    item.screen = screens.isEmpty() || screens.peek().isEmpty() ? null : screens.peek();
                    items.add(item);
                }
            }
        } catch (Exception e) {
            // an unreadable file adds nothing to the search
        }
    }

    /** The attribute's text, a string resource read through. */
    private String text(XmlResourceParser parser, String name) {
        int res = parser.getAttributeResourceValue(NS, name, 0);
        return res != 0 ? getString(res) : parser.getAttributeValue(NS, name);
    }
}
