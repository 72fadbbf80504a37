package com.weltara.app.camera.editor.trim;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Interval that cut or separated.
 * It has a start position, end position.
 */
public class Section implements Serializable, Comparable<Section> {
    private static final long serialVersionUID = -6302355193876632874L;

    /** Start position. */
    private long start;

    /** End position. */
    private long end;

    /**
     * Equal start and end are allowed. A start after the end throws.
     */
    public Section(long start, long end) {
        if (start > end) {
            throw new IllegalArgumentException("end greater than start. start = " + start + ", end = " + end);
        }
        this.start = start;
        this.end = end;
    }

    /** Get start position. */
    public long getStart() {
        return start;
    }

    /**
     * Get end position.
     */
    public long getEnd() {
        return end;
    }

    /** Set start position. */
    public void setStart(long start) {
        // Clamped so start never passes end. Example: with end 500, setStart(700) gives start 500.
        this.start = Math.min(this.end, start);
    }

    /** Set end position. */
    public void setEnd(long end) {
        // Clamped likewise, so end never drops below start.
        this.end = Math.max(this.start, end);
    }

    /** Return whether contains the position in section. */
    public boolean contains(long position) {
        // Inclusive at both ends, so [0, 100] and [100, 200] count as overlapping.
        return this.start <= position && position <= this.end;
    }

    /** Returns whether this section and given section are overlapped. */
    public boolean overlappedWith(@NonNull Section section) {
        return contains(section.start) || contains(section.end) || section.contains(this.start) || section.contains(this.end);
    }

    /**
     * Size
     */
    public long size() {
        return Math.abs(this.end - this.start);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Section) {
            Section section = Section.class.cast(o);
            return section.start == this.start && section.end == this.end;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[]{this.start, this.end});
    }

    @Override
    public String toString() {
        return "[ " + start + " - " + end + " ]";
    }

    @Override
    public int compareTo(@NonNull Section another) {
        // Orders by start only. MediaInfo's TreeSet uses this, not equals, to place and dedupe
        // sections.
        return (int) (this.start - another.start);
    }
}
