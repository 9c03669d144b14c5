/*
 * Implements the basket backend with a basket stored in the default Realm and a remote product
 * search over Retrofit. A scanned code either starts a search or is opened as a link, depending on
 * InternalBasketSupport in the config. Search results reach the listener as unmanaged Product
 * objects, and the detail popup's order button passes a product back the same way, so the caller
 * can hand it to addToBasket. The basket is fetched lazily and kept in a field that later edits
 * and the mail export reuse. Only one popup is kept at a time, since each new one dismisses the
 * previous one.
 */
package de.seltatec.android.basket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.basket.InternalBasket;
import de.seltatec.android.domain.basket.InternalBasketPosition;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BasketProviderInternal extends BasketProvider {

    /**
     * Shared by the detail and status popups, so opening either one closes whichever is still
     * showing. The detail popup's button listeners also read it.
     */
    private PopupWindow popupWindow;
    /**
     * Managed Realm object cached after the first load. addToBasket and getBasket fill it, while
     * updatePosition and sendBasketByMail use the cached value as it is.
     */
    private InternalBasket basket;

    /**
     * Loads the first stored basket or, when the Realm holds none, creates an empty one in its own
     * transaction, so afterwards basket is non-null. Does nothing once the field is set.
     */
    private void ensureBasketLoaded() {
        if (basket == null) {
            Realm realm = Realm.getDefaultInstance();

            InternalBasket _basket = realm.where(InternalBasket.class).findFirst();
            if (_basket != null) {
                basket = _basket;
            } else {
                realm.beginTransaction();
                basket = realm.createObject(InternalBasket.class);
                realm.commitTransaction();
            }
        }
    }

    @Override
    public void addToBasket(Product product) {
        ensureBasketLoaded();

        // Opened only for this write and closed in the finally block, even when the loop throws.
        Realm realm = Realm.getDefaultInstance();
        try {
        realm.beginTransaction();

        // Positions are matched by article number only, so adding the same article twice raises
        // that position's amount by one instead of adding a second row.
        boolean found = false;
        for (InternalBasketPosition position : basket.getPositions()) {
            if (position.getProduct().getArticleNumber().equals(product.getArticleNumber())) {
                // increase amount of existing entry
                position.setAmount(position.getAmount()+1);
                found = true;
                break;
            }
        }

        if (!found) {
            // add a new entry
            InternalBasketPosition basketPosition = realm.createObject(InternalBasketPosition.class);
            Product newProduct = realm.createObject(Product.class);
            newProduct.setArticleNumber(product.getArticleNumber());
            newProduct.setBarcode(product.getBarcode());
            newProduct.setTitle(product.getTitle());
            newProduct.setShortText(product.getShortText());
            newProduct.setLongText(product.getLongText());
            newProduct.setImage(product.getImage());
            newProduct.setPrice(product.getPrice());
            basketPosition.setProduct(newProduct);
            basket.getPositions().add(basketPosition);
        }

        realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    @Override
    public void searchProducts(String articleNumber, Context context, final ProductSearchListener listener) {
        // The listener is stored in the shared field, not just captured. The callbacks below read
        // the field, so a later search or scan replaces the listener that an earlier,
        // still-running request will notify.
        productSearchListener = listener;

        // A new Retrofit client is built for each search, with its base URL taken from the
        // UrlProductSearch config value.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(config.optString("UrlProductSearch"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ProductSearchOnlineService service = retrofit.create(ProductSearchOnlineService.class);
        // The app's package name fills the appId path segment, and the scanned article number
        // fills the barcode segment.
        Call<ProductSearchOnlineResult> call = service.searchByBarcode(context.getPackageName(), articleNumber);

        // enqueue runs the request asynchronously. On Android, Retrofit delivers these callbacks
        // on the main thread, so the listener may touch views.
        call.enqueue(new Callback<ProductSearchOnlineResult>() {
            // Network errors and errors converting the response both end up here.
            @Override
            public void onFailure(Call<ProductSearchOnlineResult> call, Throwable throwable) {
                Log.e("KIOSKAPP", "error during product search" + throwable.getLocalizedMessage(), throwable);
                if (productSearchListener != null) {
                    productSearchListener.onSearchFailed();
                }
            }

            @Override
            public void onResponse(Call<ProductSearchOnlineResult> call, Response<ProductSearchOnlineResult> response) {
                // A non-2xx status counts as a failure and reaches onSearchFailed just as a
                // network error does.
                if (response.isSuccessful()) {
                    List<Product> products = new ArrayList<>();
                    for (ProductSearchOnlineResult.ProductSearchOnlineResultEntry entry : response.body().products) {
                        Product product = new Product();
                        product.setArticleNumber(entry.articleNumber);
                        product.setTitle(entry.title);
                        product.setShortText(entry.shortText);
                        product.setLongText(entry.longText);
                        product.setImage(entry.image);

                        // Collapses consecutive hotspots of the same edition into one related
                        // book, keeping the page index of the first hotspot in each run. Example:
                        // editions A, A, B, A yield books A, B, A. Repeats that are not adjacent
                        // are not merged.
                        String lastCustomId = "";
                        for (ProductSearchOnlineResult.ProductSearchOnlineResultHotspot hotspot : entry.hotspots) {
                            String editionCustomId = hotspot.editionCustomId;
                            if (!lastCustomId.equals(editionCustomId)) {
                                Book book = new Book();
                                book.setId(hotspot.editionCustomId);
                                book.setTitle(hotspot.editionTitle);
                                book.setCover(hotspot.editionImage);
                                book.setLastPositionPdf(hotspot.pageIndex);

                                product.getRelatedBooks().add(book);

                                lastCustomId = editionCustomId;
                            }
                        }

                        // Results stay unmanaged objects; nothing is written to Realm until a
                        // product is added to the basket.
                        products.add(product);
                    }
                    if (productSearchListener != null) {
                        productSearchListener.onProductsFound(products);
                    }
                } else {
                    Log.e("KIOSKAPP", "unknown error during product search");
                    if (productSearchListener != null) {
                        productSearchListener.onSearchFailed();
                    }
                }
            }
        });
    }

    /**
     * Builds and shows a bottom popup for one product. fullView chooses the starting size and
     * description visibility, and the arrow button toggles between the two states afterwards. The
     * order and catalog buttons forward the product to the shared listener instead of acting
     * themselves.
     */
    @Override
    public void showProductDetail(final Activity activity, View parentView, final Product product, boolean fullView, boolean showCatalogButton) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.productsearch_detail, null, false);
        TextView titleView = popupView.findViewById(R.id.textview_productsearch_detail_title);
        View desctiptionLayout = popupView.findViewById(R.id.layout_productsearch_detail_description);
        if (fullView) {
            desctiptionLayout.setVisibility(View.VISIBLE);
        } else {
            desctiptionLayout.setVisibility(View.GONE);
        }
        titleView.setText(product.getTitle());

        TextView articleNumberView = popupView.findViewById(R.id.textview_productsearch_detail_articlenumber);
        articleNumberView.setText("Artikelnummer: " + product.getArticleNumber());

        TextView descriptionLabelView = popupView.findViewById(R.id.textview_productsearch_detail_label_description);
        TextView descriptionView = popupView.findViewById(R.id.textview_productsearch_detail_description);
        // The long text is preferred and the short text is used when it is blank. When both are
        // blank, the description label is hidden and the text cleared.
        String description = product.getLongText();
        if (!StringUtils.isNotBlank(description)) {
            description = product.getShortText();
        }
        if (StringUtils.isNotBlank(description)) {
            descriptionLabelView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        } else {
            descriptionLabelView.setVisibility(View.GONE);
            descriptionView.setText("");
        }

        final ImageView imageView = popupView.findViewById(R.id.imageview_productsearch_detail);
        final String imageUrl = product.getImage();
        GlideApp.with(activity).load(imageUrl).into(imageView);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is capped at 450 dp and at the screen width, and both states share it. The
        // expanded height is at most 450 dp and leaves 20 dp of screen height; the compact height
        // is at most 180 dp and leaves 250 dp. For instance, if 180 dp and 250 dp come to 540 px
        // and 750 px on a 1200 px tall screen, the compact height is min(540, 450) = 450 px.
        final int fullWidth = Math.min(ImageUtils.dpToPx(activity, 450), size.x);
        final int compactWidth = fullWidth;
        final int fullHeight = Math.min(ImageUtils.dpToPx(activity, 450), size.y - ImageUtils.dpToPx(activity, 20));
        final int compactHeight = Math.min(ImageUtils.dpToPx(activity, 180), size.y - ImageUtils.dpToPx(activity, 250));

        int popupHeight;
        if (fullView) {
            popupHeight = fullHeight;
        } else {
            popupHeight = compactHeight;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Focusable, and dismissed by touches outside it.
        popupWindow = new PopupWindow(popupView, fullWidth, popupHeight, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corners));

        final ImageButton fullViewButton = popupView.findViewById(R.id.button_productsearch_detail_fullview);
        fullViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle follows the description's current visibility rather than fullView, so
                // it works whichever state the popup opened in. Expanding makes the image 100 dp
                // square, lets the title take three lines and grows the popup to the full height.
                // Collapsing reverses this with 50 dp and one line.
                if (desctiptionLayout.getVisibility() == View.GONE) {
                    desctiptionLayout.setVisibility(View.VISIBLE);
                    titleView.setMaxLines(3);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                    params.width = params.height = ImageUtils.dpToPx(activity, 100);
                    imageView.setLayoutParams(params);

                    fullViewButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_arrow_down));
                    // update resizes the popup in place, so its listeners and content stay as they
                    // are.
                    popupWindow.update(fullWidth, fullHeight);
                } else {
                    desctiptionLayout.setVisibility(View.GONE);
                    titleView.setMaxLines(1);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                    params.width = params.height = ImageUtils.dpToPx(activity, 50);
                    imageView.setLayoutParams(params);

                    fullViewButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_arrow_up));
                    popupWindow.update(compactWidth, compactHeight);
                }
            }
        });

        Button addProductToBasketButton = popupView.findViewById(R.id.button_productsearch_detail_order);
        // The label follows the configured basket type. The button itself never calls addToBasket.
        if (this.basketType == BasketType.NOTEPAD) {
            addProductToBasketButton.setText("Merkzettel");
        } else {
            addProductToBasketButton.setText("Warenkorb");
        }

        addProductToBasketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (productSearchListener != null) {
                    productSearchListener.onOrderProduct(product);
                }
            }
        });

        Button showCatalogButtonView = popupView.findViewById(R.id.button_productsearch_detail_catalog);
        // Hidden when the product has no related books or the caller turned the button off, so a
        // listener is attached only when there is a catalog to show.
        if (product.getRelatedBooks().size() < 1 || !showCatalogButton) {
            showCatalogButtonView.setVisibility(View.GONE);
        } else {
            showCatalogButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (productSearchListener != null) {
                        if (popupWindow != null) {
                            // With two or more related books the popup is dismissed first; with
                            // exactly one it stays open while onShowCatalog runs.
                            if (product.getRelatedBooks().size() > 1) {
                                popupWindow.dismiss();
                            }
                        }
                        productSearchListener.onShowCatalog(product);
                    }
                }
            });
        }

        // Anchored to the bottom of the parent's window and shifted 150 px upward.
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 150);

        // Goes to the listener of the most recent search or scan, and is skipped when none has
        // been set.
        if (productSearchListener != null) {
            productSearchListener.onPopupShown();
        }
    }

    @Override
    public void openProductUrl(Activity activity, Product product) {
        try {
            // getString throws when UrlProductDetail is missing, which lands in the catch and is
            // only logged. Every [ARTICLENUMBER] placeholder is replaced with the URL-encoded
            // article number, so "A 1/2" becomes "A+1%2F2".
            String url = config.getString("UrlProductDetail");
            url = url.replace("[ARTICLENUMBER]", URLEncoder.encode(product.getArticleNumber(), "UTF-8"));
            Intent intent = new Intent(activity, ExternalWebViewActivity.class);
            intent.putExtra("URL_TO_LOAD", url);
            activity.startActivity(intent);
        } catch (UnsupportedEncodingException | JSONException ex) {
            Log.e("KIOSKAPP", "could not create product url ", ex);
        }
    }

    @Override
    public void handleScannedCode(Activity activity, String code, ProductSearchListener listener) {
        // With an internal basket the code is read as a product link, and the text after the first
        // "=" becomes the article number. For example, "...?art=4711" searches for "4711".
        if (supportsInternalBasket()) {
            searchProducts(StringUtils.substringAfter(code, "="), activity, listener);
        } else {
            Intent intent;
            // Lowercasing makes the scheme check case-insensitive, so "HTTPS:" also opens in the
            // in-app web view.
            if (code.toLowerCase().startsWith("https:")) {
                // use inapp webview as browser
                intent = new Intent(activity, ExternalWebViewActivity.class);
                intent.putExtra("URL_TO_LOAD", code);
            } else {
                // Any other code goes to the system as a browsable VIEW intent. Clearing the
                // component and selector keeps the intent implicit, so it is resolved only by the
                // URI.
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(code));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // Both branches share this guard: when no activity handles the intent, the scan is
            // only logged.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e("KIOSKAPP", "could not open scanned code, no activity found", ex);
            }
        }
    }

    /**
     * Shows a short status popup at the same place as the detail popup, replacing it if it is
     * still open. ERROR gets one title colour, while DONE or a null type gets the other. The image
     * is loaded only for a non-blank URL.
     */
    @Override
    public void showProductStatus(Activity activity, View parentView, String status, String message, String imageUrl, ProductStatusType statusType) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.productsearch_status, null, false);
        TextView statusTextView = popupView.findViewById(R.id.textview_productsearch_status_title);
        statusTextView.setText(status);
        if (statusType == ProductStatusType.ERROR) {
            statusTextView.setTextColor(Color.parseColor("#FF3B30"));
        } else {
            statusTextView.setTextColor(Color.parseColor("#34C759"));
        }
        TextView messageTextView = popupView.findViewById(R.id.textview_productsearch_status_info);
        messageTextView.setText(message);

        final ImageView imageView = popupView.findViewById(R.id.imageview_productsearch_status);
        if (StringUtils.isNotBlank(imageUrl)) {
            GlideApp.with(activity).load(imageUrl).into(imageView);
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is at most 450 dp and 20 dp narrower than the screen. Height is at most 80 dp and
        // 250 dp less than the screen height.
        final int width = Math.min(ImageUtils.dpToPx(activity, 450), size.x - ImageUtils.dpToPx(activity, 20));
        final int height = Math.min(ImageUtils.dpToPx(activity, 80), size.y - ImageUtils.dpToPx(activity, 250));
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(popupView, width, height, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corners));
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 150);

        if (productSearchListener != null) {
            productSearchListener.onPopupShown();
        }
    }

    @Override
    public boolean supportsInternalBasket() {
        // A missing key means no internal basket, which sends scanned codes to the link-opening
        // branch of handleScannedCode.
        return this.config.optBoolean("InternalBasketSupport", false);
    }

    /**
     * Sets the amount of the position at the given index; an amount below 1 removes the position
     * and deletes its product copy. Indexes at or beyond the list size are ignored. It uses the
     * cached basket, so getBasket or addToBasket must have loaded it first.
     */
    public void updatePosition(int amount, int position) {
        if (position >= basket.getPositions().size()) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
        realm.beginTransaction();

        if (amount < 1) {
            // The product reference is taken before the position leaves the list, because it is
            // reached through that list.
            RealmObject product = basket.getPositions().get(position).getProduct();
            basket.getPositions().remove(position);
            product.deleteFromRealm();
        } else {
            basket.getPositions().get(position).setAmount(amount);
        }

        realm.commitTransaction();
        } finally {
            // Reached only if something threw before the commit. Cancelling discards the partial
            // change so the Realm is not closed with an open transaction.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Loads or creates the basket on first use and returns the managed object itself, so callers
     * see later changes to it.
     */
    public InternalBasket getBasket() {
        ensureBasketLoaded();
        return basket;
    }

    /**
     * Opens a mail app with the basket inserted into the configured body. All three MailRequest
     * keys must exist; a missing one throws JSONException, which is only logged. The cached basket
     * is used without being loaded here.
     */
    public void sendBasketByMail(Activity parentActivity) {
        try {
            String target = this.config.getString("MailRequestTarget");
            String subject = this.config.getString("MailRequestSubject");
            String body = this.config.getString("MailRequestBody");

            String basketString = "";
            // Each position becomes one HTML line; for example, amount 2, article 4711 and title
            // "Paint" give "2x 4711: Paint<br>". Every {{BASKET}} in the body is then replaced
            // with the joined lines.
            for(InternalBasketPosition position : basket.getPositions()) {
                basketString = basketString + (position.getAmount() + "x " + position.getProduct().getArticleNumber() + ": " + position.getProduct().getTitle() + "<br>");
            }
            body = body.replace("{{BASKET}}", basketString);

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps, and the
            // recipient comes from EXTRA_EMAIL.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { target });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Html.fromHtml turns the <br> markers, and any markup in the configured body, into
            // styled text.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            parentActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("KIOSKAPP", "could not send email, no activity found", ex);
        } catch (JSONException ex) {
            Log.e("KIOSKAPP", "could not send email", ex);
        }
    }
}
