/*
 * Shared helpers for the search tests, plus one runnable test that drives the screen by hand.
 * connect starts PanelStub on a free port and stores the encrypted profile that points at it, and
 * launch builds the activity. search types a query and presses a button, after which waitFor
 * advances real time and the main looper together until the progress hides. row, rows and
 * guideRows then read back what the lists show.
 */
package app.search;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nathnetwork.btv.ORPlayerMainActivity;
import com.nathnetwork.btv.encryption.Encrypt;
import com.realm.sportbutton.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import panel.PanelStub;

/**
 * Starts the app for a person: the search screen under Robolectric, against the panel stand-in on
 * the sample catalogue. Types -Dquery, presses "TV / VOD / Series" (or "EPG" with -Depg=true),
 * prints the rows and guide rows shown, and writes target/search-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SearchScreen {
    /**
     * The space, @ and / make sure the app URL-encodes the login.
     */
    static final String USER = "demo user", PASS = "p@ss/1";

    /** Starts the stand-in panel and writes the app's settings that point at it. */
    static HttpServer connect() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the server URL.
        HttpServer panel = PanelStub.start(0, new File("stubs/catalogue"), USER, PASS);
        // Written encrypted, as the app expects, and with commit, so they are stored before any
        // launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(com.nathnetwork.btv.util.Config.BUNDLE_ID, 0).edit()
                .putString("ORT_PROFILE_SERVER", encrypt("http://127.0.0.1:" + panel.getAddress().getPort()))
                .putString("ORT_PROFILE_USERNAME", encrypt(USER))
                .putString("ORT_PROFILE_PASSWORD", encrypt(PASS))
                .putString("streamFormat", "ts").commit();
        return panel;
    }

    /**
     * Mirrors Encrypt.decrypt with the same key, AES/ECB/PKCS5Padding and Base64 DEFAULT flags, so
     * a value written here decrypts back unchanged.
     */
    static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Encrypt.KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    static SearchFragment launch() {
        // setup runs create, start and resume; the fragment added in onCreate is then found by its
        // container id.
        ORPlayerMainActivity activity = Robolectric.buildActivity(ORPlayerMainActivity.class).setup().get();
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds: the sleep gives background threads real time, and idleFor
        // runs main-looper tasks due in the next 10 ms, such as posted results. A timeout returns
        // quietly and leaves the caller's asserts to fail.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Types the query, presses the button and waits for the results. */
    static void search(SearchFragment fragment, String query, boolean epg) throws InterruptedException {
        fragment.searchEditText.setText(query);
        (epg ? fragment.searchEpgButton : fragment.searchTvVodSeriesButton).performClick();
        // Done once the progress is hidden; if it never appeared, this returns at once.
        waitFor(() -> fragment.progressLayout.getVisibility() == View.GONE);
    }

    /** The holder of row i, scrolled into view. */
    static SearchFragment.CategoryViewHolder row(SearchFragment fragment, int i) {
        fragment.searchRecycler.scrollToPosition(i);
        // Idling runs the layout pass; without it the scrolled-to holder would not exist yet.
        shadowOf(getMainLooper()).idle();
        return (SearchFragment.CategoryViewHolder) fragment.searchRecycler.findViewHolderForAdapterPosition(i);
    }

    /** The rows shown: each row's name and its cards' titles. */
    static LinkedHashMap<String, List<String>> rows(SearchFragment fragment) {
        LinkedHashMap<String, List<String>> rows = new LinkedHashMap<>();
        // No adapter, as before any search, gives an empty map.
        for (int i = 0; fragment.searchRecycler.getAdapter() != null && i < fragment.searchRecycler.getAdapter().getItemCount(); i++) {
            SearchFragment.CategoryViewHolder holder = row(fragment, i);
            List<String> titles = new ArrayList<>();
            // Child views are only the cards laid out on screen, not every item in the row's
            // adapter.
            for (int j = 0; j < holder.vodRecycler.getChildCount(); j++) {
                titles.add(((TextView) holder.vodRecycler.getChildAt(j).findViewById(R.id.txt_movie_name)).getText().toString());
            }
            rows.put(holder.categoryName.getText().toString(), titles);
        }
        return rows;
    }

    /** The guide rows shown: channel, title, time and description of each. */
    static List<String> guideRows(SearchFragment fragment) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = fragment.listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each row.
            View row = adapter.getView(i, null, fragment.listView);
            rows.add(text(row, R.id.txt_channel_name) + " | " + text(row, R.id.txt_epg_title) + " | "
                    + text(row, R.id.txt_epg_time) + " | " + text(row, R.id.txt_epg_desc));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        HttpServer panel = connect();
        SearchFragment fragment = launch();
        // The query and mode come from -Dquery and -Depg, defaulting to "news" and the TV / VOD /
        // Series button.
        search(fragment, System.getProperty("query", "news"), Boolean.getBoolean("epg"));
        System.out.println("Rows: " + rows(fragment));
        System.out.println("Guide rows:");
        guideRows(fragment).forEach(System.out::println);
        fragment.searchRecycler.scrollToPosition(0);
        // A real sleep lets image loads on other threads finish before the looper is idled.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = fragment.requireActivity().getWindow().getDecorView();
        // Sized to the whole window's decor view, so the screenshot shows the full screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Twice: the first draw starts the images' cross-fade, the second shows its end.
        screen.draw(new android.graphics.Canvas(bitmap));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/search-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/search-screen.png");
        panel.stop(0);
    }
}
