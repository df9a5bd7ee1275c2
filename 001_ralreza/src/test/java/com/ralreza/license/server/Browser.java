/*
 * A test-side user agent for the license server's web pages. One HttpClient with a cookie manager
 * keeps the session across every call and follows redirects. Each answer leaves its final path in
 * url and its body in page. form reads a form's action and hidden inputs from page into fields,
 * set adds or overwrites entries, and submit or upload posts them. Calls must therefore go in the
 * order get or xhr, then form, then set, then submit, each working on the page of the previous
 * answer.
 */
package com.ralreza.license.server;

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
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A user's browser on the test server: it keeps the session cookie, follows redirects and fills in
 * forms; xhr requests are the ones that the pages' scripts make.
 */
public final class Browser {
    /**
     * Matches only hidden inputs whose attributes appear in exactly this order; group 1 is the
     * value, group 2 the name.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input value=\"([^\"]*)\" name=\"([^\"]+)\" type=\"hidden\"");
    /**
     * The cookie manager lives as long as this Browser, so the session cookie set by one answer
     * goes out with every later request.
     */
    private final HttpClient _client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final String _address;
    /**
     * Path of the last answer after any redirects, without the host.
     */
    public String url;
    public String page;
    /**
     * Form target relative to the server address, taken by form and used by submit and upload.
     */
    public String action;
    /**
     * Insertion-ordered, so the posted body lists hidden fields first, in page order, and then the
     * fields added by set.
     */
    public final Map<String, String> fields = new LinkedHashMap<>();

    public Browser(String address) {
        _address = address;
    }

    public String get(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(_address + path)), false);
    }

    public String xhr(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(_address + path)), true);
    }

    /**
     * Takes the action and hidden fields of the form whose id starts with formId on the last page.
     */
    public Browser form(String formId) {
        // formId goes into the pattern unquoted and is followed by [^"]*, so it matches as a
        // prefix; action must come before id in the tag, and the reluctant group stops at the
        // first closing form tag.
        Matcher matcher = Pattern.compile("<form[^>]*action=\"([^\"]+)\"[^>]*id=\"" + formId + "[^\"]*\">(.*?)</form>", Pattern.DOTALL).matcher(page);
        if (!matcher.find()) {
            throw new AssertionError("No form " + formId + " in " + page);
        }
        // Attribute values are HTML-escaped in the page, for example &amp; in a query string, and
        // must be posted unescaped.
        action = StringEscapeUtils.unescapeHtml(matcher.group(1));
        // Fields of a previously read form would otherwise be posted to this form's action.
        fields.clear();
        Matcher hidden = HIDDEN.matcher(matcher.group(2));
        while (hidden.find()) {
            fields.put(hidden.group(2), StringEscapeUtils.unescapeHtml(hidden.group(1)));
        }
        return this;
    }

    /**
     * Sets the form field of the name, or of the name with the suffix that a partial render gives
     * it, such as ipAddresses_1a2b.
     */
    public Browser set(String name, String value) {
        // The exact name is searched for anywhere on the page, not only inside the form; when it
        // is absent, field looks up the suffixed name, and the value is stored under that name.
        fields.put(page.contains("name=\"" + name + "\"") ? name : field(name), value);
        return this;
    }

    private String field(String name) {
        // For name ipAddresses and a page holding name="ipAddresses_1a2b", group 1 is
        // ipAddresses_1a2b; the first match on the page wins.
        Matcher matcher = Pattern.compile("name=\"(" + name + "(_[0-9a-f]+)?)\"").matcher(page);
        if (!matcher.find()) {
            throw new AssertionError("No field " + name + " in " + page);
        }
        return matcher.group(1);
    }

    public String submit(boolean xhr) throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        // URLEncoder gives the application/x-www-form-urlencoded form, so a space becomes + and &
        // inside a value becomes %26.
        fields.forEach((name, value) -> body.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return send(HttpRequest.newBuilder(URI.create(_address + action)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())), xhr);
    }

    public String upload(String fieldName, byte[] content) throws IOException, InterruptedException {
        // A random boundary so that it does not occur inside the field values or the uploaded
        // content.
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        // One part per collected field, sent before the file part.
        fields.forEach((name, value) -> head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        // The file part always carries the file name license.xml and the type text/xml, whatever
        // the content is.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"license.xml\"\r\nContent-Type: text/xml\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The body is built as bytes so that the uploaded content is sent unchanged rather than
        // passing through a String.
        byte[] body = new byte[start.length + content.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(content, 0, body, start.length, content.length);
        System.arraycopy(end, 0, body, start.length + content.length, end.length);
        // Uploads always go as a normal request, so the answer is kept as a full page.
        return send(HttpRequest.newBuilder(URI.create(_address + action)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)), false);
    }

    private String send(HttpRequest.Builder request, boolean xhr) throws IOException, InterruptedException {
        if (xhr) {
            // Marks the request the way a page script does, so the server answers with a partial
            // page.
            request.header("X-Requested-With", "XMLHttpRequest");
        }
        HttpResponse<String> response = _client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // response.uri() is the URI after redirects, so url names the page actually shown.
        url = response.uri().getPath();
        // The partial page of an xhr answer, as the script puts it into the page.
        page = xhr ? response.body().replace("\\\"", "\"").replace('\'', '"').replace("<\\/", "</") : response.body();
        return page;
    }
}
