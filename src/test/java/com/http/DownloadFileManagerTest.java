/*
 * Tests the downloader against the app's test server. One test fetches a served file and checks
 * the progress reports and the bytes written; the other asks for a file the server does not have.
 * Both go through download, which adds a listener that records every report as {url, path, loaded,
 * total}, starts the download and pumps the main looper until a report shows it has ended.
 */
package com.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privimex.pbibi.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileManagerTest {

    /**
     * Copy-on-write, so the listener can append while the wait loop reads the last entry.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    private void download(String url, String path) throws Exception {
        DownloadFileManager manager = DownloadFileManager.getInstance();
        manager.addDownloadListener((downUrl, downFilePath, complete, total) ->
                calls.add(new Object[] {downUrl, downFilePath, complete, total}));
        manager.addDownloadFile(RuntimeEnvironment.getApplication(), "tag", url, path, 2);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds while nothing has been reported, or while the last report has
        // loaded different from total and a total above zero. For example, {.., 4096L, 8192L}
        // keeps waiting and {.., 8192L, 8192L} ends it. A total of zero or less, as for a missing
        // file, also ends it. Idling the main looper lets reports posted there run.
        while (System.currentTimeMillis() < end && (calls.isEmpty()
                || !calls.get(calls.size() - 1)[2].equals(calls.get(calls.size() - 1)[3]) && (long) calls.get(calls.size() - 1)[3] > 0)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Removes the listener once waiting ends, so later downloads through the same manager do
        // not add to this list.
        manager.clearDownloadListener();
    }

    @Test
    public void downloadsInRangesAndReportsUrlPathLoadedThenTotal() throws Exception {
        String url = App.server().getBaseUrl() + "files/banner_1.png";
        byte[] served;
        // Reads the file straight from the server first, so both the reported size and the saved
        // bytes can be checked against it.
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "banner.png");
        download(url, file.getAbsolutePath());

        Object[] last = calls.get(calls.size() - 1);
        assertEquals(url, last[0]);
        assertEquals(file.getAbsolutePath(), last[1]);
        // The values are boxed, so the expected size is cast to long to match the stored Long.
        assertEquals((long) served.length, last[2]);
        assertEquals((long) served.length, last[3]);
        // No report may count more bytes loaded than its total.
        for (Object[] call : calls) assertTrue((long) call[2] <= (long) call[3]);
        // Gives the file up to five seconds to appear on disk after the final report, before the
        // bytes are compared.
        long waited = System.currentTimeMillis() + 5000;
        while (!file.exists() && System.currentTimeMillis() < waited) Thread.sleep(20);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aMissingFileIsReportedOnceAsNotFound() throws Exception {
        String url = App.server().getBaseUrl() + "files/none.png";
        download(url, new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getAbsolutePath());
        // A missing file yields exactly one report, and its total is NO_FOUND_FILE_SIZE rather
        // than a byte count.
        assertEquals(1, calls.size());
        assertEquals(url, calls.get(0)[0]);
        assertEquals(DownloadFileManager.NO_FOUND_FILE_SIZE, calls.get(0)[3]);
    }
}
