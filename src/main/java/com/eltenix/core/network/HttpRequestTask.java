/*
 * Runs an HttpRequest off the main thread with AsyncTask and passes the HttpResponse to a
 * ResponseListener in onPostExecute. doInBackground first checks the INTERNET permission through
 * SdkCore's context. It then opens an HttpURLConnection to the built URL, writes a gzipped body
 * for POST requests and reads the whole response text. Any failure, including a missing
 * permission, becomes a response with status 0 and an empty body rather than an exception.
 */
package com.eltenix.core.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.log.DevLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<HttpRequest, Object, HttpResponse> {

    private ResponseListener listener;

    public HttpRequestTask(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * The status code is read before the input stream, and HttpURLConnection's getInputStream
     * throws for error statuses, so those responses also end up as status 0. The connection is
     * disconnected in finally on every path.
     */
    private HttpResponse sendRequest(HttpRequest request) {
        HttpURLConnection urlConnection = null;
        HttpResponse httpResponse;
        try {
            URL url = new URL(request.buildUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Ten seconds to connect; no read timeout is set here.
            urlConnection.setConnectTimeout(10000);
            DevLog.debug("ElteNix", "URL: " + url.toString());
            if (request.getHttpMethod() == HttpMethod.POST && request.getBody() != null) {
                DevLog.debug("ElteNix", "POST: " + new String(request.getBody()));
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                // The debug log above shows the uncompressed body, while the stream receives the
                // gzipped bytes.
                os.write(request.getGzippedBody());
                os.flush();
                os.close();
            }
            DevLog.debug("ElteNix", "Code: " + urlConnection.getResponseCode());
            String responseText = readStream(urlConnection.getInputStream());
            DevLog.debug("ElteNix", "Response: " + responseText);
            httpResponse = new HttpResponse(urlConnection.getResponseCode(), responseText);
            if (request.isFollowRedirects()) {
                String location = urlConnection.getHeaderField("Location");
                httpResponse.setLocation(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DevLog.error("ElteNix", e.toString());
            httpResponse = new HttpResponse(0, "");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return httpResponse;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        HttpRequest request = params[0];

        Context ctx = SdkCore.getInstance().getContext();
        int result = ctx.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (result != PackageManager.PERMISSION_GRANTED) {
            DevLog.error("ElteNix", "Permission denied (missing INTERNET permission?)");
            return new HttpResponse(0, "");
        }
        // A null request yields a null response, which the listener receives unchanged.
        return request != null ? sendRequest(request) : null;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns no more bytes, then decodes the result with the
     * platform default charset.
     */
    private static String readStream(InputStream stream) throws IOException {
        final int SIZE = 4096;
        int count;
        byte[] buffer = new byte[SIZE];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((count = stream.read(buffer)) > 0) {
            bos.write(buffer, 0, count);
        }
        return new String(bos.toByteArray());
    }

}
