/*
 * Downloads the channel index through Retrofit, with credentials from the authenticator when one
 * is given, and mirrors it into the default Realm inside a single transaction. The category tree
 * is rebuilt under a root with id "0". Each active edition is then inserted or updated as a Book
 * with its version, validity, price in hundredths, URLs, permissions, subscriptions, and
 * categories together with all their ancestors. Afterwards, books outside their validity window
 * and categories no book uses are deleted, and installation and paid state from records held by
 * DatabaseManager is carried onto the stored books. The transaction is committed only after all
 * these steps; otherwise the finally block cancels it.
 */
package de.seltatec.android.core.xml;

import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.database.DatabaseManager;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.core.xml.ChannelIndexParserResponse.CategoryList.Category;
import de.seltatec.android.core.xml.ChannelIndexParserResponse.EditionList.Edition;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Book.InstallationState;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.model.book.Seltatec;
import de.seltatec.android.model.book.Seltatec.StateInstallation;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.PasswordAuthentication;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChannelIndexParser {

	private SeltatecAndroidApplication application;
	private HttpAuthenticator authenticator;
	/**
	 * Shared by every instance. The compact form gives the day only; when the edition has an ISO
	 * timestamp, the ISO form replaces it.
	 */
	private final static DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
	private final static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public ChannelIndexParser(SeltatecAndroidApplication application, HttpAuthenticator authenticator) {
		this.application = application;
		this.authenticator = authenticator;
	}

	/**
	 * Adds the category and, recursively, each parent up to the root, skipping any already
	 * present. Because every ancestor is stored on the book, removeUnusedCategories keeps a parent
	 * whenever any book uses one of its descendants.
	 */
	private void addCategoryWithParents(Book book, BookCategory category) {

		if (!book.getCategories().contains(category)) {
			book.getCategories().add(category);
		}
		if(category.getParentCategory() != null) {
			addCategoryWithParents(book, category.getParentCategory());
		}
	}

	/**
	 * Deletes each category that no book lists in its categories, except the root with id "0",
	 * unlinking it from its parent's subcategory list first. It runs after resetBookValidity, so
	 * categories used only by just-deleted books are removed too.
	 */
	private void removeUnusedCategories(Realm realm) {

		RealmResults<BookCategory> categories = realm.where(BookCategory.class).findAll();

		for(BookCategory category : categories) {
			if(!category.getId().equals("0")) {

				if(realm.where(Book.class).equalTo("categories.id", category.getId()).findAll().size() == 0) {
					BookCategory parentCategory = category.getParentCategory();
					if(parentCategory != null) {

						parentCategory.getSubcategories().remove(category);
					}
					category.deleteFromRealm();
				}
			}
		}
	}

	/**
	 * Deletes books whose validity starts in the future, and books whose validity has ended unless
	 * their installation state marks a download in progress.
	 */
	private void resetBookValidity(Realm realm) {

		realm.where(Book.class).greaterThan("validFrom", new Date()).findAll().deleteAllFromRealm();
		realm.where(Book.class).lessThan("validTo", new Date()).and().notEqualTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue()).findAll().deleteAllFromRealm();

	}

	/**
	 * Builds the subtree under parentCategory and returns the next free order number. Orders are
	 * assigned depth-first: with the root at 0, categories A (children A1, A2) and B get A=1,
	 * A1=2, A2=3, B=4, and the call returns 5.
	 */
	private int addCategories(BookCategory parentCategory, List<Category> categories, int order) {

		// Replaces any existing children instead of appending to them.
		parentCategory.getSubcategories().clear();

		if (categories != null) {
			for (Category current : categories) {
				BookCategory category = new BookCategory();
				category.setId(current.getId());
				category.setTitle(current.getTitle());
				category.setOrder(order);
				category.setParentCategory(parentCategory);

				order++;

				if((current.getSubcategories() != null && current.getSubcategories().size() > 0)) {
					// The recursive call continues numbering inside the subtree, so its return
					// value must replace order before the next sibling is numbered.
					order = addCategories(category, current.getSubcategories(), order);
				}

				parentCategory.getSubcategories().add(category);
			}
		}

		return order;
	}

	/**
	 * Verarbeitet die XML Antwort des Channel Index
	 *
	 * @param url
	 *            URL für die XML Datei
	 */
	public void parseChannelIndex(String url) {

		Retrofit retrofit;

		// With an authenticator, the request carries its user name and password; otherwise no
		// credentials are passed.
		if (authenticator != null) {
			PasswordAuthentication auth = authenticator.getPasswordAuthentication();
			retrofit = RetrofitBuilder.createRetrofit(url, auth.getUserName(), String.valueOf(auth.getPassword()));
		} else {
			retrofit = RetrofitBuilder.createRetrofit(url, null, null);
		}

		ChannelIndexParserService service = retrofit.create(ChannelIndexParserService.class);
		// The full URL is passed again through @Url, so the request goes to exactly that address.
		Call<ChannelIndexParserResponse> call = service.fetchChannelIndex(url);

		Realm realm = null;

		try {

			Response<ChannelIndexParserResponse> response = call.execute();

			// Returns before any Realm is opened, so the finally block has nothing to close.
			if (!response.isSuccessful()) {
				Log.d("SELTATEC", "error during channelindex parsing");
				return;
			}

			// Prices are parsed into BigDecimal with '.' as the decimal separator, which is why
			// commas are replaced by dots before parsing.
			final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');

			DecimalFormat decimalFormat = new DecimalFormat("#.##", symbols);
			decimalFormat.setParseBigDecimal(true);

			realm = Realm.getDefaultInstance();

			// Everything from here up to the commit runs in one transaction, so a failure leaves
			// the stored data as it was.
			realm.beginTransaction();

			// first, add all categories
			BookCategory allBooksCategory = new BookCategory();
			allBooksCategory.setId("0");
			allBooksCategory.setTitle("All");
			allBooksCategory.setOrder(0);

			// Top-level categories start at order 1 because the root takes 0.
			addCategories(allBooksCategory, response.body().getCategoryList().getCategories(), 1);

			// Copies the whole category tree, so the id lookups for books further down find these
			// categories within the same transaction.
			realm.copyToRealmOrUpdate(allBooksCategory);

			// Maps each subscription key to its path, for edition subscriptions that carry no
			// value of their own.
			Map<String, String> subscriptionMap = new HashMap<String, String>();

			ChannelIndexParserResponse.SubscriptionList subscriptions = response.body().getSubscriptionList();

			if (subscriptions != null && subscriptions.getSubscriptions() != null) {
				for (ChannelIndexParserResponse.SubscriptionList.Subscription subscription : subscriptions.getSubscriptions()) {
					subscriptionMap.put(subscription.getKey(), subscription.getValue());
				}
			}

			// Maps each permission key to its permission string; edition permission keys missing
			// here are dropped.
			Map<String, String> permissionMap = new HashMap<>();

			ChannelIndexParserResponse.PermissionList permissions = response.body().getPermissionList();

			if (permissions != null && permissions.getPermissions() != null) {
				for (ChannelIndexParserResponse.PermissionList.Permission permission : permissions.getPermissions()) {
					permissionMap.put(permission.getKey(), permission.getValue());
				}
			}

			ChannelIndexParserResponse.EditionList editionList = response.body().getEditionList();
			String basePath = editionList.getBasePath();

			for (Edition edition : editionList.getEditions()) {


				// An edition without a status counts as active; any other status, compared
				// case-insensitively, skips the edition.
				if (edition.getStatus() != null && !edition.getStatus().toLowerCase().equals("active")) {
					continue;
				}

				String editionBasePath = "";

				// The prefix is set only when both the base path and the edition directory are
				// present: base "b" and directory "d" give "b/d/", which is put in front of the
				// cover, download and preview URLs. Otherwise those URLs are used as given.
				if(StringUtils.isNotBlank(basePath) && StringUtils.isNotEmpty(edition.getDirectory())) {
					editionBasePath = basePath + "/" + edition.getDirectory() + "/";
				}

				// Ids are lowercased both for this lookup and when a new book is created, so ids
				// differing only in case map to one book.
				Book item = realm.where(Book.class).equalTo("id", edition.getId().toLowerCase()).findFirst();

				if (item == null) {
					item = new Book();
					item.setId(edition.getId().toLowerCase());
				} else {

					// The lists of an existing book are emptied so that the entries added below do
					// not pile up across runs.
					item.getCategories().clear();
					item.getAuthors().clear();
					item.getPreviewImages().clear();
					item.getPermissions().clear();
					item.getSubscriptions().clear();

					String version = item.getVersion();

					// Stored and latest version are brought into the same form by StringUtils.substringBefore whenever
					// they contain a dot.
					if(version.contains(".")) {
						version = StringUtils.substringBefore(version, ".");
						item.setVersion(version);
					}
				}

				// The server version is cut at its first dot in the same way, so "3.2" becomes
				// "3", matching the shape of the stored version.
				String serverVersion = edition.getVersion();

				if(serverVersion.contains(".")) {
					serverVersion = StringUtils.substringBefore(serverVersion, ".");
				}

				item.setLatestVersion(serverVersion);

				item.setTitle(edition.getTitle());
				item.setSubtitle(edition.getSubtitle());

				try {
					// Any failure in this block, such as an unparsable date or price, is logged
					// and skips the whole edition before the book is saved.
					item.setValidFrom(compactDateFormat.parse(edition.getValidFrom().getDate()));

					if(edition.getValidFrom().getDateTime() != null) {
						item.setValidFrom(isoDateFormat.parse(edition.getValidFrom().getDateTime()));
					}

					item.setValidTo(compactDateFormat.parse(edition.getValidTo().getDate()));

					if(edition.getValidTo().getDateTime() != null) {
						item.setValidTo(isoDateFormat.parse(edition.getValidTo().getDateTime()));
					}

					// For example, "12,99" becomes "12.99"; multiplied by 100 that gives 1299.00,
					// and longValue stores 1299.
					BigDecimal price = (BigDecimal) decimalFormat.parse(edition.getPrice().replace(",", "."));
					price = price.multiply(BigDecimal.valueOf(100));
					item.setPrice(price.longValue());
				}
				catch(Exception e) {
					Log.e("SELTATEC", "skipped book with id " + edition.getId() + " because of invalid dates or price: " + e.getMessage());
					continue;
				}

				// The book is public only for the text "true", in any letter case.
				item.setPublic(edition.getPublic().toLowerCase().equals("true"));
				item.setCover(editionBasePath + edition.getCover());
				item.setCoverSmall(editionBasePath + edition.getCover());
				item.setDownloadSize(Long.parseLong(edition.getDownload().getSize()));
				item.setDownloadUrl(editionBasePath + edition.getDownload().getUrl());

				// A missing page length is stored as 0.
				int pagelength = edition.getPageLength() == null ? 0 : edition.getPageLength();
				item.setPageLength(pagelength);
				item.setIsbn(edition.getIsbn());
				item.setArticlenumber(edition.getArticlenumber());

				if(StringUtils.isNotEmpty(edition.getEdition())) {

					// The literal text "null / null" is treated like a missing edition.
					if(edition.getEdition().equals("null / null")) {
						item.setEdition(null);
					}
					else {
						item.setEdition(edition.getEdition());
					}
				}
				else {
					item.setEdition(null);
				}

				if (edition.getPreviewImages() != null && edition.getPreviewImages().getItems() != null) {
					for (String imageUrl : edition.getPreviewImages().getItems()) {
						item.getPreviewImages().add(editionBasePath + imageUrl);
					}
				}

				if (edition.getPermissions().getItems() != null && edition.getPermissions().getItems() != null) {
					for (Edition.Permissions.Permission permission : edition.getPermissions().getItems()) {
						// Keys are resolved through permissionMap; a key without an entry adds
						// nothing.
						String permissionString = permissionMap.get(permission.getKey());

						if (permissionString != null) {
							item.getPermissions().add(permissionString);
						}
					}
				}

				// Joined with a trailing separator: permissions "a" and "b" give "a|b|", and no
				// permissions give an empty string.
				item.setAllPermissions(item.getPermissions().size() < 1 ? "" : StringUtils.join(item.getPermissions(), "|") + "|");

				// subscriptions handling
				if (edition.getSubscriptions().getItems() != null && edition.getSubscriptions().getItems() != null) {

					for (ChannelIndexParserResponse.EditionList.Edition.Subscriptions.Subscription sub : edition.getSubscriptions().getItems()) {

						// When StringUtils.isBlank holds for the value, the key is resolved through the
						// subscription map, and unknown keys are dropped. Otherwise the raw key is
						// stored.
						if(StringUtils.isBlank(sub.getValue())) {
							String subscriptionPath = subscriptionMap.get(sub.getKey());

							if (subscriptionPath != null) {
								item.getSubscriptions().add(subscriptionPath);
							}

							continue;
						}

						item.getSubscriptions().add(sub.getKey());
					}
				}

				item.setLongtext(edition.getLongtext());

				// A book without a category list gets only the root category.
				if (edition.getCategories().getItems() == null) {
					addCategoryWithParents(item, allBooksCategory);
				} else {
					for (String categoryId : edition.getCategories().getItems()) {
						BookCategory category = realm.where(BookCategory.class).equalTo("id", categoryId).findFirst();

						if (category != null) {
							addCategoryWithParents(item, category);
						} else {
							Log.e("SELTATEC", "could not set category " + categoryId + " for book " + item.getId());
						}
					}
				}

				// Inserts a new book or overwrites the stored one with the same id.
				realm.copyToRealmOrUpdate(item);
			}

			// remove books outside their validity period, then categories without books
			resetBookValidity(realm);
			removeUnusedCategories(realm);

			RealmResults<Book> books = realm.where(Book.class).findAll();
			RealmResults<BookCategory> categories = realm.where(BookCategory.class).findAll();

			DatabaseManager manager = new DatabaseManager(application);

			// For each stored book that has a matching record in DatabaseManager, that record's
			// state is carried over. A deleted general state wins; otherwise downloading,
			// downloaded and unzipped map to pending, downloaded and installed, and any other
			// state leaves the installation state unchanged.
			for(Book current : books) {

				Seltatec seltatec = manager.getBook(current.getId());

				if(seltatec == null) {
					continue;
				}

				if(seltatec.getGeneralState() == Seltatec.StateGeneral.StateGeneralDeleted) {
					current.setInstallationState(Book.InstallationState.DELETED.getValue());
				}
				else if (seltatec.getInstallationState() == StateInstallation.StateInstallationDownloading) {
					current.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
				}
				else if (seltatec.getInstallationState() == StateInstallation.StateInstallationDownloaded) {
					current.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
				}
				else if (seltatec.getInstallationState() == StateInstallation.StateInstallationUnzipped) {
					current.setInstallationState(Book.InstallationState.INSTALLED.getValue());
				}

				// An active record marks an unpaid book as paid and, if nothing is installed yet,
				// queues it as download pending.
				if ((!current.isPaid() && seltatec.isActive())) {
					current.setPaid(true);
					if(current.getInstallationState() == InstallationState.NONE.getValue()) {
						current.setInstallationState(InstallationState.DOWNLOADPENDING.getValue());
					}
				}

				// The record is removed once its state has been copied onto the book.
				manager.deleteBook(current.getId());
			}

			realm.commitTransaction();

		} catch (IOException e) {
			Log.d("SELTATEC", "general error during channelindex parsing: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Also reached on exceptions other than IOException; any open transaction is cancelled
			// here, so none of its changes are kept.
			if (realm != null) {
				if (realm.isInTransaction()) {
					realm.cancelTransaction();
				}
				realm.close();
			}
		}
	}

}
