/*
 * Shows the signed-in user's own story feed: a header row built from the current Parse user's
 * profile, followed by that user's posts, fetched page by page from the "studentsPosts" cloud
 * function. onCreateView seeds arrayPostList with one placeholder Post and gives it, with
 * userDetails, to a RichPostLazyAdapter. Later async callbacks change the shared studentUser or
 * the list and then call notifyDataSetChanged so the rows redraw. Dragging to the end of a list of
 * five or more rows raises skipParam by 10 and starts another AddStoryAsyncRich, gated by
 * story_loaded. The options menu opens settings, profile, notifications and share, and has an edit
 * toggle whose enabled state follows the host activity's post count.
 */
package com.braviren.main.nav_fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.braviren.adapters.RichPostLazyAdapter;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.StudentController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.global_classes.StoryViewingGlobal;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.main.registered_user.notifications_stack.NotificationActivity;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.main.registered_user.settings.SettingsActivity;
import com.braviren.main.viewing_story.RichPostView;
import com.braviren.main.write_story.WriteStory;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ParseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Acts as its own scroll listener to drive paging; the action bar navigation callback is
 * implemented but always declines the event.
 */
public class YourStoryFragment extends Fragment implements ActionBar.OnNavigationListener, AbsListView.OnScrollListener  {	 

	private View myView;
	private ParseObject user = ParseUser.getCurrentUser();
	private Context mContext;
	private byte[] array;
	private List<ParseObject> newList = new ArrayList<ParseObject>();
	/**
	 * Backing list shared with the adapter. Index 0 holds a placeholder Post, and every loaded
	 * post is appended after it.
	 */
	private List<Post> arrayPostList = new ArrayList<Post>();
	private List<Student> userDetails = new ArrayList<Student>();
	/**
	 * One object written by several callbacks (post count, readers line, photo string, latest
	 * update date). Each write is followed by notifyDataSetChanged so the header row redraws.
	 */
	private Student studentUser = new Student();
	private Button write_your_story;
	private ProgressBar yourProfilePhotoSpinner;
	/**
	 * Offset sent as "skip" to the cloud function. It starts at 0 and grows by 10 for each page
	 * requested by scrolling.
	 */
	int skipParam = 0;
	
	private ImageView startStoryImg;
	private Button actionBarBtn;
	private ListView listViewOfYourStory;
	
	/**
	 * Scroll state and visible row count are recorded by the scroll callbacks; onScroll reads the
	 * state to require an active drag.
	 */
	private int currentScrollState;
	private int currentVisibleItemCount;
	
	private ParseFile pf;
	private boolean isActive;
	
	Tracker mTracker;
	
	/**
	 * Static, so these are shared by all instances and reassigned on every onCreateView.
	 */
	private static Drawable noImg;
	private static Bitmap noBmp;
	
	Bitmap bitmap;
	
	public static String bulletText = "\u2022";

	private boolean firstLoad = true;
	/**
	 * Paging gate: set to true when a further page is requested and back to false only when a page
	 * with at least one post arrives. After an empty page it stays true, so no more pages are
	 * requested.
	 */
	private boolean story_loaded = false;
	
	// Rich Story
	
	RelativeLayout	parent_layout;
	ImageView imageView1;
	ListView listView;
	
	RichPostLazyAdapter adapterRich;
	CallbackManager callbackManager;
	
	ArrayList<String> heightList = new ArrayList<String>();
	ArrayList<String> reversedList = new ArrayList<String>();
	
	HashMap<String, Bitmap> map = new HashMap<String,Bitmap>();
	HashMap<String, byte[]> testMap = new HashMap<String,byte[]>();
	
	public String menuTitle = "";
	
	/**
	 * True when the post check returns an empty list, false when it returns any posts.
	 */
	public boolean userStories = false;
	
	int sampleSize;
	
	private Bitmap bmp;
	private Bitmap bmpDb;
	
	/**
	 * Insert index for the next loaded post; onProgressUpdate resyncs it to the list size before
	 * each insert.
	 */
	int positionInAdapter = 0;
	/**
	 * Edit mode flag flipped by the delete_item menu entry; onPrepareOptionsMenu reads it to
	 * choose EDIT or DONE.
	 */
	public boolean canEditItem = false;
	
	public YourStoryFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
	    
		getActivity();
	    // attachToRoot is false because the fragment manager attaches the returned view itself.
	    myView = inflater.inflate(R.layout.fragment_your_story, container, false);
	    mContext = myView.getContext();
	    
	    isActive = false;
	    
	    noImg = getResources().getDrawable(R.drawable.no_image);
		// The placeholder drawable is turned into a Bitmap through ImageController.
		noBmp = ImageController.drawableToBitmap(noImg);
	    
	    // The cast requires the application class to be ParseApplication, which supplies the
	    // analytics tracker used in onStart.
	    ParseApplication application = (ParseApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	    
	    startStoryImg = (ImageView) myView.findViewById(R.id.startStoryImg);
	    
	    listViewOfYourStory = (ListView) myView.findViewById(R.id.listViewOfYourStory);
	    
	    Post postie = new Post();
		// The placeholder gives the list one row for the header before any post loads, so real
		// posts start at index 1.
		arrayPostList.add(0,postie);
		
		adapterRich = new RichPostLazyAdapter(mContext, arrayPostList, userDetails);
		listViewOfYourStory.setAdapter(adapterRich);
		// Registering this fragment as scroll listener is what lets onScroll request further
		// pages.
		listViewOfYourStory.setOnScrollListener(this);
	    
	    // User details are read on the UI thread before the list is first laid out. studentUser is
	    // added to userDetails once per view creation, and the adapter reads it as the header.
	    Thread thread = new Thread()
	    {
	        @Override
	        public void run() {
	            
	        	// If dateOfBirth is absent, getDate returns null and the toString call throws. The
	        	// catch prints the trace and carries on.
	        	try {

	        		// Get Age and Country From of User *
	        		
					String ageText;
						ageText = ("<b>"+user.getString("firstName") + " " + user.getString("lastName")+"</b>"+" "+bulletText+" "+  (TimeSplitterController.generateAge(user.getDate("dateOfBirth").toString())) + " " +bulletText+" "+ StudentController.getValue(user, studentUser.getCountryFrom()));
						
				} catch (Exception e) {
					e.printStackTrace();
				}

	        	studentUser.setFirstName(StudentController.getValue(user, "firstName"));
	    		
	        	studentUser.setLastName(StudentController.getValue(user, "lastName"));

	        	studentUser.setEmail(StudentController.getValue(user, "email"));

	        	studentUser.setProfilePhotoUrl(StudentController.getProfilePhotoUrl(user));

	        	studentUser.setFeaturedRating(StudentController.getFeaturedRating(user));
	        	
	        	int val  = StudentController.getIntStatus(user, "status");
	        	
	        	// Status 2 or 3 turns forward story viewing on in the StoryViewingGlobal
	        	// singleton; any other value turns it off.
	        	if (val ==2 || val ==3){
	        		StoryViewingGlobal.getInstance().setViewStoryForward(true);
	        	}else{
	        		StoryViewingGlobal.getInstance().setViewStoryForward(false);
	        	}
	        	
	        	try {
	        		
					// Wrapped in its own try for the same reason: a missing dateOfBirth must not
					// stop the rest of the header setup.
					studentUser.setDateOfBirthStr(TimeSplitterController.generateAge(user.getDate("dateOfBirth").toString()));

				} catch (Exception e) {
					e.printStackTrace();
				}

	        	// Only starts a background cloud call. Its post count and "no posts" flag land on
	        	// studentUser later.
	        	grabIfPostCountExists();

	        	studentUser.setCountryFrom(StudentController.getValue(user, studentUser.getCountryFrom()));
	        	
	        	// Html.fromHtml returns styled text, so any markup in the names is rendered rather
	        	// than shown literally.
	        	studentUser.setFullName(Html.fromHtml(studentUser.getFirstName() + " " + studentUser.getLastName()));
	        	studentUser.setFirstName(studentUser.getFirstName());
	        	studentUser.setLastName(studentUser.getLastName());

	        	// Marks the photo as still loading; sortOutImage sets this to true once bytes
	        	// arrive.
	        	studentUser.setProfileImageFinishedLoading(false);
	        	
	        	studentUser.setFeaturedRating(studentUser.getFeaturedRating());
	        	studentUser.setEmail(studentUser.getEmail());

	        	userDetails.add(studentUser);
	        	
	        	adapterRich.notifyDataSetChanged();
	        	
	        	// Called last, so the photo request starts only after the other header fields are
	        	// filled.
	        	sortOutImage();
	        	
	        	
	        }
	    };
	    thread.run();
	    
	    // Retrieving Objects *
	    
	    actionBarBtn = (Button) myView.findViewById(R.id.actionBarBtn);

		write_your_story = (Button) myView.findViewById(R.id.write_your_story);
		
	    // Must follow the findViewById for write_your_story, since setOnClickButtons puts a
	    // listener on that field.
	    setOnClickButtons();
	    
	    // Set the story *
	    
	    setRichStoryNative();
	    
	    // Set Friends and Followers *
	    
	    setFriendsAndFollowers();
	    
	    // Fore long click event for items --
	    
	    listViewOfYourStory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	     @Override
	     public boolean onItemLongClick(AdapterView<?> parent, final View view,
	       int pos, long id) {

	  // Returning true marks the long press as consumed, so the list does not also deliver an item
	  // click for it.
	  return true;
	     }
	    });
	    
	    return myView;
	}
	
	/**
	 * Asks "studentsPosts" for the first page (skip 0, no order) only to learn whether the user
	 * has posts and how many.
	 */
	private void grabIfPostCountExists(){
		
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", ParseUser.getCurrentUser().getObjectId());
        params.put("skip", 0);
        
        ParseCloud.callFunctionInBackground("studentsPosts", params, new FunctionCallback<List<List<ParseObject>>>() {
            public void done(List<List<ParseObject>> postList, ParseException e) {
                // Any exception inside, for example from a null postList after a failed call, is
                // swallowed and the header keeps its previous state.
                try {

            		// The stored postCount is written back to the user only when it differs from
            		// the returned size, which avoids a save on every resume; a full page of 10
            		// may not hold all the posts, so only a shorter one gives the count.
            		if (postList.size() < 10 && user.getInt("postCount")!=postList.size()){

                		// For example, 3 returned with a stored postCount of 5 sets both to 3 and
                		// saves the user; 10 returned writes nothing.
                		studentUser.setPostCount(postList.size());
                		user.put("postCount", postList.size());
                		user.saveInBackground();

                	}

            		if (postList!=null){

	                	// A non-empty page clears the "no posts" flag and userStories; an empty
	                	// one sets both to true.
	                	if (postList.size()>0){

	                		studentUser.setDoesUserNotAnyPosts(false);
	                		userStories = false;
	                		
	                		adapterRich.notifyDataSetChanged();
	                		
	                	}else{
	                		
	                		studentUser.setDoesUserNotAnyPosts(true);
	                		userStories = true;
	                		
	                		adapterRich.notifyDataSetChanged();
	                	}
                	
            		}

				} catch (Exception e1) {

				}

            }
        });
		
	}
	
	/**
	 * Builds the "N favourites • M readers" line from the first ViewCount row whose userId points
	 * at the current user.
	 */
	private void setFriendsAndFollowers(){

		ParseQuery<ParseObject> vc = ParseQuery.getQuery("ViewCount");
		vc.whereEqualTo("userId", ParseUser.getCurrentUser());

		vc.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> parseObjectList, ParseException e) {
				// On a query error nothing is written, so the readers line keeps whatever it held
				// before.
				if (e == null) {

					if (parseObjectList.size()>0){

						List<String> favouriteCounter = (List<String>) parseObjectList.get(0).get("favouriteCounter");

						int tViews = parseObjectList.get(0).getNumber("ViewCounter").intValue();
						
						// A missing favouriteCounter array counts as zero favourites. An array of
						// 4 with ViewCounter 12 gives "4 favourites • 12 readers".
						if (favouriteCounter==null){
							
							String p = 0 + " favourites "+bulletText+" "+tViews+" readers";

							studentUser.setReadersAndFollowers(p);
							adapterRich.notifyDataSetChanged();
							
						}else{
							int tSize = favouriteCounter.size();

							String p = tSize + " favourites "+bulletText+" "+tViews+" readers";

							studentUser.setReadersAndFollowers(p);
							adapterRich.notifyDataSetChanged();
						}

					}else if (parseObjectList.size()==0){

						// With no ViewCount row at all, both figures are shown as 0.
						String p = 0 + " favourites "+bulletText+" "+0+" readers";

						studentUser.setReadersAndFollowers(p);
						adapterRich.notifyDataSetChanged();
					}

				}
			}
		});

	}
	
	private void setPostCount() {
		
		user = ParseObject.createWithoutData("_User", user.getObjectId());

		user.fetchInBackground(new GetCallback<ParseObject>() {

			public void done(ParseObject object, ParseException e) {
				if (e ==null){
					
					studentUser.setPostCount(object.getNumber("postCount").intValue());

				}
			}
		});
	}
	
	private void setRichStoryNative(){
    	
    	// An AsyncTask instance can execute only once, so each page needs a new task; it reads
    	// skipParam when it runs.
    	new AddStoryAsyncRich().execute();
    }

	private void sortOutImage(){

		// Exceptions while starting the download are swallowed, leaving the photo flag false.
		try {
			
			// The options menu is switched on once the profile photo bytes arrive, or at once for a
			// user without a photo.
			pf = (ParseFile) user.get("profilePhoto");
			if (pf == null) {
				setHasOptionsMenu(true);
				return;
			}

			pf.getDataInBackground(new GetDataCallback() {

				public void done(byte[] data, ParseException e) {

					array = data;

					// When data is null the loading flag stays false and the options menu is not
					// switched on here.
					if (array!=null){ 
						
						bmp = ImageController.BitmapCompressProfilePhoto(array);

						if (bmp!=null){

							// The photo is decoded, cropped to a high-resolution circle and stored
							// on studentUser as a string. The bitmap reference is then dropped.
							studentUser.setProfilePhotoByte(ImageController.bitmapToStringOld(ImageController.resizeToHighResolutionCircle(bmp, mContext), mContext));
							
							bmp = null;
						}
						
						// Set even when decoding gave no bitmap, so the adapter stops waiting on
						// the photo.
						studentUser.setProfileImageFinishedLoading(true);
						adapterRich.notifyDataSetChanged();

						setHasOptionsMenu(true);

					}

				}
			});

		} catch (Exception e) {

		}

	}
	
    // Buttons *

	public void setOnClickButtons() {
		
		write_your_story.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Each tap opens WriteStory on top; onResume refreshes the post count when the
				// user comes back.
				Intent i = new Intent(mContext, WriteStory.class);
				startActivity(i);

			}
		});
		
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
	    // Inflating before super adds this fragment's items to the menu the activity is building.
	    inflater.inflate(R.menu.your_story_fragment, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Stays true for every id this switch handles; only the default branch asks super.
	    boolean handled = true;
	   
	    switch (item.getItemId()) {
	   
	    case R.id.settings:
	    	
	    	// Start settings activity *
	    	
	    	final Intent settingsActivity = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);
			startActivity(settingsActivity);
	     
	        break;
	        
	    case R.id.profile:
	    	
	    	// Start your profile activity *
	    	
	    	final Intent yourProfileIntent = new Intent(getActivity().getApplicationContext(), SmartYourProfileActivity.class);
			startActivity(yourProfileIntent);
	    	
	    	break;
	    	
	    case R.id.notifications:
	    	
	    	// Start Notifications activity *
	    	
	    	final Intent notificationsIntent = new Intent(getActivity().getApplicationContext(), NotificationActivity.class);
			startActivity(notificationsIntent);
	    	
	    	break;
	    	
	   // A switch matches by value, so the cases placed after default are still reached for their
	   // ids.
	   default:        
	        handled = super.onOptionsItemSelected(item);
	        break;
	    	
	   case R.id.share:
		   
		   	shareStoryToAnyMedia();
		   	break;
		   
	    case R.id.delete_item:

	    	// Invalidating makes the framework call onPrepareOptionsMenu again, which retitles the
	    	// item to EDIT or DONE.
	    	getActivity().invalidateOptionsMenu();
	    	
	    	// Writes true to the "deletePost" preference on every press, whether edit mode is
	    	// being turned on or off.
	    	saveInPreferenceBoolean("deletePost", true);
	    	
	    	if (canEditItem==true){
	    		
	    		canEditItem = false;
	    		
	    	}else if (canEditItem==false){
	    		
	    		canEditItem = true;
	    		
	    	}
	    	
	    	// The adapter changes its delete button display whenever edit mode flips.
	    	adapterRich.showDeleteButtonChange();
	    	
	    	break;
	    
	    }
	    
	    return handled;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
	    MenuItem editItem = menu.findItem(R.id.delete_item);	    
	    MenuItem share = menu.findItem(R.id.share);
	    
	    // This assumes the host activity is BraviRenMainTabbed. Any other host fails this cast.
	    Student studentValue = ((BraviRenMainTabbed) getActivity()).getStudentDataFromMain();
	    
	    ((BraviRenMainTabbed) getActivity()).yourStoryFragmentMenuId = editItem.getItemId();
	    ((BraviRenMainTabbed) getActivity()).yourStoryFragmentMenuId = share.getItemId();
	    
	    // With no student data from the host, both items keep their current enabled state and
	    // icon.
	    if (studentValue!=null){


	    	// A post count above 0 enables edit and share with the normal icon. A count of 0 or
	    	// less disables both and shows the disabled share icon.
	    	if (studentValue.getPostCount()>0){		    			    		
	    	
		    	editItem.setEnabled(true);
	    		
				share.setEnabled(true);
				share.setIcon(R.drawable.share_icon);
		    
	    	}else{
	    		
	    		editItem.setEnabled(false);
	    		share.setEnabled(false);
	    		share.setIcon(R.drawable.disabled_share_icon);
	    		
	    	}
	    	
	    }
	    
	    // The item title shows the action the next press will take.
	    if (canEditItem==false){
	    	
    		editItem.setTitle("EDIT"); 

	    }else{
	    	
	    	editItem.setTitle("DONE");
	    	
	    }
	}

    /**
     * doInBackground only queues a Parse cloud call and returns, so onPostExecute may run before
     * any post arrives. The callback then pushes each post through publishProgress to the UI
     * thread.
     */
    class AddStoryAsyncRich  extends AsyncTask<Void, Object, Void>{
		 
		private static final String TAG = "LazyListView";

	    public AddStoryAsyncRich(){		    }
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... posistion) {
	
			HashMap<String, Object> params = new HashMap<String, Object>();
	        params.put("userid", ParseUser.getCurrentUser().getObjectId());
	        // Requests the page at the current offset in descending order; skipParam 20 asks for
	        // the third page of 10.
	        params.put("skip", skipParam);
	        params.put("order", "descending");
	        	        
	        ParseCloud.callFunctionInBackground("studentsPosts", params, new FunctionCallback<List<List<ParseObject>>>() {
	            public void done(final List<List<ParseObject>> postList, ParseException e) {
	                // A null result from a failed call or an empty page adds nothing and leaves
	                // story_loaded unchanged.
	                if (postList!=null){
	                	
	                	if (postList.size()>0){
	                		
	                		// Reopens the paging gate so later scrolling can request the next
	                		// page.
	                		story_loaded=false;
	                		
	                		// Each inner list stands for one post, and only its element 0 is read.
	                		for (int i=0;i<postList.size();i++){
	                			
	                			final Post post = new Post();
	           		         
	                			// The header date always comes from the page's first entry, so
	                			// each later page overwrites it. The pattern dd/MM/yy gives day,
	                			// month and two-digit year.
	                			Date date = postList.get(0).get(0).getCreatedAt();

	                			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
	                			String strDate = sdf.format(date);
		
	                			studentUser.setPostCreateDate("Latest Update: " + strDate);
		
	                			adapterRich.notifyDataSetChanged();
	                			
	           		          	// Entries without htmlContent are plain posts, filled field by
	           		          	// field. Entries with it become rich posts wrapped in a
	           		          	// RichPostView.
	           		          	if (postList.get(i).get(0).get("htmlContent")==null){

	           		          		if (postList.get(i).get(0).getNumber("type")!=null)
	           		          			post.setType(postList.get(i).get(0).getNumber("type"));
		          		          		           	            	  
	           		          		if (postList.get(i).get(0).getString("question")!=null)
	           		          			post.setQuestion(postList.get(i).get(0).getString("question"));

			          		          	// When textContent exists it is stored through setQuestion
			          		          	// and replaces any question set just above.
			          		          	if (postList.get(i).get(0).getString("textContent")!=null)
			          		          		post.setQuestion(postList.get(i).get(0).getString("textContent"));
			          		          	
			          		          	if (postList.get(i).get(0).getString("answer")!=null)
			          		             	post.setAnswer(postList.get(i).get(0).getString("answer"));
		
			          		          	if (postList.get(i).get(0).getCreatedAt()!=null)
			          		             	post.setCreatedAt(postList.get(i).get(0).getCreatedAt());
			          		          		        
			          		          	if (postList.get(i).get(0).getParseFile("photo")!=null)
			          		          		post.setPostImageUrl(postList.get(i).get(0).getParseFile("photo").getUrl());

			          		          	// Trip posts get a static map drawn from the first two
			          		          	// trip points.
			          		          	if (postList.get(i).get(0).getJSONArray("tripPoints")!=null){
		
			          		          		post.setTripPoints(postList.get(i).get(0).getJSONArray("tripPoints"));
		
			          		          		final JSONArray trips = postList.get(i).get(0).getJSONArray("tripPoints");
		
			          		          		
			          		          		// The map URL is built on a separate thread, so
			          		          		// setTripUrl can run after the post has already been
			          		          		// published to the list.
			          		          		Thread thread = new Thread() {
			          		          			
			          		          			@Override
			          		          			public void run() {

			          		          				// Coordinates default to 0.0. A trip with only one
			          		          				// point therefore keeps the second pair at 0.0,0.0
			          		          				// after the JSONException is caught.
			          		          				Double longitudeValue = 0.0;
			          		          				Double latitudeValue = 0.0;
		
			          		          				Double longitudeValueSecond = 0.0;
			          		          				Double latitudeValueSecond = 0.0;
			          		          				
			          		          				try {
			          		          					JSONObject json_obj = trips.getJSONObject(0);
			          		          					
			          		          					longitudeValue = Double.parseDouble(json_obj.getString("longitude"));
				          		          				latitudeValue = Double.parseDouble(json_obj.getString("latitude"));
				          		          				
			          		          				} catch (JSONException e) {
			          		          					e.printStackTrace();
			          		          				}
			          		          				
			          		          				try {
			          		          					JSONObject json_objsecond = trips.getJSONObject(1);
			          		          					
			          		          					longitudeValueSecond = Double.parseDouble(json_objsecond.getString("longitude"));
				          		          				latitudeValueSecond = Double.parseDouble(json_objsecond.getString("latitude"));
				          		          				
			          		          				} catch (JSONException e) {
			          		          					e.printStackTrace();
			          		          				}
			          		          				
			          		          				// Centres the map on the first point at zoom 1 and
			          		          				// 1280x720 size; the markers value follows in the
			          		          				// final concatenation.
			          		          				String URLStart = ("http://maps.google.com/maps/api/staticmap?center=") + latitudeValue + ("," ) + longitudeValue + ("&zoom=1&size=1280x720&markers=" );				
			          		          				
			          		          				// "%7C" is an encoded "|" joining the two points.
			          		          				// Latitude 1.5, longitude 2.5 and then 3.0, 4.0 give
			          		          				// "1.5,2.5%7C3.0,4.0".
			          		          				String from = "" + latitudeValue +","+longitudeValue+"%7C"+latitudeValueSecond + "," + longitudeValueSecond;	
		
				          		          			try {
														String	eventDetailsFrom = URLEncoder.encode(from, "UTF-8");
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
													}

				          		          			String endPath = "&path=color:0xff0000ff%7Cweight:5%7C";
		
				          		          			try {
				          		          				String end = URLEncoder.encode(endPath, "UTF-8");
				          		          			} catch (UnsupportedEncodingException e) {
				          		          				e.printStackTrace();
				          		          			}
				          		          			
				          		          			String sensorEnd = "&sensor=false";
		
				          		          			// The same point pair is used twice: first as the
				          		          			// markers list, then after the path style as the red
				          		          			// path's points.
				          		          			String URL = URLStart + from + endPath + from + sensorEnd;
		
				          		          			post.setTripUrl(URL);
			          		          			};
			          		          		};
			          		          		
			          		          		thread.start();
		
			          		          	}

			          		          	// Location posts get a zoom-15 static map centred on the
			          		          	// geopoint with one blue marker labelled "!".
			          		          	if (postList.get(i).get(0).getParseGeoPoint("location")!=null){
		
			          		          		post.setLocation(postList.get(i).get(0).getParseGeoPoint("location"));
		
				          		          	final ParseGeoPoint postLocation = postList.get(i).get(0).getParseGeoPoint("location");

									          		          	Thread thread = new Thread() {

									          		          			@Override
									          		          			public void run() {

									          		          				double latitudeD = postLocation.getLatitude();
									 						          		double longitudeD = postLocation.getLongitude();
									 						          		
									 						          		String URL = "http://maps.google.com/maps/api/staticmap?center=" + latitudeD  +","+ longitudeD + "&zoom=15&size=1280x720" +  "&sensor=false&markers=color:blue%7Clabel:!%7C" + latitudeD + "," + longitudeD;
									 						          		
									 						          		post.setLocationUrl(URL);
									          		          			};
									          		          		};
		
								          		          			thread.start();
			          		          	}

	           		          		}else{

	           		          			// Rich posts carry their object id and HTML in a
	           		          			// RichPostView attached to the Post.
	           		          			final RichPostView rc = new RichPostView();
		           		          		
		           		          		// postIndex keeps a copy of the loop index, so the RichPostView
		           		          		// id equals the post's position within this page.
		           		          		final int postIndex = i;
		           		          	
		           		          		rc.setParseObjectId(postList.get(i).get(0).getObjectId());
			                			
		           		          		// Posts with a photos array have their HTML parsed with
		           		          		// Jsoup before the view is attached.
		           		          		if (postList.get(i).get(0).get("photos")!=null){
			                				
		           		          			rc.setHtmlCode(postList.get(i).get(0).getString("htmlContent"));

					           		          		List<String> returnPhotoObjects = (List<String>) postList.get(i).get(0).get("photos");
					           		          		Document docSecond = Jsoup.parse(rc.getHtmlCode());
			                				
				                				String atts = docSecond.select("a[class]").attr("class");
						
				                				post.setRichPostView(rc);
		           		          			
		           		          		}else{
		           		          			
		           		          			if (postList.get(i).get(0).get("htmlContent")!=null){
		           		          				
		           		          				rc.setHtmlCode(postList.get(i).get(0).getString("htmlContent"));
			                				
		           		          			}

		           		          		rc.setId(postIndex);
			           		          	
		           		          		post.setRichPostView(rc);
		           		          	}

	                			}

	                			// Posts go to onProgressUpdate one at a time, in page order.
	                			publishProgress((Object)post);

	                		}

		            	}

	                }
			        		                
	            }

	        });
	        
	        return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... object) {
			// Only Post values are handled; any other progress value is ignored.
			if (object[0] instanceof Post){
			
		    	// After incrementing, the index is forced to the list size, so every post is
		    	// appended. A list of placeholder plus 3 posts (size 4) inserts at 4.
		    	positionInAdapter ++;
		    	
		    	if (positionInAdapter!=arrayPostList.size()){
		    		
		    		positionInAdapter = arrayPostList.size();
		    		
		    	}
		    	
		    	// If the list was emptied by onDestroy, the post is dropped instead of becoming
		    	// the first row.
		    	if (arrayPostList.size()>0){
		    		
		    		arrayPostList.add(positionInAdapter, (Post) object[0]);
		    		
		    	}
		    	
		    	adapterRich.notifyDataSetChanged();
		    	
			}
			
		}

		@Override
		protected void onPostExecute(Void result) {
		}
		
	}
    
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false tells the action bar this fragment does not handle the navigation item.
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		// Rechecks the post count each time the fragment resumes, for example after returning from
		// WriteStory.
		grabIfPostCountExists();
		
	}

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// The shared list is emptied and the adapter told, so it no longer draws the old posts.
    	arrayPostList.clear();
    	
    	// System.gc only requests a collection; the VM may ignore it.
    	System.gc();
    	
    	adapterRich.notifyDataSetChanged();
    }
    
    @Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount,  int totalItemCount) {

    	this.currentVisibleItemCount = visibleItemCount;
    	// True when the last row is visible: with 11 rows, first visible 6 and 5 visible, 6 + 5 =
    	// 11.
    	if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount!=0)) {  


    		// Lists shorter than five rows never trigger paging.
    		if (totalItemCount>=5){

    			// Paging starts only while the finger is dragging, not during a fling or when
    			// idle.
    			if (currentScrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ){


    			
    				if (!story_loaded){

    					story_loaded = true;
    			
    					// Moves the offset to the next page of 10 before the new task reads it.
    					skipParam += 10;

    					setRichStoryNative();

    					System.gc();
    				}

    			}
    		}

    	}  
    	
    }

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {

		// Stored for onScroll, which checks it on its next call.
		this.currentScrollState = scrollState;

		 this.isScrollCompleted();
		 
		 if (scrollState !=AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			 
			 Runnable r = new Runnable() {
				    public void run() {
				    	

				    }
				};

				Handler h = new Handler();

				h.postDelayed(r, 2000);
			 
			 
		 }

	}
	
	private void isScrollCompleted() {
	    if (this.currentVisibleItemCount >= 5 && this.currentScrollState == SCROLL_STATE_IDLE)
	    {

	    }
	} 
	
    public void saveInPreferenceBoolean(String name, boolean content) {
		
		// Uses the app's default preferences file, which needs the fragment to be attached to an
		// activity.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		
    	editor.putBoolean(name, content);
    	// commit writes synchronously and returns whether it succeeded; apply would write in the
    	// background.
    	editor.commit();
	}
	
    public boolean getFromPreferenceBoolean(String variable_name) {
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Returns false when the key has never been written.
		return preferences.getBoolean(variable_name, false);
    }
	
	@Override
	public void onStart() {
		super.onStart();

		// Sends an analytics screen view on every onStart, including each return from another
		// activity.
		mTracker.setScreenName("Your Story Screen (Logged In) -Android");

		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}
	
	public void shareStoryToAnyMedia(){
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
        // A plain-text ACTION_SEND lets any app that accepts text receive the link.
        intent.setType("text/plain");
        // When the task is reset from the launcher, the chosen share activity is cleared from it,
        // and the user lands back in this app.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT,"Study Story");

		// The shared link ends with the current user's object id.
		intent.putExtra(Intent.EXTRA_TEXT, "http://share-host.example/stories/" + user.getObjectId());
        
        // Wrapping in a chooser shows the app picker on every share instead of reusing a
        // remembered default.
        startActivity(Intent.createChooser(intent, "Share the story"));
        
	}

}
