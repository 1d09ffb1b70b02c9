/*
 * Robolectric tests of library helpers: HttpManager requests against a local HttpServer, the
 * DesCipher round trip and CacheUtils.getPathFromUri on an empty query. Every test gets a new
 * server on a free port. The server records each request's token header and body in seen, answers
 * /page with a three-page result and any other path with errcode 7. Results arrive on the main
 * looper, so await idles it while it waits.
 */
package com.p.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.reflect.TypeToken;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.ok.HttpManager;
import com.p.library.ok.RequestParams;
import com.p.library.util.CacheUtils;
import com.p.library.util.DesCipher;
import com.sun.net.httpserver.HttpServer;
import com.tormelio.video.util.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private HttpServer server;
    private String baseUrl;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl reads the real one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry is the token header, a bar, then the form body, e.g. "tk1|pageNo=2".
            seen.add(exchange.getRequestHeaders().getFirst("token") + "|" + body);
            String json = exchange.getRequestURI().getPath().equals("/page")
                    ? "{\"errcode\":0,\"result\":{\"content\":[\"a\",\"b\"],\"totalPages\":3,\"number\":2}}"
                    : "{\"errcode\":7,\"errmsg\":\"手机号已注册\"}";
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 text, which for the Chinese message is
            // larger than its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The session is a singleton, so a token set by one test would otherwise be sent by the
        // next.
        UserSession.getInstance().setToken("");
    }

    /** Waits on the main looper until the call has answered. */
    static void await(List<?> answers) throws InterruptedException {
        // At most 500 rounds of 10 ms; on timeout it returns quietly and the caller's get(0) fails
        // instead.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            // Idling runs what the call posted to the main thread; without it the subscriber is
            // never called.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requestPostsTheFormWithTheTokenAndParsesThePage() throws Exception {
        UserSession.getInstance().setToken("tk1");
        RequestParams params = new RequestParams();
        params.put("pageNo", 2);
        // The expected body is only pageNo=2, so this null value must not reach the form.
        params.put("serch", (String) null);
        final List<Result<Page<String>>> answers = new ArrayList<>();
        HttpManager.getInstance().<Result<Page<String>>>request(baseUrl + "/page", params.build(),
                new TypeToken<Result<Page<String>>>() {
                }.getType()).subscribe(result -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            answers.add(result);
        });
        await(answers);
        Page<String> page = answers.get(0).getResult();
        assertEquals("[a, b]", page.getContent().toString());
        assertEquals(3, page.getTotalPages());
        assertEquals(2, page.getNumber());
        // The token must go as a header and the params as the body.
        assertEquals("tk1|pageNo=2", seen.get(0));
    }

    @Test
    public void serverErrorAndTransportFailureBecomeOnErrorWithAMessage() throws Exception {
        final List<String> errors = new ArrayList<>();
        Consumer<Throwable> onError = e -> errors.add(e.getMessage());
        // Any path but /page gets errcode 7, which must reach onError with errmsg as the message
        // and never call the success consumer.
        HttpManager.getInstance().<Result>request(baseUrl + "/u/cm", new RequestParams(), Result.class)
                .subscribe(result -> errors.add("answered"), onError);
        await(errors);
        assertEquals("手机号已注册", errors.get(0));

        // With the server down the same call fails in transport, and the message must be the app's
        // error_http string.
        server.stop(0);
        errors.clear();
        HttpManager.getInstance().<Result>request(baseUrl + "/u/cm", new RequestParams(), Result.class)
                .subscribe(result -> errors.add("answered"), onError);
        await(errors);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_http), errors.get(0));
    }

    @Test
    public void desCipherRoundTripsWithTheAppKey() {
        // Encrypting must change the text and decrypting must restore it exactly.
        String secret = DesCipher.encrypt("token-123");
        assertNotEquals("token-123", secret);
        assertTrue(secret.length() > 0);
        assertEquals("token-123", DesCipher.decrypt(secret));
    }

    @Test
    public void pathFromAUriWhoseQueryFindsNoRowIsNull() {
        RoboCursor empty = new RoboCursor();
        // Only the DATA column and no rows; the resolver returns this cursor for the picked Uri,
        // so the lookup finds nothing and must yield null.
        empty.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        empty.setResults(new Object[0][]);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(picked, empty);
        assertNull(CacheUtils.getPathFromUri(picked));
    }
}
