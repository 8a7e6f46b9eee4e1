/*
 * Carries the result of HttpRequest.execute: the request, the status (-1 if none was received),
 * the error flag, and the body text or a failure label. The body has no public getter.
 */
package com.minevel.aiqua.net;

public class HttpResponse {
    String body;
    int statusCode;
    boolean isError;
    HttpRequest request;

    HttpResponse(HttpRequest request, String body, int statusCode, boolean isError) {
        this.request = request;
        this.statusCode = statusCode;
        this.isError = isError;
        this.body = body;
    }

    public static HttpResponse create(HttpRequest request, String body, int statusCode, boolean isError) {
        return new HttpResponse(request, body, statusCode, isError);
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isError() {
        return isError;
    }
}
