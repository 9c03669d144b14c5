/*
 * Upgrades a stored Realm database one schema version at a time through the RealmMigration hook.
 * The single migrate method runs a chain of blocks, each guarded by oldVersion < n and ending by
 * incrementing oldVersion. A database at version 3 therefore runs the blocks for 4 onward in
 * order, and a new one at 0 runs them all. Each block edits the schema handed over by the
 * DynamicRealm and, where it adds a field, uses transform to give every existing object a value
 * for it. Later blocks build on classes created by earlier ones, such as NewsSliderItem, which the
 * first block creates and the second extends.
 */
package de.seltatec.android.core.database;

import de.seltatec.android.domain.news.NewsChannel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class DatabaseMigration implements RealmMigration {

	@Override
	public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
		// DynamicRealm exposes an editable schema
		RealmSchema schema = realm.getSchema();

		// Migrate to version 1: add NewsSliderItem
		if (oldVersion < 1) {
			schema.create("NewsSliderItem")
					.addField("sliderItemType", int.class)
					.addField("id", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED).addField("position", int.class).addField("category", String.class)
					.addField("title", String.class, FieldAttribute.REQUIRED).addField("color", String.class).addField("imageUrl", String.class)
					.addField("imageBackgroundUrl", String.class).addField("buttonTitle", String.class).addField("objectId", String.class);
			// Incrementing here is what lets the next guard fire: starting from 0, this makes
			// oldVersion 1, so the version 2 block runs too.
			oldVersion += 1;
		}

		// Migrate to version 2: Add validFrom and validTo fields
		if (oldVersion < 2) {
			// Both dates are built once and reused by the two transform functions below, so every
			// existing article and slider item gets the same validity window.
			final Date defaultValidFrom = new Date(Long.parseLong("1"));
			final Date defaultValidTo = new Date(Long.parseLong("7258118400000"));

			// validFrom and validTo are REQUIRED, so the Function sets defaultValidFrom and defaultValidTo on each existing
			// NewsArticle. NewsSliderItem gets the same pair below.
			schema.get("NewsArticle").addField("validFrom", Date.class, FieldAttribute.REQUIRED).addField("validTo", Date.class, FieldAttribute.REQUIRED)
					.transform(new RealmObjectSchema.Function() {
						@Override
						public void apply(DynamicRealmObject obj) {
							obj.setDate("validFrom", defaultValidFrom);
							obj.setDate("validTo", defaultValidTo);
						}
					});
			schema.get("NewsSliderItem").addField("validFrom", Date.class, FieldAttribute.REQUIRED).addField("validTo", Date.class, FieldAttribute.REQUIRED)
					.transform(new RealmObjectSchema.Function() {
						@Override
						public void apply(DynamicRealmObject obj) {
							obj.setDate("validFrom", defaultValidFrom);
							obj.setDate("validTo", defaultValidTo);
						}
					});

			oldVersion += 1;
		}

		// Migrate to version 3: add sorting option for newschannel (depending on channelType)
		if (oldVersion < 3) {
			schema.get("NewsChannel")
					.addField("sorting", Integer.class, FieldAttribute.REQUIRED)
					.transform(new RealmObjectSchema.Function() {
						@Override
						public void apply(DynamicRealmObject obj) {
							// Events channels get ASCENDING and every other channel type gets
							// DESCENDING; the choice reads channelType from each existing object,
							// so that field has to be present on NewsChannel when this runs.
							obj.setInt("sorting",
							       (obj.getInt("channelType") == NewsChannel.ChannelType.EVENTS.getValue() ?
									NewsChannel.Sorting.ASCENDING :
									NewsChannel.Sorting.DESCENDING).getValue());
						}
					});

			oldVersion += 1;
		}
		if (oldVersion < 4) {
			schema.get("BookCategory")
					.addField("order", int.class).transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					// Every existing category gets order 0, so they all tie until new data sets an
					// order.
					obj.setInt("order", 0);
				}
			});

			oldVersion += 1;
		}

		if (oldVersion < 5) {
			RealmObjectSchema bookChapterSchema = schema.get("BookChapter");
			// Both new fields link BookChapter to itself: parent points to one chapter and
			// subchapters holds a list of chapters, so chapters can nest.
			bookChapterSchema.addRealmObjectField("parent", bookChapterSchema).addRealmListField("subchapters", bookChapterSchema);
			// Initialize them
			bookChapterSchema.transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					// Existing chapters start with no parent and an empty subchapter list.
					obj.setObject("parent", null);
					obj.setList("subchapters", new RealmList<>());
				}
			});

			oldVersion += 1;
		}
		if (oldVersion < 6) {
			// version 6 introduces an ID for BookChapter
			realm.delete("BookVolume");
			realm.delete("BookSection");
			realm.delete("BookChapter");

			// All objects of the three classes are deleted before this because a primary key needs
			// distinct values, and existing rows have no distinct ids; BookChapter even gets its
			// id field in this same step.
			schema.get("BookVolume").addPrimaryKey("id");
			schema.get("BookSection").addPrimaryKey("id");
			schema.get("BookChapter")
					.addField("id", String.class, FieldAttribute.REQUIRED)
					.addPrimaryKey("id");

			oldVersion += 1;
		}

		if (oldVersion < 7) {
			// Bookmark has no primary key and is linked from Book through the bookmarks list added
			// next; every existing book starts with an empty list.
			RealmObjectSchema bookmarkSchema = schema.create("Bookmark").addField("bookmarkType", int.class).addField("title", String.class).addField("target", String.class, FieldAttribute.REQUIRED);
			RealmObjectSchema bookSchema = schema.get("Book");
			bookSchema.addRealmListField("bookmarks", bookmarkSchema);
			bookSchema.transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setList("bookmarks", new RealmList<>());
				}
			});
			oldVersion += 1;
		}

		if (oldVersion < 8) {
			RealmObjectSchema newsChannelSchema = schema.get("NewsChannel");
			newsChannelSchema.addField("numberOfDashboardItems", int.class);
			newsChannelSchema.transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					// Existing channels get 6 dashboard items, written explicitly rather than left
					// at the int default of 0.
					obj.setInt("numberOfDashboardItems", 6);
				}
			});
			oldVersion += 1;
		}

		if (oldVersion < 9) {
			RealmObjectSchema newsChannelSchema = schema.get("NewsChannel");
			newsChannelSchema.addField("requiresGlobalSubscription", boolean.class);
			newsChannelSchema.transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setBoolean("requiresGlobalSubscription", false);
				}
			});
			oldVersion += 1;
		}
		
		if (oldVersion < 10) {
			RealmObjectSchema bookSchema = schema.get("Book");
			bookSchema.addField("allPermissions", String.class);
			bookSchema.transform(new RealmObjectSchema.Function() {
				@Override
				public void apply(DynamicRealmObject obj) {
					obj.setString("allPermissions","");
				}
			});
			oldVersion += 1;
		}
		if (oldVersion < 11) {
			RealmObjectSchema productSchema = schema.create("Product")
					.addField("title", String.class, FieldAttribute.REQUIRED)
					.addField("articleNumber", String.class, FieldAttribute.REQUIRED)
					.addField("barcode", String.class)
					.addField("shortText", String.class)
					.addField("image", String.class)
					.addField("price", long.class);

			// The three classes are created in dependency order: InternalBasketPosition links to
			// the Product schema just made, and InternalBasket holds a list of positions.
			RealmObjectSchema basketPositionSchema = schema.create("InternalBasketPosition")
					.addField("amount", int.class)
					.addRealmObjectField("product", productSchema);

			schema.create("InternalBasket")
					.addRealmListField("positions", basketPositionSchema)
					.addField("title", String.class);

			oldVersion += 1;
		}

		if (oldVersion < 12) {
			// long text for product
			try {
				// Each change has its own try, so an exception from adding longText does not keep
				// title from being removed; an exception in either is caught and dropped, and
				// migrate returns normally.
				schema.get("Product").addField("longText", String.class);
			} catch (Exception e) {
			}
			try {
				// remove the 'title' field from InternalBasket
				schema.get("InternalBasket").removeField("title");
			} catch (Exception e) {
			}
		}
	}
}
