/*
 * Realm-persisted section with a price, a paid flag, EPUB and PDF locations, an optional audio
 * track and its top-level chapters. chapterList builds the section's outline as (chapter, depth)
 * pairs and hands the deeper levels to BookChapter.subchapterList.
 */
package de.seltatec.android.domain.book;

import android.util.Pair;

import de.seltatec.android.domain.media.AudioTrack;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

public class BookSection extends RealmObject{

    @PrimaryKey
    @Getter
    @Setter
    private String id = "0";

    @Getter
    @Setter
    private String title = "";

    @Getter
    @Setter
    private long price=0;

    /**
     * Defaults to true, so a new section counts as paid unless it is set otherwise.
     */
    @Getter
    @Setter
    private boolean paid=true;

    @Getter
    @Setter
    private String epubPath;

    @Getter
    @Setter
    private String epubSkipTarget;

    @Getter
    @Setter
    private RealmList<BookChapter> chapters=new RealmList<>();

    @Getter
    @Setter
    private String pdfPage;

    @Getter
    @Setter
    private AudioTrack audio;


    /**
     * Top-level chapters get depth 0. With includeSubchapters, each one is followed by its
     * descendants starting at depth 1, so chapter C with sub S gives [(C,0),(S,1)]. Without it,
     * only depth-0 entries are returned.
     */
    public List<Pair<BookChapter, Integer>> chapterList(boolean includeSubchapters){
        List<Pair<BookChapter,Integer>> list = new ArrayList<>();
        for(BookChapter c : this.getChapters()){
            list.add(new Pair<>(c,0));
            if(includeSubchapters){
                list.addAll(c.subchapterList( true,1));
            }
        }
        return list;
    }

}
