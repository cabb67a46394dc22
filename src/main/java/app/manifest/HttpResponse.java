package app.manifest;

import java.io.IOException;
import java.io.OutputStream;

import wdm.network.http.HttpHeaders;

public class HttpResponse {

    private int status;
    private String reason;
    private HttpHeaders headers;

    private byte[] body;

    /**
     * if status is not 204 and body !=null and body.length >0 then it will send
     * content-length header in response and then body
     *
     * If there is no body it will set content-length to 0
     *
     * if status==204 it will not add any content-length nor body
     *
     * @param os
     * @throws IOException
     */
    public void writeTo(OutputStream os) throws IOException {

        StringBuffer header = new StringBuffer();
        header.append("HTTP/1.1 " + this.status + " " + this.reason + "\r\n");

        if (this.body != null) {
            // Add the content-length if not 204

            if (status != 204) {
                // A non-null but empty body also gives "0", so the client does not wait for body
                // bytes.
                headers.setValue("Content-Length", this.body != null && this.body.length >= 1 ? ("" + this.body.length) : "0");
            }

        } else {
            if (status != 204) {
                headers.setValue("Content-Length", "0");
            }
        }
        // headers must be set before writeTo is called; the Content-Length value is stored into
        // it, so the headers object keeps it afterwards.
        headers.appendTo(header);

        // blank line after the headers
        header.append("\r\n");

        // headers are written now write body if not 204
        if (status != 204) {

            // The status line and headers are encoded with the platform default charset and
            // written before any body.
            os.write(header.toString().getBytes());

            // if there is body write
            if (this.body != null && this.body.length > 0) {
                os.write(this.body);
            }
        } else {
            // status is 204
            os.write(header.toString().getBytes());
        }
        // Flushing lets a buffered stream send the response without waiting for close.
        os.flush();
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getReason() {
        return this.reason;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }

    public final HttpHeaders getHeaders() {
        return this.headers;
    }

    public final void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }
}
