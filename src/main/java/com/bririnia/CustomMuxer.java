/*
 * Builds MP4 files by copying encoded samples, without decoding, from an input video and an audio
 * source into a new container. It also runs FFmpeg commands that re-encode audio and scale video.
 * mux picks the audio source. With no audio path, track 0 of a bundled asset supplies the audio.
 * Otherwise the given file supplies it, and samples from that asset are appended when the audio is
 * shorter than the output. Both copy paths cap the output at the shorter of the video duration and
 * TOTAL_DURATION.
 */
package com.bririnia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public class CustomMuxer {

    /**
     * Three minutes in microseconds, the unit of MediaFormat.KEY_DURATION and sample times: 3 × 60
     * × 1,000,000 = 180,000,000.
     */
    static Long TOTAL_DURATION = 3 * 60 * 1000000L;

    public void mux(Context context, String inputVideoFilePath,@Nullable String inputAudioFilePath , String outputVideoFilePath) throws IOException {
        Log.i("Tag", "-----13---");
        // A null audio path selects the bundled-asset audio; any other string is opened as a file
        // path.
        if (inputAudioFilePath == null) {
            muxNull(context , inputVideoFilePath ,outputVideoFilePath);
        } else {
            muxNONnull(context , inputVideoFilePath , inputAudioFilePath ,outputVideoFilePath);
        }
    }

    private void muxNull(Context context , String inputVideoFilePath ,  String outputVideoFilePath) throws IOException {

        Log.i("Tag", "-----13---");

        MediaExtractor audioTrackFirst = new MediaExtractor();
        // Track 0 of this asset becomes the output's audio track, and its format is added to the
        // muxer unchanged.
        AssetFileDescriptor assetFileDescriptor =  context.getAssets().openFd("mute_black_convert.mp4");

        audioTrackFirst.setDataSource(assetFileDescriptor);
        // The descriptor is closed once setDataSource has returned; the extractor keeps reading
        // the source afterwards.
        assetFileDescriptor.close();
        audioTrackFirst.selectTrack(0);
        MediaFormat audioFormatFirst = audioTrackFirst.getTrackFormat(0);

        MediaExtractor videoTrack = new MediaExtractor();
        videoTrack.setDataSource(inputVideoFilePath);
        // Only track 0 of the input is read, so video is expected to be the first track.
        videoTrack.selectTrack(0);
        MediaFormat videoFormat = videoTrack.getTrackFormat(0);

        // The limit is the smaller of the video duration and three minutes: a 200 s video gives
        // 180,000,000 µs, and a 45 s video gives 45,000,000 µs.
        Long videoDuration = videoFormat.getLong(MediaFormat.KEY_DURATION);
        Long durationLimit =  TOTAL_DURATION;
        if (videoDuration >= TOTAL_DURATION) {durationLimit = TOTAL_DURATION;} else
        {durationLimit = videoDuration; }

        MediaMuxer muxer = new MediaMuxer(outputVideoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // Both tracks must be added before start(), because MediaMuxer rejects addTrack once
            // it has started.
            int muxerAudioTrackFirst = muxer.addTrack(audioFormatFirst);
            int muxerVideoTrack = muxer.addTrack(videoFormat);
            muxer.start();

            // One 1 MiB buffer is reused for every sample of every track; each sample is written
            // before the next read overwrites it.
            int bufferSize = 1 * 1024 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int nSize;
            // Stops on a read that returns 0 or −1, or on the first sample timed past the limit.
            while ((nSize = audioTrackFirst.readSampleData(buffer, 0)) > 0) {
                if (audioTrackFirst.getSampleTime() > durationLimit) {break;}
                bufferInfo.presentationTimeUs = audioTrackFirst.getSampleTime();
                bufferInfo.flags = audioTrackFirst.getSampleFlags();
                bufferInfo.size = nSize;
                muxer.writeSampleData(muxerAudioTrackFirst, buffer, bufferInfo);
                audioTrackFirst.advance();
            }

            // Unlike the audio loop, a zero-size read is written; the loop ends only at −1 or past
            // the limit.
            while ((nSize = videoTrack.readSampleData(buffer, 0)) >= 0) {
                if (videoTrack.getSampleTime() > durationLimit) {break;}
                bufferInfo.presentationTimeUs = videoTrack.getSampleTime();
                bufferInfo.flags = videoTrack.getSampleFlags();
                bufferInfo.size = nSize;
                muxer.writeSampleData(muxerVideoTrack, buffer, bufferInfo);
                videoTrack.advance();
            }

            // stop() finalises the MP4 and must come before release(). After a failure, release()
            // stops a started muxer itself.
            muxer.stop();
        } finally {
            muxer.release();
            audioTrackFirst.release();
            videoTrack.release();
        }
    }

    private void muxNONnull(Context context , String inputVideoFilePath , String inputAudioFilePath, String outputVideoFilePath) throws IOException {
        Log.i("Tag", "muxNONnull: before setDataSource " + inputAudioFilePath);
        MediaExtractor audioTrackFirst = new MediaExtractor();
        audioTrackFirst.setDataSource(inputAudioFilePath);
        Log.i("Tag", "muxNONnull: after setDataSource");
        audioTrackFirst.selectTrack(0);
        MediaFormat audioFormatFirst = audioTrackFirst.getTrackFormat(0);

        MediaExtractor videoTrack = new MediaExtractor();
        videoTrack.setDataSource(inputVideoFilePath);
        videoTrack.selectTrack(0);
        MediaFormat videoFormat = videoTrack.getTrackFormat(0);

        Long videoDuration = videoFormat.getLong(MediaFormat.KEY_DURATION);
        Long durationLimit = TOTAL_DURATION;
        if (videoDuration >= TOTAL_DURATION) {
            durationLimit = TOTAL_DURATION;
        } else {
            durationLimit = videoDuration;
        }

        // Pad with silence when the first track is shorter than the output
        boolean padWithSilence = (durationLimit - audioFormatFirst.getLong(MediaFormat.KEY_DURATION)) > 0;

        MediaMuxer muxer = new MediaMuxer(outputVideoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Declared outside the try so finally can release it; it stays null when no padding is
        // needed, hence the null check there.
        MediaExtractor silencerAudioTrackFirst = null;
        try {
            int muxerAudioTrackFirst = muxer.addTrack(audioFormatFirst);
            int muxerVideoTrack = muxer.addTrack(videoFormat);

            // The padding samples go into the existing audio track, so no extra muxer track is
            // added.
            if (padWithSilence) {
                silencerAudioTrackFirst = new MediaExtractor();

                AssetFileDescriptor assetFileDescriptor =  context.getAssets().openFd("mute_black_convert.mp4");
                silencerAudioTrackFirst.setDataSource(assetFileDescriptor);
                assetFileDescriptor.close();
                silencerAudioTrackFirst.selectTrack(0);
            }

            muxer.start();

            int bufferSize = 1 * 1024 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int nSize;
            while ((nSize = audioTrackFirst.readSampleData(buffer, 0)) > 0) {
                if (audioTrackFirst.getSampleTime() > durationLimit) {break;}
                bufferInfo.presentationTimeUs = audioTrackFirst.getSampleTime();
                bufferInfo.flags = audioTrackFirst.getSampleFlags();
                bufferInfo.size = nSize;
                muxer.writeSampleData(muxerAudioTrackFirst, buffer, bufferInfo);
                audioTrackFirst.advance();
            }

            if (padWithSilence) {
                // Asset samples timed up to the gap are copied, shifted by the audio duration:
                // with 30 s of audio, an asset sample at 1,000,000 µs is written at 31,000,000 µs.
                // If the asset is shorter than the gap, padding ends when it runs out.
                long addLengthUs = durationLimit - audioFormatFirst.getLong(MediaFormat.KEY_DURATION);
                while ((nSize = silencerAudioTrackFirst.readSampleData(buffer, 0)) > 0) {
                    if (silencerAudioTrackFirst.getSampleTime() > addLengthUs) {break;}
                    bufferInfo.presentationTimeUs = silencerAudioTrackFirst.getSampleTime() + audioFormatFirst.getLong(MediaFormat.KEY_DURATION);
                    bufferInfo.flags = silencerAudioTrackFirst.getSampleFlags();
                    bufferInfo.size = nSize;
                    muxer.writeSampleData(muxerAudioTrackFirst, buffer, bufferInfo);
                    silencerAudioTrackFirst.advance();
                }
            }

            while ((nSize = videoTrack.readSampleData(buffer, 0)) >= 0) {
                if (videoTrack.getSampleTime() > durationLimit) {break;}
                bufferInfo.presentationTimeUs = videoTrack.getSampleTime();
                bufferInfo.flags = videoTrack.getSampleFlags();
                bufferInfo.size = nSize;
                muxer.writeSampleData(muxerVideoTrack, buffer, bufferInfo);
                videoTrack.advance();
            }

            muxer.stop();
        } finally {
            // Runs even when a read or write throws, so the muxer and every extractor are always
            // released.
            muxer.release();
            audioTrackFirst.release();
            videoTrack.release();
            if (silencerAudioTrackFirst != null) {
                silencerAudioTrackFirst.release();
            }
        }
    }

    public void convertAudio(String inputAudioFilePath, String outputAudioFilePath) {
        Log.i("Tag", " -----start---");
        // FFmpegKit.execute runs synchronously. -y overwrites an existing output, and the audio is
        // re-encoded to AAC at 128 kbit/s. Both paths are joined into the command string without
        // quotes.
        FFmpegKit.execute(" -y -i " + inputAudioFilePath + " -c:a aac -b:a 128k " +outputAudioFilePath);
    }


    public void convertFFmpegVideo(String sourcePath, String targetPath) {
        // Target frame size that the filter below fits the video into.
        int videoWidth  = 720;
        int videoHeight = 1280;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        Log.i("Tag", "convertFFmpegVideo: before setDataSource");
        // setDataSource throws IllegalArgumentException for a source it cannot open, so an
        // unreadable path stops here before FFmpeg runs.
        retriever.setDataSource(sourcePath);
        Log.i("Tag", "convertFFmpegVideo: after setDataSource");
        try {
            retriever.release();
        } catch (IOException e) {
            Log.w("Tag", "convertFFmpegVideo: release", e);
        }



        // -ss/-to keep at most the first three minutes, matching TOTAL_DURATION. The scale filter
        // shrinks the video to fit 720×1280 while keeping its aspect ratio, and pad centres the
        // result on a 720×1280 frame. For example, a 1920×1080 source becomes 720×405 with about
        // 437 rows added above and below. libx264 at crf 35 trades quality for small files.
        String command = FFmpegKitConfig.argumentsToString(new String[]{
                " -y -i ",
                "'" + sourcePath + "'",
                " -ss 00:00:00 -to 00:03:00 ",
                " -vf scale="
                + videoWidth
                + ":"
                + videoHeight
                + ":force_original_aspect_ratio=decrease,pad="
                + videoWidth
                + ":" + videoHeight + ":(ow-iw)/2:(oh-ih)/2"
                + " -c:v libx264 -crf 35 ",
                targetPath});

        FFmpegSession session = FFmpegKit.execute(command);

        // Logs the command FFmpegKit ran and the session's end time.
        Log.i("Tag", "convertFFmpegVideo - endtime ---" + session.getCommand() + "----" + session.getEndTime());
    }

}
