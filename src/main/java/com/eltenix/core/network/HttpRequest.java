/*
 * Describes one HTTP call: a base URL, sorted query parameters, an optional body that turns the
 * method into POST, and flags for signing and redirects. buildUrl turns the parameters into a
 * query string. When signing is on and SdkCore has a secret key, it appends an s parameter that
 * RequestSigner computes from the parameters, the body and the key. HttpRequestTask sends the
 * result.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.utils.encoding.EncodingValidator;
import com.eltenix.core.utils.log.DevLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class HttpRequest {

    /**
     * A TreeMap keeps keys sorted, so the query string and the map handed to the signer come in a
     * stable order.
     */
    private TreeMap<String, Object> queryParams;
    private String baseUrl;
    private byte[] body;
    private boolean signed = false;
    private boolean followRedirects = false;
    private HttpMethod httpMethod = HttpMethod.GET;

    public HttpRequest(String baseUrl) {
        this.baseUrl = baseUrl;
        queryParams = new TreeMap<String, Object>();
    }

    /**
     * A null key or value is dropped silently, and a repeated key replaces the earlier value.
     */
    public void addParam(String key, Object value) {
        if (key == null || value == null) {
            return;
        }

        queryParams.put(key, value);
    }

    /**
     * Example: with params b=2 and a=1 and no signing, the result is base + "/?a=1&b=2" once the
     * trailing & is removed. With signing, the & stays and s=signature follows it. With no params
     * and no signing, the bare base URL is returned.
     */
    public String buildUrl() {
        StringBuilder sb = new StringBuilder();
        if (queryParams.size() > 0) {
            sb.append("?");
            try {
                for (Map.Entry<String, Object> param : queryParams.entrySet()) {
                    String key = param.getKey();
                    Object value = param.getValue();
                    sb.append(key).append("=");
                    sb.append(value == null ? "" : EncodingValidator.encode(
                            value.toString(), "UTF-8"));
                    sb.append("&");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (signed && SdkCore.getInstance().getSecretKey() != null) {
            String secretKey = SdkCore.getInstance().getSecretKey();
            // Without other params the signature opens the query.
            if (sb.length() == 0) {
                sb.append("?");
            }
            sb.append("s").append("=");
            sb.append(RequestSigner.sign(queryParams, body, secretKey));
        } else if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        if (sb.length() == 0) {
            return baseUrl;
        }
        return baseUrl + "/" + sb.toString();
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * If compression throws, the raw body is returned, so the caller may send uncompressed bytes.
     */
    public byte[] getGzippedBody() {
        byte[] result = body;
        try {
            ByteArrayOutputStream bodyWrapper = new ByteArrayOutputStream();
            GZIPOutputStream zipper = new GZIPOutputStream(bodyWrapper);
            zipper.write(body);
            zipper.flush();
            zipper.close();
            result = bodyWrapper.toByteArray();
            bodyWrapper.close();
        } catch (Exception e) {
            DevLog.error("ElteNix", "", e);
        }
        return result;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setSigned(boolean s) {
        signed = s;
    }

    public void setPostBody(byte[] bytes) {
        httpMethod = HttpMethod.POST;
        body = bytes;
    }

}
