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
	public void a(DynamicRealm realm, long oldVersion, long newVersion) {
		// DynamicRealm exposes an editable schema
		RealmSchema schema = realm.k0();

		// Migrate to version 1: add NewsSliderItem
		if (oldVersion < 1) {
			schema.c("NewsSliderItem")
					.a("sliderItemType", int.class)
					.a("id", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED).a("position", int.class).a("category", String.class)
					.a("title", String.class, FieldAttribute.REQUIRED).a("color", String.class).a("imageUrl", String.class)
					.a("imageBackgroundUrl", String.class).a("buttonTitle", String.class).a("objectId", String.class);
			// Each step raises oldVersion by one so the next block builds on it. An old database
			// passes through every later step in order, so a new step belongs at the end with the
			// next number.
			oldVersion += 1;
		}

		// Migrate to version 2: Add validFrom and validTo fields
		if (oldVersion < 2) {
			// Both Dates are built from millisecond strings and reused for every row of both
			// classes.
			final Date a = new Date(Long.parseLong("1"));
			final Date b = new Date(Long.parseLong("7258118400000"));

			// validFrom and validTo are REQUIRED, so the Function sets a and b on each existing
			// NewsArticle. NewsSliderItem gets the same pair below.
			schema.e("NewsArticle").a("validFrom", Date.class, FieldAttribute.REQUIRED).a("validTo", Date.class, FieldAttribute.REQUIRED)
					.p(new RealmObjectSchema.Function() {
						@Override
						public void a(DynamicRealmObject obj) {
							obj.l("validFrom", a);
							obj.l("validTo", b);
						}
					});
			schema.e("NewsSliderItem").a("validFrom", Date.class, FieldAttribute.REQUIRED).a("validTo", Date.class, FieldAttribute.REQUIRED)
					.p(new RealmObjectSchema.Function() {
						@Override
						public void a(DynamicRealmObject obj) {
							obj.l("validFrom", a);
							obj.l("validTo", b);
						}
					});

			oldVersion += 1;
		}

		// Migrate to version 3: add sorting option for newschannel (depending on channelType)
		if (oldVersion < 3) {
			schema.e("NewsChannel")
					.a("sorting", Integer.class, FieldAttribute.REQUIRED)
					.p(new RealmObjectSchema.Function() {
						@Override
						public void a(DynamicRealmObject obj) {
							// Existing channels whose channelType equals EVENTS get ASCENDING
							// sorting. Every other type gets DESCENDING.
							obj.m("sorting",
							       (obj.f("channelType") == NewsChannel.ChannelType.EVENTS.getValue() ?
									NewsChannel.Sorting.ASCENDING :
									NewsChannel.Sorting.DESCENDING).getValue());
						}
					});

			oldVersion += 1;
		}
		if (oldVersion < 4) {
			schema.e("BookCategory")
					.a("order", int.class).p(new RealmObjectSchema.Function() {
				@Override
				public void a(DynamicRealmObject obj) {
					obj.m("order", 0);
				}
			});

			oldVersion += 1;
		}

		if (oldVersion < 5) {
			RealmObjectSchema bookChapterSchema = schema.e("BookChapter");
			// parent links one BookChapter to another and subchapters holds a list of them, so the
			// class points at itself.
			bookChapterSchema.d("parent", bookChapterSchema).c("subchapters", bookChapterSchema);
			// Initialize them
			bookChapterSchema.p(new RealmObjectSchema.Function() {
				@Override
				public void a(DynamicRealmObject obj) {
					// Existing chapters start with no parent and an empty subchapter list.
					obj.p("parent", null);
					obj.n("subchapters", new RealmList<>());
				}
			});

			oldVersion += 1;
		}
		if (oldVersion < 6) {
			// version 6 introduces an ID for BookChapter
			realm.s0("BookVolume");
			realm.s0("BookSection");
			realm.s0("BookChapter");

			schema.e("BookVolume").b("id");
			schema.e("BookSection").b("id");
			schema.e("BookChapter")
					.a("id", String.class, FieldAttribute.REQUIRED)
					.b("id");

			oldVersion += 1;
		}

		if (oldVersion < 7) {
			// In Bookmark only target is REQUIRED. title may stay null.
			RealmObjectSchema bookmarkSchema = schema.c("Bookmark").a("bookmarkType", int.class).a("title", String.class).a("target", String.class, FieldAttribute.REQUIRED);
			RealmObjectSchema bookSchema = schema.e("Book");
			bookSchema.c("bookmarks", bookmarkSchema);
			bookSchema.p(new RealmObjectSchema.Function() {
				@Override
				public void a(DynamicRealmObject obj) {
					obj.n("bookmarks", new RealmList<>());
				}
			});
			oldVersion += 1;
		}

		if (oldVersion < 8) {
			RealmObjectSchema newsChannelSchema = schema.e("NewsChannel");
			newsChannelSchema.a("numberOfDashboardItems", int.class);
			newsChannelSchema.p(new RealmObjectSchema.Function() {
				@Override
				public void a(DynamicRealmObject obj) {
					// Existing channels default to 6 dashboard items.
					obj.m("numberOfDashboardItems", 6);
				}
			});
			oldVersion += 1;
		}

		if (oldVersion < 9) {
			RealmObjectSchema newsChannelSchema = schema.e("NewsChannel");
			newsChannelSchema.a("requiresGlobalSubscription", boolean.class);
			newsChannelSchema.p(new RealmObjectSchema.Function() {
				@Override
				public void a(DynamicRealmObject obj) {
					obj.k("requiresGlobalSubscription", false);
				}
			});
			oldVersion += 1;
		}
		
		if (oldVersion < 10) {
			RealmObjectSchema bookSchema = schema.e("Book");
			bookSchema.a("allPermissions", String.class);
			bookSchema.p(new RealmObjectSchema.Function() {
				@Override
				public void a(DynamicRealmObject obj) {
					obj.q("allPermissions","");
				}
			});
			oldVersion += 1;
		}
		if (oldVersion < 11) {
			RealmObjectSchema productSchema = schema.c("Product")
					.a("title", String.class, FieldAttribute.REQUIRED)
					.a("articleNumber", String.class, FieldAttribute.REQUIRED)
					.a("barcode", String.class)
					.a("shortText", String.class)
					.a("image", String.class)
					.a("price", long.class);

			// Each basket position links one Product with an amount. InternalBasket holds a list
			// of these positions.
			RealmObjectSchema basketPositionSchema = schema.c("InternalBasketPosition")
					.a("amount", int.class)
					.d("product", productSchema);

			schema.c("InternalBasket")
					.c("positions", basketPositionSchema)
					.a("title", String.class);

			oldVersion += 1;
		}

		if (oldVersion < 12) {
			// long text for product
			try {
				schema.e("Product").a("longText", String.class);
			} catch (Exception e) {
			}
			try {
				// remove the 'title' field from InternalBasket
				schema.e("InternalBasket").o("title");
			} catch (Exception e) {
			}
		}
	}
}
