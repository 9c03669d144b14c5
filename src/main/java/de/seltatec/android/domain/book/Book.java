/*
 * A Realm-persisted record for one book. It holds catalogue metadata, download and installation
 * progress, reading positions, purchase and list flags, and Realm lists of authors, categories,
 * sections, volumes and bookmarks. Fields marked @Ignore (page data, page size, feature flags,
 * hotspot colors) are not stored by Realm, so they hold only what is set on this instance or the
 * constructor's defaults. Besides plain accessors, updateAvailable compares numeric version
 * strings, getMetadata builds German label/value pairs for display, and permissionGrantedForUser
 * matches the book's permission list against a user's permission map.
 */
package de.seltatec.android.domain.book;

import android.graphics.Color;
import android.util.Pair;
import android.util.Size;

import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.model.User;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Book extends RealmObject {
    /**
     * id is Realm's primary key, so it must be unique among stored books. The constructor starts
     * every instance at "0", so it has to be replaced before a second book is stored.
     */
    @PrimaryKey
    private String id;
    private String title;
    private String subtitle;
    /**
     * allAuthors is a flat string kept apart from the authors list; nothing in this class derives
     * one from the other, so callers must keep both in step.
     */
    private String allAuthors;
    private String shorttext;
    private String longtext;
    private String cover;
    private String coverSmall;
    private String downloadUrl;
    private String link;
    private String linkExtract;
    private String isbn;
    private String edition;
    private String publisher;
    private String version;
    private String latestVersion;
    private String minAppVersion;
    private String articlenumber;
    private Date validFrom;
    private Date validTo;
    /**
     * downloadProgress is not set in the constructor and so starts at Java's default of 0.
     */
    private int downloadProgress;

    /**
     * getMetadata lists the page count only when this is above 0, and the constructor's 0 means
     * the entry is left out.
     */
    private int pageLength;
    @Ignore
    String[] pageNumbersPrint;
    public void setPageNumbersPrint(String[] pageNumbersPrint) {
        this.pageNumbersPrint = pageNumbersPrint;
    }
    public String[] getPageNumbersPrint() {
        return pageNumbersPrint;
    }


    @Ignore
    List<BookPage> pages;
    public List<BookPage> getPages() {
        return pages;
    }
    public void setPages(List<BookPage> pages) {
        this.pages = pages;
    }

    @Ignore
    boolean pageSplittingEnabled;
    public boolean isPageSplittingEnabled() {
        return pageSplittingEnabled;
    }
    public void setPageSplittingEnabled(boolean pageSplittingEnabled) {
        this.pageSplittingEnabled = pageSplittingEnabled;
    }

    @Ignore
    boolean printingEnabled;
    public boolean isPrintingEnabled() {
        return printingEnabled;
    }
    public void setPrintingEnabled(boolean printingEnabled) {
        this.printingEnabled = printingEnabled;
    }

    @Ignore
    boolean downloadsEnabled;
    public boolean isDownloadsEnabled() {
        return downloadsEnabled;
    }
    public void setDownloadsEnabled(boolean downloadsEnabled) {
        this.downloadsEnabled = downloadsEnabled;
    }

    @Ignore
    boolean sharingEnabled;
    public boolean isSharingEnabled() {
        return sharingEnabled;
    }
    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    @Ignore
    Size sizePages;
    public Size getSizePages() {
        return sizePages;
    }
    public void setSizePages(Size sizePages) {
        this.sizePages = sizePages;
    }

    @Ignore
    boolean hotspotsInitiallyVisible;
    public boolean isHotspotsInitiallyVisible() {
        return hotspotsInitiallyVisible;
    }
    public void setHotspotsInitiallyVisible(boolean hotspotsInitiallyVisible) {
        this.hotspotsInitiallyVisible = hotspotsInitiallyVisible;
    }

    @Ignore
    int hotspotIconsPrimaryColor;
    @Ignore
    int hotspotIconsBorderColor;
    @Ignore
    int hotspotIconsFillColor;
    @Ignore
    int hotspotBackgroundColor;
    @Ignore
    int hotspotFrameColor;
    public int getHotspotBackgroundColor() {
        return hotspotBackgroundColor;
    }
    public int getHotspotFrameColor() {
        return hotspotFrameColor;
    }
    public int getHotspotIconsBorderColor() {
        return hotspotIconsBorderColor;
    }
    public int getHotspotIconsFillColor() {
        return hotspotIconsFillColor;
    }
    public int getHotspotIconsPrimaryColor() {
        return hotspotIconsPrimaryColor;
    }
    public void setHotspotBackgroundColor(int hotspotBackgroundColor) {
        this.hotspotBackgroundColor = hotspotBackgroundColor;
    }
    public void setHotspotFrameColor(int hotspotFrameColor) {
        this.hotspotFrameColor = hotspotFrameColor;
    }
    public void setHotspotIconsBorderColor(int hotspotIconsBorderColor) {
        this.hotspotIconsBorderColor = hotspotIconsBorderColor;
    }
    public void setHotspotIconsFillColor(int hotspotIconsFillColor) {
        this.hotspotIconsFillColor = hotspotIconsFillColor;
    }
    public void setHotspotIconsPrimaryColor(int hotspotIconsPrimaryColor) {
        this.hotspotIconsPrimaryColor = hotspotIconsPrimaryColor;
    }

    /**
     * lastReaderMode and lastPositionEpub are not set in the constructor and stay null until set.
     */
    private String lastReaderMode;
    /**
     * The constructor starts the PDF position at 1 but the audio position at 0, so the two do not
     * share the same starting value.
     */
    private int lastPositionPdf;
    private int lastPositionAudio;
    private String lastPositionEpub;

    /**
     * getMetadata passes this value to FormatUtils.formatFileSize for display.
     */
    private long downloadSize;
    private long price;
    /**
     * The field is named isPublic, but its accessors are isPublic() and setPublic(); the
     * constructor makes every new book public.
     */
    private boolean isPublic;
    private boolean paid;
    private boolean purchaseRegistered;

    private boolean favorit;
    private boolean onWishList;
    private boolean deleted;
    private Date dateAdded;
    private Date lastOpened;

    private int downloadId;
    /**
     * Each state carries an explicit code. EXPIRED (98) and DELETED (99) leave a gap after OPENED
     * (5), so the code from getValue, not ordinal(), is what must be stored and compared.
     */
    public static enum InstallationState {
        NONE(0),
        DOWNLOADPENDING(1),
        DOWNLOADINPROGRESS(2),
        DOWNLOADED(3),
        INSTALLED(4),
        OPENED(5),
        EXPIRED(98),
        DELETED(99);

        private int value;
        private InstallationState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * Realm stores only the int code from InstallationState.getValue(), not the enum. This class
     * has no reverse lookup, so compare it with a constant's getValue().
     */
    private int installationState;

    /**
     * permissionGrantedForUser treats an empty list as open to everyone. The flat allPermissions
     * string below is not derived from this list here.
     */
    RealmList<String> permissions;
    private String allPermissions;
    RealmList<String> subscriptions;
    RealmList<String> previewImages;
    private RealmList<BookCategory> categories;
    private RealmList<BookAuthor> authors;
    private RealmList<BookSection> sections;
    private RealmList<BookVolume> volumes;
    private RealmList<Bookmark> bookmarks;

    public Book() {
        setId("0");
        setTitle("");
        setVersion("1");
        setLatestVersion("1");
        setMinAppVersion("1.0");
        setValidFrom(new Date());
        setValidTo(new Date());
        setDownloadUrl("");
        setDownloadSize(0);
        setPageLength(0);
        setPrice(0);
        setPublic(true);
        setPermissions(new RealmList<String>());
        setAllPermissions("");
        setSubscriptions(new RealmList<String>());
        setPreviewImages(new RealmList<String>());
        setCategories(new RealmList<BookCategory>());
        setAuthors(new RealmList<BookAuthor>());
        setAllAuthors("");
        setSections(new RealmList<BookSection>());
        setVolumes(new RealmList<BookVolume>());
        setBookmarks(new RealmList<Bookmark>());
        setPaid(false);
        setPurchaseRegistered(false);
        setFavorit(false);
        setOnWishList(false);
        setDeleted(false);
        setDateAdded(new Date());
        setLastOpened(new Date());
        setLastPositionPdf(1);
        setLastPositionAudio(0);
        // The state is stored as its int code, so NONE is saved as 0.
        setInstallationState(InstallationState.NONE.getValue());
        setDownloadId(0);

        pages = new ArrayList<>();
        pageSplittingEnabled = false;
        printingEnabled = false;
        downloadsEnabled = false;
        sharingEnabled = false;
        sizePages = new Size(0, 0);
        // Hotspots start visible, and every feature flag set just above starts disabled.
        hotspotsInitiallyVisible = true;
        // Color.parseColor throws IllegalArgumentException on a malformed string, so each color
        // literal here must stay a valid "#aarrggbb" or "#rrggbb" value.
        hotspotIconsPrimaryColor = Color.parseColor("#ffffffff");
        hotspotIconsBorderColor = Color.parseColor("#ff000000");
        hotspotIconsFillColor = Color.parseColor("#ff444444");
        hotspotBackgroundColor = Color.parseColor("#4dcccccc");
        hotspotFrameColor = Color.parseColor("#4d444444");
    }

    public String getAllAuthors() {
        return allAuthors;
    }

    public String getAllPermissions() {
        return allPermissions;
    }

    public String getArticlenumber() {
        return articlenumber;
    }

    public RealmList<BookAuthor> getAuthors() {
        return authors;
    }

    public RealmList<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public RealmList<BookCategory> getCategories() {
        return categories;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverSmall() {
        return coverSmall;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getEdition() {
        return edition;
    }

    public String getId() {
        return id;
    }

    public int getInstallationState() {
        return installationState;
    }

    public String getIsbn() {
        return isbn;
    }

    public Date getLastOpened() {
        return lastOpened;
    }

    public int getLastPositionAudio() {
        return lastPositionAudio;
    }

    public String getLastPositionEpub() {
        return lastPositionEpub;
    }

    public int getLastPositionPdf() {
        return lastPositionPdf;
    }

    public String getLastReaderMode() {
        return lastReaderMode;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLink() {
        return link;
    }

    public String getLinkExtract() {
        return linkExtract;
    }

    public String getLongtext() {
        return longtext;
    }

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public int getPageLength() {
        return pageLength;
    }

    public RealmList<String> getPermissions() {
        return permissions;
    }

    public RealmList<String> getPreviewImages() {
        return previewImages;
    }

    public long getPrice() {
        return price;
    }

    public String getPublisher() {
        return publisher;
    }

    public RealmList<BookSection> getSections() {
        return sections;
    }

    public String getShorttext() {
        return shorttext;
    }

    public RealmList<String> getSubscriptions() {
        return subscriptions;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public String getVersion() {
        return version;
    }

    public RealmList<BookVolume> getVolumes() {
        return volumes;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFavorit() {
        return favorit;
    }

    public boolean isOnWishList() {
        return onWishList;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isPurchaseRegistered() {
        return purchaseRegistered;
    }

    public void setAllAuthors(String allAuthors) {
        this.allAuthors = allAuthors;
    }

    public void setAllPermissions(String allPermissions) {
        this.allPermissions = allPermissions;
    }

    public void setArticlenumber(String articlenumber) {
        this.articlenumber = articlenumber;
    }

    public void setAuthors(RealmList<BookAuthor> authors) {
        this.authors = authors;
    }

    public void setBookmarks(RealmList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setCategories(RealmList<BookCategory> categories) {
        this.categories = categories;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverSmall(String coverSmall) {
        this.coverSmall = coverSmall;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setFavorit(boolean favorit) {
        this.favorit = favorit;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstallationState(int installationState) {
        this.installationState = installationState;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setLastOpened(Date lastOpened) {
        this.lastOpened = lastOpened;
    }

    public void setLastPositionAudio(int lastPositionAudio) {
        this.lastPositionAudio = lastPositionAudio;
    }

    public void setLastPositionEpub(String lastPositionEpub) {
        this.lastPositionEpub = lastPositionEpub;
    }

    public void setLastPositionPdf(int lastPositionPdf) {
        this.lastPositionPdf = lastPositionPdf;
    }

    public void setLastReaderMode(String lastReaderMode) {
        this.lastReaderMode = lastReaderMode;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkExtract(String linkExtract) {
        this.linkExtract = linkExtract;
    }

    public void setLongtext(String longtext) {
        this.longtext = longtext;
    }

    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    public void setOnWishList(boolean onWishList) {
        this.onWishList = onWishList;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setPermissions(RealmList<String> permissions) {
        this.permissions = permissions;
    }

    public void setPreviewImages(RealmList<String> previewImages) {
        this.previewImages = previewImages;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setPurchaseRegistered(boolean purchaseRegistered) {
        this.purchaseRegistered = purchaseRegistered;
    }

    public void setSections(RealmList<BookSection> sections) {
        this.sections = sections;
    }

    public void setShorttext(String shorttext) {
        this.shorttext = shorttext;
    }

    public void setSubscriptions(RealmList<String> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVolumes(RealmList<BookVolume> volumes) {
        this.volumes = volumes;
    }

    /**
     * Both version strings are parsed as decimal ints, and an update is reported only when the
     * latest version is strictly greater. Any exception, such as a NumberFormatException for "1.2"
     * or a null string, makes the method return false. For example, version "3" and latest "5"
     * gives true, while "5" and "5" gives false. minAppVersion ("1.0" by default) is not looked at
     * here.
     */
    public boolean updateAvailable() {
        boolean result = false;
        try {
            int myVersion = Integer.parseInt(getVersion());
            if (Integer.parseInt(getLatestVersion()) > myVersion) {
                result = true;
            }
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns label/value pairs in a fixed order, with the size always first, followed by
     * whichever optional entries have values. Labels are German literals, and the list is rebuilt
     * on each call.
     */
    public ArrayList<Pair<String, String>> getMetadata() {
        ArrayList<Pair<String, String>> metadata = new ArrayList<>();
        // The size entry is added even when downloadSize is 0, which is the constructor's default.
        String size = FormatUtils.formatFileSize(this.getDownloadSize());
        metadata.add(new Pair<>("Größe", size));
        // For example, a pageLength of 240 adds "Seitenumfang" with "240 Seiten", while 0 or a
        // negative value adds nothing.
        if (this.getPageLength() > 0) {
            metadata.add(new Pair<>("Seitenumfang", this.getPageLength() + " Seiten"));
        }
        // Edition, publisher, article number and ISBN are each added only when StringUtils.isNotBlank returns true
        // for that value.
        if (StringUtils.isNotBlank(this.getEdition())) {
            metadata.add(new Pair<>("Auflage", this.getEdition()));
        }
        if (StringUtils.isNotBlank(this.getPublisher())) {
            metadata.add(new Pair<>("Verlag", this.getPublisher()));
        }
        if (StringUtils.isNotBlank(this.getArticlenumber())) {
            metadata.add(new Pair<>("Bestellnummer", this.getArticlenumber()));
        }
        if (StringUtils.isNotBlank(this.getIsbn())) {
            metadata.add(new Pair<>("ISBN", this.getIsbn()));
        }
        return metadata;
    }

    /**
     * The formatter is static and shared by every Book. NumberFormat instances are not
     * synchronized, so using it from several threads at once needs outside locking.
     */
    private static final NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    // A book without permissions is open to everyone; otherwise one matching user permission set to "1" suffices
    public boolean permissionGrantedForUser(User user) {
        // An empty permission list grants access at once and skips the loop. A null user is never
        // dereferenced in that case, but it is in the loop below.
        boolean result = this.getPermissions().size() == 0;
        if (!result) {
            for (String permission: this.getPermissions()) {
                // user.getPermissions() is used as a map from permission name to value, and only
                // the exact string "1" grants access. For example, for book permissions ["A","B"]
                // and a user map {"A":"0","B":"1"}, "A" fails, "B" matches, and the loop stops
                // with true.
                if (user.getPermissions().containsKey(permission) &&
                        user.getPermissions().get(permission).equals("1")) {
                    result = true;
                    break;
                }
            }
        }
        // Returns false only when the book lists permissions and none of them is mapped to "1" for
        // this user.
        return result;
    }
}
