import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 存储HTTP请求信息。
 */
public final class HttpRequest {

    private String url;
    private String method;
    private Hashtable headers;
    /**
     * Only POST sends the body; for GET, the String constructor puts it into the URL instead.
     */
    private byte[] body;

    /**
     * 以二进制数据为请求包体构造请求。
     *
     * @param url     请求地址
     * @param method  请求方法，"GET","POST"
     * @param body    请求包体
     * @param headers 请求头部
     */
    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        // The upper-casing makes the "GET"/"POST" checks case-insensitive; a null method throws
        // NullPointerException.
        this.method = method.toUpperCase();
        this.body = body;
        this.headers = headers;
    }

    /**
     * 以字符串数据为请求包体构造请求。
     *
     * @param url     请求地址
     * @param method  请求方法，"GET","POST"
     * @param body    请求包体
     * @param headers 请求头部
     */
    public HttpRequest(String url, String method, String body, Hashtable headers) {
        this.url = url;
        this.method = method.toUpperCase();
        if (body != null && !body.equals("")) {
            if ("GET".equals(this.method)) {
                this.url += "?" + body;
            } else {
                this.body = body.getBytes();
            }
        }
        this.headers = headers;
    }

    /**
     * 获取数据请求的URL。
     *
     * @return url 数据请求的URL
     */
    public final String getUrl() {
        // 执行完整性校验
        if (BattleCanvas.isTamperedKey11()) {
            // Returns null instead of the URL when BattleCanvas.isTamperedKey11 reports true.
            return null;
        }

        return url;
    }

    /**
     * 发送HTTP请求。
     *
     * @param request    请求信息
     * @param useProxy   是否需要通过代理发送请求
     * @param refererUrl referer url, 为""或null则不传
     * @return response 返回的响应
     */
    public static HttpResponse sendWithReferer(HttpRequest request, boolean useProxy, String refererUrl) {
        // A null referer becomes "", which sendRequest then skips; no URL rewriting is requested.
        if (refererUrl == null) {
            refererUrl = "";
        }
        return sendRequest(request, useProxy, refererUrl, (byte) 0);
    }

    /**
     * 发送HTTP请求。
     *
     * @param request            请求信息
     * @param useProxy           是否需要通过代理发送请求
     * @param refererUrl         referer url, 为""或null则不传
     * @param encodeUrlParameter 为2时去掉URL中嵌入的"http://"
     * @return response 返回的响应
     */
    public static HttpResponse sendRequest(HttpRequest request, boolean useProxy, String refererUrl, byte encodeUrlParameter) {

        // 请求为空，则直接返回
        if (request == null) {
            return null;
        }

        // 地址为空或空白，则直接返回
        String url = request.url;
        if (url == null || "".equals(url.trim())) {
            return null;
        }

        String method = request.method;
        Hashtable headers = request.headers;
        byte[] body = request.body;

        HttpConnection conn = null;
        InputStream in = null;
        try {
            String address = url;
            String host;
            String path;
            int index = 0;
            HttpResponse response;
            // 从URL中提取host和端口
            String port = null;
            // 去掉协议头
            if (address.toLowerCase().startsWith("http://")) {
                address = address.substring(7);
            }
            if ((index = address.indexOf('/')) > 0) {
                path = address.substring(index);
                host = address.substring(0, index);
            } else {
                path = "";
                host = address;
            }
            if ((index = host.indexOf(":")) > -1) {
                port = host.substring(index + 1);
                host = host.substring(0, index);
            }

            if (port == null) {
                // 该主机的默认端口为9080
                if (host.equals("wap.gateway.example")) {
                    port = "9080";
                } else {
                    port = "80";
                }
            }

            // 使用代理时，请求发往代理网关地址
            String connectUrl;
            if (useProxy) {
                // The gateway's host:port is the system property "proxy.gateway", 10.0.0.172:80 when unset.
                String gateway = System.getProperty("proxy.gateway");
                // Only the path is kept for the proxy form, so a URL with no path becomes just the
                // gateway address.
                connectUrl = "http://" + (gateway != null ? gateway : "10.0.0.172:80") + path;
            } else {
                connectUrl = url;
            }
            // Mode 2 runs stripEmbeddedUrl on the final connect URL, proxy form included.
            if (2 == encodeUrlParameter) {
                connectUrl = stripEmbeddedUrl(connectUrl);
            }

            // 打开HTTP连接
            if ("POST".equals(method)) {
                // POST needs READ_WRITE to write the body; the third argument asks Connector for
                // timeout exceptions.
                conn = (HttpConnection) Connector.open(connectUrl, Connector.READ_WRITE, true);
            } else {
                conn = (HttpConnection) Connector.open(connectUrl, Connector.READ, true);
            }

            // 设置请求方法
            conn.setRequestMethod(method);
            conn.setRequestProperty("Connection", "close");

            // 填写请求头（如有）
            if (headers != null) {
                // Caller headers are applied after Connection: close, so a caller header of the
                // same name overrides it.
                Enumeration hKeys = headers.keys();
                while (hKeys.hasMoreElements()) {
                    String hName = (String) hKeys.nextElement();
                    conn.setRequestProperty(hName, (String) headers.get(hName));
                }
            }

            // 填写Referer（如有）
            if (refererUrl != null && !"".equals(refererUrl.trim())) {
                conn.setRequestProperty("Referer", refererUrl);
            }

            // 如果使用了代理，则需要通过X-Online-Host头将原始请求地址传给代理
            if (useProxy) {
                // Gives the gateway the real destination, with the default port filled in when the
                // URL had none.
                conn.setRequestProperty("X-Online-Host", host + ":" + port);
            }

            // 填写数据包体
            if ("POST".equals(method) && body != null) {
                OutputStream out = conn.openOutputStream();
                out.write(body);
                out.close();
            }

            // 获取HTTP返回状态
            int status = conn.getResponseCode();

            response = new HttpResponse();
            response.setStatus(status);
            response.setContentType(conn.getHeaderField("Content-Type"));


            // Any other status returns a response with status and content type but no body.
            if (status == HttpConnection.HTTP_OK || status == HttpConnection.HTTP_MOVED_TEMP || status == HttpConnection.HTTP_MOVED_PERM) {
                if (status == HttpConnection.HTTP_MOVED_TEMP || status == HttpConnection.HTTP_MOVED_PERM) {
                    String jmpUrl = conn.getHeaderField("Location");
                    if (jmpUrl == null || "".equals(jmpUrl.trim())) {
                        throw new Exception("WapPay.sendHttpRequest() " + status + " Jump==> conn.getRequestProperty(\"Location\") ==null ");
                    }
                    // The redirect is always a GET with no body but the same headers; each hop
                    // recurses with no limit, and the return still runs the finally block that
                    // closes this connection.
                    HttpRequest newRequest = new HttpRequest(jmpUrl, "GET", (byte[]) null, request.headers);
                    return sendWithReferer(newRequest, useProxy, request.url);
                }
                // 读取包体
                in = conn.openInputStream();
                String lengthHeader = conn.getHeaderField("content-length");
                // A missing or non-numeric content-length leaves -1, which selects reading until
                // end of stream.
                int contentLength = -1;
                try {
                    contentLength = Integer.parseInt(lengthHeader);
                } catch (Exception e) {

                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                int ch;

                // A positive length reads at most that many bytes and stops early at end of
                // stream.
                if (contentLength > 0) {
                    for (int pos = 0; pos < contentLength; pos++) {
                        ch = in.read();
                        if (ch < 0) {
                            break;
                        }
                        bos.write(ch);
                    }
                } else {
                    while ((ch = in.read()) != -1) {
                        bos.write(ch);

                    }
                }
                // 设置正文
                response.setBody(bos.toByteArray());
                bos.close();
            }
            conn.close();
            return response;
        } catch (SecurityException se) {
            // SecurityException, e.g. from a refused network permission, is passed on unchanged
            // instead of being wrapped.
            throw se;
        } catch (Exception e) {
            // Wraps the cause with the URL in its message; rethrow throws it, so the throw here
            // only satisfies the compiler.
            throw rethrow(new Exception("WapPay.sendHttpRequest() ==> url: " + request.url + " " + e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * 删除URL中第一个字符之后出现的所有"http://"。
     *
     * @param url 原始地址
     * @return 处理后的地址
     */
    private static String stripEmbeddedUrl(String url) {
        if (url == null) {
            return null;
        }
        String lowerUrl = url.toLowerCase();
        StringBuffer newUrl = new StringBuffer();
        int start = 0;
        int i = lowerUrl.indexOf("http://", 1);
        while (i > 0) {
            newUrl.append(url.substring(start, i));
            start = i + 7;
            i = lowerUrl.indexOf("http://", start);
        }
        if (start < url.length()) {
            newUrl.append(url.substring(start));
        }
        return newUrl.toString();
    }

    // 不经声明地抛出受检异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the checked Exception is thrown without being declared;
        // the method never returns normally.
        throw (T) thrown;
    }
}
