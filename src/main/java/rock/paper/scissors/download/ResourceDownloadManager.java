/*
 * Downloads the resource packs listed in a bundled, encoded manifest, unzips them and then
 * launches the activity the manifest names. prepareDownloads must run first: it loads the manifest
 * and the list of archives already extracted, then either queues an archive straight for unzipping
 * or builds a DownloadTask for it in pendingTasks. startDownloads runs those tasks, and the
 * DownloadListener callbacks fold each item's size, progress and speed into shared fields shown on
 * the MainActivity screen. When every task reports COMPLETED, the files are queued on unzipTask
 * and startUnzipping runs an UnzipThread, whose TaskCallback results save the extracted paths and
 * call restartApp. Failures from any stage go to handleError, which pauses downloads and shows a
 * retry dialog.
 */
package rock.paper.scissors.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.aliyun.sls.android.producer.Log;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.single.mod.download.data.DownloadManifest;
import com.single.mod.download.ui.MainActivity;
import com.single.mod.lib.ndownload.DownloadEntry;
import com.single.mod.lib.ndownload.DownloadTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every UI access casts ui to MainActivity, so any DownloadUi set here must be that activity.
 */
public final class ResourceDownloadManager implements DownloadListener, TaskCallback {
    public final Context appContext;
    /**
     * Passed into every TaskRequest, so task events are delivered through this handler.
     */
    public final UiHandler mainHandler = new UiHandler(this);
    public DownloadUi ui;

    /**
     * Set only by prepareDownloads when no download is needed, and never cleared; startDownloads
     * then skips straight to onDownloadsCompleted.
     */
    public boolean noDownloadsNeeded;

    public DownloadManifest manifest;

    /**
     * Re-entry guard for startDownloads, cleared by pauseDownloads and handleError.
     */
    public boolean running;
    /**
     * Overall download percentage, 0 to 100, shown on the progress bar.
     */
    public int progressState;
    /**
     * Stays -1 until updateProgress sums the item sizes with a UI attached; onDownloadProgress
     * treats -1 as "total not yet computed".
     */
    public long totalBytes = -1L;
    public long downloadedBytes;
    /**
     * Sum of the per-item speeds in KB/s.
     */
    public float speed;
    /**
     * Keyed download items for the current run; the duplicate check in prepareDownloads probes it
     * with an item holding only the key.
     */
    public final HashSet<DownloadItem> pendingTasks = new HashSet<>();
    public UnzipTask unzipTask;
    /**
     * Absolute paths of archives already extracted, read from and written back to
     * re_unzip_mapping.json in the files directory.
     */
    public List<String> unzippedPaths;

    /**
     * Creates the shared DownloadEntryDao once and opens its writable database up front. The
     * directory getters' results are discarded; they are called so the platform creates those
     * directories where absent.
     */
    public ResourceDownloadManager(Context context) {
        appContext = context;
        if (DownloadEntryDao.instance == null) {
            DownloadEntryDao.instance = new DownloadEntryDao(context);
            DownloadEntryDao.instance.dbHelper.getWritableDatabase();
        }
        context.getObbDir();
        context.getFilesDir();
        context.getExternalCacheDir();
        context.getExternalFilesDir(null);
    }

    /**
     * Sets re_download_and_unzip_all before launching; on later runs startDownloads sees this flag
     * and calls restartApp at once instead of downloading. The target class comes from the
     * manifest, and the activity finishes even if the launch throws. Without a UI only the flag is
     * written.
     */
    public final void restartApp() {
        appContext.getSharedPreferences("re_download_prefs", Context.MODE_PRIVATE).edit().putBoolean("re_download_and_unzip_all", true).apply();
        if (ui != null) {
            MainActivity activity = (MainActivity) ui;
            try {
                Intent intent = new Intent();
                intent.setClassName(activity, activity.resourceManager.manifest.getClassName());
                activity.startActivity(intent);
                DownloadLogReporter reporter = activity.logReporter;
                reporter.send(reporter.createLog("game_launch"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        }
    }

    /**
     * Builds the work list for startDownloads and startUnzipping, loading the manifest, the unzip
     * mapping and the UnzipTask only when they are not already held.
     */
    public final void prepareDownloads() {
        DownloadManifest manifest = this.manifest;
        Context context = appContext;
        if (manifest == null) {
            try (InputStream stream = context.getAssets().open("ml_assets/download/download_config.json")) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
                int length = bufferedInputStream.available();
                byte[] encrypted = new byte[length];
                bufferedInputStream.read(encrypted, 0, length);
                // The bundled config is XOR-encoded with a key derived from the package name
                byte[] byteArray = ("milu_download_" + context.getPackageName()).getBytes();
                int keyLength = byteArray.length;
                byte[] decrypted = new byte[length];
                // Each byte is XORed with the key byte at i modulo the key length, so with a
                // 20-byte key, byte 25 uses key byte 5.
                for (int i = 0; i < length; i++) {
                    decrypted[i] = (byte) (encrypted[i] ^ byteArray[i % keyLength]);
                }
                String json = new String(decrypted, StandardCharsets.UTF_8);
                this.manifest = new Gson()
                        .fromJson(json, DownloadManifest.class);
            } catch (IOException ioException) {
                handleError(ioException);
            }
        }

        if (unzippedPaths == null) {
            File mappingFile = new File(context.getFilesDir(), "re_unzip_mapping.json");
            // No mapping file means nothing has been extracted yet, so every archive is checked.
            if (!mappingFile.exists()) {
                this.unzippedPaths = new ArrayList<>();
            } else {
                try (InputStream fileInputStream = new FileInputStream(mappingFile)) {
                    JsonReader reader = new JsonReader(
                            new InputStreamReader(new BufferedInputStream(fileInputStream)));
                    this.unzippedPaths = new Gson()
                            .fromJson(reader, new ListTypeToken().getType());
                } catch (IOException ioException) {
                    handleError(ioException);
                }
            }
        }

        // The task's manager is this object; startUnzipping later wires that manager into the
        // unzip thread's handler as the callback.
        if (unzipTask == null) {
            UnzipTask unzipTask = new UnzipTask();
            unzipTask.manager = this;
            this.unzipTask = unzipTask;
        }
        // Cleared so repeated calls rebuild the list instead of adding duplicates.
        pendingTasks.clear();

        for (DownloadManifest.DownloadData data : this.manifest.getZipList()) {
            String downloadDir = data.getTargetFileName();
            // Normalised with a trailing slash so the directory can be joined to a file name by
            // plain concatenation.
            if (!downloadDir.endsWith("/")) {
                downloadDir = downloadDir.concat("/");
            }

            String downloadUrl = data.getDownloadUrl();
            Uri uri = Uri.parse(downloadUrl);
            String lastPathSegment = uri.getLastPathSegment();
            // Takes the last URL segment up to its first dot, so ".../pack.v2.zip" gives "pack"; a
            // URL with no last segment falls back to ClassHandler.deriveName.
            String fileName = lastPathSegment != null && !lastPathSegment.isEmpty() ? uri.getLastPathSegment().split("\\.")[0] : ClassHandler.deriveName(downloadUrl);

            File file = new File(downloadDir, fileName);
            // Archives recorded as extracted are skipped entirely.
            if (unzippedPaths.contains(file.getAbsolutePath())) {
                continue;
            }

            // This key is both the DAO lookup id and the task id that the listener callbacks pass
            // back as uniqueId.
            String key = ClassHandler.deriveName(fileName);
            DownloadEntry entry = DownloadEntryDao.instance.queryEntry(key);
            // A file with no download record is taken as already downloaded and goes straight to
            // the unzip queue.
            if (entry == null && file.exists()) {
                unzipTask.entries.add(new UnzipEntry(new ZipFileRef(file), downloadDir));
                continue;
            }
            // Skips a second manifest entry that maps to the same key.
            if (pendingTasks.contains(new DownloadItem(key, null))) {
                continue;
            }

            // Each task gets its own two-thread executor and a connection pool of three.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            ConnectionPool connectionPool = new ConnectionPool(3);
            TaskRequest request = new TaskRequest(downloadUrl, fileName, downloadDir, key, connectionPool, mainHandler, 2, executor);
            DownloadTask downloadTask = new DownloadTask(request);
            DownloadItem downloadItem = new DownloadItem(key, downloadTask);
            // A stored record gives the size up front; otherwise size keeps DownloadItem's default
            // until progress events supply it.
            if (entry != null) {
                downloadItem.size = entry.contentLength;
            }

            pendingTasks.add(downloadItem);
        }

        if (pendingTasks.isEmpty()) {
            noDownloadsNeeded = true;
        }
    }

    /**
     * Sums the item sizes into totalBytes and logs the start event with the size in whole MB; for
     * example, 157286400 bytes gives 150. totalBytes is set only when a UI is attached.
     */
    public final void updateProgress() {
        long total = 0L;
        for (DownloadItem item : pendingTasks) {
            total += item.size;
        }

        DownloadUi ui = this.ui;
        if (ui != null) {
            this.totalBytes = total;
            MainActivity activity = (MainActivity) ui;
            ResourceDownloadManager manager = activity.resourceManager;
            String progressText = ClassHandler.formatProgress(manager.progressState, manager.speed, total);
            activity.speedText.setText(progressText);
            DownloadLogReporter reporter = activity.logReporter;
            int sizeMb = Math.round(total / 1024.0F / 1024.0F);
            Log log = reporter.createLog("online_resource_download_started");
            log.putContent("size", String.valueOf(sizeMb));
            reporter.send(log);
        }
    }

    /**
     * Pauses every pending task and clears running; does nothing when the list is empty.
     */
    public final void pauseDownloads() {
        if (this.pendingTasks.isEmpty()) {
            return;
        }
        for (DownloadItem item : pendingTasks) {
            item.task.pause(true);
        }
        this.running = false;
    }

    /**
     * Hides the download progress UI and starts unzipping. The item list is cleared even without a
     * UI, but unzipping then does not start.
     */
    public final void onDownloadsCompleted() {
        DownloadUi ui = this.ui;
        if (ui != null) {
            MainActivity activity = (MainActivity) ui;
            activity.progressBar.setProgress(0);
            activity.progressBar.setDrawProgressText(false);
            activity.progressLayout.setVisibility(View.GONE);
            activity.speedText.setVisibility(View.INVISIBLE);
            activity.resourceManager.startUnzipping();
            DownloadLogReporter reporter = activity.logReporter;
            reporter.send(reporter.createLog("online_resource_download_completed"));
        }
        pendingTasks.clear();
    }

    /**
     * Runs at most once until running is cleared again by pause or error.
     */
    public final void startDownloads() {
        if (running) {
            return;
        }
        boolean allSizesKnown = true;
        running = true;
        // The flag written by restartApp on an earlier run means resources were already handled,
        // so the app is launched directly.
        if (appContext.getSharedPreferences("re_download_prefs", Context.MODE_PRIVATE).getBoolean("re_download_and_unzip_all", false)) {
            restartApp();
        } else {
            if (!noDownloadsNeeded) {
                for (DownloadItem item : pendingTasks) {
                    if (item.size == -1L) {
                        allSizesKnown = false;
                    }
                    DownloadTask task = item.task;

                    ClassHandler.log(task.request, "method start has been called");
                    // Resets failure count, cancel flag and block states so a task restarted after
                    // a pause or error begins fresh.
                    task.failureCount = 0;
                    task.cancelled = false;
                    Integer[] blockStates = task.blockStates;
                    if (blockStates != null) {
                        Arrays.fill(blockStates, 0);
                    }
                    // A partially downloaded file has vanished from disk
                    if (!new File(task.request.filePath + task.request.getFileName()).exists()
                            && task.entry.currentLength != 0L) {
                        ClassHandler.log(task.request, "File is corrupted");
                        task.notifyState(7, null);
                        continue;
                    }
                    // The new status is published on the task's callback executor.
                    task.setStatus(DownloadStatus.DOWNLOADING);
                    DownloadStatus status = task.status;
                    StatusNotifier notifier = new StatusNotifier(task, status);
                    task.callbackExecutor.execute(notifier);
                    // A content length of 0 means the size is still unknown, so a
                    // ContentLengthFetcher runs on the request executor instead of starting the
                    // task here.
                    if (task.entry.contentLength == 0L) {
                        TaskRequest request = task.request;
                        request.executor.execute(new ContentLengthFetcher(request, task));
                        continue;
                    }
                    task.startTask();
                }

                // Resets the status and speed text to zero progress before any event arrives.
                if (this.ui != null) {
                    MainActivity activity = (MainActivity) this.ui;
                    activity.statusText.setText("首次启动需下载资源包，请耐心等待");
                    activity.speedText.setText("0.00KB/s (0MB / 0MB)");
                }

                // The total can be computed now only if every size is known; otherwise
                // onDownloadProgress computes it once the lengths arrive.
                if (allSizesKnown) {
                    this.updateProgress();
                }
            } else {
                // Nothing to download, so this goes straight to the unzip stage.
                this.onDownloadsCompleted();
            }
        }
    }

    /**
     * With nothing queued the app launches at once; the started flag keeps a second call from
     * running while extraction is in progress.
     */
    public final void startUnzipping() {
        if (this.unzipTask.entries.isEmpty()) {
            this.restartApp();
        } else if (!this.unzipTask.started) {
            this.unzipTask.started = true;
            UnzipThread thread = this.unzipTask.thread;
            if (thread != null) {
                // Detaches the previous thread's handler so its late callbacks no longer reach
                // this manager.
                thread.handler.manager = null;
            }

            thread = this.unzipTask.thread = new UnzipThread(this.unzipTask);
            TaskCallback callback = this.unzipTask.manager;
            UiHandler handler = thread.handler;
            handler.manager = callback;
            // A STATUS message is posted before any archive is registered.
            handler.sendMessage(UiHandler.obtain(UiHandler.STATUS, null));

            try {
                for (UnzipEntry entry : this.unzipTask.entries) {
                    ZipFileRef file = entry.file;
                    // Each archive is marked busy; one without a target directory is marked failed
                    // instead of being extracted.
                    file.busy = true;
                    String dirName = entry.dirName;
                    String name = entry.name;
                    if (TextUtils.isEmpty(dirName)) {
                        file.markFailed(name);
                        continue;
                    }
                    file.extract(dirName, name, entry.priority);
                }

                // The thread starts only after every entry is registered, and any error while
                // registering goes to the thread's fail path.
                this.unzipTask.thread.start();
            } catch (Throwable e) {
                this.unzipTask.thread.fail(null, e);
            }
        }
    }

    /**
     * Stops downloading and, when a UI exists, chooses the dialog text, button label and
     * ButtonClickListener code (1 to 5) from the error type. shouldUpdateError is false only for
     * the resource-verification case. Nothing is shown and no stack trace is printed without a UI.
     */
    public final void handleError(Throwable exception) {
        boolean shouldUpdateError = false;
        this.running = false;
        this.pauseDownloads();
        DownloadUi ui = this.ui;
        if (ui != null) {
            MainActivity activity = (MainActivity) ui;
            String btnText = "重试";
            String message;
            ButtonClickListener clickListener;

            if (exception instanceof SerializableException) {
                // Handle download errors
                SerializableException downloadException = (SerializableException) exception;
                // The errorCode is used as an index into the errorTypes() table.
                int errorType = NetworkTypeMapper.errorTypes()[downloadException.errorCode];

                // An unknown host is reported as a network problem whatever the mapped error type
                // is.
                if (downloadException.cause instanceof UnknownHostException) {
                    activity.logReporter.reportPopupType("网络异常下载错误");
                    clickListener = new ButtonClickListener(activity, 1);
                    message = "网络异常，请检查网络后重试";
                    shouldUpdateError = true;
                } else if (errorType == 2) {
                    activity.logReporter.reportPopupType("资源校验失败");
                    clickListener = new ButtonClickListener(activity, 2);
                    message = "请前往光环助手下载游戏";
                    btnText = "立即跳转";
                } else {
                    activity.logReporter.reportPopupType("非网络异常下载错误");
                    clickListener = new ButtonClickListener(activity, 3);
                    message = "下载错误，可点击重试重新下载\n" +
                            "若重试多次仍然出现下载错误，请卸载后前往光环助手重新下载";
                    shouldUpdateError = true;
                }
            } else if (exception instanceof LowMemoryException) {
                // Handle insufficient storage
                activity.logReporter.reportPopupType("内存不足");
                clickListener = new ButtonClickListener(activity, 4);
                message = "设备可用空间不足，请清理后重试\n可前往“设置”中清理存储空间";
                btnText = "确定";
                shouldUpdateError = true;
            } else {
                // Any other error is reported as an unzip failure
                activity.logReporter.reportPopupType("解压失败");
                clickListener = new ButtonClickListener(activity, 5);
                message = "解压失败，点击重新尝试解决该问题\n" +
                        "若重试多次仍然失败，请卸载后前往光环助手重新下载";
                shouldUpdateError = true;
            }

            // The dialog is created lazily and reused between errors.
            if (activity.privacyDialog == null) {
                activity.privacyDialog = new PrivacyPolicyDialog(activity);
            }

            // Update dialog with error details
            activity.privacyDialog.setTitle("温馨提示");
            PrivacyPolicyDialog dialog = activity.privacyDialog;
            TextView messageView = dialog.messageView;
            // Before the dialog's views exist, the text is stored in fields for later; afterwards
            // it is set on the views directly.
            if (messageView == null) {
                dialog.messageText = message;
            } else {
                messageView.setText(message);
            }

            dialog = activity.privacyDialog;
            TextView confirmButton = dialog.confirmButton;
            if (confirmButton == null) {
                dialog.buttonText = btnText;
            } else {
                confirmButton.setText(btnText);
            }

            // Set click listener for the dialog's primary button
            PrivacyPolicyDialog privacyPolicyDialog = activity.privacyDialog;
            DialogActionListener actionListener = new DialogActionListener(activity, clickListener, shouldUpdateError);
            View buttonView = privacyPolicyDialog.confirmButton;
            // The listener is also held until the button view exists.
            if (buttonView == null) {
                privacyPolicyDialog.buttonClickListener = actionListener;
            } else {
                buttonView.setOnClickListener(actionListener);
            }

            // Show the dialog to inform the user of the error
            activity.privacyDialog.show();

            exception.printStackTrace();
        }
    }

    /**
     * Linear search by key; returns null for ids not in the current list, for example after the
     * list has been cleared.
     */
    private DownloadItem findItem(String uniqueId) {
        for (DownloadItem item : pendingTasks) {
            if (item.key.equals(uniqueId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Percentage, byte totals and the speed text follow each pack's progress. Once every size is
     * known, updateProgress sets the total.
     */
    @Override
    public final void onDownloadProgress(String uniqueId, float progress) {
        DownloadItem current = findItem(uniqueId);
        if (current == null) {
            return;
        }
        current.progress = progress;
        boolean allSizesKnown = true;
        long downloaded = 0L;
        for (DownloadItem item : pendingTasks) {
            // Sizes are filled in lazily from the task's entry once its content length is known.
            if (item.size == -1L && item.task.entry.contentLength > 0L) {
                item.size = item.task.entry.contentLength;
            }
            allSizesKnown &= item.size != -1L;
            // A negative size counts as 0; progress 0.5 on a 200 MB item adds 100 MB.
            downloaded += (long) (item.progress * Math.max(item.size, 0L));
        }
        // The total is computed once, on the first event where every size is known.
        if (allSizesKnown && totalBytes == -1L) {
            updateProgress();
        }
        downloadedBytes = downloaded;
        if (totalBytes > 0L) {
            // For example, 75 MB downloaded of 300 MB gives 25; the min caps rounding overshoot at
            // 100.
            progressState = (int) Math.min(100L, downloaded * 100L / totalBytes);
        }
        showProgress();
    }

    @Override
    public final void onDownloadSpeed(String uniqueId, long bytesPerMs) {
        DownloadItem current = findItem(uniqueId);
        if (current == null) {
            return;
        }
        // Converts bytes per millisecond to KB/s: 512 bytes/ms gives 500 KB/s.
        current.speed = bytesPerMs * 1000.0F / 1024.0F;
        float sum = 0.0F;
        // The overall speed is the sum of each item's last reported speed.
        for (DownloadItem item : pendingTasks) {
            sum += item.speed;
        }
        speed = sum;
        showProgress();
    }

    private void showProgress() {
        if (ui != null) {
            MainActivity activity = (MainActivity) ui;
            activity.progressBar.setProgress(progressState);
            // An uncomputed total of -1 is shown as 0.
            activity.speedText.setText(ClassHandler.formatProgress(progressState, speed, Math.max(totalBytes, 0L)));
        }
    }

    /**
     * When every pack is finished, each is queued for unzipping and unzipping starts.
     */
    @Override
    public final void onDownloadStatus(String uniqueId, DownloadStatus status) {
        // Only a COMPLETED status for a known item can end the download stage.
        if (findItem(uniqueId) == null || status != DownloadStatus.COMPLETED) {
            return;
        }
        // Returns while any task is still unfinished, so only the last completion queues work.
        for (DownloadItem item : pendingTasks) {
            if (item.task.status != DownloadStatus.COMPLETED) {
                return;
            }
        }
        for (DownloadItem item : pendingTasks) {
            TaskRequest request = item.task.request;
            // Each downloaded file is queued for extraction into its download directory.
            unzipTask.entries.add(new UnzipEntry(new ZipFileRef(new File(request.filePath + request.getFileName())), request.filePath));
        }
        onDownloadsCompleted();
    }

    @Override
    public final void onUnzipStarted() {
        if (ui != null) {
            ((MainActivity) ui).statusText.setText("正在解压资源，请稍候");
        }
    }

    @Override
    public final void onUnzipProgress(int percent) {
        // The extraction percentage reuses the download progress bar.
        if (ui != null) {
            ((MainActivity) ui).progressBar.setProgress(percent);
        }
    }

    /**
     * Records the archives in re_unzip_mapping.json, so that later starts skip them, and
     * launches the game.
     */
    @Override
    public final void onUnzipCompleted(List<String> archivePaths) {
        // Clearing the queue and the started flag lets a later startUnzipping run again. The whole
        // path list is rewritten on every completion.
        unzippedPaths.addAll(archivePaths);
        unzipTask.entries.clear();
        unzipTask.started = false;
        File mappingFile = new File(appContext.getFilesDir(), "re_unzip_mapping.json");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mappingFile), StandardCharsets.UTF_8)) {
            new Gson().toJson(unzippedPaths, writer);
        } catch (IOException ioException) {
            // If the mapping cannot be saved, the error dialog is shown and the app is not
            // launched.
            handleError(ioException);
            return;
        }
        restartApp();
    }

    @Override
    public final void onUnzipFailed(Throwable error) {
        // Clearing started lets a retry start a new unzip thread.
        unzipTask.started = false;
        handleError(error);
    }
}
