/*
 * Collects a search term and hands it to a background SearchTask, either for live TV, movies and
 * series or for the programme guide, then shows hits as rows that open the matching player or
 * detail screen. onCreateView wires the layout and measures the display to size poster cards. It
 * also hides guide search when the local guide file is unusable, and starts the task only when a
 * search button is tapped with non-empty text. Hits live in the fragment's public lists, and
 * CategoryAdapter fills each category row with a horizontal LiveTvAdapter, VodAdapter or
 * SeriesAdapter built over those same lists, while EpgSearchAdapter lists guide hits. A tap reads
 * its row back from the list by position, builds a stream address from the stored profile server
 * and credentials unless the row carries a direct source, and starts the next activity.
 * showProgress and showResults swap the search form and the progress layout.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.nathnetwork.btv.MovieInfoActivity;
import com.nathnetwork.btv.ORPlayerMainActivity;
import com.nathnetwork.btv.ORPlayerSpeedyLinearLayoutManager;
import com.nathnetwork.btv.PlayStreamEPGActivity;
import com.nathnetwork.btv.SeriesActivity;
import com.nathnetwork.btv.encryption.Encrypt;
import com.nathnetwork.btv.util.Config;
import com.nathnetwork.btv.util.Methods;
import com.nathnetwork.btv.util.ORPlayerLinearLayoutManager;
import com.realm.sportbutton.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import data.DataLoader;
import settings.Settings;
import settings.SettingsStore;

/**
 * Its public fields double as shared state: the nested adapters read the views, poster sizes and
 * result lists, and the SearchTask that receives this instance can reach them too.
 */
public class SearchFragment extends Fragment {
    /**
     * Opened in onCreateView from the file named by Config.BUNDLE_ID; the live TV tap reads its
     * streamFormat entry to pick the stream file extension.
     */
    public SharedPreferences prefs;
    public ArrayList<HashMap<String, String>> categoryList;
    public RecyclerView searchRecycler;
    public LinearLayoutManager searchLayoutManager;
    public FrameLayout searchHolder;
    public Button searchTvVodSeriesButton, searchEpgButton, cancelButton;
    public EditText searchEditText;
    public ImageButton searchButton;
    public ListView listView;
    public LinearLayout searchView, progressLayout;
    /**
     * Display size in pixels, a whole-number density ratio and the poster card size, all set once
     * in onCreateView and read on every card bind.
     */
    public int screenHeight, screenWidth, density, posterHeight, posterWidth;
    /**
     * Replaced each time a CategoryViewHolder is built, so it refers only to the horizontal
     * manager of the most recently created category row.
     */
    public ORPlayerLinearLayoutManager vodLayoutManager;
    /**
     * One map per hit, keyed by field names such as name, stream_id, stream_icon and
     * direct_source; a tap looks its row up again by position in the same list, so the list must
     * not change between binding a row and handling its tap.
     */
    public ArrayList<HashMap<String, String>> liveTvResults = new ArrayList<>();
    public ArrayList<HashMap<String, String>> vodResults = new ArrayList<>();
    public ArrayList<HashMap<String, String>> seriesResults = new ArrayList<>();
    public ArrayList<HashMap<String, String>> epgResults = new ArrayList<>();
    public ArrayList<HashMap<String, String>> recentResults = new ArrayList<>();

    /**
     * Stream id of the movie last opened through openMovie.
     */
    public String streamId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        searchRecycler = rootView.findViewById(R.id.recyclerview_main_search);
        // Vertical list of category rows; item prefetch is off, so nested rows are not laid out
        // ahead of scrolling.
        searchLayoutManager = new ORPlayerSpeedyLinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        searchLayoutManager.setItemPrefetchEnabled(false);
        searchRecycler.setLayoutManager(searchLayoutManager);
        // The outer list does not take focus itself, and clipping is off on padding and children
        // so content may draw outside the list bounds.
        searchRecycler.setFocusable(false);
        searchRecycler.setNestedScrollingEnabled(false);
        searchRecycler.setClipToPadding(false);
        searchRecycler.setClipChildren(false);
        searchHolder = rootView.findViewById(R.id.layout_search_holder);
        searchTvVodSeriesButton = rootView.findViewById(R.id.btn_search_tv_vod_series);
        searchEpgButton = rootView.findViewById(R.id.btn_search_epg);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        searchEditText = rootView.findViewById(R.id.ed_search);
        searchButton = rootView.findViewById(R.id.btn_search_frm);
        listView = rootView.findViewById(R.id.listView);
        searchView = rootView.findViewById(R.id.layout_search_view);
        progressLayout = rootView.findViewById(R.id.layout_progress);
        TextView txt_search_title = rootView.findViewById(R.id.txt_search_title);
        TextView txt_search_desc = rootView.findViewById(R.id.txt_search_desc);

        // Must be set before any live TV card is tapped, because that click reads streamFormat
        // through getPrefs().
        prefs = requireContext().getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE);

        // A DataLoader is constructed with the context; the instance is not kept.
        new DataLoader(requireContext());

        // When the guide file is empty, missing or too large, the guide button and its title and
        // description are hidden, while the text-and-category search button stays.
        if (isEpgFileUnusable()) {
            searchEpgButton.setVisibility(View.GONE);
            txt_search_title.setVisibility(View.GONE);
            txt_search_desc.setVisibility(View.GONE);
        }

        // Start with the search form visible and the progress layout hidden.
        showResults();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // From Android 11 the activity's display gives the real metrics. Before that the default
        // display is used, and its real metrics, including system bar areas, overwrite the ones
        // read just before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = requireActivity().getDisplay();
            display.getRealMetrics(displayMetrics);
        } else {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // Integer division truncates: 480 dpi gives 3, 420 dpi gives 2, and anything under 160 dpi
        // gives 0, which removes the margin subtracted below.
        density = displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        // TV or large screen: eight posters across the width. For example 1920 px wide at 320 dpi
        // (density 2) gives width 1920/8 - 20 = 220 and height 220 * 1.5 = 330.
        if (Methods.isTv() || Methods.isLargeScreen(requireContext())) {
            posterHeight = (int) (((screenWidth / 8 - density * 10) * 1.5));
            posterWidth = screenWidth / 8 - density * 10;
        } else {
            // Other devices size posters from a third of the screen height. For example 1080 px
            // high at 480 dpi (density 3) gives width 360 - 30 = 330 and height 495, keeping the
            // same 1.5 portrait ratio.
            posterHeight = (int) (((screenHeight / 3 - density * 10) * 1.5));
            posterWidth = screenHeight / 3 - density * 10;
        }

        searchTvVodSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the text is checked, so it closes even when the
                // empty-term error is shown.
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                // An empty term only puts an error on the field; neither the progress screen nor a
                // search thread is started.
                if(TextUtils.isEmpty(searchEditText.getText().toString())){
                    searchEditText.setError(requireContext().getString(R.string.xc_search_empty));
                    return;
                }
                showProgress();
                // isTv and isVodSeries set and isEpg clear selects the text-and-category search.
                fetchSearchResults(searchEditText.getText().toString(), true, true, false);

            }
        });

        searchEpgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                if(TextUtils.isEmpty(searchEditText.getText().toString())){
                    searchEditText.setError(requireContext().getString(R.string.xc_search_empty));
                    return;
                }
                showProgress();
                // Same checks as the other button, but with isVodSeries clear and isEpg set,
                // selecting the guide search.
                fetchSearchResults(searchEditText.getText().toString(), true, false, true);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the form: it shows the form in place of the progress layout, makes the
                // holder visible and moves focus to the text field.
                showResults();
                searchHolder.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
            }
        });


        // Swaps the button image with focus, using the search drawable when focused and search_n
        // otherwise, so the focused state stays visible.
        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchButton.setBackgroundResource(R.drawable.search);
                } else {

                    searchButton.setBackgroundResource(R.drawable.search_n);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel finishes the whole host activity, not just this fragment.
                requireActivity().finish();
            }
        });

        return rootView;
    }

    /**
     * Called before a search starts; it hides the form, so it cannot be used while the progress
     * layout shows.
     */
    public final void showProgress() {
        searchView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    public final void showResults() {
        searchView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Every call starts a new thread, and nothing here stops or waits for an earlier one, so two
     * taps run two SearchTask instances. The task receives this fragment together with the term
     * and the three flags.
     */
    public final void fetchSearchResults(String search, boolean isTv, boolean isVodSeries, boolean isEpg) {
        Log.d("XCIPTV_TAG", "-----------------------------calling getCat()");
        Thread thread = new Thread(new SearchTask(this, isTv, search, isVodSeries, isEpg));
        thread.start();
    }

    /**
     * pos must be a row index of seriesResults. A key missing from the row comes through as null.
     * ORT_WHICH_CAT is set to SERIES before SeriesActivity starts.
     */
    public final void openSeries(int pos) {
        String name, genre, rating, cover, releasedate, series_id, episode_run_time;
        name = seriesResults.get(pos).get("name");
        genre = seriesResults.get(pos).get("genre");
        rating = seriesResults.get(pos).get("rating");
        cover = seriesResults.get(pos).get("cover");
        releasedate = seriesResults.get(pos).get("releaseDate");
        series_id = seriesResults.get(pos).get("series_id");
        episode_run_time = seriesResults.get(pos).get("episode_run_time");

        ((SettingsStore) Settings.getInstance()).putString("ORT_WHICH_CAT", "SERIES");
        Intent intent = new Intent(requireContext(), SeriesActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("cover", cover);
        intent.putExtra("series_id", series_id);
        intent.putExtra("episode_run_time", episode_run_time);
        // Builds one summary line from the xc_rating, xc_genre and xc_date labels. For example
        // rating 7.5, genre Drama and date 2019 give "<rating label>: 7.5  <genre label>: Drama
        // <date label>: 2019", and a missing value prints as null.
        intent.putExtra("program_desc", requireContext().getString(R.string.xc_rating) + ": " + rating + "  " + requireContext().getString(R.string.xc_genre) + ": " + genre + " " + requireContext().getString(R.string.xc_date) + ": " + releasedate);
        requireContext().startActivity(intent);
    }

    /**
     * Opens MovieInfoActivity for the VOD row at pos. It also records that row's stream id in
     * streamId and stores VOD under ORT_WHICH_CAT before the launch.
     */
    public final void openMovie(int pos) {
        streamId = vodResults.get(pos).get("stream_id");
        // Stored credentials go through Encrypt.decrypt and are then URL-encoded, so characters
        // such as / or & cannot split the path. UTF-8 is always supported by Java, so the empty
        // catch is not reached.
        String unameEnc = Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_USERNAME", ""));
        String passEnc = Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_PASSWORD", ""));
        try {
            unameEnc = URLEncoder.encode(unameEnc, "UTF-8");
            passEnc = URLEncoder.encode(passEnc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String name, stream_icon, direct_source, container_extension, servervod;
        name = vodResults.get(pos).get("name");
        stream_icon = vodResults.get(pos).get("stream_icon");
        streamId = vodResults.get(pos).get("stream_id");
        direct_source = vodResults.get(pos).get("direct_source");
        container_extension = vodResults.get(pos).get("container_extension");

        // A stored ORT_VOD_PORTAL other than the default "no" takes precedence; otherwise the
        // profile server is the movie host.
        if (!((SettingsStore) Settings.getInstance()).getString("ORT_VOD_PORTAL", "no").equals("no")) {
            servervod = ((SettingsStore) Settings.getInstance()).getString("ORT_VOD_PORTAL", "no");
        } else {
            servervod = Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_SERVER", ""));
        }
        // The prefix has the form <server>/movie/<user>/<pass>/; with stream id 42 and
        // container_extension mkv, the final address ends in /42.mkv.
        String streamurlPrefix = servervod + "/movie/" + unameEnc + "/" + passEnc + "/";
        ((SettingsStore) Settings.getInstance()).putString("ORT_WHICH_CAT", "VOD");
        Intent intent = new Intent(requireContext(), MovieInfoActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("stream_icon", stream_icon);
        // A non-empty direct_source is passed unchanged instead of the built address. Every row
        // must carry direct_source, since a missing key throws on equals here.
        if (direct_source.equals("")) {
            intent.putExtra("streamurl", streamurlPrefix + streamId + "." + container_extension);
        } else {
            intent.putExtra("streamurl", direct_source);
        }
        // Only the ezserver panel type gets a poster extra, and an empty stream_icon is sent as an
        // empty poster.
        if (((SettingsStore) Settings.getInstance()).getString("ORT_WHICH_PANEL", "xtreamcodes").equals("ezserver")) {
            String poster = "";
            if (!stream_icon.equals("")) {
                poster = stream_icon;
                poster = poster.replaceAll(" ", "%20");
                poster = poster.replaceAll("\\\\", "");
                poster = poster.replaceAll("http://:", Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_SERVER", "")));
            }
            intent.putExtra("poster", poster);
        }
        // The position travels as a string extra.
        intent.putExtra("position", String.valueOf(pos));
        requireContext().startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * List adapter for guide hits; each row shows the channel name in upper case, the programme
     * title, the time text, the description and the channel logo.
     */
    public class EpgSearchAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public Context context;
        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<>();
        public String streamIcon = "";

        /*********** EpgSearchAdapter Constructor  */
        public EpgSearchAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            this.context = context;
            items = data;
        }

        /*********** getCount  */
        public int getCount() {

            // The count follows the list passed to the constructor, which is kept by reference
            // rather than copied.
            return items.size();
        }

        /*********** getKey  */
        public String getKey() {
            // Always returns null; getItem calls it and discards the result.
            return null;

        }

        // Items are not exposed; the list only displays rows
        @Override
        public Object getItem(int position) {
            getKey();
            return null;
        }

        /*********** getItemId  */
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /*********** getView  */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call; the convertView argument is overwritten and not
            // reused.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_search_program_list_item, parent, false);
            // currentItem ends up holding the last row bound. name and stream_icon must be present
            // in every row: a missing name throws on toUpperCase and a missing stream_icon throws
            // on equals.
            currentItem = items.get(position);
            TextView txt_channel_name = convertView.findViewById(R.id.txt_channel_name);
            TextView txt_epg_title = convertView.findViewById(R.id.txt_epg_title);
            TextView txt_epg_time = convertView.findViewById(R.id.txt_epg_time);
            TextView txt_epg_desc = convertView.findViewById(R.id.txt_epg_desc);
            ImageView img_channel_logo = convertView.findViewById(R.id.img_channel_logo);
            txt_channel_name.setText(currentItem.get("name").toUpperCase());
            txt_epg_title.setText(currentItem.get("title"));
            txt_epg_time.setText(currentItem.get("pr_time"));
            txt_epg_desc.setText(currentItem.get("description"));

            // Same address rewriting as the ezserver poster in openMovie; streamIcon keeps the
            // icon of the last row bound.
            if (!currentItem.get("stream_icon").equals("")) {
                streamIcon = currentItem.get("stream_icon");
                streamIcon = streamIcon.replaceAll(" ", "%20");
                streamIcon = streamIcon.replaceAll("\\\\", "");
                streamIcon = streamIcon.replaceAll("http://:", Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_SERVER", "")));

                // Outside demo mode the logo is fitted with the app logo as placeholder, and any
                // exception from the load is swallowed. In demo mode it is loaded at 6 by 6 pixels
                // and center-cropped.
                if (!((SettingsStore) Settings.getInstance()).getBoolean("ORT_isDemo", false)) {
                    try {
                        Glide.with(requireContext()).load(streamIcon).fitCenter().placeholder(R.drawable.logo).into(img_channel_logo);
                    } catch (Exception e) {
                    }
                } else {
                    Glide.with(requireContext()).load(streamIcon).override(6, 6).centerCrop().into(img_channel_logo);
                }
            } else {
                // Rows without an icon show the app logo.
                Glide.with(requireContext()).load(R.drawable.logo).fitCenter().into(img_channel_logo);
            }
            return convertView;
        }
    }

    /**
     * Holds the title, poster, favourite marker and card of one orplayer_vod_item card; VodAdapter
     * and SeriesAdapter both use it.
     */
    public static class VodViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView poster;
        public ImageView favIcon;
        public CardView card;

        public VodViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.txt_movie_name);
            this.poster = itemView.findViewById(R.id.img_poster);
            this.favIcon = itemView.findViewById(R.id.img_fav);
            this.card = itemView.findViewById(R.id.cardview_vod);
        }
    }

    /**
     * Outer adapter with one row per category map; each row is a title plus a horizontal list
     * filled by bindCategory.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {
        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<>();

        public CategoryAdapter(ArrayList<HashMap<String, String>> data) {
            items = data;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on onCreateViewHolder, which here always returns a
            // CategoryViewHolder.
            bindCategory((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolder(parent);
        }

        public CategoryViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_cat_item, parent, false);
            return new CategoryViewHolder(view);
        }

        /**
         * Each bind builds a fresh child adapter over the fragment's current result list, so the
         * row shows that list as it is at bind time.
         */
        public void bindCategory(CategoryViewHolder holder, int position) {
            currentItem = items.get(position);
            holder.categoryName.setText(currentItem.get("category_name").toUpperCase());
            Log.d("XCIPTV_TAG", currentItem.get("category_name").toUpperCase());
            // The category id picks which result list fills the nested row: "0000001" live TV,
            // "0000004" VOD, "0000005" series. Any other id only sets the title. category_name and
            // category_id must both be present.
            // A recycled holder keeps the listener of its last bind; drop it before adding this one.
            holder.vodRecycler.clearOnScrollListeners();
            if (currentItem.get("category_id").equals("0000001")) {
                LiveTvAdapter orPlayerLiveTVListAdapter = new LiveTvAdapter(getLiveTvResults());
                holder.vodRecycler.setAdapter(orPlayerLiveTVListAdapter);
                // All three branches attach the same listener, which sets the static
                // ORPlayerMainActivity.scrollIdle true only while this row is idle, so the flag
                // follows whichever nested row changed scroll state last.
                holder.vodRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ORPlayerMainActivity.scrollIdle = true;
                        } else {
                            ORPlayerMainActivity.scrollIdle = false;
                        }
                    }
                });
            } else if (currentItem.get("category_id").equals("0000004")) {
                VodAdapter orPlayerListAdapter = new VodAdapter(getVodResults());
                holder.vodRecycler.setAdapter(orPlayerListAdapter);
                holder.vodRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ORPlayerMainActivity.scrollIdle = true;
                        } else {
                            ORPlayerMainActivity.scrollIdle = false;
                        }
                    }
                });
            } else if (currentItem.get("category_id").equals("0000005")) {
                SeriesAdapter orPlayerSeriesListAdapter = new SeriesAdapter(getSeriesResults());
                holder.vodRecycler.setAdapter(orPlayerSeriesListAdapter);
                holder.vodRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ORPlayerMainActivity.scrollIdle = true;
                        } else {
                            ORPlayerMainActivity.scrollIdle = false;
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * An inner class rather than a static one, because it needs the fragment's context and writes
     * the fragment's vodLayoutManager field.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName;
        public RecyclerView vodRecycler;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.categoryName = itemView.findViewById(R.id.txt_cat_name_ch);
            this.vodRecycler = itemView.findViewById(R.id.recyler_vod);
            // Each holder gets its own horizontal manager, since one layout manager cannot be
            // attached to two RecyclerViews.
            vodLayoutManager = new ORPlayerLinearLayoutManager(SearchFragment.this.requireContext(), LinearLayoutManager.HORIZONTAL, false);
            vodRecycler.setLayoutManager(vodLayoutManager);
        }
    }


    /**
     * Horizontal movie cards over vodResults; tapping a card calls openMovie with the card's row
     * position.
     */
    public class VodAdapter extends RecyclerView.Adapter {
        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<>();

        public VodAdapter(ArrayList<HashMap<String, String>> data) {
            items = data;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVod((VodViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolder(parent);
        }

        public VodViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_item, parent, false);
            return new VodViewHolder(view);
        }

        /**
         * Runs again for every recycled holder, so sizes, tags and listeners are all set anew;
         * each setOn...Listener call replaces the listener left from the holder's previous row.
         */
        public void bindVod(VodViewHolder holder, int position) {
            currentItem = items.get(position);
            // Demo mode loads the poster at 6 by 9 pixels; otherwise a placeholder shows while
            // stream_icon loads.
            if (!((SettingsStore) Settings.getInstance()).getBoolean("ORT_isDemo", false)) {
                Glide.with(SearchFragment.this.requireContext()).load(currentItem.get("stream_icon")).placeholder(R.drawable.xciptv_vod).centerCrop().into(holder.poster);
            } else {
                Glide.with(SearchFragment.this.requireContext()).load(currentItem.get("stream_icon")).override(6, 9).centerCrop().into(holder.poster);
            }
            // The favourite marker is tagged with the stream id but kept hidden.
            holder.favIcon.setTag(currentItem.get("stream_id"));
            holder.favIcon.setVisibility(View.GONE);
            // The card's parent must be a FrameLayout for this cast; its size is the poster size
            // computed in onCreateView.
            FrameLayout.LayoutParams layout_backdrop_holder_params = (FrameLayout.LayoutParams) holder.card.getLayoutParams();
            layout_backdrop_holder_params.height = posterHeight;
            layout_backdrop_holder_params.width = posterWidth;
            holder.card.setLayoutParams(layout_backdrop_holder_params);
            holder.card.setBackgroundResource(R.drawable.orplayer_card_not_selected);
            holder.card.setFocusable(true);
            // The position is stored as a string tag and parsed back in the focus and click
            // handlers, for example "3" back to 3.
            holder.card.setTag(String.valueOf(position));
            holder.title.setVisibility(View.GONE);
            holder.title.setText(currentItem.get("name"));
            // The title shows only while the card has focus, together with the selected
            // background; in demo mode it is replaced by Movie plus the position.
            holder.card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        holder.title.setVisibility(View.GONE);
                        holder.card.setBackgroundResource(R.drawable.orplayer_card_not_selected);
                    } else {
                        int pos = Integer.parseInt(v.getTag().toString());
                        if (((SettingsStore) Settings.getInstance()).getBoolean("ORT_isDemo", false)) {
                            holder.title.setText("Movie " + String.valueOf(pos));
                        }
                        holder.title.setVisibility(View.VISIBLE);
                        holder.card.setBackgroundResource(R.drawable.orplayer_card_selected);
                    }
                }
            });
            // The tag position indexes vodResults inside openMovie, which lines up with this
            // adapter's items because CategoryAdapter builds it over getVodResults().
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = Integer.parseInt(view.getTag().toString());
                    openMovie(pos);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Series counterpart of VodAdapter, with the same card layout and focus handling; it shows the
     * cover, tags the series_id, and sends taps to openSeries.
     */
    public class SeriesAdapter extends RecyclerView.Adapter {
        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<>();

        public SeriesAdapter(ArrayList<HashMap<String, String>> data) {
            items = data;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSeries((VodViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolder(parent);
        }

        public VodViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_item, parent, false);
            return new VodViewHolder(view);
        }

        /**
         * Demo mode again uses a 6 by 9 pixel cover, and focused titles in demo mode read Movie
         * plus the position, as in VodAdapter.
         */
        public void bindSeries(VodViewHolder holder, int position) {
            currentItem = items.get(position);
            if (!((SettingsStore) Settings.getInstance()).getBoolean("ORT_isDemo", false)) {
                Glide.with(SearchFragment.this.requireContext()).load(currentItem.get("cover")).placeholder(R.drawable.logo).centerCrop().into(holder.poster);
            } else {
                Glide.with(SearchFragment.this.requireContext()).load(currentItem.get("cover")).override(6, 9).centerCrop().into(holder.poster);
            }
            holder.favIcon.setTag(currentItem.get("series_id"));
            holder.favIcon.setVisibility(View.GONE);
            FrameLayout.LayoutParams layout_backdrop_holder_params = (FrameLayout.LayoutParams) holder.card.getLayoutParams();
            layout_backdrop_holder_params.height = posterHeight;
            layout_backdrop_holder_params.width = posterWidth;
            holder.card.setLayoutParams(layout_backdrop_holder_params);
            holder.card.setBackgroundResource(R.drawable.orplayer_card_not_selected);
            holder.card.setFocusable(true);
            holder.card.setTag(String.valueOf(position));
            holder.title.setVisibility(View.GONE);
            holder.title.setText(currentItem.get("name"));
            holder.card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        holder.title.setVisibility(View.GONE);
                        holder.card.setBackgroundResource(R.drawable.orplayer_card_not_selected);
                    } else {
                        int pos = Integer.parseInt(v.getTag().toString());
                        if (((SettingsStore) Settings.getInstance()).getBoolean("ORT_isDemo", false)) {
                            holder.title.setText("Movie " + String.valueOf(pos));
                        }
                        holder.title.setVisibility(View.VISIBLE);
                        holder.card.setBackgroundResource(R.drawable.orplayer_card_selected);
                    }
                }
            });
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = Integer.parseInt(view.getTag().toString());
                    openSeries(pos);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Square channel cards over liveTvResults; a tap builds a live stream address and starts
     * PlayStreamEPGActivity.
     */
    public class LiveTvAdapter extends RecyclerView.Adapter {
        public ArrayList<HashMap<String, String>> items;
        public String streamIcon = "";
        public HashMap<String, String> currentItem = new HashMap<>();
        public DrawableCrossFadeFactory crossFadeFactory;

        public LiveTvAdapter(ArrayList<HashMap<String, String>> data) {
            // One cross-fade factory per adapter, reused for every logo load; cross-fade enabled
            // lets the loaded image fade over the placeholder.
            DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder();
            builder.setCrossFadeEnabled(true);
            crossFadeFactory = builder.build();
            items = data;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChannel((ChannelViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolder(parent);
        }

        /**
         * Channel cards reuse the orplayer_vod_item layout, so ChannelViewHolder finds the same
         * view ids as VodViewHolder.
         */
        public ChannelViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_item, parent, false);
            return new ChannelViewHolder(view);
        }

        public void bindChannel(ChannelViewHolder holder, int position) {
            currentItem = items.get(position);

            // Every row must carry stream_icon, since equals is called on it; an empty value shows
            // the app logo with a cross-fade.
            if (currentItem.get("stream_icon").equals("")) {
                RequestBuilder<Drawable> builder = Glide.with(SearchFragment.this.requireContext())
                        .load(R.drawable.logo).fitCenter();
                builder.transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory));
                builder.into(holder.poster);
            } else {
                streamIcon = currentItem.get("stream_icon");
                streamIcon = streamIcon.replaceAll(" ", "%20");
                streamIcon = streamIcon.replaceAll("\\\\", "");
                streamIcon = streamIcon.replaceAll("http://:", Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_SERVER", "")));

                if (!((SettingsStore) Settings.getInstance()).getBoolean("ORT_isDemo", false)) {
                    try {
                        RequestBuilder<Drawable> builder = Glide.with(SearchFragment.this.requireContext()).load(streamIcon).fitCenter();
                        builder.transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory));
                        builder.placeholder(R.drawable.logo).into(holder.poster);
                    } catch (Exception e) {
                    }
                } else {
                    Glide.with(SearchFragment.this.requireContext()).load(streamIcon).override(6, 6).centerCrop().into(holder.poster);
                }
            }
            holder.favIcon.setTag(currentItem.get("stream_id"));
            holder.favIcon.setVisibility(View.GONE);
            holder.card.setBackgroundResource(R.drawable.orplayer_card_not_selected);
            holder.card.setFocusable(true);
            // Unlike the movie cards, the tag is an Integer; the click handler still turns it back
            // with toString and parseInt.
            holder.card.setTag(position);
            holder.title.setVisibility(View.GONE);
            holder.title.setText(currentItem.get("name"));
            FrameLayout.LayoutParams layout_backdrop_holder_params = (FrameLayout.LayoutParams) holder.card.getLayoutParams();
            // Both sides use posterWidth, making the channel card square, for example 220 by 220
            // in the TV example from onCreateView.
            layout_backdrop_holder_params.height = posterWidth;
            layout_backdrop_holder_params.width = posterWidth;
            holder.card.setLayoutParams(layout_backdrop_holder_params);
            holder.card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        holder.title.setVisibility(View.GONE);
                        holder.card.setBackgroundResource(R.drawable.orplayer_card_not_selected);
                    } else {
                        holder.title.setVisibility(View.VISIBLE);
                        holder.card.setBackgroundResource(R.drawable.orplayer_card_selected);
                    }
                }
            });
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Credentials are read and encoded at tap time, so a stored profile change
                    // applies to the next tap without a rebind. ORT_WHICH_CAT is then set to TV
                    // and ORT_CAT_NAME to RECENT SEARCH.
                    String unameEnc = Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_USERNAME", ""));
                    String passEnc = Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_PASSWORD", ""));
                    try {
                        unameEnc = URLEncoder.encode(unameEnc, "UTF-8");
                        passEnc = URLEncoder.encode(passEnc, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    ((SettingsStore) Settings.getInstance()).putString("ORT_WHICH_CAT", "TV");
                    ((SettingsStore) Settings.getInstance()).putString("ORT_CAT_NAME", "RECENT SEARCH");
                    // pos indexes getLiveTvResults(), the same list this adapter was built over in
                    // CategoryAdapter.
                    int pos = Integer.parseInt(v.getTag().toString());
                    String streamurl;
                    Intent intent = new Intent(SearchFragment.this.requireContext(), PlayStreamEPGActivity.class);
                    // An empty direct_source gives
                    // <server>/live/<user>/<pass>/<stream_id>.<streamFormat>; for example stream 7
                    // with format ts ends in /7.ts. If streamFormat was never stored, string
                    // concatenation appends the text null.
                    if (getLiveTvResults().get(pos).get("direct_source").equals("")) {
                        streamurl = Encrypt.decrypt(((SettingsStore) Settings.getInstance()).getString("ORT_PROFILE_SERVER", "")) + "/live/" + unameEnc + "/" + passEnc + "/";
                        intent.putExtra("streamurl", streamurl + getLiveTvResults().get(pos).get("stream_id") + "." + getPrefs().getString("streamFormat", null));
                    } else {
                        // Otherwise the row's own direct address is used unchanged.
                        streamurl = getLiveTvResults().get(pos).get("direct_source");
                        intent.putExtra("streamurl", streamurl);
                    }
                    intent.putExtra("name", getLiveTvResults().get(pos).get("name"));
                    intent.putExtra("stream_id", getLiveTvResults().get(pos).get("stream_id"));
                    // Name, stream id and position go to the player as string extras.
                    intent.putExtra("position", String.valueOf(pos));
                    SearchFragment.this.requireContext().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Same views as VodViewHolder, kept as a separate type for LiveTvAdapter's casts.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView poster;
        public ImageView favIcon;
        public CardView card;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.txt_movie_name);
            this.poster = itemView.findViewById(R.id.img_poster);
            this.favIcon = itemView.findViewById(R.id.img_fav);
            this.card = itemView.findViewById(R.id.cardview_vod);
        }
    }

    // EPG search is unavailable when the local guide file is empty or larger than 19 MB
    public final boolean isEpgFileUnusable() {
        // When Methods.usesXmlEpg() is false, no file is checked and guide search stays available.
        if (Methods.usesXmlEpg()) {
            File xml_file = new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");
            // Sizes are whole megabytes by integer division: 500 KB gives 0 (unusable), 19.9 MB
            // gives 19 (usable) and 20 MB gives 20 (unusable). A missing file reports length 0, so
            // it also counts as unusable.
            long fileSizeInMB = xml_file.length() / (1024 * 1024);

            if (fileSizeInMB > 19) {
                return true;
            } else
                return fileSizeInMB == 0;
        } else {
            return false;
        }
    }

    /**
     * Plain accessors that the nested adapters use to reach the fragment's result lists and
     * preferences.
     */
    private ArrayList<HashMap<String, String>> getVodResults() {
        return this.vodResults;
    }

    private ArrayList<HashMap<String, String>> getSeriesResults() {
        return this.seriesResults;
    }

    private ArrayList<HashMap<String, String>> getLiveTvResults() {
        return this.liveTvResults;
    }

    private SharedPreferences getPrefs() {
        return this.prefs;
    }

}
