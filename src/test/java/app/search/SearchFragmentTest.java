/*
 * Robolectric tests of the search screen, run against a local HTTP panel that SearchScreen.connect
 * starts on the sample catalogue and points the settings at. Each test launches
 * ORPlayerMainActivity and types a query through SearchScreen.search. It then checks the rows,
 * guide rows, started intents, focus art and image requests that follow. setUp adds a /logos/
 * handler to the same server that records request paths, and tearDown stops the server and resets
 * Glide, so each test starts with a new server and a fresh Glide.
 */
package app.search;

import static app.search.SearchScreen.connect;
import static app.search.SearchScreen.encrypt;
import static app.search.SearchScreen.guideRows;
import static app.search.SearchScreen.launch;
import static app.search.SearchScreen.row;
import static app.search.SearchScreen.rows;
import static app.search.SearchScreen.search;
import static app.search.SearchScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nathnetwork.btv.ORPlayerMainActivity;
import com.nathnetwork.btv.util.Config;
import com.realm.sportbutton.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private HttpServer panel;
    private String server, login;
    private SharedPreferences prefs;
    /**
     * The server's handler thread adds while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> images = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        panel = connect();
        server = "http://127.0.0.1:" + panel.getAddress().getPort();
        // USER and PASS URL-encoded as stream URLs carry them: "demo user" gives "demo+user" and
        // "p@ss/1" gives "p%40ss%2F1".
        login = "/demo+user/p%40ss%2F1/";
        // The same preferences file the app reads through SettingsStore, so edits here take effect
        // at the next launch.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Config.BUNDLE_ID, 0);
        // The panel's images: each request is noted and answered with a small PNG.
        panel.createContext("/logos/", exchange -> {
            // The raw path keeps encodings such as %20, which the image test compares against.
            images.add(exchange.getRequestURI().getRawPath());
            byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/search.png"));
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        panel.stop(0);
        Glide.tearDown();
    }

    /**
     * With all three kinds shown, row 0 is Live TV, 1 Movies and 2 Series. row scrolls the row
     * into view first; the card itself must already be laid out, or no holder is found.
     */
    private static View card(SearchFragment fragment, int row, int card) {
        return row(fragment, row).vodRecycler.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.cardview_vod);
    }

    private static Intent open(SearchFragment fragment, int row, int card) {
        card(fragment, row, card).performClick();
        // Robolectric records started activities; this pops the one the click started, or null if
        // none.
        return shadowOf(fragment.requireActivity()).getNextStartedActivity();
    }

    private static int art(Drawable drawable) {
        // The resource id Robolectric noted when the drawable was loaded, so backgrounds and
        // placeholders compare with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String extras(Intent intent, String... keys) {
        // The regex strips everything through the last dot, leaving for example
        // "MovieInfoActivity"; an absent extra prints as "null".
        StringBuilder text = new StringBuilder(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        for (String key : keys) {
            text.append(" ").append(key).append("=").append(intent.getStringExtra(key));
        }
        return text.toString();
    }

    @Test
    public void startShowsTheSearchScreen() {
        SearchFragment fragment = launch();
        for (View view : new View[]{fragment.searchEditText, fragment.searchTvVodSeriesButton, fragment.searchEpgButton, fragment.cancelButton, fragment.searchButton}) {
            assertTrue(view.isShown());
        }
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        // A phone sizes posters from the height.
        assertEquals(fragment.screenHeight / 3 - fragment.density * 10, fragment.posterWidth);
        assertEquals((int) (fragment.posterWidth * 1.5), fragment.posterHeight);
    }

    @Test
    public void posterSizesOfTvAndLargeScreensFollowTheWidth() {
        for (String qualifiers : new String[]{"large", "television"}) {
            // Qualifiers set here apply to the activity launched next.
            RuntimeEnvironment.setQualifiers(qualifiers);
            SearchFragment fragment = launch();
            assertTrue(fragment.screenWidth != fragment.screenHeight);
            assertEquals(qualifiers, fragment.screenWidth / 8 - fragment.density * 10, fragment.posterWidth);
        }
    }

    @Test
    public void searchShowsARowPerKind() throws Exception {
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        // Row names appear in capitals, in the order Live TV, Movies, Series, and each card title
        // is the item's name.
        assertEquals("{LIVE TV=[World News HD, City News Live], MOVIES=[The News Desk, Good News Story], SERIES=[Newsroom Nights]}", rows(fragment).toString());
        assertEquals(View.GONE, fragment.searchHolder.getVisibility());
    }

    @Test
    public void matchingIgnoresCaseAndKindsWithoutMatchesGetNoRow() throws Exception {
        SearchFragment fragment = launch();
        // An upper-case query against mixed-case names; only movies match, so the other two kinds
        // get no row at all.
        search(fragment, "RUN", false);
        assertEquals("{MOVIES=[Mountain Run]}", rows(fragment).toString());
    }

    @Test
    public void epgSearchListsMatchingProgrammesInLocalTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Guide times carry their own offset and are shown in the default zone, so fixing the zone
        // makes the expected clock text stable; finally restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        try {
            SearchFragment fragment = launch();
            // The third programme crosses midnight and reads "23:00 - 00:30" because only hours
            // and minutes are kept; the second has no description, so its last field is empty.
            search(fragment, "news", true);
            // A channel of the panel lends its name; a guide-only channel keeps the guide's.
            assertEquals(Arrays.asList("WORLD NEWS HD | Evening News | 19:00 - 20:00 | The day's headlines.",
                    "SPORT ONE | Sports News | 22:30 - 23:00 | ", "FILM FOUR | Late News Film | 23:00 - 00:30 | A film."), guideRows(fragment));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchButtonReopensTheSearch() throws Exception {
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        // After a search the holder is hidden; this button brings it back and focuses the query
        // field.
        fragment.searchButton.performClick();
        assertEquals(View.VISIBLE, fragment.searchHolder.getVisibility());
        assertTrue(fragment.searchEditText.hasFocus());
        fragment.searchButton.requestFocus();
        // The button's art follows focus: search while it has focus, search_n once the query field
        // takes it.
        assertEquals(R.drawable.search, art(fragment.searchButton.getBackground()));
        fragment.searchEditText.requestFocus();
        assertEquals(R.drawable.search_n, art(fragment.searchButton.getBackground()));
    }

    @Test
    public void cancelClosesTheScreen() {
        SearchFragment fragment = launch();
        fragment.cancelButton.performClick();
        // Cancel finishes the hosting activity.
        assertTrue(fragment.requireActivity().isFinishing());
    }

    @Test
    public void movieCardOpensMovieInfo() throws Exception {
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        Intent intent = open(fragment, 1, 0);
        assertEquals("MovieInfoActivity name=The News Desk stream_id=201 stream_icon=http://:/posters/news desk.jpg streamurl=" + server + "/movie" + login + "201.mkv position=0 poster=null",
                extras(intent, "name", "stream_id", "stream_icon", "streamurl", "position", "poster"));
    }

    @Test
    public void streamUrlsTakeTheDirectSourceThePortalAndTheEzserverPoster() throws Exception {
        // A VOD portal setting replaces the server in movie stream URLs, and this panel-type
        // setting makes the poster extra the server-based icon with its space encoded.
        prefs.edit().putString("ORT_VOD_PORTAL", "http://portal.test").putString("ORT_WHICH_PANEL", "ezserver").commit();
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        assertEquals("MovieInfoActivity streamurl=http://portal.test/movie" + login + "201.mkv poster=" + server + "/posters/news%20desk.jpg",
                extras(open(fragment, 1, 0), "streamurl", "poster"));
        // The second movie has a direct source that becomes its stream URL unchanged, with an
        // empty poster; the second live card does the same for a channel.
        assertEquals("MovieInfoActivity streamurl=http://127.0.0.1/vod/good news.mp4 poster=", extras(open(fragment, 1, 1), "streamurl", "poster"));
        assertEquals("PlayStreamEPGActivity streamurl=http://127.0.0.1/city/news.m3u8", extras(open(fragment, 0, 1), "streamurl"));
    }

    @Test
    public void seriesCardOpensSeries() throws Exception {
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        // In the sample the cover is empty, and program_desc joins rating, genre and date into one
        // string.
        assertEquals("SeriesActivity name=Newsroom Nights cover= series_id=301 episode_run_time=45 program_desc=Rating: 7.5  Genre: Drama Date: 2024-03-01",
                extras(open(fragment, 2, 0), "name", "cover", "series_id", "episode_run_time", "program_desc"));
    }

    @Test
    public void channelCardPlaysTheStream() throws Exception {
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        Intent intent = open(fragment, 0, 0);
        assertEquals("PlayStreamEPGActivity streamurl=" + server + "/live" + login + "101.ts name=World News HD stream_id=101 position=0",
                extras(intent, "streamurl", "name", "stream_id", "position"));
        // Playing from search also stores TV and RECENT SEARCH as the current category in the
        // settings.
        assertEquals("TV RECENT SEARCH", prefs.getString("ORT_WHICH_CAT", "") + " " + prefs.getString("ORT_CAT_NAME", ""));
    }

    @Test
    public void focusedCardShowsItsTitleAndDemoModeNumbersThem() throws Exception {
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        View first = card(fragment, 1, 0);
        TextView title = first.findViewById(R.id.txt_movie_name);
        // Focus shows the title and the selected frame; moving focus to the next card hides the
        // title and restores the plain frame.
        first.requestFocus();
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(R.drawable.orplayer_card_selected, art(first.getBackground()));
        card(fragment, 1, 1).requestFocus();
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(R.drawable.orplayer_card_not_selected, art(first.getBackground()));

        // Demo mode, read at launch, replaces the focused card's title, so series card 0 reads
        // "Movie 0".
        prefs.edit().putBoolean("ORT_isDemo", true).commit();
        fragment = launch();
        search(fragment, "news", false);
        View series = card(fragment, 2, 0);
        series.requestFocus();
        assertEquals("Movie 0", ((TextView) series.findViewById(R.id.txt_movie_name)).getText().toString());
    }

    @Test
    public void rowScrollingSetsScrollIdle() throws Exception {
        SearchFragment fragment = launch();
        // A broad query, so the first row holds cards to scroll through.
        search(fragment, "e", false);
        ORPlayerMainActivity.scrollIdle = true;
        // The row's scroll listener clears the flag while moving and sets it again once scrolling
        // stops; waitFor lets the smooth scroll run out.
        row(fragment, 0).vodRecycler.smoothScrollBy(300, 0);
        assertFalse(ORPlayerMainActivity.scrollIdle);
        waitFor(() -> ORPlayerMainActivity.scrollIdle);
        assertTrue(ORPlayerMainActivity.scrollIdle);
    }

    @Test
    public void imagesLoadThroughGlideWithPlaceholders() throws Exception {
        // Logos: "http://:" becomes the server and spaces are encoded; a guide channel lends its icon.
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        waitFor(() -> images.contains("/logos/world%20news.png"));
        // Exactly one logo is fetched after the TV search.
        assertEquals("[/logos/world%20news.png]", images.toString());
        search(fragment, "news", true);
        // Building the guide rows' views is what starts their icon loads, and film.png belongs to
        // a guide-only channel.
        guideRows(fragment);
        waitFor(() -> images.contains("/logos/film.png"));
        assertTrue(images.toString(), images.contains("/logos/film.png"));
        search(fragment, "news", false);
        ImageView movie = card(fragment, 1, 0).findViewById(R.id.img_poster), series = card(fragment, 2, 0).findViewById(R.id.img_poster);
        waitFor(() -> movie.getDrawable() != null && series.getDrawable() != null);
        // A movie without a usable poster and a series without a cover each get their own
        // placeholder drawable.
        assertEquals(R.drawable.xciptv_vod, art(movie.getDrawable()));
        assertEquals(R.drawable.logo, art(series.getDrawable()));

        prefs.edit().putBoolean("ORT_isDemo", true).commit();
        fragment = launch();
        search(fragment, "news", false);
        ImageView logo = card(fragment, 0, 0).findViewById(R.id.img_poster);
        waitFor(() -> logo.getDrawable() != null);
        assertEquals(6, logo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void epgButtonFollowsTheGuideFile() throws Exception {
        File guide = new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");
        // Without the XML guide setting the button is shown regardless of any file.
        assertEquals("not an XML guide", View.VISIBLE, launch().searchEpgButton.getVisibility());
        prefs.edit().putBoolean("ORT_isXmlEpg", true).commit();
        // The app's data folder may not exist under Robolectric, so it is created before files are
        // written.
        assertTrue(guide.getParentFile().isDirectory() || guide.getParentFile().mkdirs());
        try {
            assertEquals("missing", View.GONE, launch().searchEpgButton.getVisibility());
            long mb = 1024 * 1024;
            // Sparse files of each size: half a megabyte and exactly 20 MB hide the button and its
            // description, while 19 MB shows them.
            long[] sizes = {mb / 2, 19 * mb, 20 * mb};
            int[] shown = {View.GONE, View.VISIBLE, View.GONE};
            for (int i = 0; i < sizes.length; i++) {
                try (RandomAccessFile file = new RandomAccessFile(guide, "rw")) {
                    file.setLength(sizes[i]);
                }
                SearchFragment fragment = launch();
                assertEquals(sizes[i] + " bytes", shown[i], fragment.searchEpgButton.getVisibility());
                assertEquals(shown[i], fragment.requireView().findViewById(R.id.txt_search_desc).getVisibility());
            }
            // A usable guide file is the one searched.
            String xml = new String(Files.readAllBytes(Paths.get("stubs/catalogue/xmltv.xml")), "UTF-8");
            // The sample guide with one title renamed and a megabyte of spaces appended, which
            // takes it above the half-megabyte size that hid the button.
            Files.write(guide.toPath(), (xml.replace("Evening News", "Morning News File") + " ".repeat((int) mb)).getBytes("UTF-8"));
            SearchFragment fragment = launch();
            // Only the renamed programme matches, which shows the search read the file and not the
            // panel's xmltv.php.
            search(fragment, "news file", true);
            assertEquals(1, guideRows(fragment).size());
            assertTrue(guideRows(fragment).get(0).startsWith("WORLD NEWS HD | Morning News File"));
        } finally {
            // Deleted in finally so no later test finds a guide file.
            guide.delete();
        }
    }

    @Test
    public void refusingOrDownPanelLeavesTheProgressWithNoRows() throws Exception {
        // A password that decrypts fine but is wrong: the panel's refusal throws inside
        // SearchTask, which then posts empty lists.
        prefs.edit().putString("ORT_PROFILE_PASSWORD", encrypt("wrong")).commit();
        SearchFragment fragment = launch();
        search(fragment, "news", false);
        assertEquals(View.VISIBLE, fragment.searchView.getVisibility());
        assertEquals(0, fragment.searchRecycler.getAdapter().getItemCount());
        // With the server stopped even the connection fails; the progress still hides and neither
        // rows nor guide rows appear.
        panel.stop(0);
        search(fragment, "news", true);
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        assertEquals(0, fragment.searchRecycler.getAdapter().getItemCount() + guideRows(fragment).size());
    }

    @Test
    public void emptyQueryShowsTheErrorOnBothButtons() {
        SearchFragment fragment = launch();
        String error = fragment.getString(R.string.xc_search_empty);
        for (View button : new View[]{fragment.searchTvVodSeriesButton, fragment.searchEpgButton}) {
            fragment.searchEditText.setError(null);
            // Clearing the error first makes each button's check independent of the previous one.
            button.performClick();
            assertEquals(error, String.valueOf(fragment.searchEditText.getError()));
            assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        }
        // No search ran, so no adapter was ever set.
        assertNull(fragment.searchRecycler.getAdapter());
    }
}
