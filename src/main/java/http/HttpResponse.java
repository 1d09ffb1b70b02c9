package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 同步请求的响应
 */
public class HttpResponse {

    private final Response response;

    public HttpResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }
}
