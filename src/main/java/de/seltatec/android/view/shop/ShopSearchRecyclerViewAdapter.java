/*
 * Adapts a Search's result to a sectioned RecyclerView. The section library asks getSectionCount
 * and getItemCount, then binds one header per section and one row per entry. Every method reads
 * search.getResult() afresh instead of keeping a copy, so the adapter must be notified whenever
 * that result changes. Clicks are mapped back to section and entry objects and passed to the
 * optional selection listener.
 */
package de.seltatec.android.view.shop;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

/**
 * Shows the result of a search: a header per section with its title and hit count, then its hits
 * with title and text. Reads the search's current result on every refresh.
 */
public class ShopSearchRecyclerViewAdapter extends SectionedRecyclerViewAdapter<ShopSearchRecyclerViewAdapter.ResultViewHolder> {

    public interface SearchResultSelectionListener {
        /**
         * A hit was chosen; entry is null when the header of a page section was chosen.
         */
        void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry);

        /**
         * This is called for every header click, before any onSearchResultSelected for that
         * header.
         */
        void onSectionClick(View sectionView, int sectionPosition);
    }

    private final LayoutInflater inflater;
    private final int headerLayoutRes;
    private final int itemLayoutRes;
    private final Search search;

    /**
     * The listener may be null. It is read at click time, so a listener set after the rows are
     * bound still receives their clicks.
     */
    private SearchResultSelectionListener selectionListener;

    public ShopSearchRecyclerViewAdapter(Activity activity, int headerLayoutRes, int itemLayoutRes, Search search) {
        this.inflater = activity.getLayoutInflater();
        this.headerLayoutRes = headerLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
        this.search = search;
    }

    public void setSelectionListener(SearchResultSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * One holder class serves both headers and items; only the view ids differ, and the rest of
     * the adapter fills titleView and textView in the same way for both.
     */
    class ResultViewHolder extends SectionedViewHolder implements View.OnClickListener {

        final TextView titleView;
        final TextView textView;

        ResultViewHolder(View itemView, boolean header) {
            super(itemView);
            if (header) {
                titleView = itemView.findViewById(R.id.textview_search_result_header_title);
                textView = itemView.findViewById(R.id.textview_search_result_header_count);
            } else {
                titleView = itemView.findViewById(R.id.textview_search_result_item_title);
                textView = itemView.findViewById(R.id.textview_search_result_item_text);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (selectionListener == null) {
                return;
            }
            // The section index comes from the library's relative position; for an item,
            // relativePos is its index in that section's entries.
            int section = getRelativePosition().section();
            SearchResultSection resultSection = search.getResult().getSections().get(section);
            if (isHeader()) {
                selectionListener.onSectionClick(v, section);
                // the header of a page section stands for its book
                if (resultSection.getType() != SearchResultSection.ResultSectionType.BOOKS && !resultSection.getEntries().isEmpty()) {
                    // Headers of BOOKS sections and of empty sections get only onSectionClick;
                    // other headers also report a null entry.
                    selectionListener.onSearchResultSelected(resultSection, null);
                }
            } else {
                selectionListener.onSearchResultSelected(resultSection, resultSection.getEntries().get(getRelativePosition().relativePos()));
            }
        }
    }

    @Override
    public int getSectionCount() {
        // An empty list of sections shows nothing at all.
        return search.getResult().getSections().size();
    }

    @Override
    public int getItemCount(int section) {
        return search.getResult().getSections().get(section).getEntries().size();
    }

    @Override
    public void onBindHeaderViewHolder(ResultViewHolder holder, int section, boolean expanded) {
        SearchResultSection resultSection = search.getResult().getSections().get(section);
        holder.titleView.setText(resultSection.getTitle());
        // The header count is the number of entries; e.g. a section with twelve hits shows "12".
        holder.textView.setText(Integer.toString(resultSection.getEntries().size()));
    }

    /**
     * Footers get no content, so there is nothing to bind.
     */
    @Override
    public void onBindFooterViewHolder(ResultViewHolder holder, int section) {
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int section, int relativePosition, int absolutePosition) {
        SearchResultEntry entry = search.getResult().getSections().get(section).getEntries().get(relativePosition);
        holder.titleView.setText(entry.getTitle());
        holder.textView.setText(entry.getText());
        // Visibility is set on every bind because holders are recycled; a row that had text and is
        // reused for an entry without text must hide the view again.
        holder.textView.setVisibility(entry.getText() == null || entry.getText().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type other than the header gets the item layout and the item view ids.
        boolean header = viewType == VIEW_TYPE_HEADER;
        View view = inflater.inflate(header ? headerLayoutRes : itemLayoutRes, parent, false);
        return new ResultViewHolder(view, header);
    }
}
