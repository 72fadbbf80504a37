/*
 * Holds one clip's edit state, made of its source path, the trim sections in MediaInfo and the
 * crop in CropInfo, and turns it into an FFmpeg command. getFFmpegCommand chooses between three
 * commands: a stream-copy trim built by buildFFmpegCommand, a single filter_complex pass for trim
 * with or without crop, and a crop-only video filter. getTotalSize supplies the length handed to
 * each command builder. Equality and hash use only the path, so two instances for one file are
 * equal whatever their edits. TrimTimeFormater renders section times for the -ss and -t options.
 */
package com.weltara.app.camera.editor.pager;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import com.weltara.app.camera.editor.ffmpeg.FFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.MultiFFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.SingleFFmpegCommand;
import com.weltara.app.camera.editor.player.crop.CropInfo;
import com.weltara.app.camera.editor.trim.MediaInfo;
import com.weltara.app.camera.editor.trim.Section;
import com.weltara.app.camera.editor.trim.item.CurrentTime;
import com.weltara.beta.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

public class WorkInfo implements Serializable {
    private static final long serialVersionUID = 6242507871678745945L;

    private String filePath;
    private MediaInfo mediaInfo;
    private CropInfo cropInfo;

    /**
     * Rejects an empty path. A null path fails at isEmpty with a NullPointerException.
     */
    public WorkInfo(@NonNull String filePath) {
        if (filePath.isEmpty()) {
            throw new IllegalArgumentException("filePath must be not empty.");
        }

        this.filePath = filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public MediaInfo getMediaInfo() {
        return this.mediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public CropInfo getCropInfo() {
        return this.cropInfo;
    }

    public void setCropInfo(CropInfo cropInfo) {
        this.cropInfo = cropInfo;
    }

    public boolean isCrop() {
        return this.cropInfo != null && this.cropInfo.isCrop();
    }

    /**
     * True once MediaInfo holds at least one section, so an empty section set counts as untrimmed.
     */
    public boolean isTrim() {
        return this.mediaInfo != null && !this.mediaInfo.getSections().isEmpty();
    }

    public boolean isEdited() {
        return isTrim() || isCrop();
    }

    /**
     * Sums the section sizes when trimmed, uses the whole duration otherwise, and returns 0 while
     * MediaInfo is unset. For example, sections of size 2000 and 3000 give 5000.
     */
    public long getTotalSize() {
        long result = 0L;

        if (this.mediaInfo != null) {
            if (!this.mediaInfo.getSections().isEmpty()) {
                for (Section section : this.mediaInfo.getSections()) {
                    result += section.size();
                }
            } else {
                result = this.mediaInfo.duration;
            }
        }

        return result;
    }

    /**
     * Needs at least one section, since the single-section branch reads toArray()[0]. It is
     * reached only from getFFmpegCommand after isTrim is true.
     */
    private FFmpegCommand buildFFmpegCommand(Context context) {
        // With several sections, each is stream-copied into its own temporary MPEG-TS file, with
        // h264_mp4toannexb converting the video bitstream for that container. A last command then
        // joins the parts through the concat protocol, and the list keeps the parts first and the
        // merge last.
        if (this.mediaInfo.getSections().size() > 1) {
            MultiFFmpegCommand multi = new MultiFFmpegCommand();

            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (Section section : this.mediaInfo.getSections()) {
                FFmpegCommand first = SingleFFmpegCommand.Builder
                        .create(context, section.size(),
                                "-y", "-i", filePath, "-c", "copy", "-ss", trimTimeFormater.format(section.getStart()), "-t", trimTimeFormater.format(section.size()), "-bsf:v", "h264_mp4toannexb", "-f", "mpegts")
                        .setName(R.string.ffmpeg_sections, ++i, this.mediaInfo.getSections().size())
                        .asTemp("ts")
                        .build();

                // Each part adds "|" plus its file location, giving "|a|b" for two parts.
                sb.append("|").append(first.getSavedLocation());
                multi.getCommands().add(first);
            }

            // Drops the leading "|" and prefixes "concat:", turning "|a|b" into "concat:a|b".
            sb.delete(0, 1).insert(0, "concat:");
            // aac_adtstoasc converts the ADTS audio carried in the TS parts for the merged output,
            // and getTotalSize spans all sections.
            FFmpegCommand last = SingleFFmpegCommand.Builder
                    .create(context, getTotalSize(),
                            "-y", "-i", sb.toString(), "-c", "copy", "-bsf:a", "aac_adtstoasc")
                    .setName(R.string.media_edit_merge)
                    .build();

            multi.getCommands().add(last);
            return multi;
        } else {
            // With a single section, -ss placed before -i seeks the input, then -t copies that
            // many from the seek point without re-encoding.
            Section section = (Section)this.mediaInfo.getSections().toArray()[0];

            return SingleFFmpegCommand.Builder
                    .create(context, section.size(),
                            "-y", "-ss", trimTimeFormater.format(section.getStart()), "-i", filePath,"-c", "copy", "-t", trimTimeFormater.format(section.size()))
                    .build();
        }
    }

    /**
     * Throws IllegalArgumentException when neither trim nor crop is set. The surface size is
     * passed only to getCropFilter.
     */
    public FFmpegCommand getFFmpegCommand(float surfaceWidth, float surfaceHeight, Context context, boolean force) throws IOException {
        if (isEdited() == false) {
            throw new IllegalArgumentException("not edited.");
        }

        String croppedSize = "";
        if (this.cropInfo != null && this.cropInfo.isCrop()) {
            croppedSize = this.cropInfo.getCropFilter(surfaceWidth, surfaceHeight);
        }

        FFmpegCommand.generateSaveLocation();
        // Trim without crop takes the stream-copy path only when force is true. Otherwise, and
        // whenever a crop is set, all sections go through one filter_complex pass.
        if (isTrim()) {
            if (!isCrop() && force) {
                // trim only
                return buildFFmpegCommand(context);
            } else {
                // trim (and crop) in a single filter_complex pass
                if (isCrop()) croppedSize += ",";

                // hasAudio stays true only when opening the file or reading metadata throws. A
                // null or non-"yes" value makes it false.
                boolean hasAudio = true;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    hasAudio = "yes".equalsIgnoreCase(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
                } catch (Exception e) {
                } finally {
                    retriever.release();
                }

                // Section i produces streams labelled [vi] and [ai]. For example, two sections
                // with audio give the option "[v0][a0][v1][a1]concat=n=2:v=1:a=1[out]".
                int i = -1;
                StringBuilder filter = new StringBuilder();
                StringBuilder option = new StringBuilder();

                for (Section section : this.mediaInfo.getSections()) {
                    i++;

                    // Bounds are divided by 1000 and printed to three decimals with a dot, whatever
                    // the device's locale, e.g. 1500..4250 gives trim=1.500:4.250. A crop filter,
                    // when present, already ends with "," and runs before setpts.
                    filter.append(String.format(Locale.US, "[0:v]trim=%.3f:%.3f,%ssetpts=PTS-STARTPTS [v%d]; ", section.getStart() / 1000f, section.getEnd() / 1000f, croppedSize, i));

                    if (hasAudio) {
                        filter.append(String.format(Locale.US, "[0:a]atrim=%.3f:%.3f,asetpts=PTS-STARTPTS[a%d]; ", section.getStart() / 1000f, section.getEnd() / 1000f, i));
                    }

                    option.append(String.format("[v%d]", i));

                    if (hasAudio) {
                        option.append(String.format("[a%d]", i));
                    }
                }

                // a is 0 without audio, so the concat input count matches the [vi] labels alone.
                option.append(
                        String.format("concat=n=%d:v=1:a=%d[out]", this.mediaInfo.getSections().size(), hasAudio ? 1 : 0)
                );

                // Only [out] is mapped, so the output holds what concat emits, with audio only
                // when hasAudio is true.
                return SingleFFmpegCommand.Builder
                        .create(context, getTotalSize(),
                                "-y","-i", filePath, "-filter_complex", filter.toString() + option, "-map", "[out]"
                        )
                        .setSections(this.mediaInfo.getSections())
                        .build();
            }
        } else {
            // crop only
            return SingleFFmpegCommand.Builder
                    .create(context, getTotalSize(),
                            "-y","-i", filePath, "-filter:v", croppedSize)
                    .build();
        }
    }

    /**
     * Hashes the path alone to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return filePath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WorkInfo) {
            return WorkInfo.class.cast(o).filePath.equals(this.filePath);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("--- WorkInfo ---\r\n");
        sb.append("\tPath: ").append(filePath).append("\r\n");
        sb.append("\tCropInfo is null ?: ").append(this.cropInfo == null).append("\r\n");
        sb.append("\tMediaInfo is null ?: ").append(this.mediaInfo == null).append("");
        return sb.toString();
    }

    public static final TrimTimeFormater trimTimeFormater = new TrimTimeFormater();
    /**
     * Builds HH:MM:SS.mmm, padding milliseconds to at least three digits and keeping the first
     * three. For example, 0 h, 1 min, 5 s and 7 ms give 00:01:05.007, while 1234 ms would keep
     * 123.
     */
    public static class TrimTimeFormater extends CurrentTime.DefaultTimeFormatter {
        @Override
        public String format(long hour, long min, long sec, long milliseconds, boolean withMilliseconds) {
            return String.format("%02d:%02d:%02d.", hour, min, sec) + (String.format("%03d", milliseconds).substring(0, 3));
        }
    }
}
