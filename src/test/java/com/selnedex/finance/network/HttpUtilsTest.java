/*
 * Tests HttpUtils against a MockWebServer. They cover form posting, handing back the body and
 * headers, file download with progress reports, and how connection failures are reported. Both
 * callbacks append what they receive to one shared events list, so tests can assert the order of
 * calls. Each test starts the work, waits on StartApp.settle until the client and download pool
 * are idle, and only then inspects the server's recorded request, the file and the events.
 */
package com.selnedex.finance.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnedex.finance.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    /**
     * Port 1 on loopback, where a connection attempt fails instead of getting an answer.
     */
    private static final String NOTHING_LISTENS = "http://127.0.0.1:1/";

    @Rule
    public MockWebServer server = new MockWebServer();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what a callback was handed, in order. */
    private final List<Object> events = new ArrayList<>();

    private final RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
        @Override
        public void onFailure(IOException e, String strMsg) {
            events.add(strMsg);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            events.add(responseInfo);
        }
    };

    private final DownloadCallBack downloadCallBack = new DownloadCallBack() {
        @Override
        public void onFailure(IOException e, String strMsg) {
            events.add(strMsg);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            events.add("success");
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            // Recorded as "total/current", with " up" appended for upload progress, so a finished
            // 20000-byte download reads "20000/20000".
            events.add(total + "/" + current + (isUploading ? " up" : ""));
        }
    };

    @Test
    public void postSendsFormAndHandsBackBodyAndHeaders() throws Exception {
        // The status is 500, yet the test expects onSuccess with the body, so send passes the body
        // to onSuccess regardless of the status code.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("saved").addHeader("X-Portal", "1"));
        RequestParams params = new RequestParams();
        params.addBodyParameter("amount", "100");
        // A query-string parameter with a null value still reaches the POST body, as an empty
        // "note=".
        params.addQueryStringParameter("note", null);
        HttpUtils.send(HttpMethod.POST, server.url("/save").toString(), params, requestCallBack);
        StartApp.settle();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        String form = request.getBody().readUtf8();
        assertTrue(form, form.contains("amount=100") && form.contains("note="));
        ResponseInfo<?> response = (ResponseInfo<?>) events.get(0);
        assertEquals("saved", response.result);
        assertEquals("1", response.getHeaders().get("X-Portal"));
    }

    @Test
    public void downloadWritesFileAndReportsBytes() throws Exception {
        // Making the last byte nonzero means a write that stops short or pads with zeros fails the
        // comparison. 20000 bytes is also enough for more than one progress report before success.
        byte[] data = new byte[20000];
        data[19999] = 7;
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        File path = new File(folder.getRoot(), "app.apk");
        HttpUtils.download(server.url("/app.apk").toString(), path.getPath(), downloadCallBack);
        StartApp.settle();

        assertArrayEquals(data, Files.readAllBytes(path.toPath()));
        assertTrue(events.toString(), events.size() > 2);
        // The last progress report before success shows the full length as both total and current.
        assertEquals("20000/20000", events.get(events.size() - 2));
        assertEquals("success", events.get(events.size() - 1));
    }

    @Test
    public void ioFailuresReachOnFailure() throws Exception {
        HttpUtils.send(HttpMethod.GET, NOTHING_LISTENS, requestCallBack);
        HttpUtils.download(NOTHING_LISTENS, new File(folder.getRoot(), "a.apk").getPath(), downloadCallBack);
        StartApp.settle();
        // Exactly two events means neither call reported progress or success before failing. Both
        // messages are "ERROR..", so the order between them is not tested.
        assertEquals(2, events.size());
        assertEquals("ERROR..", events.get(0));
        assertEquals("ERROR..", events.get(1));
    }
}
