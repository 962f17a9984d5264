/*
 * Feeds a list view with the articles of a rich push message, one two-line system row each.
 */
package com.obretor.e;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obretor.b.Logger;

import java.util.List;

/**
 * The info list's rows: each article's title and summary.
 */
public final class ArticleListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<Logger> articles;

    public ArticleListAdapter(Activity activity, List<Logger> articles) {
        this.activity = activity;
        // The list is kept by reference, so changes to it show once the view is told the data
        // changed.
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not stay with its article when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only a new one is inflated, from the platform's
        // two-line item layout, whose text1 and text2 take the title and summary.
        View row = convertView != null ? convertView : activity.getLayoutInflater()
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        Logger article = articles.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(article.title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(article.summary);
        return row;
    }
}
