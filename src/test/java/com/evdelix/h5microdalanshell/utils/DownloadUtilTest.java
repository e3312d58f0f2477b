/*
 * Exercises DownloadUtil.download against TestSupport's loopback server. A recording callback logs
 * each call, prefixed "off main: " when it arrives on any thread but the main looper. The exact
 * expected lists therefore also assert that every callback is delivered on the main thread.
 * Because the download completes asynchronously and its callbacks are expected on the main looper,
 * each test polls with waitFor, which idles that looper.
 */
package com.evdelix.h5microdalanshell.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.evdelix.h5microdalanshell.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Drops answers and request logs left by an earlier test, so only this test's answers
        // apply.
        TestSupport.reset();
    }

    private DownloadUtil.OnDownloadCallback recorder() {
        return new DownloadUtil.OnDownloadCallback() {
            private void record(String call) {
                calls.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + call);
            }

            @Override
            public void onStart() {
                record("start");
            }

            @Override
            public void onProgress(int progress) {
                record("progress " + progress);
            }

            @Override
            public void onSuccess(File file) {
                record("success " + file.getName());
            }

            @Override
            public void onFail(File file, String url) {
                record("fail " + file.getName() + " " + url);
            }
        };
    }

    @Test
    public void aFileIsDownloadedWithItsCallbacksAndReadBack() throws Exception {
        TestSupport.answer("/txd/oldFileVersion.json", 200, "{\"a.png\":\"3\"}");
        // A fixed name in the temp directory, because the success record and its assertion use the
        // file name.
        File target = new File(File.createTempFile("download", "").getParentFile(), "txd_oldVersion.json");
        // Removes a copy left by an earlier run, so the content read back comes from this
        // download.
        target.delete();
        DownloadUtil.download(TestSupport.base + "/txd/oldFileVersion.json", target, recorder());

        assertTrue(TestSupport.waitFor(() -> calls.contains("success txd_oldVersion.json")));
        // For this small body, exactly one progress report of 100 is expected.
        assertEquals(List.of("start", "progress 100", "success txd_oldVersion.json"), calls);
        assertEquals("{\"a.png\":\"3\"}", FileUtil.read(target));
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        // createTempFile creates the file, so the final assertion checks that a failed download
        // removes an existing file.
        File target = File.createTempFile("download", ".json");
        // No answer is registered for this path, so the server replies 404.
        String url = TestSupport.base + "/missing.json";
        DownloadUtil.download(url, target, recorder());

        // Two calls mean start and fail, with no progress report.
        assertTrue(TestSupport.waitFor(() -> calls.size() == 2));
        assertEquals(List.of("start", "fail " + target.getName() + " " + url), calls);
        assertFalse(target.exists());
    }
}
