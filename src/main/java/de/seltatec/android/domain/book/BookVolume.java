/*
 * Realm-persisted volume keyed by id, grouping an ordered list of sections under a title and a
 * long price.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class BookVolume extends RealmObject {

    @PrimaryKey
    @Getter
    @Setter
    private String id = "";

    @Getter
    @Setter
    private String title="";

    @Getter
    @Setter
    private long price=0;

    @Getter
    @Setter
    private RealmList<BookSection> sections=new RealmList<>();


}
