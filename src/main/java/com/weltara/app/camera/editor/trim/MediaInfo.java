/*
 * Holds one media file's path, its duration and a playback position, together with the cut
 * sections ordered by start and three marker sections: the one being created, the clip range that
 * limits the position, and the selected one. Sections are added through createSection or
 * addSections, looked up by position with the find methods, and dropped by removeSection,
 * removeSections or clearSections. removeSections and findNearSections both return a four-slot
 * array indexed by the INDEX_ constants, whose last slot is a new Section from a given point up to
 * the next section's start or the duration.
 */
package com.weltara.app.camera.editor.trim;

import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MediaInfo implements Serializable {
    private static final long serialVersionUID = -3776939472668980045L;

    private static final String TAG = MediaInfo.class.getCanonicalName();

    /**
     * Slot indices into the arrays returned by removeSections and findNearSections; a slot with no
     * matching section stays null.
     */
    public static final int INDEX_PREV = 0;
    public static final int INDEX_CURR = 1;
    public static final int INDEX_NEXT = 2;
    public static final int INDEX_CLIP = 3;

    public final String path;
    public final long duration;
    private long position;
    /**
     * Ordered by Section.compareTo, which compares starts only, so a section whose start equals an
     * existing one counts as a duplicate and add returns false.
     */
    private Set<Section> sections;
    private Section creation;
    /**
     * When non-null, setPosition clamps the position into this range instead of into 0..duration.
     */
    private Section clip;
    private Section selected;

    public MediaInfo(String path, long duration) {
        this.path = path;
        this.duration = duration;
        this.position = 0;
        this.sections = new TreeSet<Section>();
    }

    public MediaInfo(String path) throws IOException {
        this(path, extractDuration(path));
    }

    public long getPosition() {
        return position;
    }

    /**
     * Clamps rather than rejects. With a clip of [1000 - 3000], setPosition(500) stores 1000 and
     * setPosition(4000) stores 3000; with no clip the limits are 0 and duration.
     */
    public void setPosition(long position) {
        long clip_start = 0;
        long clip_end = this.duration;

        if (this.clip != null) {
            clip_start = this.clip.getStart();
            clip_end = this.clip.getEnd();
        }
        position = Math.max(position, clip_start);
        position = Math.min(position, clip_end);

        this.position = position;
    }

    /**
     * Reads the duration in milliseconds and always releases the retriever in finally; a file with
     * no duration entry makes Long.parseLong throw NumberFormatException rather than IOException.
     */
    public static long extractDuration(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }
    }

    /**
     * Read-only view over the live set, so it reflects later additions and removals.
     */
    public Collection<Section> getSections() {
        return Collections.unmodifiableCollection(this.sections);
    }

    public boolean addSections(Section section) {
        return this.sections.add(section);
    }

    public boolean removeSection(Section section) {
        return this.sections.remove(section);
    }

    /**
     * Drops every section overlapping [cutStart - cutEnd], with touching ends counting as overlap.
     * For sections [0 - 100], [200 - 300], [500 - 600] and a cut of 250 to 350: PREV is [0 - 100],
     * [200 - 300] is removed, NEXT is [500 - 600], and CLIP runs from beforePosition to 500.
     */
    public Section[] removeSections(long beforePosition, long cutStart, long cutEnd) {
        Section[] sections = new Section[4];
        List<Section> removes = new ArrayList<Section>();
        sections[INDEX_CURR] = new Section(cutStart, cutEnd);

        Log.d(TAG, "remove area --- " + sections[INDEX_CURR]);

        // Removals are collected and applied after the loop, because removing from the TreeSet
        // while iterating it would throw ConcurrentModificationException.
        for (Section section : this.sections) {
            if (sections[INDEX_CURR].overlappedWith(section)) {
                Log.d(TAG, "-- remove section: " + section);
                removes.add(section);
            } else if (sections[INDEX_CURR].compareTo(section) <= 0) {
                sections[INDEX_NEXT] = section;
                break;
            } else {
                sections[INDEX_PREV] = section;
            }
        }

        for (Section section : removes) {
            this.sections.remove(section);
        }

        // The Section constructor throws IllegalArgumentException if beforePosition is past the
        // next section's start.
        sections[INDEX_CLIP] = new Section(beforePosition, sections[INDEX_NEXT] == null ? duration : sections[INDEX_NEXT].getStart());

        return sections;
    }

    /**
     * Also resets the creation, clip and selection markers, since they may refer to sections that
     * are now gone.
     */
    public void clearSections() {
        this.selected = null;
        this.clip = null;
        this.creation = null;
        this.sections.clear();
    }

    /**
     * A position outside [0, duration) returns four nulls. Otherwise, with sections [0 - 100] and
     * [200 - 300], position 150 gives PREV [0 - 100], NEXT [200 - 300] and CLIP [150 - 200];
     * position 250 gives CURR [200 - 300], no NEXT and CLIP [250 - duration].
     */
    public Section[] findNearSections(long position) {
        Section[] sections = new Section[4];

        if (position < 0 || position >= duration) {
            return sections;
        }

        for (Section section : this.sections) {
            if (section.contains(position)) {
                sections[INDEX_CURR] = section;
            } else if (section.getStart() >= position) {
                sections[INDEX_NEXT] = section;
                break;
            } else {
                sections[INDEX_PREV] = section;
            }
        }

        sections[INDEX_CLIP] = new Section(position, sections[INDEX_NEXT] == null ? duration : sections[INDEX_NEXT].getStart());

        return sections;
    }

    /**
     * Scans the whole set because it is ordered by start rather than end, keeping the last section
     * ending at or before the position.
     */
    public Section findPrevSection(long position) {
        Section prev = null;
        for (Section section : this.sections) {
            if (section.getEnd() <= position) {
                prev = section;
            }
        }
        return prev;
    }

    public Section findNextSection(long position) {
        for (Section section : this.sections) {
            if (section.getStart() >= position) {
                return section;
            }
        }
        return null;
    }

    /**
     * Ends are inclusive here, so a section ending exactly at this section's start is found.
     */
    public Section findPrevSection(@NonNull Section section) {
        return findPrevSection(section.getStart());
    }

    public Section findNextSection(@NonNull Section section) {
        return findNextSection(section.getEnd());
    }

    public Section findCurrentSection(long position) {
        for (Section section : this.sections) {
            if (section.contains(position)) {
                return section;
            }
        }
        return null;
    }

    public Section getCreation() {
        return creation;
    }

    /**
     * The new section becomes both the creation and the selection. Its creation marker is set even
     * if a section with the same start makes the set reject it.
     */
    public Section createSection(long start, long end) {
        creation = selected = new Section(start, end);
        this.sections.add(creation);
        return creation;
    }

    /**
     * Only ends creation; the section stays in the set and stays selected.
     */
    public void createDone() {
        creation = null;
    }

    public Section getSelected() {
        return selected;
    }

    public void setSelected(Section selected) {
        this.selected = selected;
    }

    public Section getClip() {
        return clip;
    }

    public void setClip(Section clip) {
        this.clip = clip;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("-- Media Info --");
        sb.append("\r\n\tPath: ").append(path);
        sb.append("\r\n\tPosition/Duration: ").append(position).append(" / ").append(duration);
        sb.append("\r\n\tCreation: ").append(creation);
        sb.append("\r\n\tClip: ").append(clip);
        sb.append("\r\n\tSelected: ").append(selected);
        sb.append("\r\n\tSections: ");
        for (Section section : this.sections) {
            sb.append("\r\n\t\t" + section);
        }
        return sb.toString();
    }
}
