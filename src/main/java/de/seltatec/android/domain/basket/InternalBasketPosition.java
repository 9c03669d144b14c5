/*
 * Realm-persisted basket line pairing one product with a quantity, which starts at 1 on creation.
 */
package de.seltatec.android.domain.basket;

import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

public class InternalBasketPosition extends RealmObject {
    @Getter
    @Setter
    int amount = 1;
    @Getter
    @Setter
    Product product;
}
