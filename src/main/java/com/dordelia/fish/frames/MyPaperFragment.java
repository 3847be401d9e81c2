/*
 * Shows an HTML asset as styled text in a scroll view, then scrolls to the first place a chosen
 * word appears. Subclasses give the asset path through getName(). newInstance builds a page by
 * reflection and gives it a "title" argument. moveTo can set the word at any time before the
 * posted lookup runs.
 */
package com.dordelia.fish.frames;

import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.InputStream;
import java.util.Scanner;

/**
 * An article page: shows the asset that getName() names, scrolled to the word given to moveTo.
 */
public abstract class MyPaperFragment extends SherlockFragment {

    private String word;

    public abstract String getName();

    public static SherlockFragment newInstance(String title, Class<? extends MyPaperFragment> pageClass) {
        try {
            // Needs a public no-argument constructor, and any reflection failure is rethrown
            // unchecked.
            MyPaperFragment fragment = pageClass.newInstance();
            Bundle args = new Bundle();
            args.putString("title", title);
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * May be called before the fragment is attached; the word is looked up once the page is laid out.
     */
    public void moveTo(String word) {
        this.word = word;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ScrollView scroll = new ScrollView(getActivity());
        final TextView text = new TextView(getActivity());
        text.setPadding(16, 16, 16, 16);
        try {
            InputStream in = getActivity().getAssets().open(getName());
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // asset as one token. An empty asset makes next() throw, and the catch then leaves the
            // page blank.
            text.setText(Html.fromHtml(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scroll.addView(text);
        // Posting puts off the lookup until after layout, when getLayout() is no longer null. The
        // offset is searched in the rendered text, so HTML tags do not shift it.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                int at = word == null ? -1 : text.getText().toString().indexOf(word);
                Layout layout = text.getLayout();
                if (at >= 0 && layout != null)
                    scroll.scrollTo(0, layout.getLineTop(layout.getLineForOffset(at)));
            }
        });
        return scroll;
    }
}
