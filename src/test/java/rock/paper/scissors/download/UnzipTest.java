/*
 * Robolectric tests of what follows the download. They check that packs are unzipped into
 * target/game/res1 and res2, that the archive paths are recorded in re_unzip_mapping.json and that
 * the game is launched. They also cover the saved preference that skips downloading, how
 * prepareDownloads splits entries between the download queue and the unzip queue, and retrying a
 * failed unzip. awaitLaunch is the shared check that the game activity started and MainActivity is
 * finishing.
 */
package rock.paper.scissors.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.single.mod.download.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Harness.Cdn cdn;
    /**
     * Relative paths inside the target/game tree that gameCdn clears before each pack set is
     * built.
     */
    private final File res1 = new File("target/game/res1");
    private final File res2 = new File("target/game/res2");

    @Before
    public void setUp() {
        DownloadEntryDao.instance = null;
    }

    @After
    public void tearDown() {
        // cdn stays null in tests that never start a server.
        if (cdn != null) {
            cdn.stop();
        }
    }

    private Intent awaitLaunch(MainActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue as it returns it.
        Harness.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("rock.paper.scissors.GameActivity", started[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return started[0];
    }

    @Test
    public void packsAreUnzippedRecordedAndTheGameLaunched() throws Exception {
        cdn = Harness.gameCdn(tmp.getRoot(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLaunch(activity);

        // The expected content is regenerated from the same seeded sizes used to build the packs.
        assertArrayEquals(Harness.randomBytes(1_500_000), Files.readAllBytes(new File(res1, "levels/big.bin").toPath()));
        assertArrayEquals(Harness.randomBytes(700_000), Files.readAllBytes(new File(res2, "sounds/big.bin").toPath()));
        // The mapping file holds a JSON list of archive paths; pack1 and pack2 are kept as
        // res1/pack1 and res2/pack2.
        String mapping = new String(Files.readAllBytes(new File(activity.getFilesDir(), "re_unzip_mapping.json").toPath()),
                StandardCharsets.UTF_8);
        List<?> paths = new Gson().fromJson(mapping, List.class);
        assertEquals(2, paths.size());
        assertTrue(paths.contains(new File(res1, "pack1").getAbsolutePath()));
        assertTrue(paths.contains(new File(res2, "pack2").getAbsolutePath()));
    }

    @Test
    public void laterStartGoesStraightToTheGame() throws Exception {
        cdn = Harness.gameCdn(tmp.getRoot(), true);
        // With re_download_and_unzip_all already true, the activity launches the game and the
        // server gets no request at all, as the empty ranges list shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("re_download_prefs", 0).edit()
                .putBoolean("re_download_and_unzip_all", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLaunch(activity);
        assertTrue(cdn.ranges.isEmpty());
    }

    @Test
    public void prepareSkipsMappedArchivesAndOnlyUnzipsFilesWithoutRecord() throws Exception {
        // Three cases: mapped is listed in the mapping file, onDisk exists without a record, and
        // missing does not exist. Port 1 URLs are never contacted, because prepareDownloads only
        // sorts the entries.
        File mapped = new File(tmp.newFolder("a"), "a");
        File onDisk = new File(tmp.newFolder("b"), "b");
        File missing = new File(tmp.newFolder("c"), "c");
        Files.write(onDisk.toPath(), new byte[1]);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "re_unzip_mapping.json").toPath(),
                new Gson().toJson(Arrays.asList(mapped.getAbsolutePath())).getBytes(StandardCharsets.UTF_8));
        ResourceDownloadManager manager = Harness.manager(Harness.manifest(
                "http://127.0.0.1:1/a.zip", mapped.getParent(),
                "http://127.0.0.1:1/b.zip", onDisk.getParent(),
                "http://127.0.0.1:1/c.zip", missing.getParent()));
        manager.prepareDownloads();

        // Only the missing archive is queued for download, keyed by deriveName("c"). Only the
        // unrecorded file on disk is queued for unzip, and the mapped one is skipped.
        assertEquals(1, manager.pendingTasks.size());
        assertEquals(ClassHandler.deriveName("c"), manager.pendingTasks.iterator().next().key);
        assertEquals(1, manager.unzipTask.entries.size());
        assertEquals(onDisk, manager.unzipTask.entries.get(0).file.file);
    }

    @Test
    public void packThatIsNoZipFailsAndRetryUnzipsAgain() throws Exception {
        // false makes pack1 raw bytes, so its unzip fails and the error dialog appears.
        cdn = Harness.gameCdn(tmp.getRoot(), false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.await(() -> activity.privacyDialog != null && activity.privacyDialog.isShowing());
        assertEquals("解压失败，点击重新尝试解决该问题\n若重试多次仍然失败，请卸载后前往光环助手重新下载",
                activity.privacyDialog.messageView.getText().toString());

        // Replacing the downloaded archive with a valid zip shows that the retry unzips the file
        // on disk again; the new entry then appears under res1.
        Harness.zip(new File(res1, "pack1"), "levels/fixed.txt", "fixed".getBytes(StandardCharsets.UTF_8));
        activity.privacyDialog.confirmButton.performClick();
        awaitLaunch(activity);
        assertEquals("fixed", new String(Files.readAllBytes(new File(res1, "levels/fixed.txt").toPath()), StandardCharsets.UTF_8));
    }
}
