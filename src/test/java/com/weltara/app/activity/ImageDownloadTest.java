package com.weltara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {
    private WebHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        host.launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.pages.contains(host.server.url()), 10000));
        main = host.top();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void imageIsEnqueuedUnderItsOriginalNameAndSuccessIsToasted() {
        String path = "/common/file/download?fileSeq=3&originFileName=red%20shoes.png";
        ShadowDownloadManager.ShadowRequest request = download(path, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(host.server.url() + path, request.getUri().toString());
        File target = new File(request.getDestination().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "red shoes.png"), target);
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDownloadReportsItsOwnOutcomeAndNamesFallBack() {
        download("/common/file/download?fileSeq=1&originFileName=a.png", DownloadManager.STATUS_SUCCESSFUL);
        ShadowDownloadManager.ShadowRequest failed = download("/common/file/download?fileSeq=2&originFileName=x%2Fy.png", DownloadManager.STATUS_FAILED);
        assertEquals("Downloading the image", ShadowToast.getTextOfLatestToast());
        assertEquals("y.png", failed.getDestination().getLastPathSegment());
        ShadowDownloadManager.ShadowRequest noDot = download("/common/file/download?fileSeq=4&originFileName=photo", DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(noDot.getDestination().getLastPathSegment().matches("\\d+\\.jpg"));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    /** Sends the page's command; the download manager's part settles the new download's status. */
    private ShadowDownloadManager.ShadowRequest download(String path, int status) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        int id = manager.getRequestCount();
        AtomicReference<ShadowDownloadManager.ShadowRequest> enqueued = new AtomicReference<>();
        Thread downloads = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (enqueued.get() == null && System.currentTimeMillis() < end) {
                synchronized (ShadowDownloadManager.class) {
                    if (manager.getRequestCount() > id) {
                        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
                        request.setStatus(status);
                        enqueued.set(request);
                    }
                }
            }
        });
        downloads.start();
        WebView webView = main.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "weltara://callImageFileDownload?url=" + URLEncoder.encode(path));
        return enqueued.get();
    }
}
