package com.weltara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import com.weltara.app.WebHost;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {
    private WebHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        main = host.startShop();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void imageIsEnqueuedUnderItsOriginalNameAndSuccessIsToasted() throws Exception {
        // The originFileName parameter is percent-encoded; decoded, red shoes.png names the file
        // in the public Downloads folder.
        String path = "/common/file/download?fileSeq=3&originFileName=red%20shoes.png";
        ShadowDownloadManager.ShadowRequest request = download(path, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(host.server.url() + path, request.getUri().toString());
        File target = new File(request.getDestination().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "red shoes.png"), target);
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDownloadReportsItsOwnOutcomeAndNamesFallBack() throws Exception {
        download("/common/file/download?fileSeq=1&originFileName=a.png", DownloadManager.STATUS_SUCCESSFUL);
        // The encoded slash makes the name x/y.png, and only its last segment, y.png, is kept; the
        // failure is reported with its own toast.
        ShadowDownloadManager.ShadowRequest failed = download("/common/file/download?fileSeq=2&originFileName=x%2Fy.png", DownloadManager.STATUS_FAILED);
        assertEquals("Downloading the image", ShadowToast.getTextOfLatestToast());
        assertEquals("y.png", failed.getDestination().getLastPathSegment());
        ShadowDownloadManager.ShadowRequest noDot = download("/common/file/download?fileSeq=4&originFileName=photo", DownloadManager.STATUS_SUCCESSFUL);
        // A name with no dot falls back to digits followed by .jpg.
        assertTrue(noDot.getDestination().getLastPathSegment().matches("\\d+\\.jpg"));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCommandReturnsWhileTheDownloadRuns() throws Exception {
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        AtomicBoolean settled = new AtomicBoolean();
        // The download ends a second after it is enqueued.
        Thread downloads = new Thread(() -> {
            try {
                // Polls every 10 ms until the activity has enqueued a request, then waits a
                // second; settled is set before the status, so the main thread can tell whether
                // the command returned first.
                while (shadowOf(manager).getRequestCount() == 0) {
                    Thread.sleep(10);
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            settled.set(true);
            shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        });
        // A daemon thread left waiting does not keep the JVM alive after the test.
        downloads.setDaemon(true);
        downloads.start();
        WebView webView = main.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "weltara://callImageFileDownload?url=" + URLEncoder.encode("/common/file/download?fileSeq=5&originFileName=a.png"));
        // Still false, so shouldOverrideUrlLoading returned without waiting for the download to
        // finish.
        assertFalse(settled.get());
        // The completion toast appears only after the thread marks the request successful, waited
        // for up to 5000 ms.
        assertTrue(host.runUntil(() -> "Download complete".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** Sends the page's command while the host's download manager settles the new download. */
    private ShadowDownloadManager.ShadowRequest download(String path, int status) throws InterruptedException {
        WebView webView = main.findViewById(R.id.webview);
        // The path is URL-encoded into the url parameter and the command goes straight to the
        // WebView client, as a link tapped in the page would.
        return shadowOf(WebHost.settleNextDownload(main, status, () -> shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "weltara://callImageFileDownload?url=" + URLEncoder.encode(path))));
    }
}
