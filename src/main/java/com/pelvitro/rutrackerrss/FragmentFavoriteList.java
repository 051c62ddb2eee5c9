/*
 * Shows the saved favorite torrents for the tracker chosen in the prefSeltracker preference, and
 * lets the user open a favorite's details, toggle its favorite mark or download its torrent file.
 * On view creation it loads login and option preferences and, if a network is up, starts
 * ListTorrentDB. That task refreshes each favorite's screenshot list and torrent id from its web
 * page into MyDB on a background thread, then inflates one row per favorite. A row's download
 * button starts getTorrentFile, which logs in lazily using the cookie maps kept on the fragment
 * and saves the file under TORRENT_PATH. Preferences are read again in onResume, so changed
 * settings apply to the next task started.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentFavoriteList extends Fragment {
	
	/**
	 * Root folder for saved torrent files. onViewCreated creates it, and downloads go into a
	 * subfolder named after the app_favorites string.
	 */
	String TORRENT_PATH = "/sdcard/TrackerRSS/";
		
	private static final int RESULT_SETTINGS = 1;

	/**
	 * Default preferences of the hosting activity. They are read in onCreateView and again in
	 * every onResume.
	 */
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor prefeditor;
	
	/**
	 * Opened on each view creation. The list task and the row click handlers both use this same
	 * handle.
	 */
	private MyDB db;
	/**
	 * Session cookies from a login, or null before any login in this fragment instance. Both tasks
	 * log in only while the map is null, so later requests reuse the session until the fragment is
	 * recreated.
	 */
	Map<String, String> cookies_rutracker;
	Map<String, String> cookies_nnmclub;
	ProgressDialog progressDialog;
	
	String prefSeltracker;
	String prefUserName;
	String prefUserPass;
	String prefUserName_nnmclub;
	String prefUserPass_nnmclub;
    Integer prefCountCheckPage;
    Boolean prefOpenHelper;
    Boolean prefSaveFolders;
    Boolean prefOpenToast;
    Boolean prefDropBox;
    Boolean prefGoogleDrive;
	
    String formatteddefDate;
    
    ArrayList<String> imageUrls = new ArrayList<String>();
    
    /**
     * These are preference keys, not values: onResume looks them up, and key or secret is null
     * when nothing is stored under them.
     */
    private final static String ACCESS_KEY = "YOUR_ACCESS_KEY";
    private final static String ACCESS_SECRET = "YOUR_ACCESS_SECRET";
    String key;
    String secret;
	
	/**
	 * Inflates the layout, opens the database and loads preferences. It starts the favorites task
	 * only when netCheckin reports a connection; without one the list stays empty and netCheckin
	 * has already shown a toast. The ad request is made in both cases.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);
		
		db = new MyDB(getActivity());
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefeditor = sharedPrefs.edit();
		
		prefUserName = sharedPrefs.getString("prefUserName", "sample.user");
		prefUserPass = sharedPrefs.getString("prefUserPass", "YOUR_PASSWORD");
		prefUserName_nnmclub = sharedPrefs.getString("prefUserName_nnmclub", "sampleuser");
		prefUserPass_nnmclub = sharedPrefs.getString("prefUserPass_nnmclub", "YOUR_PASSWORD");
		prefCountCheckPage = sharedPrefs.getInt("prefCountCheckPage",2);
		prefOpenHelper = sharedPrefs.getBoolean("prefOpenHelper", true);
		prefSaveFolders = sharedPrefs.getBoolean("prefSaveFolders", true);
		prefOpenToast = sharedPrefs.getBoolean("prefOpenToast", false);
        prefSeltracker = sharedPrefs.getString("prefSeltracker", "rutracker.org");
		
		if (netCheckin()) {
        	new ListTorrentDB().execute(); // Отображение закладок
        } 
		
		AdView adView = (AdView)view.findViewById(R.id.adView3);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		return view;
	}

	/**
	 * Sets the action bar title and creates TORRENT_PATH when storage is writable. mkdirs returns
	 * false for an existing folder, and that result is ignored.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);   

        getActivity().getActionBar().setTitle(R.string.app_favorites);
        if(isExternalStoragePresent()) {
	        File dbdir = new File(TORRENT_PATH);
	        dbdir.mkdirs();
        }
     
    }	

	/**
	 * Analytics start and stop are paired with onStop, so tracking covers only the time the
	 * fragment is started.
	 */
	@Override 
	public void onStart() {
		super.onStart();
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
		
		// The defaults here are empty strings, unlike those in onCreateView. onResume runs after
		// onCreateView, so once the fragment is shown these values are the ones in effect for
		// downloads.
		prefUserName = sharedPrefs.getString("prefUserName", "");
		prefUserPass = sharedPrefs.getString("prefUserPass", "");
		prefUserName_nnmclub = sharedPrefs.getString("prefUserName_nnmclub", "");
		prefUserPass_nnmclub = sharedPrefs.getString("prefUserPass_nnmclub", "");
		prefCountCheckPage = sharedPrefs.getInt("prefCountCheckPage",2);
		prefOpenHelper = sharedPrefs.getBoolean("prefOpenHelper", true);
		prefSaveFolders = sharedPrefs.getBoolean("prefSaveFolders", true);
		prefOpenToast = sharedPrefs.getBoolean("prefOpenToast", false);
        prefSeltracker = sharedPrefs.getString("prefSeltracker", "rutracker.org");
		
        key = sharedPrefs.getString(ACCESS_KEY, null);
        secret = sharedPrefs.getString(ACCESS_SECRET, null);
	}
	
	/**
	 * Copies the database file into a folder on external storage, moving bytes through a 1024-byte
	 * buffer. Any IOException from opening, reading or writing propagates to the caller.
	 */
	private void BackupSaveDB() throws IOException {
		
		//получили путь к внутреннему хранилищу и имя базы
		File dbFile = new File("/data/data/com.example.rutrackerrss/databases/rutrackerrss.db");
		
		FileInputStream fis = new FileInputStream(dbFile);

		//получили путь к SD
		String outFileName = Environment.getExternalStorageDirectory() + "/RutrackerRSS/rutrackerrss.db";
		//Открываем пустую базу данных
		   OutputStream output = new FileOutputStream(outFileName);

		   //перемещаем байты из входного файла в выходной файл
		   byte[] buffer = new byte[1024];
		   int length;
		   // read returns -1 at end of stream, which ends the loop. Each pass writes only the
		   // length actually read, so a short final chunk is written without padding.
		   while ((length = fis.read(buffer))>0) {
		     output.write(buffer, 0, length);
		   }
		   
		   //закрываем потоки
		   output.flush();
		   output.close();
		   fis.close();

	}	
		
	/**
	 * Background login whose only effect is storing the response cookies in cookies_rutracker. The
	 * returned string is always empty and onPostExecute does nothing, so callers can see success
	 * only through that field. On IOException the field keeps its previous value.
	 */
	private class getCookies_rutracker extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// Posts the login form with a 7-second timeout.
				Connection.Response res = Jsoup.connect("https://login.rutracker.org/forum/login.php")
						.data("login_username", prefUserName, "login_password", prefUserPass, "login", "%C2%F5%EE%E4")
						.followRedirects(true) .method(Connection.Method.POST)
						.timeout(7000)
						.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
						.execute();
				cookies_rutracker = res.cookies();
			} catch (IOException e) {
				new DebugLog(getActivity(), "FragmentFavoriteList", "getCookies_rutracker", Log.getStackTraceString(e));			
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
		};
	}	
	
	/**
	 * Downloads one torrent file for the selected tracker. doInBackground stores the bytes in
	 * dataTorrent, or returns "err" when the reply is an HTML page; onPostExecute then writes the
	 * bytes to disk and reports the outcome with a toast. A new instance is created per click, so
	 * each instance handles a single file.
	 */
	private class getTorrentFile extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDialog;
		/**
		 * Holds at most one entry: keyed by the id parameter, or by "0" in the branch where the
		 * parameter is a full URL.
		 */
		public Map<String, byte[]> dataTorrent = new HashMap<String, byte[]>();
		/**
		 * Result of doInBackground. It is "err" for an HTML reply and "" otherwise, including
		 * after an IOException. onPostExecute tells success from failure in the "" case by whether
		 * dataTorrent is empty.
		 */
		public String out = "";
		public String url_number = "";
		public String url_refer = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.asynctask_get_file)); 
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}		
		
		@Override
		protected String doInBackground(String... params) {	
			try {
				// params[0] is the row's stored torrent value. It is either a numeric id appended
				// to a download URL or, in the last branch, the complete file URL.
				url_number = params[0];
				if (prefSeltracker.equals("rutracker.org")) { 
					// Logs in only once per fragment instance; later downloads reuse these
					// cookies.
					if (cookies_rutracker == null) {
						 Connection.Response res = Jsoup.connect("https://login.rutracker.org/forum/login.php")
						  		.data("login_username", prefUserName, "login_password", prefUserPass, "login", "%C2%F5%EE%E4")
						  		.followRedirects(true).method(Connection.Method.POST).timeout(7000)
						  		.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
								.execute();
						 cookies_rutracker = res.cookies();
					}
				
				// ignoreHttpErrors lets error statuses reach the HTML check below instead of
				// throwing. ignoreContentType allows a binary body.
				Connection.Response resultTorrentResponse = Jsoup.connect("https://dl.rutracker.org/forum/dl.php?t="+url_number)
						   .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
 						   .data("dummy", "").method(Connection.Method.POST)
 						   .cookies(cookies_rutracker).ignoreContentType(true).ignoreHttpErrors(true).execute();
				// A torrent file is binary, so a doctype in the body means the server sent a page
				// instead of the file. A body starting "<!DOCTYPE html" has the match at index 2,
				// so it passes the > 0 test; a match at index 0 would not be counted.
				if (resultTorrentResponse.body().indexOf("DOCTYPE html")>0) {
					out = "err";					
				} else {
			    	out = "";
				    dataTorrent.put(url_number, resultTorrentResponse.bodyAsBytes());
				}
				} else if (prefSeltracker.equals("nnmclub.to")) {   // nnmclub.to
					// Lazy login for this tracker, sharing cookies_nnmclub with ListTorrentDB, so
					// whichever task runs first does the login.
					if (cookies_nnmclub == null) {
						 Connection.Response res = Jsoup.connect("https://nnmclub.to/forum/login.php?redirect=index.php")
						  		.data("username", prefUserName_nnmclub, "password", prefUserPass_nnmclub, "redirect", "index.php", "login", "\u00c2\u00f5\u00ee\u00e4")
						  		.followRedirects(true).method(Connection.Method.POST) .ignoreContentType(true)
						  		.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
								.execute();
						 cookies_nnmclub = res.cookies();
					}
					Connection.Response resultTorrentResponse = Jsoup.connect("https://nnmclub.to/forum/download.php?id="+url_number)
							   .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
	 						   .method(Connection.Method.GET)
		  					   .cookies(cookies_nnmclub).ignoreContentType(true).ignoreHttpErrors(true).execute();
					if (resultTorrentResponse.body().indexOf("DOCTYPE html")>0) {
						out = "err";					
					} else {
				    	out = "";
					    dataTorrent.put(url_number, resultTorrentResponse.bodyAsBytes());						
					}
				} else if (prefSeltracker.equals("tfile.me")) {   // tfile.me
						// This branch sends no cookies and performs no login.
						Connection.Response resultTorrentResponse = Jsoup.connect("http://tfile.co/forum/download.php?id="+url_number+"&uk=1111111111")
								   .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
	 							   .method(Connection.Method.GET)
		 						   .ignoreContentType(true).ignoreHttpErrors(true).execute();
						if (resultTorrentResponse.body().indexOf("DOCTYPE html")>0) {
							out = "err";					
						} else {
					    	out = "";
						    dataTorrent.put(url_number, resultTorrentResponse.bodyAsBytes());						
						}
				} else if (prefSeltracker.equals("mediastore.in.ua")) {   // mediastore.in.ua
					// Here url_number is the whole file URL taken from the page. The bytes are
					// stored under "0" because there is no short id to use as a key.
					Connection.Response resultTorrentResponse = Jsoup.connect(url_number)
							   .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
 							   .method(Connection.Method.GET)
	 						   .ignoreContentType(true).ignoreHttpErrors(true).execute();
					if (resultTorrentResponse.body().indexOf("DOCTYPE html")>0) {
						out = "err";					
					} else {
				    	out = "";
					    dataTorrent.put("0", resultTorrentResponse.bodyAsBytes());						
					}
				}
			} catch (IOException e) {
				// After an IOException, out is still "" and dataTorrent is empty, so onPostExecute
				// reaches its final branch and shows the download error toast.
				new DebugLog(getActivity(), "FragmentFavoriteList", "getTorrentFile 1", Log.getStackTraceString(e));			

				e.printStackTrace();
			}
			
			return out;
		}
	
		@Override
		protected void onPostExecute(String result) {
			// the screen was left or rotated meanwhile: its views and dialog went with it
			if (getActivity() == null) {
				return;
			}
			mProgressDialog.dismiss();

			// An HTML reply is reported without touching storage.
			if (result.equals("err")) {
				Toast.makeText(getActivity(), R.string.toast_error_downloadtorrentfile, Toast.LENGTH_SHORT).show();
			} else if (dataTorrent.size() > 0) {
		        // When storage is missing, isExternalStoragePresent shows its own toast and
		        // nothing is written.
		        if(isExternalStoragePresent()) {
			        File dbdir = new File(TORRENT_PATH+getText(R.string.app_favorites)+"/");
			        dbdir.mkdirs();
			        FileOutputStream out = null;
				try {
					// The file is named after the id plus ".torrent", except in the URL branch.
					if (prefSeltracker.equals("nnmclub.to")) {
						out = new FileOutputStream(new File(TORRENT_PATH+getText(R.string.app_favorites)+"/"+url_number+".torrent"));
						out.write(dataTorrent.get(url_number));
						} else if (prefSeltracker.equals("mediastore.in.ua")) { // у mediastore имя файла в хвосте адреса
							// The file name is the last path segment of the URL. For example,
							// ".../files/abc.torrent" split on "/" ends with "abc.torrent", which
							// replaces url_number and is used as the name as is.
							String[] url_number_ = url_number.split("/");
							url_number = url_number_[url_number_.length-1];
							out = new FileOutputStream(new File(TORRENT_PATH+getText(R.string.app_favorites)+"/"+url_number));
							out.write(dataTorrent.get("0"));
						} else {	
							out = new FileOutputStream(new File(TORRENT_PATH+getText(R.string.app_favorites)+"/"+url_number+".torrent"));		
							out.write(dataTorrent.get(url_number));
					}
					// If a write throws, the finally block closes the stream instead. Closing a
					// FileOutputStream that is already closed does nothing.
					out.close();
					// With prefOpenToast set, the toast also shows the saved path.
					if (prefOpenToast) {
						Toast.makeText(getActivity(), getActivity().getBaseContext().getString(R.string.true_download_torrentfile)+"\n"+TORRENT_PATH+getText(R.string.app_favorites)+"/"+url_number+".torrent", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getActivity().getBaseContext().getString(R.string.true_download_torrentfile), Toast.LENGTH_SHORT).show();
					}
				} catch (FileNotFoundException e) {
					new DebugLog(getActivity(), "FragmentFavoriteList", "getTorrentFile 2", Log.getStackTraceString(e));			
					e.printStackTrace();
				} catch (NumberFormatException e1) {
					new DebugLog(getActivity(), "FragmentFavoriteList", "getTorrentFile 3", Log.getStackTraceString(e1));			
					e1.printStackTrace();
				} catch (IOException e1) {
					new DebugLog(getActivity(), "FragmentFavoriteList", "getTorrentFile 4", Log.getStackTraceString(e1));			
					e1.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) { }
				}			
		       }
			} else {
				// No error marker and no data: this is the state a caught IOException leaves
				// behind.
				Toast.makeText(getActivity(), R.string.toast_error_downloadtorrentfile, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// ==========================================================================================
	// Проверка на доступ к интернету
    public boolean netCheckin() { 
    	// Returns true only when an active network is connected or connecting; every false result
    	// also shows a toast. Without an active network, getActiveNetworkInfo returns null, so the
    	// call on the next line throws. The catch then shows the toast and returns false, and the
    	// null check below is reached only when a network exists.
    	try {
	 		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	 		cm.getActiveNetworkInfo().isConnectedOrConnecting();
	 		
	   	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	   	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	   	            return true;
	   	        }
	   	    Toast.makeText(getActivity(), R.string.toast_error_internet, Toast.LENGTH_LONG).show(); 
	   	    return false;   	    
    	} catch (Exception e) {
    		new DebugLog(getActivity(), "FragmentFavoriteList", "netCheckin", Log.getStackTraceString(e));			
    		Toast.makeText(getActivity(), R.string.toast_error_internet, Toast.LENGTH_LONG).show(); 
    	}
   	    return false;   	    
    }	
	
	// ==========================================================================================
	// Проверка на присутствие носителя в устройстве для сохранения торрент-файла и создание папки
	private boolean isExternalStoragePresent() {
		// Only MEDIA_MOUNTED gives true. A read-only mount counts as unavailable, since files must
		// be written. Every false result shows a toast, and that can repeat because both
		// onViewCreated and each download call this.
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // Доступен для записи и чтения
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // Доступен только для чтения
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // какие- то проблемы с доступом.
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		if (!mExternalStorageAvailable || !mExternalStorageWriteable) 
			Toast.makeText(getActivity(), R.string.toast_error_sd, Toast.LENGTH_LONG).show();
		
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	
	// ==========================================================================================
	// Вывод Избранного
    private class ListTorrentDB extends AsyncTask<String, Void, String> {
	    ProgressDialog mProgressDialog;
	    public Map<String, byte[]> dataTorrent = new HashMap<String, byte[]>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.asynctask_get_data)); 
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Max stays 0 until doInBackground knows how many favorites there are.
			mProgressDialog.setMax(0); 
			mProgressDialog.setProgress(0);
			mProgressDialog.show();			
		}	    	 
	 
		@Override
		protected String doInBackground(String... params) {
			
			// Each row holds, by index: 1 page URL, 2 name, 3 body HTML, 4 screenshot list, 5
			// torrent id or file URL, 6 updated flag. This matches the way onPostExecute reads it.
			String[][] db_favoritelist = db.selectFavoriteAll(prefSeltracker);
			
			try { 
				// An empty list skips all network work. Both return paths give "_", and
				// onPostExecute does not use the result.
				if (db_favoritelist.length>0) {
				mProgressDialog.setMax(db_favoritelist.length); 
				for (int i=0; i < db_favoritelist.length; i++) {
					if (prefSeltracker.equals("rutracker.org")) {   // rutracker.org
		 				  Document docpage = Jsoup.connect(db_favoritelist[i][1])
		 						  .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
		 						  .timeout(20000)
		 						  .get();	
				       Elements post_img;
		 				String url_number = "";
		 				// Keeps the last run of digits in the page URL. For "viewtopic.php?t=4567"
		 				// that is "4567"; a URL without digits leaves url_number empty.
		 				final Matcher m = Pattern.compile("\\d+").matcher(db_favoritelist[i][1]);
		 				while(m.find()){
		 					url_number = m.group(0);
		 				}
		 				String screenshot="";
		 				post_img = docpage.select("div.post_body var.postImg");
		 				for (Element img : post_img) {  
		 					// Each title is followed by ";", so two images give "a;b;". split in
		 					// onPostExecute drops the trailing empty piece.
		 					screenshot +=img.attr("title")+";";  
		 				}
						// This tracker's row is written with updateFavoriteList; the other
						// branches write with updateTempList.
						db.updateFavoriteList(db_favoritelist[i][1],"",screenshot,url_number);
					} else if (prefSeltracker.equals("nnmclub.to")) {   // nnmclub.to
						if (cookies_nnmclub == null) {
							 Connection.Response res = Jsoup.connect("https://nnmclub.to/forum/login.php?redirect=index.php")
							  		.data("username", prefUserName_nnmclub, "password", prefUserPass_nnmclub, "redirect", "index.php", "login", "\u00c2\u00f5\u00ee\u00e4")
							  		.followRedirects(true) .method(Connection.Method.POST) .ignoreContentType(true)
							  		.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
									.execute();
							 cookies_nnmclub = res.cookies();
						}
		 				  Document docpage = Jsoup.connect(db_favoritelist[i][1])
		 						  .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
		 						  .cookies(cookies_nnmclub).ignoreHttpErrors(true).ignoreContentType(true).followRedirects(true).timeout(20000)
		 						  .get();	
				       Elements post_img;
		 				// When the page has no such link, continue skips both the database update
		 				// and the progress step for this favorite.
		 				Element num = docpage.select("td.gensmall span.genmed a").first();
		 				if (num == null) {
		 					continue;
		 				}
		 				String url_number = "";
		 				final Matcher m = Pattern.compile("\\d+").matcher(num.attr("abs:href"));
		 				while(m.find()){
		 					url_number = m.group(0);
		 				}
		 				String screenshot="";
		 				post_img = docpage.select("var.postImg");
		 				for (Element img : post_img) {  
		 					screenshot +=img.attr("title")+";";  
		 				}
						db.updateTempList(db_favoritelist[i][1],"",screenshot,url_number,""); 
					} else if (prefSeltracker.equals("tfile.me")) {   // tfile.me
						  Document docpage = Jsoup.connect(db_favoritelist[i][1])
								  .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
								  .timeout(20000)
								  .get();	
		 				Element url_number_ = docpage.select("div.help > a[rel=nofollow]").first();
		 				String url_number = "";
		 				// The fixed digit string is removed first so its digits cannot become the
		 				// last run matched, leaving the id from the link.
		 				final Matcher m = Pattern.compile("\\d+").matcher(url_number_.attr("abs:href").replace("1111111111", ""));
		 				while(m.find()){
		 					url_number = m.group(0);
		 				}
		 				String screenshot="";
		 				Elements post_img = docpage.select("img.postImgAligned");
		 				for (Element img : post_img) {  
		 					screenshot +=img.attr("src")+";";  
		 				}
						db.updateTempList(db_favoritelist[i][1],"",screenshot,url_number,""); 
					} else if (prefSeltracker.equals("mediastore.in.ua")) {   // mediastore.in.ua
						  Document docpage = Jsoup.connect(db_favoritelist[i][1])
								  .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
								  .timeout(20000)
								  .get();	
		 				// The absolute link to the ".torrent" file is stored as the torrent value,
		 				// and getTorrentFile later fetches it directly.
		 				Element url_number_ = docpage.select("a.index[href$=.torrent]").first();
		 				if (url_number_== null) {
		 					continue;
		 				}
		 				String url_number = "";
		 				if (url_number_!=null) {
		 					url_number = url_number_.attr("abs:href");
		 					
		 				String screenshot="";
		 				Elements post_img = docpage.select("a[rel=lightbox] > img");
		 				for (Element img : post_img) {  
		 					screenshot +=img.attr("abs:src")+";";  
		 				}
						db.updateTempList(db_favoritelist[i][1],"",screenshot,url_number,""); 
		 				}
					}
					// Progress counts processed favorites, so after row i it shows i+1.
					mProgressDialog.setProgress(i+1);
				}
			 return "_";
				}
		} catch (IOException e) {
				new DebugLog(getActivity(), "FragmentFavoriteList", "ListTorrentDB", Log.getStackTraceString(e));			
				e.printStackTrace();	
			}
			 return "_";
		}
	   
		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(String result) {
			// the screen was left or rotated meanwhile: its views and dialog went with it
			if (getActivity() == null) {
				return;
			}
			// The list is read again so the rows show the values just written in the background.
			String[][] db_favoritelist = db.selectFavoriteAll(prefSeltracker);
			if (db_favoritelist.length>0) {
			 LinearLayout linearMain = (LinearLayout) getActivity().findViewById(R.id.layout_temp_list);
			 LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i=0; i < db_favoritelist.length; i++) {

				String url = db_favoritelist[i][1];
				String name = db_favoritelist[i][2];
				String bodyHTML = db_favoritelist[i][3];
				String screenshot = db_favoritelist[i][4];
				String tempTorrentFile = db_favoritelist[i][5];
				String upd = db_favoritelist[i][6];
				
	            View razdel = layoutInflater.inflate(R.layout.fragment_temp_list_item, null);
	            // Splits the title at " [". For "A [b] [c]" the parts are "A", "b]" and "c]": the
	            // name shows "A" and the description shows "[b]", while later parts are not shown.
	            String[] nameParts = name.split(" \\[");
	            if (nameParts.length>1) {
	            	((TextView) razdel.findViewById(R.id.razdelName)).setText(nameParts[0]);
	                ((TextView) razdel.findViewById(R.id.razdelDesc)).setText("["+nameParts[1]);
	            } else {
	            	((TextView) razdel.findViewById(R.id.razdelName)).setText(name);
	            }	            
		            // Only the first screenshot is shown. An empty string splits to a single empty
		            // element, so screenshotUrls[0] always exists and the placeholder is loaded.
		            String[] screenshotUrls = screenshot.split(";");
		            ImageView screenshot0 = (ImageView) razdel.findViewById(R.id.screenshot0);
					
					if (!screenshotUrls[0].equals("")) {
						Picasso.with(getActivity()).load(screenshotUrls[0]).placeholder(R.drawable.loading).into(screenshot0);
					} else {
						Picasso.with(getActivity()).load(R.drawable.loading).into(screenshot0);
					}
				
				// The flag is stored as text. Exactly "false" gives a transparent background; any
				// other value gives the highlight color.
				if (upd.equals("false")) {
					razdel.findViewById(R.id.item).setBackgroundColor(getResources().getColor(R.color.color_transparent));
				} else {
					razdel.findViewById(R.id.item).setBackgroundColor(getResources().getColor(R.color.color_templist_item_background));
				}
								
	            // Both the row and its info button open TorrentInfo with the page URL.
	            razdel.setOnClickListener(new View.OnClickListener() {
            		@Override
         			public void onClick(View v) {
	            		Intent intent = new Intent(getActivity(), TorrentInfo.class);
	                	intent.putExtra("urlHTML", url);
	                	startActivity(intent);
         			}
	            });
	            
	            ((Button) razdel.findViewById(R.id.iconinfo)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), TorrentInfo.class);
	                	intent.putExtra("urlHTML", url);
	                	startActivity(intent);						
					}
	            });
	            
                ((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite_true);                 
                ((Button) razdel.findViewById(R.id.iconfavorite)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                		if (db.changeFavorites(url, name, bodyHTML, screenshot, tempTorrentFile).equals("ins")) {
                			((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite_true);                 
                		} else {
                			((Button) razdel.findViewById(R.id.iconfavorite)).setBackgroundResource(R.drawable.ic_favorite);                 
                		}
					}
                });
                
	            ((Button) razdel.findViewById(R.id.icondownload)).setOnClickListener(new View.OnClickListener() {
					@Override
					@SuppressLint("SdCardPath")
					public void onClick(View v) {
						// Passes the stored torrent id or file URL, which getTorrentFile reads as
						// params[0].
						new getTorrentFile().execute(tempTorrentFile);
					}
	            });
	            
	            linearMain.addView(razdel);				
			}
			}
			// Reached for an empty list too, so the dialog opened in onPreExecute is always closed
			// while the activity is present.
			mProgressDialog.dismiss();
		}
	 } 
	
	
	
}
