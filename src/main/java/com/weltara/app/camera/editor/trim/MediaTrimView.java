/*
 * Draws a loaded MediaInfo as thumbnails, sections, a seek bar and a time label, and turns touches
 * into drags of the sections or seek bar. All state lives in the MediaInfo; each draw and touch
 * builds a SizeUtil from the current view size and media to map between pixels and milliseconds. A
 * section is created in steps: startCut adds a minimum-length section and a clip, setPosition
 * moves that section's end with the position, and endCut finishes it. Registered listeners hear
 * result codes, seek begin, change and end, and selection changes.
 */
package com.weltara.app.camera.editor.trim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.weltara.app.camera.editor.trim.item.CurrentTime;
import com.weltara.app.camera.editor.trim.item.Movable;
import com.weltara.app.camera.editor.trim.item.Sections;
import com.weltara.app.camera.editor.trim.item.SeekBar;
import com.weltara.app.camera.editor.trim.item.SizeUtil;
import com.weltara.app.camera.editor.trim.item.Thumbnails;
import com.weltara.beta.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaTrimView extends View {
    private static final String TAG = MediaTrimView.class.getCanonicalName();

    /**
     * Length a new section gets in startCut, in the same units as the media positions.
     */
    public static final long DEFAULT_MINIMUM_SECTION_SIZE = 100;

    /**
     * Result codes returned by startCut and endCut and passed to listeners; negative values are
     * rejections.
     */
    public static final int OK = 0;
    public static final int REJECTED_NO_MEDIA = -1;
    public static final int REJECTED_ALREADY_STARTED = -2;
    public static final int REJECTED_SECTION_ALREADY_EXISTS = -3;
    public static final int REJECTED_NO_MORE_SPACE = -4;
    public static final int REJECTED_START_AT_THE_END = -5;
    public static final int REJECTED_NOT_STARTED = -11;


    private Thumbnails thumbnails;
    private Sections sections;

    private CurrentTime currentTime;
    private SeekBar seekBar;

    /**
     * X of the previous touch event; ACTION_MOVE converts the distance from it into a time delta.
     */
    private float lastX;
    /**
     * The item that accepted ACTION_DOWN and reported itself movable; only it receives move and up
     * events.
     */
    private Movable dragged;
    private MediaInfo media;

    /**
     * Checked in order on ACTION_DOWN, sections before the seek bar, and the first whose onDown
     * returns true takes the touch.
     */
    private List<Movable> movables;
    private List<CuttingEventListener> listeners;
    /**
     * Step used to round reported seek positions; setSeekSkip keeps it at least 1, which keeps the
     * division in notifySeekPositionChanged safe.
     */
    private int seekSkip = 1;
    private long minimumSectionSize = DEFAULT_MINIMUM_SECTION_SIZE;

    public interface CuttingEventListener {
        public void onStartSectionCreation(int result);

        public void onEndSectionCreation(int result);

        public void onSeekPositionChanged(long position, boolean fromUser, boolean skipped);

        public void onSeekPositionChangeBegin();

        public void onSeekPositionChangeEnd();

        public void onSelectionChanged(boolean byUser);
    }

    /**
     * No-op implementations so a subclass overrides only the callbacks it needs.
     */
    public static abstract class DefaultCuttingEventListener implements CuttingEventListener {
        public void onStartSectionCreation(int result) {
        }

        public void onEndSectionCreation(int result) {
        }

        public void onSeekPositionChanged(long position, boolean fromUser, boolean skipped) {
        }

        public void onSeekPositionChangeBegin() {
        }

        public void onSeekPositionChangeEnd() {
        }

        public void onSelectionChanged(boolean byUser) {
        }
    }

    public MediaTrimView(Context context) throws IOException {
        super(context);
        init(null);
    }

    public MediaTrimView(Context context, @Nullable AttributeSet attrs) throws IOException {
        super(context, attrs);
        init(attrs);
    }

    public MediaTrimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) throws IOException {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public long getMinimumSectionSize() {
        return minimumSectionSize;
    }

    public void setMinimumSectionSize(long minimumSectionSize) {
        this.minimumSectionSize = minimumSectionSize;
    }

    public void setSeekSkip(int seekSkip) {
        this.seekSkip = Math.max(1, seekSkip);
    }

    public void addListener(@NonNull CuttingEventListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Releases the previous media first, so a creation still in progress on it is deleted and its
     * selection and position are reset.
     */
    public void load(@NonNull MediaInfo media) {
        release();
        this.media = media;
        invalidate();
    }

    /**
     * setPosition(0) still clamps into any clip that remains set. Thumbnails are released even
     * when no media was loaded.
     */
    public void release() {
        if (this.media != null) {
            if (isCreating()) {
                delete();
            }
            this.media.setSelected(null);
            this.media.setPosition(0);
        }
        this.media = null;
        this.thumbnails.release();
        invalidate();
    }

    public MediaInfo getMediaInfo() {
        return this.media;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        if (this.media == null) {
            return;
        }

        SizeUtil sizeUtil = new SizeUtil(this, media);

        // Later items paint over earlier ones, so the time label ends up on top.
        thumbnails.draw(canvas, sizeUtil);
        sections.draw(canvas, sizeUtil);
        seekBar.draw(canvas, sizeUtil);
        currentTime.draw(canvas, sizeUtil);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return true;
        }

        if (this.media == null) {
            return true;
        }

        SizeUtil sizeUtil = new SizeUtil(this, this.media);
        long oldPos = this.media == null ? 0 : this.media.getPosition();
        Section oldSel = this.media == null ? null : this.media.getSelected();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastX = event.getX();
                // Touch x measured from the thumbnail strip's left edge, converted to
                // milliseconds.
                long milliSeconds = sizeUtil.toMillisecondSize(event.getX() - sizeUtil.getThumbnailBound().left);

                this.dragged = null;
                for (Movable movable : this.movables) {
                    if (movable.onDown(sizeUtil, event.getX(), event.getY(), milliSeconds)) {
                        invalidate();
                        // An item may handle the press, for example by changing the selection,
                        // without becoming a drag target.
                        if (movable.isMovable(sizeUtil, event.getX(), event.getY(), milliSeconds)) {
                            this.dragged = movable;
                            notifySeekBegin();
                        }
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Forces a final position report on release. The action check below keeps the time
                // label from being shown again, on a release or a cancel.
                oldPos = -1;
            case MotionEvent.ACTION_CANCEL:
                // A cancel, e.g. when a parent takes over the gesture, releases the drag as well.
                if (this.dragged != null) {
                    this.dragged.onUp(sizeUtil);
                    this.dragged = null;
                    currentTime.hide();
                    notifySeekEnd();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragged != null) {
                    // Only the distance since the last event is passed, and lastX is updated
                    // whether or not the item moved, so deltas never add up twice.
                    if (this.dragged.onMove(sizeUtil, sizeUtil.toMillisecondSize(event.getX() - this.lastX))) {
                        invalidate();
                    }
                    this.lastX = event.getX();
                }
                break;
            default:
                // Unhandled actions return false without sending any position or selection events.
                return false;
        }

        // The time label is shown only for down and move events that changed the position.
        if (notifySeekPositionChanged(true, oldPos) && event.getAction() != MotionEvent.ACTION_UP
                && event.getAction() != MotionEvent.ACTION_CANCEL) {
            currentTime.show(false);
        }
        // Compares against the selection captured before the switch, so taps that select or
        // deselect a section are reported as user changes.
        raiseOnSelectionChangedEvent(true, oldSel);

        return true;
    }

    /**
     * With relativePosition, sections overlapping [position - position + minimum] are removed to
     * make room. Otherwise the call is rejected when the position lies inside a section or the
     * next section starts too close. With a minimum of 100 and a duration of 5000, position 4950
     * gives REJECTED_START_AT_THE_END; position 1000 with a next section at 1050 gives
     * REJECTED_NO_MORE_SPACE.
     */
    public int startCut(boolean relativePosition) {
        long oldPos = this.media == null ? 0 : this.media.getPosition();

        if (this.media == null) {
            raiseOnStartSectionCreationEvent(REJECTED_NO_MEDIA);
            return REJECTED_NO_MEDIA;
        }

        if (this.media.getCreation() != null) {
            raiseOnStartSectionCreationEvent(REJECTED_ALREADY_STARTED);
            return REJECTED_ALREADY_STARTED;
        }

        long startPosition = this.media.getPosition();

        if (startPosition == this.media.duration || startPosition + minimumSectionSize > this.media.duration) {
            raiseOnStartSectionCreationEvent(REJECTED_START_AT_THE_END);
            return REJECTED_START_AT_THE_END;
        }

        Section[] sections;

        if (relativePosition) {
            sections = this.media.removeSections(startPosition, startPosition, startPosition + minimumSectionSize);
        } else {
            sections = this.media.findNearSections(startPosition);
            if (sections[MediaInfo.INDEX_CURR] != null) {
                raiseOnStartSectionCreationEvent(REJECTED_SECTION_ALREADY_EXISTS);
                return REJECTED_SECTION_ALREADY_EXISTS;
            } else if (sections[MediaInfo.INDEX_NEXT] != null
                    && startPosition + minimumSectionSize > sections[MediaInfo.INDEX_NEXT].getStart()) {
                raiseOnStartSectionCreationEvent(REJECTED_NO_MORE_SPACE);
                return REJECTED_NO_MORE_SPACE;
            }
        }

        // The new section starts at the minimum length, is selected, and the position moves to its
        // end.
        this.media.createSection(startPosition, startPosition + minimumSectionSize);
        this.media.setPosition(startPosition + minimumSectionSize);

        // Moves the clip's start to the section's minimal end, so later seeks cannot shrink the
        // section below the minimum. For a start of 1000, a minimum of 100 and a next section at
        // 3000, the clip becomes [1100 - 3000].
        if (sections[MediaInfo.INDEX_CLIP] != null) {
            sections[MediaInfo.INDEX_CLIP].setStart(sections[MediaInfo.INDEX_CLIP].getStart() + minimumSectionSize);
        }

        this.media.setClip(sections[MediaInfo.INDEX_CLIP]);

        currentTime.show(true);
        invalidate();

        Log.d(TAG, "======= begin creation!! " + this.media);

        notifySeekPositionChanged(false, oldPos);
        // A null old selection means listeners are told about the newly selected section.
        raiseOnSelectionChangedEvent(false, null);
        raiseOnStartSectionCreationEvent(OK);

        return OK;
    }

    /**
     * Keeps the section and its selection, and drops the clip so the position can move over the
     * full duration again.
     */
    public int endCut() {
        if (this.media == null) {
            raiseOnEndSectionCreationEvent(REJECTED_NO_MEDIA);
            return REJECTED_NO_MEDIA;
        }

        if (this.media.getCreation() == null) {
            raiseOnEndSectionCreationEvent(REJECTED_NOT_STARTED);
            return REJECTED_NOT_STARTED;
        }

        this.media.createDone();

        this.media.setClip(null);
        this.currentTime.show(true);
        this.invalidate();

        Log.d(TAG, "======= created!! " + this.media);

        raiseOnEndSectionCreationEvent(OK);

        return OK;
    }

    /**
     * Returns whether the set held the selected section. It also clears the clip and creation, so
     * deleting while creating cancels the creation.
     */
    public boolean delete() {
        boolean ret = false;
        if (this.media != null && this.media.getSelected() != null) {
            Section section = this.media.getSelected();
            ret = this.media.removeSection(this.media.getSelected());
            this.media.setSelected(null);
            this.media.setClip(null);
            this.media.createDone();
            invalidate();
            raiseOnSelectionChangedEvent(false, section);
        }
        return ret;
    }

    /**
     * Removes all sections along with the creation, clip and selection markers, then reports a
     * selection change if something was selected.
     */
    public void clear() {
        if (this.media != null) {
            Section section = this.media.getSelected();
            this.media.clearSections();
            invalidate();
            raiseOnSelectionChangedEvent(false, section);
        }
    }

    /**
     * Seeks programmatically. MediaInfo clamps the position first, then a section being created
     * takes the clamped position as its end; Section.setEnd never goes below its start. Nothing is
     * redrawn when the position did not change.
     */
    public void setPosition(long position) {
        long oldPos = this.media == null ? 0 : this.media.getPosition();
        if (this.media == null) {
            return;
        }
        this.media.setPosition(position);
        if (this.media.getCreation() != null) {
            this.media.getCreation().setEnd(this.media.getPosition());
        }
        if (notifySeekPositionChanged(false, oldPos)) {
            invalidate();
        }
    }

    public long getPosition() {
        return this.media == null ? 0 : this.media.getPosition();
    }

    public Section getSelectedSection() {
        return this.media == null ? null : this.media.getSelected();
    }

    public Section getClip() {
        return this.media == null ? null : this.media.getClip();
    }

    /**
     * During creation the clip takes precedence, otherwise the selected section is used.
     */
    public Section getPlaySection() {
        Section section = getClip();
        if (section != null) {
            return section;
        }

        return getSelectedSection();
    }

    public boolean isLoaded() {
        return this.media != null;
    }

    public boolean isCreating() {
        return isLoaded() && this.media.getCreation() != null;
    }

    public boolean hasSelection() {
        return isLoaded() && this.media.getSelected() != null;
    }

    public boolean hasSections() {
        return isLoaded() && this.media.getSections().size() > 0;
    }

    public void setCurrentTimeHidden(boolean hidden) {
        currentTime.setHidden(hidden);
        invalidate();
    }

    /**
     * While creating, the selected section is the one being created, so it is deleted rather than
     * just deselected.
     */
    public void releaseSelection() {
        if (isCreating()) {
            delete();
        } else if (this.media != null) {
            Section oldSel = this.media.getSelected();
            this.media.setSelected(null);
            raiseOnSelectionChangedEvent(false, oldSel);
            invalidate();
        }
    }

    public void setSelectCurrentSection(boolean selectCurrentSection) {
        this.seekBar.setSelectCurrentSection(selectCurrentSection);
    }

    private boolean notifySeekBegin() {
        if (this.media != null) {
            for (CuttingEventListener listener : this.listeners) {
                listener.onSeekPositionChangeBegin();
            }
            return true;
        }
        return false;
    }

    private boolean notifySeekEnd() {
        if (this.media != null) {
            for (CuttingEventListener listener : this.listeners) {
                listener.onSeekPositionChangeEnd();
            }
            return true;
        }
        return false;
    }

    /**
     * Reports the position rounded down to the seek-skip step. With a step of 1000, moving from
     * 1500 to 1900 reports 1000 with skipped true, and moving to 2100 reports 2000 with skipped
     * false. Returns true for any change, even within one step.
     */
    private boolean notifySeekPositionChanged(boolean fromUser, long oldPos) {
        if (this.media == null || oldPos == this.media.getPosition()) {
            return false;
        }
        long prevSeek = (oldPos / seekSkip) * seekSkip;
        long curSeek = (this.media.getPosition() / seekSkip) * seekSkip;
        // true while the position stays within the same seek-skip step
        boolean skipped = prevSeek == curSeek;
        for (CuttingEventListener listener : this.listeners) {
            listener.onSeekPositionChanged(curSeek, fromUser, skipped);
        }
        return true;
    }

    public boolean raiseOnSelectionChangedEvent(boolean fromUser, Section oldSel) {
        // Fires when the old and current selections differ by start and end values, including a
        // change to or from null; both null sends nothing.
        if (this.media != null && ((oldSel != null && !oldSel.equals(this.media.getSelected()))
                || (this.media.getSelected() != null && !this.media.getSelected().equals(oldSel)))) {
            for (CuttingEventListener listener : this.listeners) {
                listener.onSelectionChanged(fromUser);
            }
            return true;
        }

        return false;
    }

    /**
     * Sent for rejections as well as success, so listeners must check the result code.
     */
    public void raiseOnStartSectionCreationEvent(int result) {
        for (CuttingEventListener listener : this.listeners) {
            listener.onStartSectionCreation(result);
        }
    }

    public void raiseOnEndSectionCreationEvent(int result) {
        for (CuttingEventListener listener : this.listeners) {
            listener.onEndSectionCreation(result);
        }
    }

    /**
     * Styled attribute MediaTrimView_sourcePath is the media path and MediaTrimView_seekSkip is the
     * seek skip. A non-empty path loads at construction, which is why the constructors throw
     * IOException.
     */
    private void init(AttributeSet attributeSet) throws IOException {
        this.movables = new ArrayList<Movable>();
        this.listeners = new ArrayList<CuttingEventListener>();

        // Helpers are built before the attributes are read, because load, when a path is set,
        // calls release, which uses thumbnails.
        this.thumbnails = new Thumbnails(this);
        this.currentTime = new CurrentTime(this);
        this.movables.add(this.sections = new Sections(this));
        this.movables.add(this.seekBar = new SeekBar());

        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.MediaTrimView);
        String path = typedArray.getString(R.styleable.MediaTrimView_sourcePath);
        // Keeps the current seek skip when the attribute is absent.
        setSeekSkip(typedArray.getInteger(R.styleable.MediaTrimView_seekSkip, this.seekSkip));
        typedArray.recycle();

        if (path != null && path.isEmpty() == false) {
            load(new MediaInfo(path));
        }
    }
}
