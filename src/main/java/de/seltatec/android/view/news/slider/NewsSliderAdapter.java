/*
 * Binds a live Realm list of news slider items to RecyclerView rows and passes row taps to one
 * optional listener. onCreateViewHolder inflates a row, and ViewHolder keeps its child views and
 * the button's original background. onBindViewHolder then fills those views from the item at that
 * position, choosing one of three looks: a foreground image, a background image, or a plain
 * colored panel. Rows are recycled, so every branch sets visibility for both states instead of
 * relying on the layout's defaults.
 */
package de.seltatec.android.view.news.slider;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsSliderItem;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import org.apache.commons.lang3.StringUtils;

public class NewsSliderAdapter extends RealmRecyclerViewAdapter<NewsSliderItem, NewsSliderAdapter.ViewHolder> {

  private ClickListener clickListener = null;

  public NewsSliderAdapter(OrderedRealmCollection<NewsSliderItem> data) {
    // Passing true turns on Realm's auto-update, so the adapter refreshes its rows itself when the
    // collection changes.
    super(data, true);
  }

  @Override
  public void onBindViewHolder(final NewsSliderAdapter.ViewHolder holder, int position) {
    NewsSliderItem item = getData().get(position);
    if (StringUtils.isNotEmpty(item.getCategory())) {
      holder.categoryView.setVisibility(View.VISIBLE);
      holder.categoryView.setText(item.getCategory().toUpperCase());
    } else {
      holder.categoryView.setVisibility(View.GONE);
    }
    holder.titleView.setText(item.getTitle());
    if (StringUtils.isNotEmpty(item.getButtonTitle())) {
      holder.actionButton.setVisibility(View.VISIBLE);
      holder.actionButton.setText(item.getButtonTitle().toUpperCase());
      // A non-clickable button does not take the touch, so a tap on it reaches the row's own click
      // listener in ViewHolder.
      holder.actionButton.setClickable(false);
    } else {
      holder.actionButton.setVisibility(View.GONE);
    }
    // A nonempty imageUrl wins, then a nonempty imageBackgroundUrl, then the panel color; for
    // example, an item with an empty imageUrl but a background URL shows only the background image
    // and a button in the main color.
    if (StringUtils.isNotEmpty(item.getImageUrl())) {
      holder.imageView.setVisibility(View.VISIBLE);
      holder.backgroundImageView.setVisibility(View.GONE);
      // Restores the saved drawable, because a recycled row may still carry a flat button color
      // set by one of the other branches.
      holder.actionButton.setBackground(holder.actionButtonBackground);
      GlideApp.with(holder.imageView.getContext()).load(item.getImageUrl()).into(holder.imageView);
    } else {
      holder.imageView.setVisibility(View.GONE);
      if (StringUtils.isNotEmpty(item.getImageBackgroundUrl())) {
        holder.backgroundImageView.setVisibility(View.VISIBLE);
        GlideApp.with(holder.backgroundImageView.getContext()).load(item.getImageBackgroundUrl()).into(holder.backgroundImageView);
        holder.actionButton.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));
      } else {
        holder.backgroundImageView.setVisibility(View.GONE);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // "red1" or "#12345"; such a color, or none, gives the layout's own main color.
        try {
          holder.layoutView.setBackgroundColor(Color.parseColor(item.getColor()));
        } catch (RuntimeException e) {
          holder.layoutView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));
        }
        holder.actionButton.setBackgroundColor(Color.parseColor("#33000000"));
      }
    }
  }

  @Override
  public NewsSliderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // attachToRoot is false because RecyclerView adds the row to its parent itself, while passing
    // parent still lets the layout params resolve against it.
    View view = inflater.inflate(R.layout.news_slider_item, parent, false);
    return new ViewHolder(view);
  }

  /**
   * Non-static so that onClick can read the adapter's current listener and data at tap time.
   */
  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public View layoutView;
    public TextView categoryView;
    public TextView titleView;
    public Button actionButton;
    public Drawable actionButtonBackground;
    public ImageView imageView;
    public ImageView backgroundImageView;

    public ViewHolder(View view) {
      super(view);
      layoutView = view.findViewById(R.id.layout_news_slider_item);
      categoryView = view.findViewById(R.id.textview_news_slider_item_category);
      titleView = view.findViewById(R.id.textview_news_slider_item_title);
      actionButton = view.findViewById(R.id.button_news_slider_item);
      // Kept so that a recycled row can give a foreground image item the button's own background.
      actionButtonBackground = actionButton.getBackground();
      imageView = view.findViewById(R.id.imageview_news_slider_item);
      backgroundImageView = view.findViewById(R.id.imageview_news_slider_item_background);

      view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // Taps are ignored until a listener is set, and while the row is being removed.
      if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(view, getAdapterPosition(), getData().get(getAdapterPosition()));
    }
  }

  public interface ClickListener {

    /**
     * Receives the tapped row view, its adapter position and the item found at that position.
     */
    void onItemClick(View view, int position, NewsSliderItem item);
  }

  /**
   * The field is read at each tap, so the listener can be replaced at any time, and null stops
   * taps from being reported.
   */
  public void setClickListener(ClickListener clickListener) {
    this.clickListener = clickListener;
  }
}
