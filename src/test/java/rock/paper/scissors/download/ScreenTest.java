/*
 * Robolectric tests of MainActivity against the recording Cdn. The first drives a real download of
 * both packs at reduced speed and checks the progress bar, the speed text, pausing and resuming
 * through the button, the final totals and the analytics logs. The second feeds errors straight
 * into handleError and checks each dialog's message, its button and what the button does. setUp
 * rebuilds the packs before each test and tearDown stops the server, freeing port 18080.
 */
package rock.paper.scissors.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.single.mod.download.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Harness.Cdn cdn;

    @Before
    public void setUp() throws Exception {
        // Drops the static DAO instance a previous test left behind.
        DownloadEntryDao.instance = null;
        cdn = Harness.gameCdn(tmp.getRoot(), true);
        // 20 ms per 8192-byte chunk caps throughput at about 400 KB/s, so about 2.2 MB takes
        // several seconds. That leaves time to see progress above 30 and to pause mid-download.
        cdn.delayMs = 20;
    }

    @After
    public void tearDown() {
        cdn.stop();
    }

    @Test
    public void screenShowsProgressAndTheButtonPausesAndResumes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResourceDownloadManager manager = activity.resourceManager;
        assertEquals("首次启动需下载资源包，请耐心等待", activity.statusText.getText().toString());
        Harness.await(() -> manager.progressState > 30 && manager.speed > 0);
        assertEquals(manager.progressState, activity.progressBar.getProgress());
        String shown = activity.speedText.getText().toString();
        // Expected form is like "123.45KB/s (1MB / 2MB)": speed with two decimals, then one-digit
        // downloaded and total megabytes.
        assertTrue(shown, shown.matches("\\d+\\.\\d\\dKB/s \\(\\dMB / 2MB\\)"));
        assertTrue(activity.progressBar.drawProgressText);

        // The first click pauses. Each pending task must be stopped or already completed, since a
        // pack may finish before the pause.
        activity.actionButton.performClick();
        assertEquals("开始", activity.actionButton.getText().toString());
        assertFalse(manager.running);
        for (DownloadItem item : (Set<DownloadItem>) manager.pendingTasks) {
            assertTrue(item.task.isStopped() || item.task.status == DownloadStatus.COMPLETED);
        }

        // The second click resumes, and the next started activity is the game launch after both
        // packs finish.
        activity.actionButton.performClick();
        assertEquals("暂停", activity.actionButton.getText().toString());
        Harness.await(() -> shadowOf(activity).getNextStartedActivity() != null);
        // totalBytes must equal the sum of both zip files' sizes.
        assertEquals(new File(tmp.getRoot(), "pack1.zip").length() + new File(tmp.getRoot(), "pack2.zip").length(),
                manager.totalBytes);
        assertEquals(100, manager.progressState);
        Harness.awaitLogs("event=online_resource_download_started, size=2", "event=online_resource_download_completed",
                "event=game_launch");
    }

    @Test
    public void eachErrorShowsItsDialogAndItsButtonActs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResourceDownloadManager manager = activity.resourceManager;
        // A slower 200 ms per chunk keeps downloads started by retries in progress while the later
        // error cases run.
        cdn.delayMs = 200;

        // Code 1 with an UnknownHostException gives the network dialog; its button closes the
        // dialog and restarts the downloads.
        manager.handleError(new SerializableException(1, new UnknownHostException("cdn")));
        PrivacyPolicyDialog dialog = activity.privacyDialog;
        assertEquals("温馨提示", dialog.titleView.getText().toString());
        assertDialog(dialog, "网络异常，请检查网络后重试", "重试");
        assertFalse(manager.running);
        dialog.confirmButton.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(manager.running);

        manager.handleError(new SerializableException(15, new IOException()));
        // Later errors reuse the same dialog object.
        assertSame(dialog, activity.privacyDialog);
        assertDialog(dialog, "请前往光环助手下载游戏", "立即跳转");
        dialog.confirmButton.performClick();
        // By default Robolectric starts any intent, so the custom-scheme link opens and the dialog
        // stays showing.
        assertEquals(Uri.parse("ghzhushou://home"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(dialog.isShowing());
        // checkActivities(true) makes unresolvable intents fail, so this click takes the fallback
        // of copying the site URL to the clipboard and showing a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.confirmButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.ghzs.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("打开浏览器失败，已将光环官网复制到粘贴板", ShadowToast.getTextOfLatestToast());
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ghzs.com/"));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "browser";
        resolveInfo.activityInfo.name = "browser.Main";
        // Registering a resolver for the browser intent lets the next click open the site;
        // checkActivities(false) then restores the default.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, resolveInfo);
        dialog.confirmButton.performClick();
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity.getApplication()).checkActivities(false);

        // Code 11 with a null cause still gets the general download-error dialog.
        manager.handleError(new SerializableException(11, null));
        assertDialog(dialog, "下载错误，可点击重试重新下载\n若重试多次仍然出现下载错误，请卸载后前往光环助手重新下载", "重试");
        dialog.confirmButton.performClick();
        assertTrue(manager.running);

        // Confirming the storage dialog leaves the manager running.
        manager.handleError(new LowMemoryException(2, 1));
        assertDialog(dialog, "设备可用空间不足，请清理后重试\n可前往“设置”中清理存储空间", "确定");
        dialog.confirmButton.performClick();
        assertTrue(manager.running);

        // Retry after an unzip failure unzips again what is queued, then launches the game.
        manager.handleError(new IOException("bad zip"));
        assertDialog(dialog, "解压失败，点击重新尝试解决该问题\n若重试多次仍然失败，请卸载后前往光环助手重新下载", "重试");
        dialog.confirmButton.performClick();
        Harness.await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        // Stops background downloads before tearDown stops the server.
        manager.pauseDownloads();

        // Every popup type and button label shown above must reach some analytics log line.
        Harness.awaitLogs("popup_type=网络异常下载错误", "popup_type=资源校验失败", "popup_type=非网络异常下载错误",
                "popup_type=内存不足", "popup_type=解压失败", "button=重试", "button=立即跳转", "button=确定");
    }

    private static void assertDialog(PrivacyPolicyDialog dialog, String message, String button) {
        assertTrue(dialog.isShowing());
        assertEquals(message, dialog.messageView.getText().toString());
        assertEquals(button, dialog.confirmButton.getText().toString());
    }
}
