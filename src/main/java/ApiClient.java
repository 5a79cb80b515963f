/*
 * Posts form parameters to a URL taken from the same table and returns either the reply text or a
 * comma-separated string whose first field is a negative error code. request builds the body,
 * sends it through HttpRequest and decodes the bytes. While useValidation is set it reads the
 * reply's leading code with parseCode, which relies on getField and split. A reply with no numeric
 * first field gets one recursive retry, guarded by the static retried flag.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 包裝 HttpRequest 封包請求網路資料 */
public final class ApiClient {
  private static boolean useValidation = true;
  private static boolean retried = false;

  /** 開始傳送POST到網頁 */
  public static String request(Hashtable params, boolean useProxy){
    if (params == null) {
      return "-101,Params is null";
    }
    try {
    /* Proceed POST parameters */
      String apiUrl = "";
      String postParams = "";
      // Every entry except api.url becomes key=value followed by an ampersand, appended exactly as
      // given. Hashtable enumeration order decides parameter order. A non-String entry makes the
      // cast throw, which the outer catch turns into -106.
      for (Enumeration keys = params.keys(); keys.hasMoreElements();){
            String currentKey = (String) keys.nextElement();
            String currentValue = (String)params.get(currentKey);
			if( currentKey.equals("api.url") ){
				apiUrl = currentValue;
			}else{
				postParams = postParams + currentKey + "=" + currentValue + "&";
			}
      }

    /* [api.url] must be supplied */
      if ((apiUrl == null) || (apiUrl.equals(""))) {
        return "-105,No [api.url] in the Hashtable";
      }

    /* Remove trailing ampersand */
      if (!postParams.equals("")) {
        // Example: entries a=1 and b=2 give "a=1&b=2&", trimmed here to "a=1&b=2" (b may come
        // first).
        postParams = postParams.substring(0, postParams.length() - 1);
      }

      byte[] byteRet = null;
    /* Setup headers */
      Hashtable headers = new Hashtable();
      headers.put("Content-Type", "application/x-www-form-urlencoded");

    /* Post request */
      HttpRequest httpRequest = new HttpRequest(apiUrl, "POST", postParams, headers);
      HttpResponse response = null;
      try {
        // Sent with an empty referer; a null response or any status other than 200 becomes, for
        // example, "-100,ResponseCode=404".
        response = HttpRequest.sendWithReferer(httpRequest, useProxy, "");
        if ((response == null) || (response.getResponseCode() != 200)) {
          return "-100,ResponseCode=" + (response == null ? "null" : "" + response.getResponseCode());
        }
	/* Get returned data */
        byteRet = response.getData();

      }
      catch (SecurityException e) {
	/* [SecurityException] - user canceled */
        return "-901,user canceled";
      }
      catch (Exception e) {
        e.printStackTrace();
        return "-106,Exception:" + e.toString();
      }

      if (byteRet == null) {
        return "-100,byteRet==null";
      }

      String ret = null;

      try {
	/* Convert returned byte[] to UTF-8 string */
        ret = new String(byteRet, "UTF-8");
      }
      catch (Exception e) {
        ret = new String(byteRet);
      }

      if (useValidation) {
	/* Check the status code at the start of the response */
        if (-110 == parseCode(ret)) {
	/* Retry once... */
          if (!retried) {
            // retried is static, so one retry is shared across calls. It is reset once the
            // retry returns, whatever its outcome, so the next request may retry again.
            retried = true;
            ret = request(params, useProxy);
            retried = false;
            return ret;
          }

          // Reached only in the inner, retried call when it also got -110: the flag is cleared and
          // the body is returned wrapped as -107.
          retried = false;
          return "-107,Get The Wrong Data:" + ret;
        }

        retried = false;
        return ret;
      }

      return ret;
    }
    catch (Exception e) {
      e.printStackTrace();
      return "-106,Excepion:" + e.toString();
    }
  }

  /** 利用符號當成分隔點，將String裡面的資料分割成String的陣列 */
  public static String[] split(String text, String delimiter)
  {
    if ((text == null) || (text.trim().length() == 0)) {
      return null;
    }
    if ((text.equals("")) || (delimiter.equals(""))) {
      return null;
    }
    try
    {
      Vector fields = new Vector();
      int j = 0;
      int k = 0;
      if ((j = text.indexOf(delimiter)) == -1) {
        return new String[]{ text };
      }
      // Each pass copies the piece before the next delimiter, and the tail is added after the
      // loop, so empty pieces are kept: "a,,b" gives {"a","","b"} and "a," gives {"a",""}.
      while ((j < text.length()) && (j != -1))
      {
        fields.addElement(text.substring(k, j));
        k = j + delimiter.length();
        j = text.indexOf(delimiter, j + delimiter.length());
      }
      fields.addElement(text.substring(k));
      String[] result = new String[fields.size()];
      fields.copyInto(result);
      return result;
    }
    catch (Exception e) {
      return null;
    }
  }

  /** 利用逗號當成分隔點取到想要的資料 */
  public static String getField(String text, int index)
  {
    // The index is 1-based: "0,ok" with index 1 gives "0", with index 3 gives null, and text with
    // no comma gives null.
    if (index <= 0) {
      return null;
    }
    if (text.indexOf(",") < 0) {
      return null;
    }
    String[] fields;
    if ((fields = split(text, ",")) == null) {
      return null;
    }
    if (index > fields.length) {
      return null;
    }
    return fields[(index - 1)];
  }

  /** 取得回傳字串開頭的狀態碼 */
  public static int parseCode(String reply)
  {
    try
    {
      if ((reply.equals("")) || (reply == null)) {
        return -110;
      }
      String firstField;
      // -110 covers every reply whose first comma-separated field is not an integer: "200,done"
      // gives 200, "abc,1" gives -110, and a reply with no comma, even "0", gives -110 because
      // getField returns null.
      if ((firstField = getField(reply, 1)) == null) {
        return -110;
      }
      try
      {
        return Integer.parseInt(firstField);
      }
      catch (Exception e) {
        return -110;
      } } catch (Exception e) {
    }
    return -110;
  }
}
