package ru.pelraro.mrgservice.internal.api;

import android.util.Pair;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.AppUtils;

/**
 * Tags each request with a unique id and a User-Agent, and retries failures with growing delays.
 */
public class RetryInterceptor implements Interceptor {

    private static final long retryDelayMillis = TimeUnit.SECONDS.toMillis(3);

    /**
     * 200, 400 and 404 are final. Any other code, or no response at all, is retried.
     */
    private boolean shouldRetry(Response response) {
        if (response == null) return true;

        int code = response.getCode();
        if (code == 200 || code == 400 || code == 404) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each retry gets a new unique id and carries the failed attempt's id and its code and
     * message, so the attempts can be linked. The old id and failure headers are removed from the
     * previous request's list before the copy is built.
     */
    private Request addFailureInfo(Request request, Response response) {
        //1. Find request id header
        Pair<String, String> previousHeader = null;
        for (Pair<String, String> keyValue : request.getHeaders()) {
            if (keyValue.first.equals("mrgs-request-unique-id")) {
                previousHeader = keyValue;
                break;
            }
        }

        //2. Remove it, and the failure headers of an earlier retry
        if (previousHeader != null) {
            request.headers.remove(previousHeader);
        }
        request.headers.removeIf(header -> header.first.startsWith("mrgs-previous-request-"));

        //3. Create new Request with previousFailedRequestUUID
        String failReason = response == null ? "no response" : "code: " + response.getCode() + " message: " + response.getMessage();
        Request.Builder builder = request.newBuilder();
        builder.addHeader("mrgs-request-unique-id", AppUtils.generateUniqueId());
        builder.addHeader("mrgs-previous-request-identifier", previousHeader != null ? previousHeader.second : "");
        builder.addHeader("mrgs-previous-request-fail-reason", failReason);
        return builder.build();
    }

    private Request addRequestId(Request request) {
        Request.Builder builder = request.newBuilder();
        String requestId = AppUtils.generateUniqueId();
        builder.addHeader("mrgs-request-unique-id", requestId);
        return builder.build();
    }

    private Request addUserAgent(Request request) {
        Request.Builder builder = request.newBuilder();
        String userAgent = "MRGSHTTPRequest";
        builder.addHeader("User-Agent", userAgent);
        return builder.build();
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        final int MAX_RETRIES = 3;
        Request request = addRequestId(addUserAgent(chain.request()));
        Response response = chain.proceed(request);
        // One initial attempt plus at most 3 retries, waiting 3 s, 6 s and 9 s before them (18 s
        // in all). The last response is returned even if it still failed.
        for (int i = 0; i < MAX_RETRIES && shouldRetry(response); i++) {
            try {
                // An interrupt only cuts the wait short, and the retry still runs.
                Thread.sleep(retryDelayMillis * (i + 1));
            } catch (InterruptedException e) {
                //ничего
            }
            request = addFailureInfo(request, response);
            response = chain.proceed(request);
        }
        return response;
    }
}
