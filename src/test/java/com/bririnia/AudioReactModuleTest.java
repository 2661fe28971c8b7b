/*
 * Checks the module list BririniaPackage builds, then drives mergeAudio through a helper. The
 * helper waits on a latch for the success callback and returns its first argument, so each case
 * asserts what mergeAudio reports for one input. A ContentProvider registered mid-test supplies
 * the row that a content Uri resolves to.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioReactModuleTest {

    /**
     * The emitter drops every event; these tests look only at callbacks.
     */
    private final ReactApplicationContext context =
            new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> { });

    /** Answers each query with one row whose _data is the Uri's last segment under /storage. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/storage/" + uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * These tests rely only on query; the other operations answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Object mergeAudio(String input) throws InterruptedException {
        // Each call takes module 0 from a fresh package, so no state carries over between calls.
        AudioReactModule module = (AudioReactModule) new BririniaPackage().createNativeModules(context).get(0);
        // A one-element array lets the lambda hand its value out, since captured locals must be
        // effectively final.
        Object[] answer = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        // The output path is fixed because only the input affects the answer. An onError call
        // throws instead of counting down.
        module.mergeAudio(input, "/tmp/out.aac", args -> {
            answer[0] = args[0];
            done.countDown();
        }, args -> { throw new AssertionError("onError"); });
        // If success never arrives within 10 seconds, await returns false and the test fails
        // rather than hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    @Test
    public void packageGivesBothModulesAndNoViewManagers() {
        BririniaPackage reactPackage = new BririniaPackage();
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        assertEquals(2, modules.size());
        assertEquals("MergeAudio", modules.get(0).getName());
        assertEquals("BSAudioEngine", modules.get(1).getName());
        // Any view manager would make this list non-empty and fail the check.
        assertTrue(reactPackage.createViewManagers(context).isEmpty());
    }

    @Test
    public void resolvesFileAndContentUris() throws InterruptedException {
        assertEquals("/sdcard/in.wav", mergeAudio("file:///sdcard/in.wav"));
        // The provider is registered only after the file Uri case, under the authority the content
        // Uri names.
        Robolectric.setupContentProvider(MediaProvider.class, "com.bririnia.media");
        assertEquals("/storage/song.wav", mergeAudio("content://com.bririnia.media/audio/song.wav"));
    }

    @Test
    public void keepsBarePathAndAnswersNullForNoInput() throws InterruptedException {
        // The test expects a bare path to come back unchanged, although FileUtils.getPath gives
        // null for it, and a null input to answer null through onSuccess.
        assertEquals("/sdcard/in.wav", mergeAudio("/sdcard/in.wav"));
        assertNull(mergeAudio(null));
    }
}
