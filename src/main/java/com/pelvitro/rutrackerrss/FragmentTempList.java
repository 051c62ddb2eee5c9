/*
 * Shows the entries of the local MyDB temp list for one section, or for all sections of the
 * selected tracker, as cards, and saves a chosen .torrent file to external storage. onCreateView
 * reads the fragment arguments and preferences, checks the network and starts ListTorrentDB. That
 * task's background pass fetches each entry's topic page with Jsoup, using the branch for the
 * current prefSeltracker value, and writes screenshots, an id and a size back through
 * updateTempList. Its UI pass then re-reads the rows and inflates one card per row. A card's
 * download button starts getTorrentFile, which logs in when no cookies are cached, fetches the
 * file bytes and writes them under TORRENT_PATH. Both tasks share the cookie maps, the preference
 * fields and the url_number field.
 */
package com.pelvitro.rutrackerrss;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every network step picks its branch by comparing prefSeltracker with one of four literal host
 * strings. For a value that matches none of them, the list pass updates no rows. A download with
 * such a value leaves its byte map empty, so it ends with the error toast.
 */
public class FragmentTempList extends Fragment{
    private MyDB db;
    /**
     * Static, so every instance shares this value. onCreateView overwrites it from the arguments,
     * and it chooses which rows are listed whenever ALL_LIST is not "true".
     */
    public static String BASE_URL = "";
    /**
     * Null or "true" lists the rows of every section for the selected tracker. Any other value
     * limits the list to rows under BASE_URL. This value also picks the title and the download
     * folder name.
     */
    public static String ALL_LIST = "";
    /**
     * Used as the action bar title. In single-section mode it is also the folder name for
     * downloads.
     */
    String nameRazdel = "";
    /**
     * Root folder for saved files. onViewCreated creates it, and downloads add a folder name per
     * section when prefSaveFolders is set.
     */
    String TORRENT_PATH = "/sdcard/TrackerRSS/";

    SharedPreferences sharedPrefs;
    SharedPreferences.Editor prefeditor;
    private static final int RESULT_SETTINGS = 1;
    /**
     * Per-tracker credentials. They are read in onCreateView and again in onResume, with different
     * defaults in each place.
     */
    String prefUserName, prefUserPass, prefUserName_nnmclub, prefUserPass_nnmclub, prefSeltracker;
    Integer prefCountCheckPage;
    Boolean prefOpenHelper, prefDropBox, prefGoogleDrive, prefSaveFolders, prefOpenToast;
    ArrayList<String> imageUrls = new ArrayList<String>();
    public Map<String, byte[]> dataTorrent = new HashMap<String, byte[]>();
    ProgressDialog progressDialog;

    /**
     * Session cookies from a login POST. They stay null until the first login, and later requests
     * of this fragment instance reuse them. Any non-null map, even an empty one, counts as logged
     * in and causes no new login.
     */
    Map<String, String> cookies_rutracker;
    Map<String, String> cookies_nnmclub;

    String formatteddefDate;
    /**
     * Fragment-level field. getTorrentFile stores its first parameter here and reads it again in
     * onPostExecute to build the file name. The mediastore.in.ua scrape branch also assigns it.
     */
    String url_number = "";

    /**
     * Preference keys under which onResume reads key and secret.
     */
    private static final String ACCESS_KEY = "ACCESS_KEY_PLACEHOLDER";
    private static final String ACCESS_SECRET = "ACCESS_SECRET_PLACEHOLDER";
    String key, secret;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_temp_list, container, false);

        // The current field values serve as the argument keys
        BASE_URL = getArguments().getString(BASE_URL);
        ALL_LIST = getArguments().getString(ALL_LIST);

        // A new MyDB is opened on each view creation. Both tasks and all click handlers use this
        // instance.
        db = new MyDB(getActivity());

        // Same rule as in both tasks: null or "true" means all sections, so the title becomes the
        // generic string resource.
        if(ALL_LIST == null || ALL_LIST.equals("true"))
        {
            nameRazdel = getString(R.string.draver_new);
        }
        else
        {
            // Takes column 2 of the first section record that matches BASE_URL as the section
            // name. The lookup expects at least one record.
            nameRazdel = db.selectRazdel_url(BASE_URL)[0][2];
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefeditor = sharedPrefs.edit();
        prefUserName = sharedPrefs.getString("prefUserName", "demo.user");
        prefUserPass = sharedPrefs.getString("prefUserPass", "PASSWORD_PLACEHOLDER");
        prefUserName_nnmclub = sharedPrefs.getString("prefUserName_nnmclub", "demouser");
        prefUserPass_nnmclub = sharedPrefs.getString("prefUserPass_nnmclub", "PASSWORD_PLACEHOLDER");
        // Read with a default of 2 when the key is unset.
        prefCountCheckPage = sharedPrefs.getInt("prefCountCheckPage", 2);
        prefOpenHelper = sharedPrefs.getBoolean("prefOpenHelper", true);
        prefSaveFolders = sharedPrefs.getBoolean("prefSaveFolders", true);
        prefOpenToast = sharedPrefs.getBoolean("prefOpenToast", false);
        prefSeltracker = sharedPrefs.getString("prefSeltracker", "rutracker.org");

        // The list task only starts when netCheckin reports a network. Otherwise a toast has
        // already been shown, and the view keeps only the ad.
        if(netCheckin()) {
            new ListTorrentDB().execute();
        }

        // The banner ad loads on every view creation, whether or not the list task runs.
        AdView adView = (AdView) view.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so nameRazdel is already set by the time the title is applied.
        getActivity().getActionBar().setTitle(nameRazdel);
        // The folder is only created when storage is mounted writable. In every other state
        // isExternalStoragePresent shows its toast instead.
        if(isExternalStoragePresent())
        {
            File dbdir = new File(TORRENT_PATH);
            dbdir.mkdirs();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session follows the fragment's onStart/onStop, reported against the host
        // activity.
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the preferences each time the fragment comes back to the foreground, so changes
        // made elsewhere apply to the next download. The defaults here are empty strings, unlike
        // those used in onCreateView.
        prefUserName = sharedPrefs.getString("prefUserName", "");
        prefUserPass = sharedPrefs.getString("prefUserPass", "");
        prefUserName_nnmclub = sharedPrefs.getString("prefUserName_nnmclub", "");
        prefUserPass_nnmclub = sharedPrefs.getString("prefUserPass_nnmclub", "");
        prefCountCheckPage = sharedPrefs.getInt("prefCountCheckPage", 2);
        prefOpenHelper = sharedPrefs.getBoolean("prefOpenHelper", true);
        prefSaveFolders = sharedPrefs.getBoolean("prefSaveFolders", true);
        prefOpenToast = sharedPrefs.getBoolean("prefOpenToast", false);
        prefSeltracker = sharedPrefs.getString("prefSeltracker", "rutracker.org");

        // Null when nothing is stored under these keys.
        key = sharedPrefs.getString(ACCESS_KEY, null);
        secret = sharedPrefs.getString(ACCESS_SECRET, null);
    }

    /**
     * Returns true only when an active network is connected or connecting. Every false result
     * shows the same internet-error toast.
     */
    public boolean netCheckin()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, getActiveNetworkInfo returns null and this call throws, so
            // the catch below handles the offline case. The check that follows is only reached
            // when a network object exists.
            cm.getActiveNetworkInfo().isConnectedOrConnecting();
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                Toast.makeText(getActivity(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            // Any failure, including the null result above, is logged through DebugLog and
            // reported as offline.
            new DebugLog(getActivity(), "FragmentTempList", "netCheckin", Log.getStackTraceString(e));
            Toast.makeText(getActivity(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Works in two passes. The background pass scrapes every listed topic and stores extra fields.
     * The UI pass reads the rows back and builds the cards. Both passes select rows with the same
     * ALL_LIST rule.
     */
    private class ListTorrentDB extends AsyncTask<String, Void, String> {
        ProgressDialog mProgressDialog;
        public Map<String, byte[]> dataTorrent = new HashMap<String, byte[]>();
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be dismissed by the user. It closes only when onPostExecute
            // finishes.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.asynctask_get_data));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // Starts at 0. The background pass sets the real maximum once it knows the row count.
            mProgressDialog.setMax(0);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }

        protected String doInBackground(String... params) {

            String[][] db_templist;
            // All rows of the selected tracker, or only those whose parent is BASE_URL.
            if(ALL_LIST == null || ALL_LIST.equals("true"))
            {
                db_templist = db.selectTempListAll(prefSeltracker);
            }
            else
            {
                db_templist = db.selectTempListParentUrl(BASE_URL);
            }

            Document docpage;
            Elements post_img;
            Element post_size;
            try {
                if(db_templist.length>0) {
                    // One progress step per row. Rows left by continue do not advance the bar.
                    mProgressDialog.setMax(db_templist.length);
                    // Column 2 of each row is the topic page URL. Every branch fetches that page
                    // and writes back through updateTempList, keyed by the same URL.
                    for (int i = 0; i < db_templist.length; i++) {
                        if(prefSeltracker.equals("rutracker.org"))
                        {
                            docpage = Jsoup.connect(db_templist[i][2])
                                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                    .timeout(20 * 1000)
                                    .get();

                            String url_number = "";
                            // The loop keeps only the last run of digits. For example,
                            // ".../viewtopic.php?t=4512" gives "4512", and "a1b22" gives "22".
                            Matcher m = Pattern.compile("\\d+").matcher(db_templist[i][2]);
                            while (m.find())
                            {
                                url_number = m.group(0);
                            }

                            // Картинки
                            post_img = docpage.select("div.post_body var.postImg");
                            // Collects each image URL from its title attribute, each followed by
                            // ";". Two images give "u1;u2;", which the UI pass later splits on
                            // ";".
                            String screenshot = "";
                            for (Element img : post_img) {
                                screenshot = screenshot + img.attr("title") + ";";
                            }

                            // The second argument is empty, and the fifth argument, the size, is
                            // empty for this tracker.
                            db.updateTempList(db_templist[i][2], "", screenshot, url_number, "");
                        }
                        else if(prefSeltracker.equals("nnmclub.to"))
                        {
                            // Logs in only while no cookies are held, so all later rows and
                            // downloads reuse the same session.
                            if (cookies_nnmclub == null) {
                                Connection.Response res = Jsoup.connect("https://nnmclub.to/forum/login.php?redirect=index.php")
                                        .data("username", prefUserName_nnmclub, "password", prefUserPass_nnmclub, "redirect", "index.php", "login", "\u00c2\u00f5\u00ee\u00e4")
                                        .followRedirects(true)
                                        .method(Connection.Method.POST)
                                        .ignoreContentType(true)
                                        .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                        .execute();

                                cookies_nnmclub = res.cookies();
                            }

                            // ignoreHttpErrors and ignoreContentType make an error page come back
                            // as a parsed document instead of an exception. Such a page then falls
                            // through to the null check below.
                            docpage = Jsoup.connect(db_templist[i][2])
                                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                    .cookies(cookies_nnmclub)
                                    .ignoreHttpErrors(true)
                                    .ignoreContentType(true)
                                    .followRedirects(true)
                                    .timeout(20 * 1000)
                                    .get();

                            // The id comes from the first link in this cell. A page without that
                            // link is skipped: no row update and no progress step.
                            Element num = docpage.select("td.gensmall span.genmed a").first();
                            if(num == null) {
                                continue;
                            }
                            String url_number = "";
                            // abs:href resolves the link against the page URL before the digits
                            // are pulled out, keeping the last run of digits.
                            Matcher m = Pattern.compile("\\d+").matcher(num.attr("abs:href"));
                            while (m.find()) {
                                url_number = m.group(0);
                            }

                            // Картинки
                            post_img = docpage.select("var.postImg");
                            String screenshot = "";
                            for (Element img : post_img) {
                                // Removes the image-proxy prefix and the asset host from each
                                // title, so only what remains is stored.
                                screenshot = screenshot + img.attr("title").replace("/forum/image.php?link=", "").replace("http://assets.nnm-club.ws", "") + ";";
                            }

                            // Размер
                            post_size = docpage.select("span[title*=Размер блока]").first();
                            String p_size = "";
                            if (post_size != null) {
                                p_size = post_size.text();
                            }

                            db.updateTempList(db_templist[i][2], "", screenshot, url_number, p_size);
                        }
                        else if(prefSeltracker.equals("tfile.me"))
                        {
                            Log.e("!!!!!!!!!!!!!", "url: " +db_templist[i][2]);

                            // A quick 3-second request only checks the status. A 404 topic is
                            // skipped without an update, but it still advances the progress bar.
                            Connection.Response jsoup_response = Jsoup.connect(db_templist[i][2])
                                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                    .timeout(3 * 1000)
                                    .ignoreHttpErrors(true)
                                    .execute();

                            if(jsoup_response.statusCode() != 404) {
                                // The page is fetched a second time, with the full timeout, for
                                // parsing.
                                docpage = Jsoup.connect(db_templist[i][2])
                                        .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                        .timeout(20 * 1000)
                                        .get();

                                if (docpage != null){
                                    String url_number = db_templist[i][2].replace("http://tfile.co/forum/viewtopic.php?t=", "");

                                    String screenshot = "";
                                    // Unlike the other trackers, screenshots here come from the
                                    // src attribute.
                                    post_img = docpage.select("img[class=postImgAligned]");
                                    if(post_img != null) {
                                        for (Element img : post_img) {
                                            Log.e("!!!!!!!!!!!!!", ": " + img.attr("src"));
                                            screenshot = screenshot + img.attr("src") + ";";
                                        }
                                    }

                                    // Размер
                                    post_size = docpage.select("div.info-torrent span").first();
                                    String p_size = "";
                                    if (post_size != null) {
                                        p_size = post_size.text();
                                    }

                                    db.updateTempList(db_templist[i][2], "", screenshot, url_number, p_size);
                                }
                            }
                        }
                        else if(prefSeltracker.equals("mediastore.in.ua"))
                        {
                            docpage = Jsoup.connect(db_templist[i][2])
                                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                    .timeout(20 * 1000)
                                    .get();

                            // Takes the first link whose href ends in ".torrent". Without one, the
                            // row is skipped with no update and no progress step.
                            Element url_number_ = docpage.select("a.index[href$=.torrent]").first();
                            if(url_number_ == null) {
                                continue;
                            }

                            if (url_number_ != null) {
                                // The stored value is the absolute download link itself, not a
                                // number. getTorrentFile fetches it directly and names the file
                                // after its last path segment.
                                url_number = url_number_.attr("abs:href");
                                // Картинки
                                post_img = docpage.select("a[rel=lightbox] > img");
                                String screenshot = "";
                                for (Element img : post_img) {
                                    screenshot = screenshot + img.attr("abs:src") + ";";
                                }

                                db.updateTempList(db_templist[i][2], "", screenshot, url_number, "");
                            }

                        }

                        // Called after each processed row. Using i + 1 makes the last row reach
                        // the maximum.
                        mProgressDialog.setProgress(i + 1);
                    }
                }
            } catch (IOException e) {
                // An IOException from any request ends the whole loop. Rows updated before it keep
                // their new values, and onPostExecute still shows every row.
                new DebugLog(getActivity(), "FragmentTempList", "ListTorrentDB", Log.getStackTraceString(e));
                e.printStackTrace();
            }
            // onPostExecute ignores this value, since it re-reads the database itself.
            return "_";
        }

        protected void onPostExecute(String result) {
            // the screen was left or rotated meanwhile: its views and dialog went with it
            if (getActivity() == null) {
                return;
            }

            // The rows are read again, so the cards show the fields written during the background
            // pass.
            String[][] db_templist;
            if(ALL_LIST == null || ALL_LIST.equals("true"))
            {
                db_templist = db.selectTempListAll(prefSeltracker);
            }
            else
            {
                db_templist = db.selectTempListParentUrl(BASE_URL);
            }

            if(db_templist.length>0) {
                // Cards are appended to this container in row order. The container is looked up
                // through the activity.
                LinearLayout linearMain = (LinearLayout) getActivity().findViewById(R.id.layout_temp_list);
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                String[] nameParts;

                for (int i = 0; i < db_templist.length; i++) {
                    // Column meanings as used here: 1 is the parent section URL, 2 the topic URL,
                    // 3 the title, 4 the body HTML, 5 the screenshot list, 6 the value passed to
                    // the download task, and 7 the size.
                    final String parentUrl = db_templist[i][1];
                    final String url = db_templist[i][2];
                    final String name = db_templist[i][3];
                    final String bodyHTML = db_templist[i][4];
                    final String screenshot = db_templist[i][5];
                    final String tempTorrentFile = db_templist[i][6];

                    final View razdel = layoutInflater.inflate(R.layout.fragment_temp_list_item, null);

                    // Titles are split on "/" for mediastore.in.ua, and at each " [" otherwise.
                    // For example, "Film [2014, HD] [1.4 GB" gives "Film", "2014, HD]" and "1.4
                    // GB". The card then shows "Film" and "[2014, HD]", and for rutracker.org the
                    // size "[1.4 GB" with every ">" removed.
                    if(prefSeltracker.equals("mediastore.in.ua")) {
                        nameParts = db_templist[i][3].split("/");
                    }
                    else {
                        nameParts = db_templist[i][3].split(" \\[");
                    }

                    // A title with no separator is shown whole, and the description and size views
                    // keep their inflated content.
                    if(nameParts.length > 1) {
                        ((TextView) razdel.findViewById(R.id.razdelName)).setText(nameParts[0]);
                        ((TextView) razdel.findViewById(R.id.razdelDesc)).setText("[" + nameParts[1]);

                        if(prefSeltracker.equals("rutracker.org") && nameParts.length > 2 && nameParts[2] != null) {
                            ((TextView) razdel.findViewById(R.id.razdelSize)).setText("[" + nameParts[2].replace(">", ""));
                        }

                        // For these two trackers the size comes from column 7 wrapped in brackets.
                        // "1.4 GB" becomes "[1.4 GB]", and an empty column gives "[]".
                        if(prefSeltracker.equals("nnmclub.to")) {
                            ((TextView) razdel.findViewById(R.id.razdelSize)).setText("[" + db_templist[i][7] + "]");
                        }

                        if(prefSeltracker.equals("tfile.me")) {
                            ((TextView) razdel.findViewById(R.id.razdelSize)).setText("[" + db_templist[i][7] + "]");
                        }

                    }
                    else
                    {
                        ((TextView) razdel.findViewById(R.id.razdelName)).setText(db_templist[i][3]);
                    }

                    // Only the first screenshot is shown. split drops trailing empty parts:
                    // "a.jpg;b.jpg;" gives two URLs; an empty string gives one empty element and
                    // the loading drawable; ";" gives no elements and the error drawable.
                    String[] screenshotUrls = db_templist[i][5].split(";");
                    ImageView screenshot0 = (ImageView) razdel.findViewById(R.id.screenshot0);
                    if(screenshotUrls.length > 0) {
                        if (!screenshotUrls[0].equals("")) {
                            // Picasso loads the image asynchronously and shows the loading
                            // drawable until it arrives.
                            Picasso.with(getActivity()).load(screenshotUrls[0]).placeholder(R.drawable.loading).into(screenshot0);
                        } else {
                            Picasso.with(getActivity()).load(R.drawable.loading).into(screenshot0);
                        }
                    }
                    else
                    {
                        Picasso.with(getActivity()).load(R.drawable.error).into(screenshot0);
                    }

                    // Click view
                    razdel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), TorrentInfo.class);
                            intent.putExtra("urlHTML", url);
                            startActivity(intent);
                        }
                    });
                    // Click info
                    ((Button) razdel.findViewById(R.id.iconinfo)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), TorrentInfo.class);
                            intent.putExtra("urlHTML", url);
                            startActivity(intent);
                        }
                    });
                    // Click iconfavorite
                    String[][] db_favorites = db.selectFavorites_url(url);
                    if(db_favorites[0][0] != null) {
                        ((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite_true);
                    } else {
                        ((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite);
                    }
                    ((Button) razdel.findViewById(R.id.iconfavorite)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // changeFavorites toggles the stored favourite. The result "ins" fills
                            // the icon, and any other result resets it to the outline icon.
                            if(db.changeFavorites(url, name, bodyHTML, screenshot, tempTorrentFile).equals("ins"))
                            {
                                ((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite_true);
                            }
                            else
                            {
                                ((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite);
                            }
                        }
                    });
                    // Click download
                    ((Button) razdel.findViewById(R.id.icondownload)).setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("SdCardPath")
                        public void onClick(View v) {
                            // Each tap starts a new task with column 6 and the parent section URL.
                            // When all sections are listed, the parent URL chooses the download
                            // folder.
                            new getTorrentFile().execute(tempTorrentFile, parentUrl);
                        }
                    });

                    linearMain.addView(razdel);
                }

            }
            // Dismissed only after every card is added, and not reached when the activity has
            // gone.
            mProgressDialog.dismiss();
        }
    }

    /**
     * Sends the same login POST as getTorrentFile and stores the cookies. Its result and
     * onPostExecute do nothing further.
     */
    private class getCookies_rutracker extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {
                Connection.Response res = Jsoup.connect("https://login.rutracker.org/forum/login.php")
                        .data("login_username", prefUserName, "login_password", prefUserPass, "login", "%C2%F5%EE%E4")
                        .followRedirects(true)
                        .method(Connection.Method.POST)
                        .timeout(7000)
                        .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                        .execute();

                cookies_rutracker = res.cookies();
            } catch (IOException e) {
                // Failures are only logged. cookies_rutracker stays as it was, so a later download
                // logs in again if it is still null.
                new DebugLog(getActivity(), "FragmentTempList", "convertToUTF8", Log.getStackTraceString(e));
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {

        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount or any other state shows the SD-card
     * toast and returns false.
     */
    private boolean isExternalStoragePresent() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable =  true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if(!mExternalStorageAvailable || !mExternalStorageWriteable) {
            Toast.makeText(getActivity(), R.string.toast_error_sd, Toast.LENGTH_LONG).show();
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Downloads one file. The background pass stores the bytes in this task's own map, keyed by
     * id, or by "0" for mediastore.in.ua, and returns "err" when the server sent HTML.
     * onPostExecute writes the stored bytes to storage.
     */
    private class getTorrentFile extends AsyncTask<String, Void, String> {
        ProgressDialog mProgressDialog;
        public Map<String, byte[]> dataTorrent = new HashMap<String, byte[]>();
        /**
         * Either "err" or empty. It stays empty when no branch ran or an exception came before any
         * check.
         */
        public String out = "";
        public String url_refer = "";
        public String parentUrl = "";
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.asynctask_get_file));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        protected String doInBackground(String... params) {

            try {
                // Written into the fragment field, not a local, so onPostExecute reads it back for
                // the file name. Every run of this task shares that field.
                url_number = params[0];
                parentUrl = params[1];
                Log.e("!!!!!!!!!!!!!", "url_number: " + url_number);

                if (prefSeltracker.equals("rutracker.org")) {
                    // A login happens only while no cookies are cached. Once set, the cookies
                    // serve every later download from this fragment.
                    if (cookies_rutracker == null) {
                        Connection.Response res = Jsoup.connect("https://login.rutracker.org/forum/login.php")
                                .data("login_username", prefUserName, "login_password", prefUserPass, "login", "%C2%F5%EE%E4")
                                .followRedirects(true)
                                .method(Connection.Method.POST)
                                .timeout(7000)
                                .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                .execute();

                        cookies_rutracker = res.cookies();
                    }

                    // POSTs to the download endpoint with the topic id and the session cookies.
                    // The ignore flags make an error status or any content type return a response
                    // instead of throwing.
                    Connection.Response resultTorrentResponse = Jsoup.connect("https://dl.rutracker.org/forum/dl.php?t=" + url_number)
                            .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                            .timeout(20 * 1000)
                            .data("dummy", "")
                            .method(Connection.Method.POST)
                            .cookies(cookies_rutracker)
                            .ignoreContentType(true)
                            .ignoreHttpErrors(true)
                            .execute();

                    // An HTML page in place of file data is treated as failure. "<!DOCTYPE html"
                    // puts the searched text at index 2, so indexOf > 0 marks it, and nothing is
                    // stored.
                    if (resultTorrentResponse.body().indexOf("DOCTYPE html") > 0) {
                        out = "err";
                    } else {
                        out = "";
                        dataTorrent.put(url_number, resultTorrentResponse.bodyAsBytes());
                    }
                } else if (prefSeltracker.equals("nnmclub.to")) {

                    try {
                        // Runs before this tracker's requests. Its exceptions are only printed,
                        // and the download goes on.
                        disableSSLCertCheck();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                    if (cookies_nnmclub == null) {
                        Connection.Response res = Jsoup.connect("https://nnmclub.to/forum/login.php?redirect=index.php")
                                .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                .data("username", prefUserName_nnmclub, "password", prefUserPass_nnmclub, "redirect", "index.php", "login", "\u00c2\u00f5\u00ee\u00e4")
                                .followRedirects(true)
                                .method(Connection.Method.POST)
                                .ignoreContentType(true)
                                .execute();

                        cookies_nnmclub = res.cookies();
                    }

                    // GET with the stored id and the session cookies, checked for an HTML body in
                    // the same way.
                    Connection.Response resultTorrentResponse = Jsoup.connect("https://nnmclub.to/forum/download.php?id=" + url_number)
                            .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                            .method(Connection.Method.GET)
                            .cookies(cookies_nnmclub)
                            .ignoreContentType(true)
                            .ignoreHttpErrors(true)
                            .execute();

                    Log.e("!!!!!!!!!!!!!", ": " +resultTorrentResponse.body());
                    if (resultTorrentResponse.body().indexOf("DOCTYPE html") > 0) {
                        out = "err";
                    } else {
                        out = "";
                        dataTorrent.put(url_number, resultTorrentResponse.bodyAsBytes());
                    }
                }
                else if (prefSeltracker.equals("tfile.me")) {
                    // The topic page is rebuilt from the id stored during scraping.
                    Document docpage = Jsoup.connect("http://tfile.co/forum/viewtopic.php?t=" + url_number)
                        .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                        .timeout(20 * 1000)
                            .ignoreHttpErrors(true)
                            .ignoreContentType(true)
                            .followRedirects(true)
                            .get();

                    if (docpage != null) {

                        // The first link whose href starts with "download.php?id=" is resolved
                        // against the fixed forum base. Without such a link the map stays empty,
                        // and onPostExecute shows the error toast.
                        Element a = docpage.select("a[href^=download.php?id=]").first();
                        if (a!=null) {

                            Connection.Response resultTorrentResponse = Jsoup.connect("http://tfile.co/forum/" + a.attr("href"))
                                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                    .method(Connection.Method.GET)
                                    .ignoreContentType(true)
                                    .ignoreHttpErrors(true)
                                    .execute();

                            if (resultTorrentResponse.body().indexOf("DOCTYPE html") > 0) {
                                out = "err";
                            } else {
                                out = "";
                                dataTorrent.put(url_number, resultTorrentResponse.bodyAsBytes());
                            }
                        }
                    }
                }
                else if (prefSeltracker.equals("mediastore.in.ua")) {

                    // Here url_number holds the full download link taken from the topic page.
                    Connection.Response resultTorrentResponse = Jsoup.connect(url_number)
                            .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                            .method(Connection.Method.GET)
                            .ignoreContentType(true)
                            .ignoreHttpErrors(true)
                            .execute();

                    if (resultTorrentResponse.body().indexOf("DOCTYPE html") > 0) {
                        out = "err";
                    } else {
                        out = "";
                        // Stored under "0", because the key is a link rather than an id.
                        // onPostExecute reads this same key.
                        dataTorrent.put("0", resultTorrentResponse.bodyAsBytes());
                    }
                }
            } catch (IOException e) {
                // After an IOException, the map holds whatever was stored before it. onPostExecute
                // decides by the result and the map size.
                new DebugLog(getActivity(), "FragmentTempList", "getTorrentFile 1", Log.getStackTraceString(e));
                e.printStackTrace();
            }

            return out;
        }

        protected void onPostExecute(String result) {
            // the screen was left or rotated meanwhile: its views and dialog went with it
            if (getActivity() == null) {
                return;
            }
            // Closed before the result is checked, so the dialog goes away on success and on
            // failure alike.
            mProgressDialog.dismiss();

            if(result.equals("err"))
            {
                Toast.makeText(getActivity(), R.string.toast_error_downloadtorrentfile, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // An empty map means no branch stored bytes, so nothing is written and the error
                // toast is shown.
                if(dataTorrent.size() > 0)
                {
                    if(isExternalStoragePresent()) {

                        String pth = "";
                        // When all sections are listed, the folder comes from column 2 of the
                        // parent section record. Otherwise it is the current section name.
                        if(ALL_LIST == null || ALL_LIST.equals("true"))
                        {
                            String[][] db_parentUrl = db.selectRazdel_url(parentUrl);
                            pth = db_parentUrl[0][2] + "/";
                        }
                        else
                        {
                            pth = nameRazdel + "/";
                        }

                        if(prefSaveFolders) {
                            // Removes characters unwanted in a folder name, including "/", so the
                            // name stays one path segment. For example, "Movies: HD, 2014/"
                            // becomes "Movies HD 2014".
                            pth = pth.replace("\"", "").replace("&quot;", "")
                                    .replace(";", "")
                                    .replace(",", "")
                                    .replace(".", "")
                                    .replace("*", "")
                                    .replace("|", "")
                                    .replace("\\", "")
                                    .replace(":", "")
                                    .replace("<", "")
                                    .replace(">", "")
                                    .replace("?", "")
                                    .replace("/", "");
                            // Creates the section folder under TORRENT_PATH if it does not exist
                            // yet.
                            File dbdir = new File(TORRENT_PATH + pth + "/");
                            dbdir.mkdirs();
                        }
                        else
                        {
                            // Without per-section folders, files go straight into TORRENT_PATH.
                            // java.io.File collapses the repeated slashes in the joined path.
                            pth = "/";
                        }

                        FileOutputStream out = null;
                        try {
                            if (prefSeltracker.equals("nnmclub.to")) {
                                // The file name is the id plus ".torrent", for example
                                // "4512.torrent", read with the same key used when the bytes were
                                // stored.
                                out = new FileOutputStream(new File(TORRENT_PATH + pth + "/" + url_number + ".torrent"));
                                out.write(dataTorrent.get(url_number));
                            }
                            else if (prefSeltracker.equals("mediastore.in.ua")) {
                                // The file is named after the link's last path segment, for
                                // example ".../files/abc.torrent" becomes "abc.torrent". This also
                                // overwrites url_number.
                                String[] url_number_ = url_number.split("/");
                                url_number = url_number_[ url_number_.length - 1];
                                out = new FileOutputStream(new File(TORRENT_PATH + pth + "/" + url_number));
                                out.write(dataTorrent.get("0"));
                            }
                            else {
                                out = new FileOutputStream(new File(TORRENT_PATH + pth + "/" + url_number + ".torrent"));
                                out.write(dataTorrent.get(url_number));
                            }

                            // Closing here lets write errors reach the catches. The finally block
                            // closes again when an exception left the stream open, and closing a
                            // closed FileOutputStream has no effect.
                            out.close();

                            // With prefOpenToast set, the toast also shows the saved path.
                            if(prefOpenToast) {
                                Toast.makeText(getActivity(), getActivity().getBaseContext().getString(R.string.true_download_torrentfile) + "\n" + TORRENT_PATH + pth + "/" + url_number + ".torrent", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getBaseContext().getString(R.string.true_download_torrentfile), Toast.LENGTH_SHORT).show();
                            }

                        } catch (FileNotFoundException e) {
                            // Each failure kind is logged under its own tag. No toast is shown to
                            // the user for these failures.
                            new DebugLog(getActivity(), "FragmentTempList", "getTorrentFile 2", Log.getStackTraceString(e));
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            new DebugLog(getActivity(), "FragmentTempList", "getTorrentFile 3", Log.getStackTraceString(e));
                            e.printStackTrace();
                        } catch (IOException e) {
                            new DebugLog(getActivity(), "FragmentTempList", "getTorrentFile 4", Log.getStackTraceString(e));
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) { }
                        }
                    }
                }
                else
                {
                    // Reached when the result was not "err" but no bytes were stored, for example
                    // when the link was missing or a request threw.
                    Toast.makeText(getActivity(), R.string.toast_error_downloadtorrentfile, Toast.LENGTH_SHORT).show();
                }


            }


        }
    }


    /**
     * Creates an "SSL" context with null key and trust managers, so the provider defaults apply.
     * It then installs that context's socket factory as the process-wide default for
     * HttpsURLConnection, which affects later connections that use the default factory.
     */
    private void disableSSLCertCheck() throws NoSuchAlgorithmException, KeyManagementException {

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
