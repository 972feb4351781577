/*
 * Searches the panel's catalogue and guide for one query and pushes the results into a
 * SearchFragment. The constructor lowercases the query once. run reads the encrypted profile and
 * fetches each needed JSON list through rows and open, then filters each list by name with
 * matching. It parses the guide with programmes, which borrows names and icons from the live list.
 * Any exception empties all four result lists, so a half-finished search shows nothing. The lists
 * reach the fragment's views only through a Handler on the main looper, whichever thread runs the
 * task.
 */
package app.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import com.nathnetwork.btv.encryption.Encrypt;
import com.nathnetwork.btv.util.Config;
import com.nathnetwork.btv.util.Methods;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;

import settings.Settings;
import settings.SettingsStore;

/**
 * The search itself: asks the panel for its live channels, movies and series and keeps those whose
 * name holds the query, reads the XMLTV guide for programmes whose title holds it, and hands the
 * results to the fragment on its UI thread.
 */
public class SearchTask implements Runnable {
    private final SearchFragment fragment;
    /**
     * Which searches run: isTv keeps matching live channels, isVodSeries fetches movies and
     * series, and isEpg reads the guide.
     */
    private final boolean isTv, isVodSeries, isEpg;
    private final String search;

    public SearchTask(SearchFragment fragment, boolean isTv, String search, boolean isVodSeries, boolean isEpg) {
        this.fragment = fragment;
        this.isTv = isTv;
        // Locale.ROOT keeps case folding the same under every device locale, and lowercasing once
        // here means matches only has to fold the other side.
        this.search = search.toLowerCase(Locale.ROOT);
        this.isVodSeries = isVodSeries;
        this.isEpg = isEpg;
    }

    @Override
    public void run() {
        // Each kind starts empty, so a flag that is off leaves its list empty and its category row
        // absent.
        ArrayList<HashMap<String, String>> live = new ArrayList<>(), vod = new ArrayList<>(),
                series = new ArrayList<>(), epg = new ArrayList<>();
        try {
            SettingsStore store = (SettingsStore) Settings.getInstance();
            // The profile strings are stored encrypted; Encrypt.decrypt gives an empty string for
            // a missing or unreadable one.
            String server = Encrypt.decrypt(store.getString("ORT_PROFILE_SERVER", ""));
            // Both values are URL-encoded as UTF-8, so "demo user" becomes "demo+user" and
            // "p@ss/1" becomes "p%40ss%2F1", and spaces or slashes cannot break the query string.
            String login = "?username=" + URLEncoder.encode(Encrypt.decrypt(store.getString("ORT_PROFILE_USERNAME", "")), "UTF-8")
                    + "&password=" + URLEncoder.encode(Encrypt.decrypt(store.getString("ORT_PROFILE_PASSWORD", "")), "UTF-8");
            // Every request appends its action name, such as "get_vod_streams", to this shared
            // prefix.
            String api = server + "/player_api.php" + login + "&action=";
            // The live list is fetched once and serves both searches: it is filtered into live
            // when isTv is set, and programmes uses it whole to name guide channels. With neither
            // flag set it is just the empty live list and is never read.
            ArrayList<HashMap<String, String>> channels = isTv || isEpg ? rows(api + "get_live_streams") : live;
            if (isTv) {
                live = matching(channels);
            }
            // Two requests; a failure in either discards everything, including live matches
            // already found.
            if (isVodSeries) {
                vod = matching(rows(api + "get_vod_streams"));
                series = matching(rows(api + "get_series"));
            }
            if (isEpg) {
                // A true ORT_isXmlEpg setting reads the downloaded file from the app's data
                // folder; otherwise the panel's xmltv.php is fetched with the same login.
                // Try-with-resources closes the stream either way.
                try (InputStream guide = Methods.usesXmlEpg()
                        ? new FileInputStream("/data/data/" + Config.BUNDLE_ID + "/epg.xml")
                        : open(server + "/xmltv.php" + login)) {
                    epg = programmes(guide, channels);
                }
            }
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "Search failed", e);
            // Clearing rather than keeping partial lists makes a failed search look like one with
            // no matches; the code below still runs, so the fragment receives empty lists and an
            // empty category list.
            live.clear();
            vod.clear();
            series.clear();
            epg.clear();
        }
        // Built after the catch so it reflects cleared lists: only kinds with at least one match
        // get a row, always in the order Live TV, Movies, Series.
        ArrayList<HashMap<String, String>> categories = new ArrayList<>();
        addCategory(categories, live, "0000001", "Live TV");
        addCategory(categories, vod, "0000004", "Movies");
        addCategory(categories, series, "0000005", "Series");
        // The lambda needs effectively final variables, and live, vod, series and epg were
        // reassigned above.
        final ArrayList<HashMap<String, String>> liveRows = live, vodRows = vod, seriesRows = series, epgRows = epg;
        // The fragment's lists and views are touched only on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            refill(fragment.liveTvResults, liveRows);
            refill(fragment.vodResults, vodRows);
            refill(fragment.seriesResults, seriesRows);
            refill(fragment.epgResults, epgRows);
            fragment.categoryList = categories;
            // Fresh adapters each time replace whatever the previous search left on screen.
            fragment.searchRecycler.setAdapter(fragment.new CategoryAdapter(fragment.categoryList));
            fragment.listView.setAdapter(fragment.new EpgSearchAdapter(fragment.listView.getContext(), fragment.epgResults));
            fragment.searchHolder.setVisibility(View.GONE);
            fragment.showResults();
        });
    }

    /**
     * Clears, then adds, so the fragment keeps the same list objects and no rows from an earlier
     * search remain.
     */
    private static void refill(ArrayList<HashMap<String, String>> list, ArrayList<HashMap<String, String>> rows) {
        list.clear();
        list.addAll(rows);
    }

    /**
     * An empty kind adds nothing; the id and name become the entry that CategoryAdapter receives
     * for the row.
     */
    private static void addCategory(ArrayList<HashMap<String, String>> categories, ArrayList<HashMap<String, String>> rows, String id, String name) {
        if (!rows.isEmpty()) {
            HashMap<String, String> category = new HashMap<>();
            category.put("category_id", id);
            category.put("category_name", name);
            categories.add(category);
        }
    }

    /**
     * Null text never matches. Otherwise this is a case-insensitive substring test: the query
     * "RUN" is held as "run" and matches "Mountain Run" once that is folded to "mountain run".
     */
    private boolean matches(String text) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * Keeps the same row maps, in panel order, whose "name" holds the query; a row without a name
     * is dropped.
     */
    private ArrayList<HashMap<String, String>> matching(ArrayList<HashMap<String, String>> rows) {
        ArrayList<HashMap<String, String>> found = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            if (matches(row.get("name"))) {
                found.add(row);
            }
        }
        return found;
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; any status but 200 throws, and run turns that into
        // empty results.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("The panel answered " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    // Each object of the panel's JSON array becomes a row of its fields.
    private static ArrayList<HashMap<String, String>> rows(String url) throws Exception {
        String body;
        // The \A delimiter makes the whole stream one token, and an empty body becomes "", on
        // which JSONArray then throws. Closing the Scanner also closes the connection's stream.
        try (Scanner scanner = new Scanner(open(url), "UTF-8").useDelimiter("\\A")) {
            body = scanner.hasNext() ? scanner.next() : "";
        }
        // A body that is not a JSON array, such as an error object, throws here.
        JSONArray array = new JSONArray(body);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            HashMap<String, String> row = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every value into text, so a numeric stream_id of 201 is stored
                // as "201".
                row.put(key, object.optString(key));
            }
            rows.add(row);
        }
        return rows;
    }

    // The guide's programmes whose title holds the query, named after their live channel.
    private ArrayList<HashMap<String, String>> programmes(InputStream guide, ArrayList<HashMap<String, String>> channels) throws Exception {
        // Made per call, since SimpleDateFormat instances are not safe to share between threads.
        // The pattern reads 14 digits, a space and an offset such as +0000.
        SimpleDateFormat xmltvTime = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        // Maps a guide channel id to its display-name and icon src, the fallbacks when no panel
        // channel carries that id.
        HashMap<String, String> names = new HashMap<>(), icons = new HashMap<>();
        ArrayList<HashMap<String, String>> found = new ArrayList<>();
        // Non-null only between a programme's start and end tags; this decides whether title,
        // desc, display-name and icon tags belong to a programme or a channel.
        HashMap<String, String> programme = null;
        String channel = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(guide, null);
        // One pass over the document, so channel data is only known for channels listed before the
        // programmes that use them.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("channel")) {
                    channel = parser.getAttributeValue(null, "id");
                } else if (tag.equals("display-name") && programme == null) {
                    names.put(channel, parser.nextText());
                } else if (tag.equals("icon") && programme == null) {
                    icons.put(channel, parser.getAttributeValue(null, "src"));
                } else if (tag.equals("programme")) {
                    programme = new HashMap<>();
                    programme.put("channel", parser.getAttributeValue(null, "channel"));
                    // Only the local clock time is kept. A start whose digits end in 180000 with
                    // offset +0000 shows as "19:00" when the default zone is GMT+01:00, and
                    // because the date is dropped a programme past midnight reads "23:00 - 00:30".
                    // A missing or malformed time throws and ends the whole search.
                    programme.put("pr_time", clock.format(xmltvTime.parse(parser.getAttributeValue(null, "start")))
                            + " - " + clock.format(xmltvTime.parse(parser.getAttributeValue(null, "stop"))));
                    // Defaults to empty, so a programme without desc still yields an empty
                    // description field.
                    programme.put("description", "");
                } else if (tag.equals("title") && programme != null) {
                    programme.put("title", parser.nextText());
                } else if (tag.equals("desc") && programme != null) {
                    programme.put("description", parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                // Only matching programmes are kept; the channel id is removed so the row holds
                // just title, time, description, name and icon.
                if (matches(programme.get("title"))) {
                    String id = programme.remove("channel");
                    HashMap<String, String> stream = new HashMap<>();
                    // The first panel channel whose epg_channel_id equals the guide id wins; with
                    // none, stream stays an empty map and both lookups below give null.
                    for (HashMap<String, String> row : channels) {
                        if (id.equals(row.get("epg_channel_id"))) {
                            stream = row;
                            break;
                        }
                    }
                    String name = stream.get("name"), icon = stream.get("stream_icon");
                    // Name order: the panel channel's name, then the guide's display-name, then
                    // empty.
                    programme.put("name", name != null ? name : names.containsKey(id) ? names.get(id) : "");
                    // An empty panel icon counts as missing, so the guide's icon is used instead.
                    programme.put("stream_icon", icon != null && !icon.isEmpty() ? icon : icons.containsKey(id) ? icons.get(id) : "");
                    found.add(programme);
                }
                // Reset after every programme, matched or not, so later channel tags count as
                // channel data again.
                programme = null;
            }
        }
        return found;
    }
}
