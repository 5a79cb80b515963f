/** What HttpRequest.sendRequest got back: status, content type and body. */
public final class HttpResponse {

    /**
     * getResponseCode returns this value, which is 0 until setStatus is called.
     */
    private int status;
    private String contentType;
    private byte[] body;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getResponseCode() {
        return status;
    }

    /**
     * Returns the very array that setBody stored, not a copy, and null until setBody is called.
     */
    public byte[] getData() {
        return body;
    }
}
