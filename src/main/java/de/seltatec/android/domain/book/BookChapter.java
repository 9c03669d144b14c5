/*
 * Realm-persisted table-of-contents node with separate plain, EPUB and audio targets, an optional
 * audio track, and links to its parent chapter, its section and its child chapters. subchapterList
 * flattens the child tree depth-first into (chapter, depth) pairs, and BookSection.chapterList
 * calls it to build a section's full outline.
 */
package de.seltatec.android.domain.book;

import android.util.Pair;

import de.seltatec.android.domain.media.AudioTrack;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

public class BookChapter extends RealmObject{
    @PrimaryKey
    @Required
    @Getter
    @Setter
    private String id = "0";

    @Getter
    @Setter
    private String title = "";

    @Getter
    @Setter
    private String target = "";

    @Getter
    @Setter
    private String targetEpub = "";

    @Getter
    @Setter
    private String targetAudio = "";

    @Getter
    @Setter
    private AudioTrack audio;

    @Getter
    @Setter
    private BookChapter parent;

    @Getter
    @Setter
    private BookSection section;

    @Getter
    @Setter
    private RealmList<BookChapter> subchapters=new RealmList<>();

    /**
     * Returns the children in pre-order, with each child followed by all of its descendants when
     * recursive is true. Direct children get level, and each deeper nesting adds one. For example,
     * child A with grandchild A1 and level 1 gives [(A,1),(A1,2)]. With recursive false,
     * grandchildren are left out, and no subchapters gives an empty list.
     */
    public List<Pair<BookChapter, Integer>> subchapterList(boolean recursive, int level){
        List<Pair<BookChapter,Integer>> list = new ArrayList<>();
        for(BookChapter c : this.getSubchapters()){
            list.add(new Pair<>(c,level));
            if(recursive){
                list.addAll(c.subchapterList( true,level+1));
            }
        }
        return list;
    }
}
