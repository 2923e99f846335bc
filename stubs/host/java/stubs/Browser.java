package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's engine, which Robolectric leaves out: fetches the page that a
 * WebView was asked to load, submits its form with the fields a user types (and its hidden
 * ones), and hands a redirect to the WebView's client, as the engine does before following it.
 */
public final class Browser {
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"");

    private Browser() {
    }

    /**
     * Submits the form of the page the WebView shows. Returns the answered page, or null when
     * the answer was a redirect, which the WebView's client got.
     */
    public static String submit(WebView view, Map<String, String> fields) throws IOException {
        ShadowWebView web = shadowOf(view);
        URL page = new URL(web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        Matcher form = FORM.matcher(read(open(page, headers)));
        if (!form.find())
            throw new IOException("no form on " + page);
        Map<String, String> values = new LinkedHashMap<>();
        Matcher hidden = HIDDEN.matcher(form.group(2));
        while (hidden.find())
            values.put(unescape(hidden.group(1)), unescape(hidden.group(2)));
        values.putAll(fields);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value.getValue(), StandardCharsets.UTF_8));

        HttpURLConnection post = open(new URL(page, unescape(form.group(1))), headers);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() / 100 == 3) {
            web.getWebViewClient().shouldOverrideUrlLoading(view, new URL(page, post.getHeaderField("Location")).toString());
            return null;
        }
        String answer = read(post);
        view.loadDataWithBaseURL(page.toString(), answer, "text/html", "utf-8", null);
        return answer;
    }

    private static HttpURLConnection open(URL url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        if (headers != null)
            headers.forEach(connection::setRequestProperty);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
    }
}
