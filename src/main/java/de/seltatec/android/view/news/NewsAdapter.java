/*
 * Backs a sectioned RecyclerView of news where each NewsChannel in channels is one section. Each
 * section's header shows the channel title, an icon for its type and a "show all" hint, and its
 * children are the channel's loaded articles. Section counts, child counts, binding, clicks and
 * ids all index the same channels list and each channel's getNewsArticles list, so those lists
 * should only be replaced through setChannels. The first header can also host a horizontal slider
 * of slider items that are currently valid, queried once from Realm. Taps on headers, articles and
 * slider items all go to one optional NewsGridSelectionListener.
 */
package de.seltatec.android.view.news;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import de.herder.kindergartenheute.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.common.recyclerview.LinePagerIndicatorDecoration;
import de.seltatec.android.view.news.slider.NewsSliderAdapter;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Grouped news grid adapter: one group per news channel with its articles as children.
 * The first group can additionally show a slider of news slider items.
 */
public class NewsAdapter extends SectionedRecyclerViewAdapter<NewsAdapter.ViewHolder> implements NewsSliderAdapter.ClickListener {

    /**
     * Used for drawables and colors while binding headers and Facebook items.
     */
    private Context context;
    private List<NewsChannel> channels;
    /**
     * Queried only for slider items, and only the first time section 0's header is bound with
     * showSlider set.
     */
    private final Realm realm;

    /**
     * Created lazily on the first bind of section 0 and reused for every later bind, so its
     * validity filter keeps the time of that first query.
     */
    private NewsSliderAdapter sliderAdapter;
    private NewsGridSelectionListener gridSelectionListener;

    /**
     * Layouts inflated in onCreateViewHolder: headerLayoutId for section headers, itemLayoutId for
     * every other view type.
     */
    private int headerLayoutId;
    private int itemLayoutId;
    private boolean showSlider;

    /**
     * Formats with day, full month name and four-digit year in the device's default locale; it is
     * static, so all adapter instances share it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");

    /**
     * Receives the three kinds of selection. Every dispatch site skips the call when no listener
     * is set.
     */
    public interface NewsGridSelectionListener {

        void onArticleSelected(NewsArticle article);

        void onSliderItemSelected(NewsSliderItem sliderItem);

        void onChannelSelected(NewsChannel channel);
    }


    /**
     * One holder class serves both headers and articles. Lookups for views absent from the
     * inflated layout return null, so header fields are usable only on header holders and article
     * fields only on item holders.
     */
    public class ViewHolder extends SectionedViewHolder implements View.OnClickListener {

        //Categories
        public ImageView categoryIcon;
        public TextView categoryTitle;
        public TextView categoryShowAll;

        /**
         * Null in item holders, whose layout has no slider.
         */
        RecyclerView sliderRecyclerView;
        private PagerSnapHelper snapHelper;

        //Default layout
        public View defaultLayout;
        public TextView newsTitle;
        public TextView newsDate;
        public TextView newsPlatform;
        public ImageView newsImage;

        //Youtube layout
        public View youtubeLayout;
        public TextView youtubeTitle;
        public TextView youtubeDate;
        public ImageView youtubeImage;


        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            //Header news channel
            categoryIcon = itemView.findViewById(R.id.imageview_news_grid_category_icon);
            categoryTitle = itemView.findViewById(R.id.news_grid_category_title);
            categoryShowAll = itemView.findViewById(R.id.textview_news_grid_category_showall);

            //Slider
            sliderRecyclerView = itemView.findViewById(R.id.recyclerview_news_slider);
            // Only layouts that contain the slider get a horizontal layout manager and a
            // decoration, and this happens once per holder, so rebinding a recycled holder does
            // not stack decorations.
            if (sliderRecyclerView != null) {
                sliderRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));

                // A resource boolean chooses between page-by-page snapping with a line indicator
                // and free scrolling with a right offset between items.
                if (itemView.getResources().getBoolean(R.bool.news_slider_paged)) {
                    snapHelper = new PagerSnapHelper();
                    snapHelper.attachToRecyclerView(sliderRecyclerView);
                    sliderRecyclerView.addItemDecoration(new LinePagerIndicatorDecoration());
                } else {
                    RecyclerView.ItemDecoration itemDecoration = new ItemRightOffsetDecoration(itemView.getContext(), R.dimen.default_margin_content);
                    sliderRecyclerView.addItemDecoration(itemDecoration);
                }
            }

            //Default article layout
            defaultLayout = itemView.findViewById(R.id.layout_news_grid_default);
            newsTitle = itemView.findViewById(R.id.textview_news_grid_title);
            newsDate = itemView.findViewById(R.id.textview_news_grid_date);
            newsPlatform = itemView.findViewById(R.id.textview_news_grid_platform);
            newsImage = itemView.findViewById(R.id.imageview_news_grid_image);
            View separator = itemView.findViewById(R.id.view_news_grid_separator);

            //Youtube Layout
            youtubeLayout = itemView.findViewById(R.id.layout_news_grid_youtube);
            youtubeTitle = itemView.findViewById(R.id.textview_news_grid_title_youtube);
            youtubeDate = itemView.findViewById(R.id.textview_news_grid_date_youtube);
            TextView youtubePlatform = itemView.findViewById(R.id.textview_news_grid_platform_youtube);
            youtubeImage = itemView.findViewById(R.id.imageview_news_grid_youtube);


        }

        @Override
        public void onClick(View view) {

            // getRelativePosition turns the adapter position into a section index plus a position
            // within that section.
            ItemCoord position = this.getRelativePosition();
            int groupPosition = position.section();
            int childPosition = position.relativePos();

            // When isHeader() holds, the click selects the channel at groupPosition. Otherwise it selects
            // the article at childPosition in that channel's list.
            if (isHeader()) {
                NewsChannel clickedNewsChannel = channels.get(groupPosition);

                if (gridSelectionListener != null) {
                    gridSelectionListener.onChannelSelected(clickedNewsChannel);
                }
            } else {
                NewsChannel parentNewsChannel = channels.get(groupPosition);
                List<NewsArticle> newsArticles = parentNewsChannel.getNewsArticles();
                // childPosition stays within this list because getItemCount(int) reports the same list's size as
                // the child count.
                NewsArticle clickedNewsArticle = newsArticles.get(childPosition);

                if (gridSelectionListener != null) {
                    gridSelectionListener.onArticleSelected(clickedNewsArticle);
                }
            }
        }

    }

    /**
     * The list reference is stored as given; later changes to it show up only after a notify call
     * such as the one in setChannels.
     */
    public NewsAdapter(Context context, Realm realm, List<NewsChannel> channels,
                       int headerLayoutId, int itemLayoutId, boolean showSlider) {
        this.context = context;
        this.realm = realm;
        this.channels = channels;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;

        this.showSlider = showSlider;

        // With footers off, each section is just a header followed by its articles.
        shouldShowFooters(false);
    }

    @Override
    public void onBindFooterViewHolder(NewsAdapter.ViewHolder holder, int groupPosition) {
        //Nothing to bind here
    }

    @Override
    public void onBindHeaderViewHolder(NewsAdapter.ViewHolder holder, int groupPosition, boolean expand) {
        NewsChannel channel = channels.get(groupPosition);

        // bind group values
        holder.categoryTitle.setText(channel.getTitle());

        //Set category icon depending on channel type
        if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_calendar));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_video));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_social));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.WEBINARS.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_webinars));
        } else {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_news));
        }

        //Render slider for first group
        if (groupPosition == 0 && showSlider) {

            holder.sliderRecyclerView.setVisibility(View.VISIBLE);

            // The query keeps items with validFrom <= now <= validTo, sorted by position. For
            // example, an item valid from yesterday to tomorrow is shown and one starting tomorrow
            // is not. Because the query runs once, the second item still stays out after tomorrow
            // comes, until a new adapter is built.
            if (sliderAdapter == null) {

                //Preselect valid news items for display
                RealmResults<NewsSliderItem> sliderItems = realm.where(NewsSliderItem.class)
                        .greaterThanOrEqualTo("validTo", new Date())
                        .lessThanOrEqualTo("validFrom", new Date())
                        .sort("position", Sort.ASCENDING)
                        .findAll();

                // The slider reports taps back to this adapter's onItemClick.
                sliderAdapter = new NewsSliderAdapter(sliderItems);
                sliderAdapter.setClickListener(this);
            }

            // Set on every bind so that any recycled holder landing in section 0 shows the shared
            // slider.
            holder.sliderRecyclerView.setAdapter(sliderAdapter);
        } else {
            holder.sliderRecyclerView.setVisibility(View.GONE);
        }

        //Show only if there are more articles than displayed for this channel
        int numberArticles = channel.getNumberOfArticles();
        int numberArticlesSet = channel.getNewsArticles().size();

        // For example, a channel reporting 12 articles with 4 loaded shows the link; with 4 of 4
        // it becomes INVISIBLE, which keeps its space in the header row.
        if (numberArticles > numberArticlesSet) {
            holder.categoryShowAll.setVisibility(View.VISIBLE);
        } else {
            holder.categoryShowAll.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(NewsAdapter.ViewHolder holder, int groupPosition, int childPosition, int viewType) {

        // groupPosition and childPosition come from the sectioned base adapter and stay within the
        // counts given by getSectionCount and getItemCount(int).
        NewsChannel newsChannel = channels.get(groupPosition);
        List<NewsArticle> newsArticles = newsChannel.getNewsArticles();
        NewsArticle newsArticle = newsArticles.get(childPosition);

        //Check layout type

        if (newsArticle.getNewsChannel().getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()) {
            //Special youtube layout
            holder.defaultLayout.setVisibility(View.GONE);
            // The layout is chosen from the article's own channel type, not the section's channel.
            // Each branch shows one layout and hides the other, because item holders are recycled
            // between YouTube and other articles.
            holder.youtubeLayout.setVisibility(View.VISIBLE);

            holder.youtubeTitle.setText(newsArticle.getTitle());
            // A null publication date becomes an empty label instead of being passed to format.
            holder.youtubeDate.setText(newsArticle.getPublicationDate() == null ? "" : dateFormat.format(newsArticle.getPublicationDate()));

            // The Glide context comes from newsImage while the image goes into youtubeImage; both
            // views sit in the same item view.
            GlideApp.with(holder.newsImage.getContext())
                    .load(newsArticle.getImageUrlSmall())
                    .into(holder.youtubeImage);
        } else {
            holder.defaultLayout.setVisibility(View.VISIBLE);
            holder.youtubeLayout.setVisibility(View.GONE);

            holder.newsTitle.setText(newsArticle.getTitle());
            holder.newsDate.setText(newsArticle.getPublicationDate() == null ? "" : dateFormat.format(newsArticle.getPublicationDate()));

            // The platform label shows the Facebook name in its color for Facebook items, the city
            // in black for events, and is cleared for all other types.
            if (newsArticle.getNewsChannel().getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
                //Set platform for social facebook news
                holder.newsPlatform.setText("Facebook");
                holder.newsPlatform.setTextColor(this.context.getResources().getColor(R.color.colorFacebook));
            } else if (newsArticle.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                //Set location for events news
                String location = "";
                // A null or empty city leaves the event label blank.
                if (StringUtils.isNotEmpty(newsArticle.getLocationCity())) {
                    location = newsArticle.getLocationCity();
                }

                holder.newsPlatform.setText(location);
                holder.newsPlatform.setTextColor(Color.BLACK);
            } else {
                holder.newsPlatform.setText("");
            }

            // The image view is hidden when StringUtils.isEmpty holds for the URL, and shown again otherwise for
            // recycled holders.
            if (StringUtils.isEmpty(newsArticle.getImageUrlSmall())) {
                // Hiding the image view lets the text use the full row width when there is no
                // image.
                holder.newsImage.setVisibility(View.GONE);
            } else {
                holder.newsImage.setVisibility(View.VISIBLE);
                GlideApp.with(holder.newsImage.getContext())
                        .load(newsArticle.getImageUrlSmall())
                        .into(holder.newsImage);
            }
        }
    }

    @Override
    public NewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the header inflates the item layout.
        int layout = itemLayoutId;
        //View type -2 is a group header
        if (viewType == VIEW_TYPE_HEADER) {
            layout = headerLayoutId;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new NewsAdapter.ViewHolder(view);
    }

    /**
     * Replaces the channels and refreshes the list.
     */
    public void setChannels(List<NewsChannel> channels) {
        // notifyDataSetChanged rebinds all sections, but the cached slider adapter and its query
        // results stay as they are.
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * May be left null or set after construction, since each dispatch checks for null first.
     */
    public void setGridSelectionListener(NewsGridSelectionListener gridSelectionListener) {
        this.gridSelectionListener = gridSelectionListener;
    }


    //-----------------------
    //RecyclerView Overwrites
    //-----------------------


    @Override
    public void onItemClick(View view, int position, NewsSliderItem item) {
        // Called by NewsSliderAdapter for a tap on a slider item; only the item is passed on.
        if (gridSelectionListener != null) {
            gridSelectionListener.onSliderItemSelected(item);
        }
    }

    /**
     * Ids for the stable ids NewsFragment turns on: headers by channel id, articles by article id,
     * in two separate ranges.
     */
    @Override
    public long getHeaderId(int group) {
        // The id's int hashCode is widened to long, so header ids stay within the int range; for
        // example, a hash of -5 gives id -5.
        return channels.get(group).getId().hashCode();
    }

    @Override
    public long getItemId(int group, int child) {
        // Adding 1L << 32 moves article ids above the int range. A hash of -5 gives 4294967291 and
        // a hash of 7 gives 4294967303, so no article id can equal a header id.
        return channels.get(group).getNewsArticles().get(child).getId().hashCode() + (1L << 32);
    }

    @Override
    public int getSectionCount() {
        // One section per channel; an empty channel list gives an empty grid.
        return channels.size();
    }

    @Override
    public int getItemCount(int group) {
        // A channel with no loaded articles still gets its header, with no children under it.
        return channels.get(group).getNewsArticles().size();
    }

}
