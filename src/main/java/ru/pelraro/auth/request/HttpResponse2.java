/*
 * Holds a response's status code and body bytes.
 */
package ru.pelraro.auth.request;

public class HttpResponse2 {

    private byte[] body;
    private int statusCode;
    private String text;

    public HttpResponse2(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;

    }

    public byte[] getBody() {
        return body;
    }

    public String getText() {
        // The first call decodes with the default charset and then swaps the body for an empty
        // array, so a later getBody returns no bytes. A null body yields an empty string.
        if(body != null && text == null ) {
            text = new String(body);
            body = new byte[0];
        }else if(body == null) {
            return new String();
        }
        return text;
    }
}
