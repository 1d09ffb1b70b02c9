/*
 * Sends form POSTs, multipart file uploads and plain GETs through one shared OkHttpClient, and
 * every request carries the saved token and the channel as headers. request wraps a blocking
 * post-and-parse in an AsyncCall. uploadFile runs on its own thread and posts progress, success
 * and failure to the main thread through a Handler. post turns network and HTTP-status failures
 * into an IOException with a localized message, and parse turns a null parse or a nonzero errcode
 * into an Exception, so callers see one message string.
 */
package com.p.library.ok;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.p.library.BaseApplication;
import com.p.library.R;
import com.p.library.en.Result;
import com.p.library.util.GsonUtils;
import com.p.library.util.Logger;

import net.call.AsyncCall;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 网络请求: 表单 POST, 每个请求带上登录 token 和渠道号
 */
public class HttpManager {

    private static HttpManager instance;

    /**
     * One client serves every call, so OkHttp pools connections and threads across all requests.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lazy creation is synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) instance = new HttpManager();
        return instance;
    }

    private Request.Builder newRequest(String url) {
        BaseApplication app = BaseApplication.getInstance();
        // A missing token is sent as an empty header value; the header is never left out.
        String token = app.getAppKey();
        return new Request.Builder().url(url)
                .header("token", token == null ? "" : token)
                .header("channel", app.getChannel());
    }

    /**
     * 服务器返回的 Result, errcode 不为 0 或网络错误时以 errmsg 为消息走 onError
     */
    public <T> AsyncCall<T> request(final String url, final RequestParams params, final Type type) {
        return new AsyncCall<>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                FormBody.Builder form = new FormBody.Builder();
                // params is iterated inside call(), so whatever it holds when the call runs is
                // what gets posted.
                for (Map.Entry<String, String> entry : params.params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
                // type must describe Result or a subclass, since parse casts the parsed object to
                // Result to read errcode.
                return parse(post(newRequest(url).post(form.build()).build()), type);
            }
        });
    }

    private String post(Request request) throws IOException {
        Logger.info(request.url().toString());
        try (Response response = client.newCall(request).execute()) {
            // Non-2xx statuses are thrown inside the try, so the catch below logs and rewraps them
            // too. For example, a 404 reaches the caller only as the error_http text, and the
            // status survives only in the cause.
            if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
            // The body is read in full before try-with-resources closes the response.
            return response.body().string();
        } catch (IOException e) {
            Logger.warn(request.url().toString(), e);
            throw new IOException(BaseApplication.getInstance().getString(R.string.error_http), e);
        }
    }

    private static <T> T parse(String body, Type type) throws Exception {
        T t = GsonUtils.fromJson(body, type);
        if (t == null)
            throw new Exception(BaseApplication.getInstance().getString(R.string.error_json));
        Result result = (Result) t;
        // The server's errmsg becomes the exception message that callers finally receive.
        if (result.getErrcode() != 0) throw new Exception(result.getErrmsg());
        return t;
    }

    /**
     * 上传文件(表单字段 file), 回调在主线程; 结果类型取自 callback 的泛型参数
     */
    public <T> void uploadFile(final String url, final File file, final UploadRequest.Callback<T> callback) {
        // The callback's class must name UploadRequest.Callback with a concrete type argument as
        // its first directly implemented interface. For example, an anonymous new
        // Callback<UploadFileResult>(){...} yields dataType UploadFileResult.
        Type dataType = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        // The callback type is wrapped in Result, so parse can check errcode and the callback gets
        // only the result field.
        final Type type = TypeToken.getParameterized(Result.class, dataType).getType();
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                // A generic binary type is used because the file's real content type is never
                // inspected.
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    long written = 0, read;
                    // Each pass reads up to 8192 bytes into the sink's buffer and flushes it, so
                    // progress tracks bytes handed on, not just buffered.
                    while ((read = source.read(sink.getBuffer(), 8192)) != -1) {
                        sink.flush();
                        written += read;
                        // Math.max keeps an empty file from dividing by zero. For a 20000-byte
                        // file, reads of 8192, 8192 and 3616 bytes report 40, 81 and then 100.
                        final int progress = (int) (written * 100 / Math.max(1, file.length()));
                        // progress is a fresh final local for each chunk, so every posted runnable
                        // reports its own value.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(progress);
                            }
                        });
                    }
                }
            }
        };
        // The form field is named file, and the local file name is sent as the part's file name.
        final Request request = newRequest(url).post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody).build()).build();
        // post blocks, and Android forbids network calls on the main thread, so each upload gets
        // its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parsed value is taken as Result<T>, matching the type built from the
                    // callback above.
                    final Result<T> result = parse(post(request), type);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result.getResult());
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the message reaches the callback; for network failures it is
                            // the error_http text.
                            callback.onFailure(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 同步 GET, 网络错误时返回 null
     */
    public Response execute(String url) {
        try {
            // The Response is returned unclosed, so the caller must close it. Unlike post, a
            // non-2xx response is returned here instead of thrown.
            return client.newCall(newRequest(url).build()).execute();
        } catch (IOException e) {
            Logger.warn(url, e);
            return null;
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // Handler.post always queues, even when called on the main thread, so the runnable runs
        // after the current work finishes.
        handler.post(runnable);
    }
}
