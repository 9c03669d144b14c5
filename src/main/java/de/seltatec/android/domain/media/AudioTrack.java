package de.seltatec.android.domain.media;

import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

/**
 * Audio belonging to a book section or chapter.
 */
public class AudioTrack extends RealmObject {
    @Getter
    @Setter
    private String id = "0";

    @Getter
    @Setter
    private String title = "";

    @Getter
    @Setter
    private String url;
}
