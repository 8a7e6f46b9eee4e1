/*
 * Builds a one-shot HTTP request, with URL, method, headers, an optional JSON body and 5-second
 * timeouts, and runs it synchronously on the calling thread through HttpURLConnection. post()
 * creates it, addHeader and setListener chain on it, and send() turns the body into bytes and
 * calls execute. execute catches every Exception and Error and returns them as an HttpResponse.
 * The listener is only stored and exposed, and send does not call it.
 */
package com.minevel.aiqua.net;

import com.minevel.aiqua.LogLevel;
import com.minevel.aiqua.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    String method;
    JSONObject body;
    String url;
    Map<String, String> headers;
    private Listener listener;
    int connectTimeout;
    int readTimeout;

    /**
     * Timeouts are in milliseconds and apply separately to connecting and to each read.
     */
    HttpRequest(String url, String method, JSONObject body) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = new HashMap<>();
        connectTimeout = 5000;
        readTimeout = 5000;
    }

    public static HttpRequest post(String url, JSONObject body) {
        return new HttpRequest(url, "POST", body);
    }

    /**
     * setDoOutput must be set before connect, and the body is written after it. The status is read
     * before getInputStream, so it is kept even when reading fails. For an error status such as
     * 500, getInputStream throws, which gives body "IOException" with code 500. If no status
     * arrives, the code stays -1.
     */
    private HttpResponse execute(byte[] data) {
        HttpURLConnection httpUrlConnection = null;
        OutputStream os = null;
        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader reader = null;
        String responseMessage = "";
        int responseCode = -1;
        boolean isError = true;

        try {

            URL url = new URL(this.url);
            httpUrlConnection = (HttpURLConnection) url.openConnection();

            for (String header : headers.keySet()) {
                httpUrlConnection.setRequestProperty(header, headers.get(header));
            }

            if (data != null) {
                httpUrlConnection.setDoOutput(true);
            }

            httpUrlConnection.setRequestMethod(method);
            httpUrlConnection.setConnectTimeout(connectTimeout);
            httpUrlConnection.setReadTimeout(readTimeout);
            httpUrlConnection.connect();

            if(data != null) {
                os = httpUrlConnection.getOutputStream();
                os.write(data);
            }

            responseCode = httpUrlConnection.getResponseCode();

            is = httpUrlConnection.getInputStream();
            isReader = new InputStreamReader(is);
            reader = new BufferedReader(isReader);
            String line;
            // Lines are joined with their line breaks dropped. responseMessage mirrors the body
            // only for the debug log.
            String body = "";
            responseMessage = body;
            Utils.logFormatted(LogLevel.DEBUG, "Request", "before reading line");
            while ((line = reader.readLine()) != null) {
                body += line;
                responseMessage = body;
            }
            reader.close();
            isError = false;
            Utils.logFormatted(LogLevel.DEBUG, "Request", "response is : %s", responseMessage);
            return HttpResponse.create(this, body, responseCode, isError);
        } catch (MalformedURLException e) {
            // Each failure becomes an error response whose body is a short label or the exception
            // text. OutOfMemoryError must come before the broader Error catch.
            return HttpResponse.create(this, "MalformedURLException", responseCode, true);
        } catch (IOException e) {
            return HttpResponse.create(this, "IOException", responseCode, true);
        } catch (java.lang.OutOfMemoryError e) {
            return HttpResponse.create(this, "OutOfMemoryError", responseCode, true);
        } catch (Exception e) {
            return HttpResponse.create(this, e.toString(), responseCode, true);
        } catch (Error e) {
            return HttpResponse.create(this, e.toString(), responseCode, true);
        } finally {

            // Closes from the outer wrapper inward. closeQuietly skips streams that were never
            // opened.
            Utils.closeQuietly(reader);
            Utils.closeQuietly(isReader);
            Utils.closeQuietly(is);
            Utils.closeQuietly(os);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    public Listener getListener() {
        return listener;
    }

    public final HttpRequest setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * A null body sends no payload and leaves output disabled.
     */
    public HttpResponse send() {
        byte[] data = null;
        if (body != null) {
            data = body.toString().getBytes();
        }
        return execute(data);
    }

    public interface Listener {
        void onResponse(HttpResponse response);
    }
}
