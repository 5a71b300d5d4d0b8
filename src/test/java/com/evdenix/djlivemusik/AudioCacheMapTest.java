/*
 * Checks AudioCacheMap's rules with the JVM temporary directory pointed at a per-test folder, so
 * the cache directory the map works in lies there. Both listeners write into one events list as
 * strings. The deletion event lands after the status events, so awaitEvents idles the main looper
 * until enough have arrived. The tests cover merging another map, which changes reach the
 * listeners, and the paths createPath hands out.
 */
package com.evdenix.djlivemusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map's rules: merging, the listeners, the paths it hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private String tmpdir;
    private AudioCacheMap map;

    @Before
    public void setUp() {
        tmpdir = System.getProperty("java.io.tmpdir");
        // The property is global to the JVM, so the old value is kept and put back in tearDown.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // The deletion listener gets the key, the deleted file's path and a flag; status changes
        // come through a field set after construction.
        map = new AudioCacheMap((key, url, isDeleted) -> events.add("deleted " + key + " " + url + " " + isDeleted));
        map.statusListener = (key, status) -> events.add(key + " " + status);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** A file of the cache directory with the given name. */
    private File cached(String name) throws Exception {
        File file = new File(map.getDirectory(), name);
        // The cache directory may not exist yet in a fresh folder.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Waits at most five seconds and then returns quietly; a missing event shows up as a
        // mismatch in the list assertion.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void mergeTakesTheOtherMapsNewerEntriesAndDeletesTheReplacedFile() throws Exception {
        File old = cached("old.mp3");
        map.setPath("x", old.getPath());
        map.setStatus("x", CacheItem.Status.DOWNLOADED);
        map.setStatus("y", CacheItem.Status.PLAYING);
        // The other map has no deletion listener, so only this map's listener is heard.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("x", cached("new.mp3").getPath());
        other.setFlag("x", true);
        other.setStatus("x", CacheItem.Status.STOPPED);
        other.setFlag("y", true);
        other.setStatus("z", CacheItem.Status.QUEUED);
        // Drops the events caused by filling this map, so only the merge's events are compared.
        events.clear();

        map.mergeFrom(other);
        awaitEvents(3);
        // x took the other map's status, path and keep flag, and its old file was deleted with the
        // flag true; z, unknown here before, was added.
        assertEquals(Arrays.asList("x STOPPED", "z QUEUED", "deleted x " + old.getPath() + " true"), events);
        assertFalse(old.exists());
        assertEquals(new File(map.getDirectory(), "new.mp3").getPath(), map.getPath("x"));
        assertTrue(map.getItem("x").keep);
        // y had no status and no file in the other map: this map's entry stays as it was.
        assertEquals(CacheItem.Status.PLAYING, map.getStatus("y"));
        assertFalse(map.getItem("y").keep);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("z"));
    }

    @Test
    public void listenersHearOfActualChangesOnly() throws Exception {
        map.setStatus("x", CacheItem.Status.QUEUED);
        // The repeat with an equal status causes no event.
        map.setStatus("x", CacheItem.Status.QUEUED);
        // A keep flag change is told with the entry's status (the purge clears the flag).
        map.setFlag("x", true);
        // Three QUEUED events in all: the first setStatus, the flag going true and the flag going
        // false; the second true adds nothing.
        map.setFlag("x", true);
        map.setFlag("x", false);
        File first = cached("first.mp3");
        map.setPath("x", first.getPath());
        map.setPath("x", first.getPath());
        // The first path replaces no file and the repeat is no change. Only the move to second.mp3
        // deletes first.mp3, though second.mp3 does not exist.
        map.setPath("x", new File(map.getDirectory(), "second.mp3").getPath());
        awaitEvents(4);
        assertEquals(Arrays.asList("x QUEUED", "x QUEUED", "x QUEUED", "deleted x " + first.getPath() + " true"), events);
        // An entry reset to NONE is known but not one the cache deals with.
        map.setStatus("x", CacheItem.Status.NONE);
        assertTrue(map.hasEntry("x"));
        assertFalse(map.isDownloaded("x"));
    }

    @Test
    public void createPathGivesANewFileOfTheCacheDirectoryPerDownload() {
        // A key with a space, a query and a fragment. The name keeps only the last path segment,
        // with the space turned into an underscore, and the part before the dash differs between
        // the two calls.
        String key = "http://127.0.0.1/music/My Song.mp3?session=1#t";
        String first = map.createPath(key);
        String second = map.createPath(key);
        assertNotEquals(first, second);
        for (String path : new String[] { first, second }) {
            assertEquals(map.getDirectory(), new File(path).getParent());
            assertTrue(path, path.endsWith("-My_Song.mp3"));
            // createPath only names the file; it creates nothing on disk.
            assertFalse(new File(path).exists());
        }
    }
}
