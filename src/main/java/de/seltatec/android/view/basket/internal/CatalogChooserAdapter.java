/*
 * Adapts a list of books to a chooser list, one row per book showing its title and an optional
 * subtitle. The position, item and id all refer to the same index in the list.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.domain.book.Book;

import java.util.List;

/**
 * Lists the given books in their order, one row each with title and subtitle, so a row's position
 * is the book's index in the list.
 */
public class CatalogChooserAdapter extends BaseAdapter {

    /**
     * Kept as given; the adapter shows whatever this list holds when the list view asks for rows.
     */
    private final List<Book> books;
    private final LayoutInflater inflater;

    public CatalogChooserAdapter(Activity activity, List<Book> books) {
        this.books = books;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it identifies a book only as long as the list order does
        // not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, so every field below must be set again for each
        // row.
        View rowView = convertView != null ? convertView : inflater.inflate(R.layout.catalog_chooser_list_item, parent, false);
        Book book = books.get(position);
        ((TextView) rowView.findViewById(R.id.textview_catalog_chooser_title)).setText(book.getTitle());
        TextView subtitleView = rowView.findViewById(R.id.textview_catalog_chooser_subtitle);
        subtitleView.setText(book.getSubtitle());
        // Visibility is set on every call, because a recycled row may still have its subtitle
        // hidden from a previous book. A null or empty subtitle hides the view.
        subtitleView.setVisibility(book.getSubtitle() == null || book.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
        return rowView;
    }
}
