/*
 * Holds a status code and the body decoded with the platform default charset, left empty when
 * there is no data; isSuccess accepts only 200, 201 and 204.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse {
    public int status = 0;
    public String responseText = "";

    public HttpResponse(int statusCode, byte[] data) {
        status = statusCode;
        if (data != null) {
            responseText = new String(data);
        }
    }

    public Boolean isSuccess() {
        return status == 200 || status == 201 || status == 204;
    }
}
