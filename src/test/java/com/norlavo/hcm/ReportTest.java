/*
 * Tests the report screen for view link "4:0". `ReportActivity` loads the report HTML into a
 * `WebView` as base64 data. The download button enqueues a `DownloadManager` request, and the
 * complete button returns to the desk with the access token. A second test checks that storage
 * permission is requested and that a stopped server produces the shared poor-network toast.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Pair;
import android.webkit.WebView;

import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Activities.ReportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.norlavo.hcm.Utils.DataClient;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ReportTest extends AppTest {

    @Test
    public void reportIsShownDownloadedAndClosed() throws Exception {
        Intent intent = viewIntent("4:0");
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) report.findViewById(R.id.WebView));
        waitFor("the report", () -> web.getLastLoadData() != null);
        // The page is loaded as base64 data, so it is decoded before the headings and table cells
        // are checked.
        String html = new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("<h2>Leave report</h2>") && html.contains("<td>Annual</td>"));

        report.findViewById(R.id.reportDownload).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) report.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // Robolectric only records download requests, so the test replays the recorded URL and
        // headers with OkHttp to check that the server answers them with the PDF.
        Request.Builder fetch = new Request.Builder().url(request.getUri().toString());
        for (Pair<String, String> header : request.getRequestHeaders()) fetch.addHeader(header.first, header.second);
        Request recorded = fetch.build();
        // The request must carry the `pdfreport` action and the signed-in token in
        // `authorization`, or the replayed call would not return the report.
        assertEquals("pdfreport", recorded.header("action"));
        assertEquals(token(), recorded.header("authorization"));
        try (Response pdf = new OkHttpClient().newCall(recorded).execute()) {
            String body = pdf.body().string();
            // The body must start with the PDF header and contain the leave row drawn as text.
            assertTrue(body.startsWith("%PDF-") && body.contains("(Annual | 5 | Pending) Tj"));
        }

        report.findViewById(R.id.reportComplete).performClick();
        Intent desk = shadowOf(report).getNextStartedActivity();
        assertEquals(MainDesk.class.getName(), desk.getComponent().getClassName());
        assertEquals(token(), desk.getStringExtra("accessToken"));
    }

    @Test
    public void storageIsAskedForAndAnUnreachableServerIsSaid() {
        // Storage is denied and the server stopped before the screen opens, so the permission
        // request and the network error toast both come from setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = viewIntent("4:0");
        server.stop();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // Exactly one permission, storage, must have been requested.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(shadowOf(report).getLastRequestedPermission().requestedPermissions));
        waitFor("the message", () -> DataClient.POOR_NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()));
    }
}
