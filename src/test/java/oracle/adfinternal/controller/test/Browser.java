package oracle.adfinternal.controller.test;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser window for the tests: it keeps the session cookie, GETs pages and posts their
 * forms with a button, as a user's browser does. Redirects are followed unless the
 * browser is made with followRedirects false.
 */
public class Browser
{
  public Browser()
  {
    this(true);
  }

  public Browser(boolean followRedirects)
  {
    this(new CookieManager(), followRedirects);
  }

  /**
   * newWindow passes the same CookieManager, so both windows send the same session cookie.
   */
  private Browser(CookieManager cookies, boolean followRedirects)
  {
    mCookies = cookies;
    mClient = HttpClient.newBuilder().cookieHandler(cookies)
      .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER)
      .build();
  }

  /**
   * @return a second window of the same browser: same session, own pages
   */
  public Browser newWindow()
  {
    // A new window always follows redirects, whatever this one was made with.
    return new Browser(mCookies, true);
  }

  public Browser get(String path)
  {
    return send(HttpRequest.newBuilder(uri(path)).GET());
  }

  /**
   * Posts form "f" of the current page, submitted with the given button.
   */
  public Browser click(String button)
  {
    return click(button, new LinkedHashMap<String, String>());
  }

  /**
   * Posts form "f" of the current page with the given field values, submitted with the
   * given button.
   */
  public Browser click(String button, Map<String, String> values)
  {
    // A page must have been loaded first. Only the first form with id "f" is posted.
    Matcher form = FORM.matcher(mPage);
    if (!form.find())
      throw new AssertionError("No form on the page:\n" + mPage);
    Map<String, String> fields = new LinkedHashMap<String, String>();
    Matcher input = INPUT.matcher(form.group(2));
    while (input.find())
    {
      String tag = input.group();
      String name = attribute(tag, "name");
      String type = attribute(tag, "type");
      // Submit inputs are left out so that only the clicked button is sent, as a browser does. An
      // input without a value attribute is posted as "".
      if (name != null && !"submit".equals(type))
        fields.put(name, unescape(attribute(tag, "value")));
    }
    // Field ids in form f have the client id "f:<id>". A given value replaces a hidden one of the
    // same name and keeps its position.
    for (Map.Entry<String, String> value: values.entrySet())
      fields.put("f:" + value.getKey(), value.getValue());
    // The pressed button is sent as a parameter named "f:<button>", with the button id as its
    // value.
    fields.put("f:" + button, button);

    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> field: fields.entrySet())
    {
      if (body.length() > 0)
        body.append('&');
      body.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
    }
    // The action attribute is HTML-escaped, e.g. "&amp;" in its query, so it is unescaped before
    // use. A relative action is resolved against the test server's base URL.
    return send(HttpRequest.newBuilder(uri(unescape(form.group(1))))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
  }

  /**
   * Posts the container's login form (j_security_check) shown by the current page.
   */
  public Browser login(String user, String password)
  {
    String body = "j_username=" + encode(user) + "&j_password=" + encode(password);
    // Resolved against the current URL, so the login page must be the current page.
    return send(HttpRequest.newBuilder(mResponse.uri().resolve("j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
  }

  public int getStatus()
  {
    return mResponse.statusCode();
  }

  public String getPage()
  {
    return mPage;
  }

  /**
   * @return the text of the page's h1 heading, or null
   */
  public String getTitle()
  {
    Matcher title = TITLE.matcher(mPage);
    return title.find() ? title.group(1) : null;
  }

  /**
   * @return the text of the element with the given id, e.g. an h:outputText
   */
  public String getText(String id)
  {
    // Matches the id with or without the "f:" prefix. Only text before the first '<' is taken, so
    // an element with nested markup gives its leading text only. The first match wins.
    Matcher text = Pattern.compile("id=\"(?:f:)?" + Pattern.quote(id) + "\"[^>]*>([^<]*)<").matcher(mPage);
    return text.find() ? unescape(text.group(1)) : null;
  }

  public String getHeader(String name)
  {
    return mResponse.headers().firstValue(name).orElse(null);
  }

  /**
   * @return the URL of the current page
   */
  public String getUrl()
  {
    return mResponse.uri().toString();
  }

  private Browser send(HttpRequest.Builder request)
  {
    try
    {
      // If sending fails, mResponse and mPage keep the previous page.
      mResponse = mClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
    catch (IOException | InterruptedException e)
    {
      throw new IllegalStateException(e);
    }
    mPage = mResponse.body();
    return this;
  }

  private static URI uri(String path)
  {
    // Paths starting with "http" are used as they are. Others are appended to the base URL, which
    // starts the server on first use.
    return URI.create(path.startsWith("http") ? path : TestServer.getBaseUrl() + path);
  }

  private static String attribute(String tag, String name)
  {
    // Only double-quoted attributes preceded by a space are found.
    Matcher value = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
    return value.find() ? value.group(1) : null;
  }

  private static String unescape(String text)
  {
    return (text == null) ? "" : text.replace("&amp;", "&").replace("&lt;", "<")
      .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
  }

  private static String encode(String text)
  {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  private static final Pattern FORM =
    Pattern.compile("<form id=\"f\"[^>]*action=\"([^\"]*)\"(.*?)</form>", Pattern.DOTALL);
  private static final Pattern INPUT = Pattern.compile("<input[^>]*>");
  private static final Pattern TITLE = Pattern.compile("<h1>(.*?)</h1>");

  private final CookieManager mCookies;
  private final HttpClient mClient;
  private HttpResponse<String> mResponse;
  private String mPage;
}
