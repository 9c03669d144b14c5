/*
 * Turns a category subtree into a row of chips. The row holds an optional back chip for the root's
 * parent, then a chip for the root itself, then one chip per child category from the Realm data.
 * The id "0" marks the top level: it has no back chip, and its own chip gets the "all categories"
 * label. Every position maps through getCategoryAt, so rootCategory and selectedCategory must be
 * set via setSelectedCategories or updateCategories before the list is measured or bound. Tapping
 * any chip passes that chip's category id and title to the listener.
 */
package de.seltatec.android.view.shop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.domain.book.BookCategory;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

import svg.SvgImage;
import svg.SvgLoader;

public class ShopChipsRecyclerViewAdapter extends RealmRecyclerViewAdapter<BookCategory, ShopChipsRecyclerViewAdapter.ChipViewHolder> {

   public interface ClickListener {
      void onChipClick(String targetCategoryId, String targetCategoryName);
   }

   private ClickListener clickListener = null;

   private BookCategory rootCategory;
   private BookCategory selectedCategory;

   /**
    * autoUpdate is true, so changes to the Realm collection refresh the chips.
    */
   public ShopChipsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<BookCategory> data) {
      super(data, true);
   }

   // position 0 is the parent (back chip) unless the root is "0", then comes the root itself, then the data
   public BookCategory getCategoryAt(int position) {
      // Traces: with root "5", position 0 gives the parent, 1 gives the root, and 3 gives data[1].
      // With root "0", position 0 gives the root and 2 gives data[1].
      int p = position - 1;
      if (!rootCategory.getId().equals("0")) {
         p--;
         if (position == 0) {
            return rootCategory.getParentCategory();
         }
      }
      if (p < 0) {
         return rootCategory;
      }
      return super.getItem(p);
   }


   /**
    * Each holder loads the back-arrow SVG from assets once when it is created.
    */
   class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

      public TextView titleView;
      public ImageView backView;

      public BookCategory category;

      public ChipViewHolder(View itemView) {
         super(itemView);

         titleView = itemView.findViewById(R.id.textview_shop_category_chip_title);
         backView = itemView.findViewById(R.id.imageview_shop_category_chip_back);

         try {
            SvgImage backDrawable = SvgLoader.loadAsset(itemView.getContext().getAssets(), "icon_arrow_back.svg", 0xFF222221, itemView.getContext().getResources().getColor(R.color.colorPrimary));
            backView.setImageDrawable( backDrawable.getDrawable(itemView.getContext()));
         } catch (IOException e) {

         }

         this.itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
         if (clickListener != null) {
            // The back chip reports the parent's id and title, so a tap on it moves up one level.
            clickListener.onChipClick(this.category.getId(), this.category.getTitle());
         }
      }
   }

   @Override
   public void onBindViewHolder(final ChipViewHolder holder, int position) {
      final BookCategory category = getCategoryAt(position);
      holder.category = category;

      String title = category.getTitle();

      // The back chip shows only the arrow image, and every other chip shows only its title.
      if (rootCategory.getId().equals("0") || position != 0) {
         holder.backView.setVisibility(View.GONE);
         holder.titleView.setVisibility(View.VISIBLE);
      } else {
         holder.backView.setVisibility(View.VISIBLE);
         holder.titleView.setVisibility(View.GONE);
      }


      // Only the top-level root chip gets the localized "all" label instead of its own title.
      if (category.getId().equals(rootCategory.getId()) && rootCategory.getId().equals("0")) {
         title = holder.itemView.getResources().getString(R.string.lvb_library_categories_all);
      }

      holder.titleView.setText(title);

      // The selected chip gets white text on the selected shape. All others get primary-colored
      // text on the plain shape.
      if (category.getId().equals(selectedCategory.getId())) {
         holder.titleView.setBackgroundResource(R.drawable.shape_chip_drawable_selected);
         holder.titleView.setTextColor(0xFFFFFFFF);
      } else {
         holder.titleView.setBackgroundResource(R.drawable.shape_chip_drawable);
         holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.colorPrimary));
      }
   }

   @Override
   public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_category_chip_item, parent, false);

      return new ChipViewHolder(view);
   }

   public void setClickListener(ClickListener clickListener) {
      this.clickListener = clickListener;
   }

   public void setSelectedCategories( BookCategory rootCategory, BookCategory selectedCategory) {
      this.rootCategory = rootCategory;
      this.selectedCategory = selectedCategory;
      // A full refresh is needed because the count, the back chip and the highlight all depend on
      // these two fields.
      notifyDataSetChanged();
   }

   public void updateCategories(OrderedRealmCollection<BookCategory> data, BookCategory rootCategory, BookCategory selectedCategory) {
      // The fields are set before updateData so that the refresh it triggers already counts and
      // maps positions against the new root.
      this.rootCategory = rootCategory;
      this.selectedCategory = selectedCategory;
      super.updateData(data);
   }

   @Override
   public int getItemCount() {
      int size = super.getItemCount();
      // This adds one chip for the root and, outside the top level, one for the back chip. For
      // example, 4 children give 5 chips under root "0" and 6 under any other root.
      size++;
      if (!rootCategory.getId().equals("0")) {
         size++;
      }
      return size;
   }
}
