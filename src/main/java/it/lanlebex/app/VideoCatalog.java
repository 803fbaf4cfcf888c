/*
 * Fetches one page of a remote video feed and returns it as JSON holding items, the next offset
 * and a more-pages flag. load first gets the collection's page HTML, reusing a copy kept in the
 * static pages and times maps for up to five minutes. It then pulls a nonce and feed attributes
 * out of that HTML, posts them as a form to the site's AJAX endpoint, and scans the returned HTML
 * block for video ids and titles. request performs both HTTP calls, attribute reads quoted
 * attributes, and field builds the URL-encoded form body.
 */
package it.lanlebex.app;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoCatalog {
    /**
     * Comes from the canale.site system property when set; every request URL and referer is built
     * on it.
     */
    private static final String SITE = System.getProperty("canale.site", "https://www.canale-locale.example");
    /**
     * Keyed by the collection string as passed, and written together with times in load.
     */
    private static final Map<String, String> pages = new HashMap<>();
    private static final Map<String, Long> times = new HashMap<>();

    /**
     * Sends a GET when form is null, otherwise a POST with form as its body. Redirects are not
     * followed, so a 3xx status fails the 200 check like any other non-200 status.
     */
    private static String request(String url, String form, int maxBytes, String referer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json,text/html");
            if (referer != null) connection.setRequestProperty("Referer", referer);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] body = form.getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            if (connection.getResponseCode() != 200) throw new IOException("Feed unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each chunk is written: with maxBytes 2,000,000, holding
                    // 1,995,000 bytes and then reading 8,192 more throws.
                    if (output.size() + count > maxBytes) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
            }
            return output.toString("UTF-8");
        } finally {
            // Runs on success and on every exception thrown above.
            connection.disconnect();
        }
    }

    private static String attribute(String html, String name) throws Exception {
        // Matches only double-quoted values, takes the first match, and needs a word boundary
        // before the name; the value is then entity-decoded, so &amp; becomes &.
        Matcher matcher = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(html);
        if (!matcher.find()) throw new IOException("Missing feed metadata");
        return Html.fromHtml(matcher.group(1), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    private static void field(StringBuilder form, String name, String value) throws Exception {
        // The first pair gets no separator because form is still empty.
        if (form.length() > 0) form.append('&');
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    static JSONObject load(String collection, int offset) throws Exception {
        // Only "breaking" selects the breaking-news page; any other value, including null, uses
        // the on-demand page.
        String path = "breaking".equals(collection) ? "/breaking-news/" : "/on-demand/";
        String html = pages.get(collection);
        // Page HTML is cached per collection for five minutes.
        if (html == null || System.currentTimeMillis() - times.getOrDefault(collection, 0L) > 300000) {
            html = request(SITE + path, null, 2_000_000, null);
            pages.put(collection, html);
            times.put(collection, System.currentTimeMillis());
        }
        // The options object must end with "};" on the same line, since [^\n]*? cannot cross a
        // newline; getString then throws if it has no nonce.
        Matcher options = Pattern.compile("var\\s+sbyOptions\\s*=\\s*(\\{[^\\n]*?\\});").matcher(html);
        if (!options.find()) throw new IOException("Missing public feed configuration");
        String nonce = new JSONObject(options.group(1)).getString("nonce");
        StringBuilder form = new StringBuilder();
        field(form, "action", "sby_load_more_clicked");
        field(form, "offset", String.valueOf(offset));
        field(form, "feed_id", attribute(html, "data-feedid"));
        field(form, "atts", attribute(html, "data-shortcode-atts"));
        field(form, "location", "content");
        field(form, "post_id", attribute(html, "data-postid"));
        field(form, "current_resolution", "150");
        field(form, "nonce", nonce);
        JSONObject response = new JSONObject(request(SITE + "/wp-admin/admin-ajax.php", form.toString(), 4_000_000, SITE + path));
        String block = response.getString("html");
        JSONArray items = new JSONArray();
        Set<String> ids = new HashSet<>();
        // Only the opening tag of a div with an 11-character id of letters, digits, '_' or '-'
        // counts, so the title must sit in that same tag.
        Matcher matcher = Pattern.compile("<div\\b[^>]*\\bdata-video-id\\s*=\\s*\"([A-Za-z0-9_-]{11})\"[^>]*>").matcher(block);
        while (matcher.find()) {
            String identifier = matcher.group(1);
            // A repeated id is skipped, keeping its first title and position.
            if (!ids.add(identifier)) continue;
            String video = matcher.group();
            String title;
            try { title = attribute(video, "data-video-title").trim(); } catch (Exception ignored) { title = "Filmato Canale Locale"; }
            if (title.length() > 500) title = title.substring(0, 500);
            items.put(new JSONObject().put("id", identifier).put("title", title)
                    .put("image", "https://i.ytimg.com/vi/" + identifier + "/hqdefault.jpg"));
        }
        JSONObject status = response.optJSONObject("feedStatus");
        // An empty page ends paging even when shouldPaginate is true.
        boolean hasMore = status != null && status.optBoolean("shouldPaginate", false) && items.length() > 0;
        // nextOffset counts distinct items only: offset 20 with 9 unique ids gives 29.
        return new JSONObject().put("collection", collection).put("offset", offset)
                .put("nextOffset", offset + items.length()).put("items", items).put("hasMore", hasMore);
    }

    private VideoCatalog() {}
}
