/*
 * Maps the channel index XML onto plain objects through Simple XML annotations. The root holds a
 * category tree, optional channel-wide subscription and permission lists, and the editions with
 * their base path. Each nested class mirrors one element; the library fills the fields through
 * reflection, and they are read through getters, since the classes have no setters. Every Root is
 * non-strict, so extra elements and attributes are skipped. A missing element or attribute not
 * marked required=false makes the whole parse fail. An optional part left out of the XML leaves
 * its field at its initial value, which is null unless the field is initialized here.
 */
package de.seltatec.android.core.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple XML model of the channel index read by ChannelIndexParser. Unknown elements and
 * attributes are ignored.
 * <pre>
 * &lt;channelindex&gt;
 *   &lt;categories&gt;
 *     &lt;category id="c1" title="Krippe"&gt;
 *       &lt;category id="c1.1" title="Sprache"/&gt;        (subcategories, to any depth)
 *     &lt;/category&gt;
 *   &lt;/categories&gt;
 *   &lt;subscriptions&gt;                                  (optional)
 *     &lt;subscription key="abo" value="de.example.abo"/&gt;
 *   &lt;/subscriptions&gt;
 *   &lt;permissions&gt;                                    (optional)
 *     &lt;permission key="p1" value="READ_ALL"/&gt;
 *   &lt;/permissions&gt;
 *   &lt;editions basePath="http://host/content"&gt;
 *     &lt;edition&gt;
 *       &lt;status&gt;active&lt;/status&gt;                      (optional; missing = active)
 *       &lt;id&gt;E1&lt;/id&gt; &lt;version&gt;2.0&lt;/version&gt; &lt;title&gt;...&lt;/title&gt;
 *       &lt;directory&gt;e1&lt;/directory&gt; &lt;subtitle/&gt; &lt;cover&gt;cover.png&lt;/cover&gt; &lt;isbn/&gt;
 *       &lt;articlenumber/&gt; &lt;edition&gt;1/2024&lt;/edition&gt; &lt;longtext/&gt; &lt;pageLength&gt;48&lt;/pageLength&gt;
 *       &lt;price&gt;12,99&lt;/price&gt; &lt;public&gt;true&lt;/public&gt;
 *       &lt;validFrom date="20240101" dateTime="2024-01-01T00:00:00.000+0100"/&gt; (dateTime optional)
 *       &lt;validTo date="20991231"/&gt;
 *       &lt;download size="123456" url="e1.pdf"/&gt;
 *       &lt;previewImages&gt;&lt;image&gt;p1.png&lt;/image&gt;&lt;/previewImages&gt;
 *       &lt;permissions&gt;&lt;permission key="p1"/&gt;&lt;/permissions&gt;
 *       &lt;subscriptions&gt;&lt;subscription key="abo" value=""/&gt;&lt;/subscriptions&gt;
 *       &lt;categories&gt;&lt;category&gt;c1.1&lt;/category&gt;&lt;/categories&gt;
 *     &lt;/edition&gt;
 *   &lt;/editions&gt;
 * &lt;/channelindex&gt;
 * </pre>
 */
@Root(name = "channelindex", strict = false)
public class ChannelIndexParserResponse {

    /**
     * Initialized, so getCategoryList is not null even when the categories element is absent; its
     * getCategories then returns null, since that list has no initializer.
     */
    @Element(name = "categories", required = false)
    private CategoryList categoryList = new CategoryList();

    /**
     * Has no default instance, so getSubscriptionList returns null when the element is absent.
     */
    @Element(name = "subscriptions", required = false)
    private SubscriptionList subscriptionList;

    /**
     * Likewise null when the permissions element is absent.
     */
    @Element(name = "permissions", required = false)
    private PermissionList permissionList;

    /**
     * The only required child of the root, so a document without editions fails to parse; an empty
     * editions element is enough, since everything inside it is optional.
     */
    @Element(name = "editions")
    private EditionList editionList;

    public CategoryList getCategoryList() {
        return categoryList;
    }

    public SubscriptionList getSubscriptionList() {
        return subscriptionList;
    }

    public PermissionList getPermissionList() {
        return permissionList;
    }

    public EditionList getEditionList() {
        return editionList;
    }

    /**
     * Wrapper for the categories element; its category children are read inline, with no further
     * wrapper element per entry.
     */
    @Root(strict = false)
    public static class CategoryList {

        /**
         * Null when categories has no category child.
         */
        @ElementList(entry = "category", inline = true, required = false)
        private List<Category> categories;

        public List<Category> getCategories() {
            return categories;
        }

        /**
         * Recursive: subcategories uses the same entry name and class, so a category nested inside
         * a category becomes a subcategory, to any depth, e.g. c1 holding c1.1.
         */
        @Root(name = "category", strict = false)
        public static class Category {

            /**
             * Required at every depth: a category without id fails the parse. An edition's
             * categories list carries such ids as text, e.g. c1.1.
             */
            @Attribute(name = "id")
            private String id;

            @Attribute(name = "title", required = false)
            private String title;

            /**
             * Null for a leaf category, not an empty list.
             */
            @ElementList(entry = "category", inline = true, required = false)
            private List<Category> subcategories;

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public List<Category> getSubcategories() {
                return subcategories;
            }
        }
    }

    /**
     * Channel-wide subscriptions, each a key with an optional value.
     */
    @Root(strict = false)
    public static class SubscriptionList {

        @ElementList(entry = "subscription", inline = true, required = false)
        private List<Subscription> subscriptions;

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }

        @Root(name = "subscription", strict = false)
        public static class Subscription {

            /**
             * Required: a subscription without key fails the parse.
             */
            @Attribute(name = "key")
            private String key;

            /**
             * Null when the attribute is missing.
             */
            @Attribute(name = "value", required = false)
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Same shape as SubscriptionList, but for permission entries.
     */
    @Root(strict = false)
    public static class PermissionList {

        @ElementList(entry = "permission", inline = true, required = false)
        private List<Permission> permissions;

        public List<Permission> getPermissions() {
            return permissions;
        }

        @Root(name = "permission", strict = false)
        public static class Permission {

            /**
             * Required: a permission without key fails the parse.
             */
            @Attribute(name = "key")
            private String key;

            @Attribute(name = "value", required = false)
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Wrapper for the editions element; basePath belongs to it, not to each edition.
     */
    @Root(strict = false)
    public static class EditionList {

        /**
         * Null when absent. In the example it is a base URL, while each edition's directory, cover
         * and download url are short relative names; this class does not join them.
         */
        @Attribute(name = "basePath", required = false)
        private String basePath;

        /**
         * Keeps this empty list when editions has no edition child, so getEditions is not null in
         * that case.
         */
        @ElementList(entry = "edition", inline = true, required = false)
        private List<Edition> editions = new ArrayList<>();

        public String getBasePath() {
            return basePath;
        }

        public List<Edition> getEditions() {
            return editions;
        }

        /**
         * One edition. id and version are its only required child elements, so an edition lacking
         * either fails the parse; Validity and Download add required attributes only when their
         * elements are present.
         */
        @Root(name = "edition", strict = false)
        public static class Edition {

            /**
             * Raw text that this class does not interpret; null when the element is missing.
             */
            @Element(name = "status", required = false)
            private String status;

            @Element(name = "directory", required = false)
            private String directory;

            /**
             * Required: an edition without id fails the parse.
             */
            @Element(name = "id")
            private String id;

            /**
             * Required, and kept as text such as 2.0, so no numeric comparison happens here.
             */
            @Element(name = "version")
            private String version;

            @Element(name = "title", required = false)
            private String title;

            @Element(name = "subtitle", required = false)
            private String subtitle;

            @Element(name = "cover", required = false)
            private String cover;

            @Element(name = "isbn", required = false)
            private String isbn;

            @Element(name = "articlenumber", required = false)
            private String articlenumber;

            /**
             * The edition label, such as 1/2024. This child shares the name edition with its
             * parent element, which is unambiguous because it is read inside an edition.
             */
            @Element(name = "edition", required = false)
            private String edition;

            @Element(name = "longtext", required = false)
            private String longtext;

            /**
             * Text with a comma as decimal sign, as in 12,99; not converted to a number here.
             */
            @Element(name = "price", required = false)
            private String price;

            /**
             * The element is named public, a Java keyword, so the field takes another name; the
             * value stays text such as true.
             */
            @Element(name = "public", required = false)
            private String isPublic;

            /**
             * Integer rather than int, so a missing element leaves null instead of 0; text that is
             * not an integer fails the parse.
             */
            @Element(name = "pageLength", required = false)
            private Integer pageLength;

            /**
             * Both bounds are optional elements, but a present one must carry the date attribute,
             * which Validity requires.
             */
            @Element(name = "validFrom", required = false)
            private Validity validFrom;

            @Element(name = "validTo", required = false)
            private Validity validTo;

            /**
             * Null when absent; when present, both its size and url attributes are required.
             */
            @Element(name = "download", required = false)
            private Download download;

            @Element(name = "previewImages", required = false)
            private PreviewImages previewImages;

            /**
             * Initialized, like subscriptions and categories below, so these getters return a
             * wrapper even when the element is missing; the wrapper's items list is then still
             * null.
             */
            @Element(name = "permissions", required = false)
            private Permissions permissions = new Permissions();

            @Element(name = "subscriptions", required = false)
            private Subscriptions subscriptions = new Subscriptions();

            @Element(name = "categories", required = false)
            private Categories categories = new Categories();

            public String getStatus() {
                return status;
            }

            public String getDirectory() {
                return directory;
            }

            public String getId() {
                return id;
            }

            public String getVersion() {
                return version;
            }

            public String getTitle() {
                return title;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getCover() {
                return cover;
            }

            public String getIsbn() {
                return isbn;
            }

            public String getArticlenumber() {
                return articlenumber;
            }

            public String getEdition() {
                return edition;
            }

            public String getLongtext() {
                return longtext;
            }

            public String getPrice() {
                return price;
            }

            public String getPublic() {
                return isPublic;
            }

            public Integer getPageLength() {
                return pageLength;
            }

            public Validity getValidFrom() {
                return validFrom;
            }

            public Validity getValidTo() {
                return validTo;
            }

            public Download getDownload() {
                return download;
            }

            public PreviewImages getPreviewImages() {
                return previewImages;
            }

            public Permissions getPermissions() {
                return permissions;
            }

            public Subscriptions getSubscriptions() {
                return subscriptions;
            }

            public Categories getCategories() {
                return categories;
            }

            /**
             * A validity bound: the day as "yyyyMMdd" and, optionally, the exact time as
             * "yyyy-MM-dd'T'HH:mm:ss.SSSZ".
             */
            @Root(strict = false)
            public static class Validity {

                @Attribute(name = "date")
                private String date;

                @Attribute(name = "dateTime", required = false)
                private String dateTime;

                public String getDate() {
                    return date;
                }

                public String getDateTime() {
                    return dateTime;
                }
            }

            /**
             * The book file: its size in bytes and its path relative to the edition directory.
             */
            @Root(strict = false)
            public static class Download {

                /**
                 * Byte count kept as text, e.g. 123456; not converted here.
                 */
                @Attribute(name = "size")
                private String size;

                @Attribute(name = "url")
                private String url;

                public String getSize() {
                    return size;
                }

                public String getUrl() {
                    return url;
                }
            }

            @Root(strict = false)
            public static class PreviewImages {

                /**
                 * Each image child becomes one string, a file name in the example; null when there
                 * is none.
                 */
                @ElementList(entry = "image", inline = true, required = false)
                private List<String> items;

                public List<String> getItems() {
                    return items;
                }
            }

            @Root(strict = false)
            public static class Permissions {

                @ElementList(entry = "permission", inline = true, required = false)
                private List<Permission> items;

                public List<Permission> getItems() {
                    return items;
                }

                /**
                 * Only the key is read; a value attribute on an edition's permission is skipped
                 * because the class is non-strict.
                 */
                @Root(name = "permission", strict = false)
                public static class Permission {

                    @Attribute(name = "key")
                    private String key;

                    public String getKey() {
                        return key;
                    }
                }
            }

            @Root(strict = false)
            public static class Subscriptions {

                @ElementList(entry = "subscription", inline = true, required = false)
                private List<Subscription> items;

                public List<Subscription> getItems() {
                    return items;
                }

                /**
                 * Unlike edition permissions, edition subscriptions keep the optional value, which
                 * is empty in the example.
                 */
                @Root(name = "subscription", strict = false)
                public static class Subscription {

                    @Attribute(name = "key")
                    private String key;

                    @Attribute(name = "value", required = false)
                    private String value;

                    public String getKey() {
                        return key;
                    }

                    public String getValue() {
                        return value;
                    }
                }
            }

            @Root(strict = false)
            public static class Categories {

                /**
                 * Category ids read from element text, not from id attributes as in the top-level
                 * category tree.
                 */
                @ElementList(entry = "category", inline = true, required = false)
                private List<String> items;

                public List<String> getItems() {
                    return items;
                }
            }
        }
    }
}
