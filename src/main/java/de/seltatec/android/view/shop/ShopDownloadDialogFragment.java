/*
 * Dialog for buying a single book, identified by bookId, which is loaded from the inherited Realm
 * when the view is created. The price first comes from the stored book in cents, then from the
 * store's SkuDetails once onActivityCreated has asked the store provider and onProductDataUpdated
 * has answered. That answer also swaps the loading view for the content view. The buy button
 * starts a store purchase for the book's id. The login button, shown only for books with
 * subscriptions, validates a subscription and logs the user in first if needed.
 */
package de.seltatec.android.view.shop;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShopDownloadDialogFragment extends DefaultDialogFragment implements StoreProvider.ProductDataUpdateListener {

   /**
    * Fallback prices are formatted for Germany, so 12.99 becomes "12,99 €".
    */
   private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);

   /**
    * Not part of the arguments: the caller sets this field directly, and it is restored from the
    * saved state after recreation.
    */
   public String bookId;

   private Book book;

   TextView priceView;

   TextView freeForSubscribersView;

   TextView sizeView;

   View loadingView;

   View contentView;

   Button buyButton;

   Button subscriptionBuyButton;

   Button loginButton;

   /**
    * Stays null until the store answers for this book. While null, the stored price is shown.
    */
   private SkuDetails skuDetails = null;

   ProgressDialog progressDialog;

   private void buyBook() {

      if (!WebUtils.isNetworkAvailable(getActivity())) {
         app.showNoInternetDialog(getActivity());
         return;
      }

      // The dialog closes right after starting the purchase, so this dialog does not observe the
      // purchase outcome.
      app.storeProvider.subscribe(book.getId(), getActivity());
      dismiss();
   }

   private void downloadWithSubscription() {
      if (!WebUtils.isNetworkAvailable(getActivity())) {
         app.showNoInternetDialog(getActivity());
         return;
      }

      User user = app.loginProvider.getUser();
      if (user != null) {
         // The progress dialog cannot be cancelled, so it blocks the screen until the validation
         // callback dismisses it.
         progressDialog.setMessage("Onlinezugriff läuft...");
         progressDialog.setIndeterminate(true);
         progressDialog.setCancelable(false);
         progressDialog.show();
         app.storeProvider.validateSubscription(user, bookId, getActivity(), new Runnable() {
            @Override
            public void run() {
               progressDialog.dismiss();

               // The dialog closes only if the book is now paid. The host activity must be a
               // BookDetailActivity, or the cast fails.
               if (book.isPaid()) {
                  dismiss();
                  ((BookDetailActivity)getActivity()).onBookPaid();

               }
            }
         });
      } else {

         // after a successful login, try again
         app.loginProvider.showLoginDialog(getActivity().getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
               // The retry happens only when a user exists, so cancelling the login ends the flow
               // instead of looping.
               if (app.loginProvider.getUser() != null) {
                  downloadWithSubscription();
               }
            }
         });
      }
   }



   private void updatePriceView() {
      if (skuDetails != null && StringUtils.isNotEmpty(skuDetails.getPrice())) {
         priceView.setText(skuDetails.getPrice());
      } else {
         // The stored price is in cents, so 1299 is shown as 12.99.
         String formatted = currencyFormat.format(book.getPrice() / 100.0d);
         priceView.setText(formatted);
      }

      sizeView.setText(FormatUtils.formatFileSize(this.book.getDownloadSize()));
   }

   /**
    * Only appComponentId goes into the arguments. bookId must still be set on the returned
    * instance.
    */
   public static ShopDownloadDialogFragment newInstance(int appComponentId) {
      ShopDownloadDialogFragment f = new ShopDownloadDialogFragment();

      Bundle args = new Bundle();
      args.putInt("appComponentId", appComponentId);
      f.setArguments(args);

      return f;
   }

   @Override
   public void onProductDataUpdated(Map<String, SkuDetails> updates) {
      Log.d("SELTATEC", "-----> in fetchProductDataUpdateDidFinishWithUpdates 1");
      // Updates for other ids are ignored, and any earlier skuDetails is kept.
      if (updates != null && updates.containsKey(bookId)) {
         skuDetails = updates.get(bookId);
      }
      Log.d("SELTATEC", "-----> in fetchProductDataUpdateDidFinishWithUpdates 2, skuDetails: " + skuDetails);
      // The content is revealed even without a match, and it then falls back to the stored price.
      loadingView.setVisibility(View.GONE);
      contentView.setVisibility(View.VISIBLE);
      updatePriceView();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Without a store provider or a network, no request is made and the stored price is shown
      // directly.
      if (app.storeProvider == null || !WebUtils.isNetworkAvailable(getContext())) {
         loadingView.setVisibility(View.GONE);
         contentView.setVisibility(View.VISIBLE);
         return;
      }

      try {
         // load product details
         String itemId = bookId;

         // Passing this as the listener routes the result to onProductDataUpdated. Any exception
         // is ignored, and the views are left as they are.
         app.storeProvider.loadProductDetails(Arrays.asList(itemId), StoreProvider.ProductType.DEFAULT, this);
      } catch (Exception e) {
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         bookId = savedInstanceState.getString("bookId");
      }

      // findFirst returns null when no book matches, and the following lines dereference book, so
      // bookId must name a stored book.
      book = realm.where(Book.class).equalTo("id", bookId).findFirst();

      progressDialog = new ProgressDialog(getActivity());


      View view = createDialogView(inflater, container, savedInstanceState, R.layout.shop_download_dialog, book.getTitle());


      this.priceView = view.findViewById(R.id.textview_shop_download_price);
      this.freeForSubscribersView = view.findViewById(R.id.textview_shop_download_free_for_subcribers);
      this.sizeView = view.findViewById(R.id.textview_shop_download_size);
      this.loadingView = view.findViewById(R.id.view_shop_download_activity);
      this.contentView = view.findViewById(R.id.scrollview_shop_download);
      this.buyButton = view.findViewById(R.id.button_shop_download_buy);
      this.subscriptionBuyButton = view.findViewById(R.id.button_shop_download_buy_subscription);

      this.loginButton = view.findViewById(R.id.button_shop_download_login);

      // A book without subscriptions hides both the free-for-subscribers text and the login
      // button.
      if (book.getSubscriptions().size() == 0) {
         this.freeForSubscribersView.setVisibility(View.GONE);
         this.loginButton.setVisibility(View.GONE);
      } else {
         this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               downloadWithSubscription();
            }
         });
      }

      // The subscription purchase button is always hidden, so the buy button is the only purchase
      // path here.
      this.subscriptionBuyButton.setVisibility(View.GONE);

      this.buyButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            buyBook();
         }
      });

      // This renders the stored price at once, before any store data arrives.
      updatePriceView();

      return view;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // bookId has to be saved here because it is not in the arguments and would otherwise be lost
      // on recreation.
      outState.putString("bookId", this.bookId);
   }
}
