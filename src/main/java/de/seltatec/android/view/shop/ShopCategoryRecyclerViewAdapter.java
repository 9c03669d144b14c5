/*
 * Shows one row per book category, each with the category title, a book count, a "more" label and
 * a horizontal nested list of that category's books. For every bound row it queries the books
 * linked to the category, newest validFrom first, and reuses one nested items adapter per category
 * id, cached in a map on first bind. A tap on a row reports its adapter position to the listener.
 * A tap on a book inside a nested list reports that book's id instead.
 */
package de.seltatec.android.view.shop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

public class ShopCategoryRecyclerViewAdapter extends RealmRecyclerViewAdapter<BookCategory, ShopCategoryRecyclerViewAdapter.CategoryViewHolder> {

   /**
    * Used in onBindViewHolder for the per-category book query.
    */
   private Realm realm;

   private Fragment fragment;
   private float itemWidth;
   /**
    * Keyed by category id. Entries are only ever added here, so each category keeps the adapter
    * and the book results from its first bind.
    */
   private Map<String, ShopItemsRecyclerViewAdapter> itemsAdapters = new HashMap<>();

   public interface ClickListener {
      void onContentSelected(String bookId);

      void onItemClick(View view, int position);
   }

   private ClickListener clickListener;

   /**
    * Passes null data with autoUpdate false, so the list stays empty until data is supplied
    * through the base adapter, and Realm changes do not refresh it by themselves.
    */
   protected ShopCategoryRecyclerViewAdapter(Fragment fragment, Realm realm, float itemWidth) {
      super(null, false);
      this.fragment = fragment;
      this.realm = realm;
      this.itemWidth = itemWidth;
   }


   class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

      public TextView titleView;
      public TextView subtitleView;
      public TextView moreView;

      public RecyclerView list;

      /**
       * Set on every bind so the holder knows which category it currently shows.
       */
      public BookCategory category;

      public CategoryViewHolder(View itemView) {
         super(itemView);

         titleView = itemView.findViewById(R.id.textview_shop_category_title);
         subtitleView = itemView.findViewById(R.id.textview_shop_category_subtitle);
         moreView = itemView.findViewById(R.id.textview_shop_category_more);
         list = itemView.findViewById(R.id.recyclerview_shop_category_list);

         itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
         if (clickListener != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row is being removed,
            // and that value is passed on unchanged.
            clickListener.onItemClick(v, getAdapterPosition());
         }
      }
   }

   @Override
   public void onBindViewHolder(final CategoryViewHolder holder, int position) {
      final BookCategory category = getData().get(position);
      holder.category = category;

      holder.titleView.setText(category.getTitle());

      // Books are matched through their categories list. The result is a live RealmResults sorted
      // newest first by validFrom.
      final RealmResults<Book> books = realm.where(Book.class).equalTo("categories.id", category.getId()).sort("validFrom", Sort.DESCENDING).findAll();
      holder.subtitleView.setText(books.size() + " Bücher");

      // The label appears only above ten books: 11 shows it, 10 hides it. This is the same 10 that
      // is passed to the nested adapter.
      holder.moreView.setVisibility(books.size() > 10 ? View.VISIBLE : View.GONE);

      // one items adapter per category, created on first bind
      if (!itemsAdapters.containsKey(category.getId()) ) {
         // Only the first bind's books result goes into the adapter. Later binds still run a fresh
         // query, but they use it just for the count and the "more" label.
         final ShopItemsRecyclerViewAdapter itemsAdapter = new ShopItemsRecyclerViewAdapter(fragment, books, 10, false, itemWidth, false);

         itemsAdapter.setClickListener(new ShopItemsRecyclerViewAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
               if (clickListener != null) {
                  // The position here is inside the nested list, so it is turned into a book id
                  // through the nested adapter.
                  clickListener.onContentSelected(itemsAdapter.getItem(position).getId());
               }
            }
         });

         itemsAdapters.put(category.getId(), itemsAdapter);
      }
      // Recycled holders switch their nested list to the adapter of the category now being bound.
      holder.list.setAdapter(itemsAdapters.get(category.getId()));
   }

   @Override
   public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_shop_category, parent, false);

      final CategoryViewHolder holder = new CategoryViewHolder(view);

      // The layout manager is set once per holder, not per bind, and makes the nested list scroll
      // horizontally.
      holder.list.setHasFixedSize(true);
      holder.list.setHorizontalScrollBarEnabled(true);

      LinearLayoutManager layoutManager = new DefaultLinearLayoutManager(fragment.getContext());
      layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
      holder.list.setLayoutManager(layoutManager);
      return holder;
   }
}
