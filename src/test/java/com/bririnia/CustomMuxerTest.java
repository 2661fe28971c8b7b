/*
 * Tests CustomMuxer in two ways. The mux tests register fake tracks with ShadowMediaExtractor and
 * judge the muxed file by its byte count, which shows which tracks were written: the
 * mute_black_convert.mp4 asset's audio, the optional audio and the video. The convert tests use
 * the machine's ffmpeg to make real inputs and ffprobe to read the outputs, so both tools must be
 * on the PATH.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CustomMuxerTest {

    /**
     * MediaFormat.KEY_DURATION is in microseconds, so 60 × 1,000,000 is one minute.
     */
    private static final long MINUTE = 60 * 1000000L;
    /**
     * The three sizes give a distinct sum for each mix: 300 is asset plus video, 350 is all three
     * and 250 is audio plus video.
     */
    private static final int ASSET_BYTES = 100;
    private static final int VIDEO_BYTES = 200;
    private static final int AUDIO_BYTES = 50;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Injects the asset's track, a video of the given length and an audio of the given length; muxes them. */
    private long muxedBytes(long videoDuration, Long audioDuration) throws IOException {
        try (AssetFileDescriptor asset = context.getAssets().openFd("mute_black_convert.mp4")) {
            // The asset track is registered as 185 seconds long.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(asset), format("audio/mp4a-latm", 185 * 1000000L), new byte[ASSET_BYTES]);
        }
        String video = folder.newFile("in.mp4").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), format("video/avc", videoDuration), new byte[VIDEO_BYTES]);
        // A null audioDuration leaves audio null, which is the case where mux gets no audio file.
        String audio = null;
        if (audioDuration != null) {
            audio = folder.newFile("in.m4a").getPath();
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), format("audio/mp4a-latm", audioDuration), new byte[AUDIO_BYTES]);
        }
        File output = new File(folder.getRoot(), "out.mp4");
        new CustomMuxer().mux(context, video, audio, output.getPath());
        // File.length gives 0 if mux wrote no output.
        return output.length();
    }

    private static MediaFormat format(String mime, long duration) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setLong(MediaFormat.KEY_DURATION, duration);
        return format;
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout so a failing tool's message becomes the assertion text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps a full output pipe from stalling the process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    private static String probe(File file, String stream, String entries) throws Exception {
        // csv=p=0 prints only the values, comma-separated, such as h264,720,1280.
        return run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=" + entries,
                "-of", "csv=p=0", file.getPath());
    }

    @Test
    public void muxWithoutAudioWritesTheAssetTrackThenTheVideo() throws IOException {
        // No audio: 100 + 200 = 300 bytes, the asset track followed by the video.
        assertEquals(ASSET_BYTES + VIDEO_BYTES, muxedBytes(MINUTE, null));
    }

    @Test
    public void muxPadsShortAudioWithTheAssetTrack() throws IOException {
        // One minute of audio in a two-minute video: 50 + 100 + 200 = 350, so the asset track pads
        // the short audio.
        assertEquals(AUDIO_BYTES + ASSET_BYTES + VIDEO_BYTES, muxedBytes(2 * MINUTE, MINUTE));
    }

    @Test
    public void muxDoesNotPadAudioLongerThanTheThreeMinuteCap() throws IOException {
        // 3.5 minutes of audio is past the three-minute cap, so the expected 250 bytes leave out
        // the asset's 100.
        assertEquals(AUDIO_BYTES + VIDEO_BYTES, muxedBytes(4 * MINUTE, 7 * MINUTE / 2));
    }

    @Test
    public void convertAudioEncodesAacAt128k() throws Exception {
        File input = folder.newFile("in.wav");
        File output = new File(folder.getRoot(), "out.m4a");
        // lavfi's sine source writes a 2-second tone as the input.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2", input.getPath());
        new CustomMuxer().convertAudio(input.getPath(), output.getPath());
        String[] codecAndRate = probe(output, "a:0", "codec_name,bit_rate").split(",");
        assertEquals("aac", codecAndRate[0]);
        long bitRate = Long.parseLong(codecAndRate[1]);
        // A range around 128000 allows the measured bit rate to differ from the target.
        assertTrue("bit rate " + bitRate, bitRate > 110000 && bitRate < 140000);
    }

    @Test
    public void convertVideoFitsASquareClipInto720x1280H264() throws Exception {
        // The space in the file name makes the test cover a path containing a space.
        File input = new File(folder.getRoot(), "square clip.mp4");
        File output = new File(folder.getRoot(), "out.mp4");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=1080x1080:duration=1", input.getPath());
        new CustomMuxer().convertFFmpegVideo(input.getPath(), output.getPath());
        // A 1080×1080 source is expected to come out 720 wide and 1280 high.
        assertEquals("h264,720,1280", probe(output, "v:0", "codec_name,width,height"));
    }
}
