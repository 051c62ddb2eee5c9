/*
 * Shows the section tree of the tracker chosen in the preferences as a list of checkboxes and
 * stores the user's ticks in MyDB. When the view is created it reads the account and tracker
 * preferences and, if a network is available, starts LoginSite. On a background thread LoginSite
 * logs in or reads a forum index, then flattens it into three lists of categories, sections and
 * subsections tied together by numeric ids. Back on the UI thread, the task inflates one block per
 * category and adds a checkbox for each section and subsection, pre-checking each one whose URL
 * already has a stored name. Each checkbox carries its category, section id, name and URL as view
 * tags, which the shared click listener passes to MyDB.changeRazdel.
 */
package com.pelvitro.rutrackerrss;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All state is set in onCreateView; the background task reads the preference fields, so they must
 * be loaded before LoginSite is started.
 */
public class FragmentTorrentList  extends Fragment {
	
	private static final int RESULT_SETTINGS = 1;

	/**
	 * Opened anew on every onCreateView and used by the click listeners and by onPostExecute to
	 * look up stored sections, so both depend on the view having been created first.
	 */
	private MyDB db;
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	TextView tvItemName;
	ImageView ivIcon;
	CheckBox checkBox;
	LinearLayout linearMain;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor prefeditor;
	String prefUserName;
	String prefUserPass;
	String prefUserName_nnmclub;
	String prefUserPass_nnmclub;
	Integer prefCountCheckPage;
	Boolean prefOpenHelper;
	String prefSeltracker;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//установка разметки для данного фрагмента
		View view = inflater.inflate(R.layout.fragment_torrent_list, container, false);
		
        db = new MyDB(getActivity());

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefeditor = sharedPrefs.edit();
        
        // Preferences are read once per view creation. LoginSite uses prefSeltracker to choose the
        // tracker and the rutracker name and password for its POST, so a later change takes effect
        // only when the view is built again. A tracker value that matches no branch yields an
        // empty result and the error toast.
        prefUserName = sharedPrefs.getString("prefUserName", "demo.user");
        prefUserPass = sharedPrefs.getString("prefUserPass", "YOUR_PASSWORD");
        prefUserName_nnmclub = sharedPrefs.getString("prefUserName_nnmclub", "demouser");
        prefUserPass_nnmclub = sharedPrefs.getString("prefUserPass_nnmclub", "YOUR_PASSWORD");
        prefCountCheckPage = sharedPrefs.getInt("prefCountCheckPage", 2);
        prefOpenHelper = sharedPrefs.getBoolean("prefOpenHelper", true);
        prefSeltracker = sharedPrefs.getString("prefSeltracker", "rutracker.org");
    	
    	//если есть доступ к сети, то коннектимся к выбранному трекеру
        if(netCheckin()){
			
			// A new task runs every time the view is created, for example after rotation, so the
			// tree is fetched again and built into the fresh layout.
			new LoginSite().execute();
			
        }
        
		//баннер AdMob
        AdView adView = (AdView) view.findViewById(R.id.adView2);
        // The ad loads whether or not the network check passed.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
		
		return view;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // activityStart here and activityStop in onStop are paired so the analytics session
        // follows the fragment's visible period.
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }
	
    /**
     * Builds one listener per checkbox, which is accepted here because CheckBox is a Button
     * subclass. The tags are read at click time, so tags set after the listener is attached are
     * still seen. The category and razdel tags hold Integers and are parsed back through toString,
     * so a non-numeric tag would make Integer.valueOf throw. changeRazdel is called on every
     * click, whether the box becomes checked or unchecked.
     */
    View.OnClickListener getOnClickCheckBox(final Button button) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        db.changeRazdel(
		        		Integer.valueOf(button.getTag(R.id.category).toString()), 
		        		Integer.valueOf(button.getTag(R.id.razdel).toString()), 
		        		button.getTag(R.id.name).toString(), 
		        		button.getTag(R.id.url).toString());
			}
		};
    }
    
	//проверяет подключение к интернет
	public boolean netCheckin () {
		// Starts true and is cleared on either failure path, so the method returns false both for
		// an inactive network and for any exception.
		Boolean netState = true;
			
			try {
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				//без активной сети бросает исключение
				cm.getActiveNetworkInfo().isConnectedOrConnecting();
					
			    NetworkInfo netInfo = cm.getActiveNetworkInfo();
			    if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
					Toast.makeText(getActivity(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
					netState = false;
				}
				
			} catch (Exception e) {
				// With no active network, getActiveNetworkInfo returns null and the call above
				// throws NullPointerException, which lands here; the failure is written through
				// DebugLog and the same toast as the inactive case is shown.
				new DebugLog(getActivity(), "FragmentTorrentList", "netCheckin", Log.getStackTraceString(e));
				Toast.makeText(getActivity(), R.string.toast_error_internet, Toast.LENGTH_LONG).show();
				netState = false;
			}
	 		
	    return netState;
	}
	
	/**
	 * Percent-encodes the parameter using the CP1251 charset, so a space becomes "+" and each
	 * non-ASCII character becomes its CP1251 byte as a %XX escape. If the charset is unsupported,
	 * the exception is caught here and null is returned.
	 */
	public static String convertToUTF8(String parameter) throws UnsupportedEncodingException {
		String res = null;
		
		try {
			res = URLEncoder.encode(parameter, "CP1251");
		} catch (UnsupportedEncodingException e) { }
		
		return res;
	}
	
	public void createLog(String vers, String out) throws IOException{
		// Writes out to TrackerRSS/log_<vers>.txt under external storage; FileOutputStream
		// truncates an existing file, so each call replaces the previous log for that vers. For
		// example, vers "12" gives log_12.txt.
		File sdcard = Environment.getExternalStorageDirectory();
	  
		File myFile = new File(sdcard, "/TrackerRSS/log_"+vers+".txt");
		myFile.createNewFile();
		FileOutputStream fOut = new FileOutputStream(myFile);
		OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		try {
			myOutWriter.append(out);
		} finally {
			// Closing the writer also closes fOut, so the second close has no further effect; the
			// finally block makes both run even when append throws.
			myOutWriter.close();
			fOut.close();
		}
	}
	
	/**
	 * One entry per top-level category; category_id is set to the entry's own index in
	 * classCategory, and razdelMap.category_id refers back to that value.
	 */
	class categoryMap {
		int category_id;
		String categoryName;
	}
	
	/**
	 * One section; category_id points at its parent categoryMap, and razdel_id equals its own
	 * index in classRCategory, which podrazdelMap.razdel_id refers back to.
	 */
	class razdelMap {
		int category_id;
		int razdel_id;
		String razdel;
		String url;
	}

	/**
	 * One subsection, linked to its parent section only through razdel_id; it has no category of
	 * its own and takes the parent's when displayed.
	 */
	class podrazdelMap {
		int razdel_id;
		String podrazdel;
		String url;
	}
	
	/**
	 * Runs the fetch behind a blocking dialog shown from onPreExecute to onPostExecute. The three
	 * lists are filled only in doInBackground and read only in onPostExecute, which AsyncTask runs
	 * strictly afterwards, so no locking is needed.
	 */
	private class LoginSite extends AsyncTask<String, Void, String> {
		
		private ProgressDialog mProgressDialog;
		ArrayList<categoryMap> classCategory = new ArrayList<categoryMap>();
		ArrayList<razdelMap> classRCategory = new ArrayList<razdelMap>();
		ArrayList<podrazdelMap> classPCategory = new ArrayList<podrazdelMap>();
		/**
		 * Stays false only when the rutracker login returns no cookies. Every other tracker branch
		 * sets it true, and onPostExecute warns with a toast when a non-empty result was read
		 * without it.
		 */
		Boolean bcookies = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.asynctask_get_data));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
        }
		
		@Override
		protected String doInBackground(String... params) {
			// The returned string only marks success: onPostExecute builds the list when it is
			// non-empty. It ends up holding the text of the last parsed item, so a fetch whose
			// last category has no text returns "" and is reported as an error even if earlier
			// categories were collected.
			String out  = ""; 
			Map<String, String> cookies = null;
			
        	try {
        		if (prefSeltracker.equals("rutracker.org")) {
	                // The POST sends the credentials as form fields and keeps the cookies from the
	                // response. Redirects are followed and any content type is accepted, so a
	                // non-HTML answer does not throw.
	                Connection.Response res = Jsoup.connect("https://login.rutracker.org/forum/login.php")
	                		.data("login_username", prefUserName, "login_password", prefUserPass, "login", "%C2%F5%EE%E4")
	                		.followRedirects(true)
	                		.method(Connection.Method.POST)
                            .ignoreContentType(true)
                            .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
	                		.execute();
	                cookies = res.cookies();
	                
                    // a failed log-in sets no cookie; the forum index is then read as a guest
                    if (cookies != null && !cookies.isEmpty()) {
                        bcookies = true;
                        Document doc = Jsoup.connect("https://rutracker.org/forum/index.php?map=1")
                                .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                .cookies(cookies).timeout(20000).get();

                        Elements category = doc.select("ul.tree-root");
                        // i, r and p always equal the current sizes of the three lists, so add(i,
                        // ...) appends and get(i) returns the entry just added. r and p keep
                        // counting across categories, which makes section and subsection ids
                        // unique for the whole page.
                        int i = 0, r = 0, p = 0;
                        for (Element ct : category) {
                            classCategory.add(i, new categoryMap());
                            classCategory.get(i).category_id = i;
                            classCategory.get(i).categoryName = ct.select("li > span > span").attr("title");

                            Elements _razdel = ct.select("li > ul > li");
                            for (Element _rd : _razdel) {
                                Elements razdel = _rd.select("span.b > a");
                                for (Element rd : razdel) {

                                    classRCategory.add(r, new razdelMap());
                                    classRCategory.get(r).category_id = i;
                                    classRCategory.get(r).razdel_id = r;
                                    classRCategory.get(r).razdel = rd.text();
                                    // The href attribute is appended as it stands after "f=",
                                    // whereas the other branches resolve links with abs:href.
                                    classRCategory.get(r).url = "http://rutracker.org/forum/viewforum.php?f=" + rd.attr("href");

                                    // Selected from the enclosing _rd item rather than from rd, so
                                    // if one item holds two section links, both receive the same
                                    // subsections.
                                    Elements prazdel = _rd.select("ul > li > span > a");
                                    for (Element prd : prazdel) {

                                        classPCategory.add(p, new podrazdelMap());
                                        classPCategory.get(p).razdel_id = r;
                                        classPCategory.get(p).podrazdel = prd.text();
                                        classPCategory.get(p).url = "http://rutracker.org/forum/viewforum.php?f=" + prd.attr("href");

                                        p = p + 1;
                                    }

                                    r = r + 1;
                                }
                            }
                            // Overwritten on each category, so only the last category's section
                            // text reaches the result.
                            out = _razdel.text();
                            i = i + 1;
                        }
                    } else {
                        // Guest path: reads the plain index without cookies and without a custom
                        // timeout, parsing div.category blocks instead of the map tree.
                        Document doc = Jsoup.connect("http://rutracker.org/forum/index.php")
                                .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                                .get();

                        Elements category = doc.select("div.category");
                        int i = 0, r = 0, p = 0;
                        for (Element ct : category) {

                            classCategory.add(i, new categoryMap());
                            classCategory.get(i).category_id = i;
                            classCategory.get(i).categoryName = ct.select("h3.cat_title").text();
                            Elements _razdel = ct.select("table.forums > tbody > tr > td.row1");
		                    for (Element _rd : _razdel) {
		                    	Elements razdel = _rd.select("h4.forumlink > a");
		                    	for (Element rd : razdel) {
		                    		
		                    		classRCategory.add(r, new razdelMap());
		                    		classRCategory.get(r).category_id = i;
		                    		classRCategory.get(r).razdel_id = r;
		                    		classRCategory.get(r).razdel = rd.text();
		                    		classRCategory.get(r).url = rd.attr("abs:href");
		
			                    	// :eq(1) picks the link at element sibling index 1 inside each
			                    	// subforum title span.
			                    	Elements prazdel = _rd.select("p.subforums > span.sf_title > a:eq(1)");
	                    			for (Element prd : prazdel) {
	                    				
	                    				classPCategory.add(p, new podrazdelMap());
	                    				classPCategory.get(p).razdel_id = r;
	                    				classPCategory.get(p).podrazdel = prd.text();
	                    				classPCategory.get(p).url = prd.attr("abs:href");
		                    				
	                    				p = p + 1;
	                    			}
			                    	
			                    	r = r + 1;
		                    	}
		                    }
                            out = _razdel.text();
                            i = i + 1;
                        }
                    }
            	} else
            	if (prefSeltracker.equals("nnmclub.to")) {
                    bcookies = true;
                    Document doc = Jsoup.connect("http://nnmclub.to/forum/index.php")
                            .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                            .timeout(20000).get();

                    // Headers and forums are sibling table rows, so the rows are walked in order.
                    // A row with a category title opens a new category, and a forum row is
                    // attached to the latest one through i - 1; rows matching neither are skipped.
                    // For example, the rows header, forum, forum, header, forum give sections with
                    // category ids 0, 0, 1. A forum row seen before any header gets -1, matches no
                    // category and is never shown.
                    Elements category = doc.select("table.forumline > tbody > tr");
                    int i = 0, r = 0, p = 0;
                    for (Element ct : category) {
                        if (!ct.select("td.catLeft h2.cattitle a").text().equals("")) {
                            classCategory.add(i, new categoryMap());
                            classCategory.get(i).category_id = i;
                            // The fixed "Трекер: " prefix is stripped from the category title.
                            classCategory.get(i).categoryName = ct.select("td.catLeft h2.cattitle a").text().replace("Трекер: ", "");
                            i = i + 1;
                        } else
                        if (!ct.select("h3.forumlink > a").text().equals("")) {
                            classRCategory.add(r, new razdelMap());
                            classRCategory.get(r).category_id = i - 1;
                            classRCategory.get(r).razdel_id = r;
                            classRCategory.get(r).razdel = ct.select("h3.forumlink > a").text();
                            classRCategory.get(r).url = ct.select("h3.forumlink > a").attr("abs:href");
                            // Unlike the other parsers, out tracks the last forum name rather than
                            // the last category.
                            out = ct.select("h3.forumlink > a").text();

                            Elements prazdel = ct.select("h4 > a");
                            for (Element prd : prazdel) {

                                classPCategory.add(p, new podrazdelMap());
                                classPCategory.get(p).razdel_id = r;
                                classPCategory.get(p).podrazdel = prd.text();
                                classPCategory.get(p).url = prd.attr("abs:href");

                                p = p + 1;
                            }
                            r = r + 1;
                        }
                    }

            	} else
        		if (prefSeltracker.equals("tfile.me")) {
        			bcookies = true;
		        	// The preference value is tfile.me, but the page is read from this host.
		        	Document doc = Jsoup.connect("http://tfile.co/forum/")
		        			.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
		        			.timeout(20000).get();
        			
		        	Elements category = doc.select("div.category");
		        	int i = 0, r = 0, p = 0;
		        	for (Element ct : category) {
	        			
		        		classCategory.add(i, new categoryMap());
	        			classCategory.get(i).category_id = i;
	        			classCategory.get(i).categoryName = ct.select("p.sm-cat > a:eq(1)").text();
	        			
	        			Elements _razdel = ct.select("div.forums");
	                    for (Element _rd : _razdel) {
	                    	Elements razdel = _rd.select("div.forum-container");
	                    	for (Element rd : razdel) {
	                    		
	                    		classRCategory.add(r, new razdelMap());
	                    		classRCategory.get(r).category_id = i;
	                    		classRCategory.get(r).razdel_id = r;
	                    		classRCategory.get(r).razdel = rd.select("p.forum > a").first().text();
	                    		classRCategory.get(r).url = rd.select("p.forum > a").first().attr("abs:href");

		                    	Elements prazdel = rd.select("div.subforums > span > a");
                    			for (Element prd : prazdel) {
                    				
                    				classPCategory.add(p, new podrazdelMap());
                    				classPCategory.get(p).razdel_id = r;
                    				classPCategory.get(p).podrazdel = prd.text();
                    				classPCategory.get(p).url = prd.attr("abs:href");
	                    				
                    				p = p + 1;
                    			}
		                    	
		                    	r = r + 1;
	                    	}
	                    	}
	                    out = _razdel.text();
	        			i = i + 1;
		        	}        			
                } else
        		if (prefSeltracker.equals("rutor.org")) {
        			bcookies = true;
		        	// The page is fetched only to confirm that the site answers, and its content
		        	// is ignored. An IOException here skips the hard-coded list and leaves out
		        	// empty, so the error toast is shown.
		        	Jsoup.connect("http://rutor.org/torrent/373811/mehanicheskaja-kukla_machine-doll-01-11-iz-24-2014-hdtv-rip-720p-ot-animedia-l1")
		        			.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
		        			.timeout(20000).followRedirects(true).ignoreContentType(true).get();
        			
		        	// rutor gets one fixed category and eight fixed sections pointing at RSS
		        	// feeds, with ids 0 to 7 and no subsections.
		        	int i = 0, r = 0;
	        			
		        		classCategory.add(i, new categoryMap());
	        			classCategory.get(i).category_id = i;
	        			classCategory.get(i).categoryName = "Раздачи";
	        			
	        			classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Зарубежные фильмы";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=1";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Наши фильмы";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=5";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Научно-популярные фильмы";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=12";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Сериалы";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=4";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Телевизор";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=6";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Мультипликация";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=7";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Аниме";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=10";
		        		r = r + 1;
		        		
		        		classRCategory.add(r, new razdelMap());
		        		classRCategory.get(r).category_id = i;
		        		classRCategory.get(r).razdel_id = r;
		        		classRCategory.get(r).razdel = "Музыка";
		        		classRCategory.get(r).url = "http://alt.rutor.org/rss.php?category=2";
        			
	        			// Any non-empty value marks success; the lists above are already complete.
	        			out = "1";
	        			
	        			
                } else		
        		if (prefSeltracker.equals("mediastore.in.ua")) {
        			bcookies = true;
		        	Document doc = Jsoup.connect("http://mediastore.in.ua/")
		        			.userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
		        			.timeout(20000).get();
        			
		        	// Each matched span becomes a category. The section selector below runs
		        	// against the whole document, so every category receives the same set of
		        	// sections.
		        	Elements category = doc.select("li.top:eq(2) > a > span");
		        	int i = 0, r = 0, p = 0;
		        	for (Element ct : category) {
	        			
		        		classCategory.add(i, new categoryMap());
	        			classCategory.get(i).category_id = i;
	        			classCategory.get(i).categoryName = ct.text();
	        			
	        			Elements razdel = doc.select("a[id=Торренты] ~ ul.sub:eq(1) > li");
                    	for (Element rd : razdel) {
	                    		
                    		classRCategory.add(r, new razdelMap());
                    		classRCategory.get(r).category_id = i;
                    		classRCategory.get(r).razdel_id = r;
                    		classRCategory.get(r).razdel = rd.select("a").first().text();
                    		classRCategory.get(r).url = rd.select("a").first().attr("abs:href");

		                    Elements prazdel = rd.select("ul > li > a");
                			for (Element prd : prazdel) {
                				
                				classPCategory.add(p, new podrazdelMap());
                				classPCategory.get(p).razdel_id = r;
                				classPCategory.get(p).podrazdel = prd.text();
                				classPCategory.get(p).url = prd.attr("abs:href");

                				// Logs each subsection name and link to logcat at error level.
                				Log.e("!!!!!!!!!!!!!", "podrazdel: " + prd.text());
                				Log.e("!!!!!!!!!!!!!", "href: " + prd.attr("abs:href"));
	                				
                				p = p + 1;
                			}
		                    	
                			r = r + 1;
                    	}
	        			
	                    out = ct.text();
	        			i = i + 1;
		        	}
                }
        		
        	} catch (IOException e) {
        		// Only IOException is caught. In every branch the network reads happen before
        		// parsing starts, so on such a failure out is still "" and onPostExecute shows the
        		// error toast.
        		new DebugLog(getActivity(), "FragmentTorrentList", "LoginSite", Log.getStackTraceString(e));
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

			// An empty result means nothing was parsed or the fetch failed; only then is
			// toast_error_list shown.
			if (!result.equals("")) {

                if (!bcookies) {
                    Toast.makeText(getActivity(), R.string.toast_error_list_bcookies, Toast.LENGTH_LONG).show();
                }
				
	    		// Looked up through the activity rather than the fragment's own view, so that view
	    		// must already be attached to the activity.
	    		LinearLayout linearMain = (LinearLayout) getActivity().findViewById(R.id.layout_torrent_list);
		
	    		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
	    		for (int i = 0; i < classCategory.size(); i = i + 1) {

	    			View razdel = layoutInflater.inflate(R.layout.fragment_torrent_list_item, null);
	    			
                    TextView razdelName = (TextView)razdel.findViewById(R.id.razdelName);
                    razdelName.setText(classCategory.get(i).categoryName);

                    LinearLayout podrazdel = (LinearLayout)razdel.findViewById(R.id.podrazdel);
                    
                    // Sections are matched to the category by scanning all of classRCategory, and
                    // subsections to each section by scanning all of classPCategory, so the work
                    // grows with the product of the list sizes.
                    int category_id = classCategory.get(i).category_id, razdel_id = 0;
                    for (int pp = 0; pp < classRCategory.size(); pp = pp + 1) {
                    	// Assigned before the category test but used only inside it, where it is
                    	// the id of the section being shown.
                    	razdel_id = classRCategory.get(pp).razdel_id;
                    	if (classRCategory.get(pp).category_id == category_id) {

            				LinearLayout layoutCheckBox = new LinearLayout(getActivity());
            				layoutCheckBox.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            				layoutCheckBox.setPadding(0, 8, 0, 8);
            				
            		        CheckBox CheckBoxTag = new CheckBox(getActivity());
            		        CheckBoxTag.setText(classRCategory.get(pp).razdel);
            		        CheckBoxTag.setBackgroundResource(R.color.color_addpoint_background);
            		        CheckBoxTag.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            		        CheckBoxTag.setOnClickListener(getOnClickCheckBox(CheckBoxTag));
            		        CheckBoxTag.setTag(R.id.category, category_id);
            		        CheckBoxTag.setTag(R.id.razdel, razdel_id);
            		        CheckBoxTag.setTag(R.id.name, classRCategory.get(pp).razdel);
            		        CheckBoxTag.setTag(R.id.url, classRCategory.get(pp).url);
            		        
            		        String db_name = "";
            			  
            		        // Only the last returned row's third column decides the state: with
            		        // two rows, row 1's value is used, and an empty array leaves db_name
            		        // as "" and the box unchecked.
            		        String[][] db_razdel = db.selectRazdel_url(classRCategory.get(pp).url);
            		        if (db_razdel.length > 0)
            		        	for (int r = 0; r < db_razdel.length; r = r + 1)
            		        		db_name = db_razdel[r][2];

            		        if (db_name != null && !db_name.equals(""))
            		        	CheckBoxTag.setChecked(true);

            		        layoutCheckBox.addView(CheckBoxTag);
            		        podrazdel.addView(layoutCheckBox);

            		        // Subsection boxes are added to the same container right after their
            		        // section and carry the section's category and razdel ids, so clicking
            		        // one passes the parent ids along with its own name and URL.
            		        for (int cpc = 0; cpc < classPCategory.size(); cpc = cpc + 1) {
            		        	if (classPCategory.get(cpc).razdel_id == razdel_id) {
                					LinearLayout layoutCheckBox2 = new LinearLayout(getActivity());
                					layoutCheckBox2.setPadding(0, 8, 0, 8);
            		        		
                					CheckBox CheckBoxTag2 = new CheckBox(getActivity());
                					CheckBoxTag2.setText(classPCategory.get(cpc).podrazdel);

                					CheckBoxTag2.setOnClickListener(getOnClickCheckBox(CheckBoxTag2));
                					CheckBoxTag2.setTag(R.id.category, category_id);
                					CheckBoxTag2.setTag(R.id.razdel, razdel_id);
                					CheckBoxTag2.setTag(R.id.name, classPCategory.get(cpc).podrazdel);
                					CheckBoxTag2.setTag(R.id.url, classPCategory.get(cpc).url);

                					String db_name2 = "";

                					String[][] db_podrazdel = db.selectRazdel_url(classPCategory.get(cpc).url);
                					if (db_podrazdel.length > 0)
                						for (int r = 0; r < db_podrazdel.length; r = r + 1)
                							db_name2 = db_podrazdel[r][2];
            		        			
                					if (db_name2 != null && !db_name2.equals(""))
                						CheckBoxTag2.setChecked(true);

                					layoutCheckBox2.addView(CheckBoxTag2);
                					podrazdel.addView(layoutCheckBox2);
            		        	}
            		        }
                    	}
                    }

					// Category blocks are appended in list order, which is page order because ids
					// were assigned sequentially while parsing.
					linearMain.addView(razdel);
	    		}

			} else
				Toast.makeText(getActivity(), R.string.toast_error_list, Toast.LENGTH_LONG).show();

			// Reached on both the success and the error path, so the dialog is dismissed whenever
			// the activity is still present.
			mProgressDialog.dismiss();
		}
	}
}
