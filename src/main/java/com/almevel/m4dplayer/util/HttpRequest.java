/*
 * A mutable holder for a request's method, body and parameter map. It defaults to GET, an empty
 * body and null params.
 */
package com.almevel.m4dplayer.util;

import java.util.Map;

class HttpRequest {
    HttpMethod method = HttpMethod.HTTP_GET;
    String body = "";
    /**
     * Stays null until setParams is called, so readers must allow for that.
     */
    Map params = null;

    public String getBody() {
        return body;
    }

    public Map getParams() {
        return params;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public boolean isBodyEmpty() {
        // Throws NullPointerException if setBody(null) was called.
        return body.isEmpty();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }
}
