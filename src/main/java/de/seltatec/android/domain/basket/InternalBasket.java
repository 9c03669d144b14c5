/*
 * Realm-persisted shopping basket holding an ordered list of positions; the constructor starts it
 * with an empty list, so it is never null on a new instance.
 */
package de.seltatec.android.domain.basket;

import io.realm.RealmList;
import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

public class InternalBasket extends RealmObject {
    @Getter
    @Setter
    private RealmList<InternalBasketPosition> positions;

    public InternalBasket() {
        positions = new RealmList<>();
    }
}
