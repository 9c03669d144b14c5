/*
 * Binds live Realm book results to grid cells that show a cover, a title and, when enabled, a
 * status badge, and passes taps to a click listener by position. The base adapter is built with
 * automatic updates, so changes to the results refresh the grid, and getItemCount can cap how many
 * cells appear. Covers load from the small cover image through Glide, and the badge icons load
 * from SVG assets on every bind.
 */
package de.seltatec.android.view.shop;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.common.CoverImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

import svg.SvgImage;
import svg.SvgLoader;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Book}
 */
public class ShopItemsRecyclerViewAdapter extends RealmRecyclerViewAdapter<Book, ShopItemsRecyclerViewAdapter.BookViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    private final float coverAspectRatio;
    private final Fragment fragment;
    /**
     * -1 shows every item; any other value caps the count, so 10 with 25 results shows 10.
     */
    private final int maxItemCount;
    private final boolean showStatus;


    private boolean useCardLayout;

    @Override
    public int getItemCount() {
        return maxItemCount == -1 ? super.getItemCount() : Math.min(maxItemCount, super.getItemCount());
    }

    public ShopItemsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<Book> data, int maxItemCount, boolean useCardLayout, float coverAspectRatio, boolean showStatus) {
        // true lets the base adapter follow changes of the Realm collection by itself.
        super(data, true);
        this.fragment = fragment;
        this.maxItemCount = maxItemCount;
        this.useCardLayout = useCardLayout;
        this.coverAspectRatio = coverAspectRatio;
        this.showStatus = showStatus;
    }
    
    class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public ImageView coverView;
        public TextView titleView;
        public LinearLayout statusLayout;
        public ImageView statusIcon;
        public TextView statusText;

        public Book book;

        public BookViewHolder(View itemView) {
            super(itemView);

            // The card layout stretches each cell across its column and turns on compat padding;
            // the cast requires the library_item root to be a CardView.
            if (useCardLayout) {
                this.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((CardView)this.itemView).setUseCompatPadding(true);
            }

            coverView = itemView.findViewById(R.id.imageview_book_cover);
            titleView = itemView.findViewById(R.id.textview_book_title);

            statusLayout = itemView.findViewById(R.id.view_status);
            statusIcon = itemView.findViewById(R.id.imageview_status_icon);
            statusText = itemView.findViewById(R.id.textview_status);

            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps that come before setClickListener is called are dropped.
            if (clickListener != null) {
                clickListener.onItemClick(v,getAdapterPosition());
            }
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);

        CoverImageView bookCoverImageView = v.findViewById(R.id.imageview_book_cover);
        // The cover view receives the reciprocal of the configured ratio, so 0.75 becomes about
        // 1.33; a NaN ratio stays NaN.
        bookCoverImageView.setImageRatio(1.0f/this.coverAspectRatio);

        return new BookViewHolder(v);
    }


    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        Book book = getData().get(position);

        holder.book = book;
        holder.titleView.setText(book.getTitle());

        holder.statusText.setText(FormatUtils.formatFileSize(book.getDownloadSize()));
        // The badge row is hidden on every bind because a recycled holder may still show the badge
        // of another book.
        holder.statusLayout.setVisibility(View.GONE);

        try {
            // The update badge takes precedence: downloaded books with an update get the update
            // icon, pending downloads get the download icon, and every other book gets no badge.
            if (showStatus && book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue() && book.updateAvailable()) {
                SvgImage updateIcon = SvgLoader.loadAsset(fragment.getContext().getAssets(), "icon_update.svg", -14540255, Color.BLACK);

                holder.statusIcon.setImageDrawable(updateIcon.getDrawable(fragment.getContext()));
                holder.statusLayout.setVisibility(View.VISIBLE);
            } else if (showStatus && book.getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue()) {
                SvgImage downloadIcon = SvgLoader.loadAsset(fragment.getContext().getAssets(), "icon_download.svg", -14540255, Color.BLACK);

                holder.statusIcon.setImageDrawable(downloadIcon.getDrawable(fragment.getContext()));
                holder.statusLayout.setVisibility(View.VISIBLE);

            }
        } catch (IOException e) {
            // An unreadable icon asset is only logged, and the badge row stays hidden.
            e.printStackTrace();
        }

        GlideApp.with(fragment.getContext()).load(book.getCoverSmall()).into(holder.coverView);


    }

    public void setClickListener(ClickListener clickListener) { this.clickListener = clickListener; }

    // allows clicks events to be caught
    private ClickListener clickListener = null;



}
