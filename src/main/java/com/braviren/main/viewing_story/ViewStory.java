/*
 * Shows one student's story as a scrolling list and lets a logged-in viewer favourite, share or
 * flag it. onCreate takes the Student from the launching intent and puts a blank Post at index 0
 * of arrayPostList as the adapter's header slot. It then fetches the user record in the background
 * and, once that arrives, fills in the photo, the post-count flag and the favourite and reader
 * totals on the Student. Posts come from the "studentsPosts" cloud function through
 * AddStoryAsyncRich, which turns each result into a Post and inserts it after the header; onScroll
 * asks for the next page by raising skipParam by 10 when the end of the list is reached. The menu
 * handlers edit the viewer's favourites list and relation, and the owner's view-count row through
 * cloud calls, while static fields hold the context and student for infoLayoutClicked until
 * onDestroy clears them.
 */
package com.braviren.main.viewing_story;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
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
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.braviren.adapters.RichPostLazyAdapter;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.ParseCloudCallController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.global_classes.StoryViewingGlobal;
import com.braviren.main.nav_fragments.YourStoryFragment;
import com.braviren.main.view_profile.ViewProfile;
import com.braviren.not_registered.account_creation.Login;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.braviren.utilities.QustomDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ViewStory extends AppCompatActivity implements AbsListView.OnScrollListener {

    private ListView viewstoryListView;
    private List<ParseObject> newList = new ArrayList<ParseObject>();
    /**
     * Public static layout params: wrap-content in both directions, and a wrap-content width with
     * a fixed height of 1 pixel for a separator line.
     */
    public static LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    public static LinearLayout.LayoutParams singeLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    /**
     * Last values reported by the scroll callbacks; onScroll only requests another page while
     * currentScrollState is SCROLL_STATE_TOUCH_SCROLL.
     */
    private int currentScrollState, currentVisibleItemCount;
    /**
     * The logged-in viewer, whose "favourites" list and "favourites_relationship" relation are
     * changed by the favourite menu item and saved in the background.
     */
    private ParseObject currentUser = ParseUser.getCurrentUser();
    /**
     * Object ids the viewer has favourited, read from currentUser in onCreateOptionsMenu;
     * saveUserToFaveouties creates an empty list if it is still null.
     */
    private List<String> favourites;
    /**
     * Whether the shown student is among the favourites; it picks the menu icon and the direction
     * of the favourite toggle. It becomes true only where favourites is non-null: when read in
     * onCreateOptionsMenu, or just before saveUserToFaveouties creates the list.
     */
    private boolean ifFavourited;
    private String userId;
    /**
     * Starts as an id-only pointer so the record fetch and the post query can start together; the
     * fetch callback replaces it with the loaded object.
     */
    private ParseObject user;
    /**
     * Holds studentObj as its single element until onDestroy clears it; the adapter reads the
     * header details from it.
     */
    private List<Student> studentDetails = new ArrayList<Student>();
    /**
     * Index 0 holds a blank Post used as the header slot; loaded posts are inserted from index 1
     * onward by onProgressUpdate.
     */
    private List<Post> arrayPostList = new ArrayList<Post>();
    List<CustomWebView> customWebViewList = new ArrayList<CustomWebView>();
    /**
     * Insertion index for the next loaded post. It is incremented before use, so from 0 the first
     * post lands at index 1, just after the header.
     */
    protected int customWebPosition = 0;
    ArrayList<String> heightList = new ArrayList<String>();
    ArrayList<String> reversedList = new ArrayList<String>();
    HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();

    HashMap<String, byte[]> testMap = new HashMap<String, byte[]>();
    HashMap<String, byte[]> legacyMapping = new HashMap<String, byte[]>();
    /**
     * Profile photo as a string, taken from the intent or produced by confirmImageExists; static
     * so infoLayoutClicked can forward it.
     */
    static private String bitmapStr;
    ImageView imageView1;
    ListView listView;
    RelativeLayout parent_layout;
    CallbackManager callbackManager;
    private ProgressBar progressBarStory;
    private ImageView noStory;
    Student studentObj;
    /**
     * Static copy of studentObj for the static infoLayoutClicked; set to null in onDestroy.
     */
    private static Student sendStudent;
    /**
     * flag_loading is set when onScroll requests a page and cleared only when a page comes back
     * with at least one post, so scrolling keeps at most one request pending; an empty or failed
     * page leaves it set and scrolling asks for no more. viewStoryNewToOld mirrors the global
     * story-order flag.
     */
    private boolean flag_loading = false,
            viewStoryNewToOld;
    /**
     * Offset sent as "skip" to studentsPosts; onScroll adds 10 before each further request, so
     * pages start at 0, 10, 20 and so on.
     */
    private int skipParam = 0;
    int positionInAdapter = 0;
    /**
     * Set in onCreate so the static infoLayoutClicked can start an activity; it refers to the most
     * recently created instance.
     */
    private static Context mContext;

    static private String dateOfBirthStr;
    /**
     * Chooses between the home menu with its login item and the story menu with share, favourite
     * and flag, in both menu callbacks.
     */
    static boolean fromHomeScreen = false;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_story);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden, and the custom toolbar_title TextView shows the title in
        // the title typeface instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be set before infoLayoutClicked can run, because that method builds its intent from
        // mContext.
        mContext = this;
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        // Height of a 16:9 image at full screen width, in integer arithmetic; a 1080-pixel width
        // gives 1080 * 9 / 16 = 607.
        imageHeight = ((screenWidth * 9) / 16);

        Intent i = getIntent();
        // The launching intent must carry the "studentObject" parcelable, because the following
        // lines dereference it without a check.
        studentObj = (Student) i.getParcelableExtra("studentObject");
        sendStudent =  studentObj;
        // The full name joins first and last name with a space and passes it through
        // Html.fromHtml, so markup or entities in the names are rendered rather than shown
        // literally.
        studentObj.setFullName(Html.fromHtml(studentObj.getFirstName() + " " + studentObj.getLastName()));


        userId = studentObj.getStudentId();
        // Missing keys give a null string or false; the values go into static fields that outlive
        // this instance until onDestroy.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            bitmapStr = extra.getString("bitmapStr");
            dateOfBirthStr = extra.getString("dateOfBirthStr");
            fromHomeScreen = extra.getBoolean("fromHomeScreen");

        }


        // The photo counts as not loaded until confirmImageExists decides; a bitmapStr that came
        // in the intent becomes the photo string directly.
        studentObj.setProfileImageFinishedLoading(false);
        studentObj.setDateOfBirthStr(dateOfBirthStr);
        studentObj.setProfilePhotoByte(bitmapStr);
        studentObj.setFeaturedRating(studentObj.getFeaturedRating());

        studentDetails.add(studentObj);


        viewStoryNewToOld = StoryViewingGlobal.getInstance().getViewStoryForward();
        ifFavourited = false;
        viewstoryListView = (ListView) findViewById(R.id.viewstoryListView);
        progressBarStory = (ProgressBar) findViewById(R.id.progressBarStory);
        noStory = (ImageView) findViewById(R.id.noStory);




        // A blank Post at index 0 reserves the header row before any post exists; the insertion
        // and reversal code leave index 0 in place.
        Post postie = new Post();
        arrayPostList.add(0, postie);

        adapterRich = new RichPostLazyAdapter(this, arrayPostList, studentDetails);
        viewstoryListView.setAdapter(adapterRich);
        viewstoryListView.setDivider(null);
        viewstoryListView.setDividerHeight(0);
        // The activity itself receives scroll events, which drive paging.
        viewstoryListView.setOnScrollListener(this);
        adapterRich.notifyDataSetChanged();


        user = ParseObject.createWithoutData("_User", userId);
        // The callback does nothing on error, so the photo, the post-count flag and the totals
        // keep their defaults.
        user.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    user = object;
                    // A missing photo leaves an empty URL.
                    try {
                        studentObj.setProfilePhotoUrl(user.getParseFile("profilePhoto").getUrl());
                    }catch (Exception ex){
                        studentObj.setProfilePhotoUrl("");
                    }
                    // These run only after a successful fetch, because confirmImageExists reads
                    // the loaded profilePhoto field; the others start their own background
                    // requests, whose callbacks update studentObj and refresh the adapter.
                    confirmImageExists(user);
                    grabIfPostCountExists();
                    ParseCloudCallController.callCloudAddCountNoUser(user);
                    readFavouritesTotal();

                }
            }
        });

        // This is not deferred until the fetch completes, because the post query needs only the
        // object id, which the pointer already has.
        CloudCallStudentPosts(user);


        viewstoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }
    /*
     * Opens the profile of the student whose story is shown
     * void, no return
     */
    public static void infoLayoutClicked(){

        /** Stops certain crashes from happening **/
        try{

            // Reads the static fields left by the latest onCreate; after onDestroy sendStudent is
            // null, the dereference throws, and the catch swallows it, so nothing opens.
            Intent i = new Intent(mContext, ViewProfile.class);
            i.putExtra("bitmapStr", bitmapStr);
            // The date of birth is forwarded only when the student carries one, so otherwise the
            // receiving activity sees no such key.
            if(sendStudent.getDateOfBirthStr() != null){
                i.putExtra("dateOfBirthStr",dateOfBirthStr);
            }
            i.putExtra("studentObject", sendStudent);
            i.putExtra("fromHomeScreen",fromHomeScreen);
            mContext.startActivity(i);
        }catch(Exception e){

        }
    }

    protected void confirmImageExists(ParseObject user) {
        try {

            // A photo string that came through the intent counts as loaded at once and skips the
            // download.
            if (studentObj.getProfilePhotoByte() != null) {
                studentObj.setProfileImageFinishedLoading(true);
            }
            if (studentObj.getProfilePhotoByte() == null) {
                ParseFile pf = user.getParseFile("profilePhoto");
                if (pf != null) {
                    // Downloads the raw bytes in the background; the callback runs later and
                    // refreshes the adapter itself.
                    pf.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] array, ParseException e) {
                            try{
                                // Only a non-empty download marks the photo as loaded; the flag is
                                // set even when decoding yields no bitmap, in which case no photo
                                // string is stored.
                                if (array.length != 0) {

                                    Bitmap bmp = ImageController.BitmapCompressProfilePhoto(array);
                                    if (bmp != null) {
                                        //stores the array into their student object
                                        studentObj.setByteArray(array);
                                        //resizes the image into a circle
                                        bmp = ImageController.resizeToHighResolutionCircle(bmp, getApplicationContext());
                                        //converts bitmap into a string that is needed to send to anther class
                                        bitmapStr = ImageController.bitmapToStringOld(bmp, getApplicationContext());
                                        //set the profilePhotobyte in the student object as the bitmap in strong
                                        studentObj.setProfilePhotoByte(bitmapStr);
                                    }
                                    //Now set student is finished loading which will change the imageloading to finished.
                                    studentObj.setProfileImageFinishedLoading(true);
                                    adapterRich.notifyDataSetChanged();
                                }
                            }catch (Exception ex){

                            }
                        }
                    });
                }
                else{
                    // With no profilePhoto file, the bundled no_image drawable is shaped into a
                    // circle, then a small rounded square, and stored as the photo string.
                    Drawable noImg = getResources().getDrawable(R.drawable.no_image);
                    Bitmap bmp = ImageController.drawableToBitmap(noImg);
                    bmp = ImageController.resizeToHighResolutionCircle(bmp, getApplicationContext());
                    bmp = ImageController.resizeToRoundEdgeSquareSmall(bmp, getApplicationContext());
                    bitmapStr = ImageController.bitmapToStringOld(bmp, getApplicationContext());
                    studentObj.setProfilePhotoByte(bitmapStr);
                    studentObj.setProfileImageFinishedLoading(true);
                }

            }
        } catch (Exception e) {
            Log.e("Oops you are wrong", e.getMessage());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Coming from the home screen shows only the home menu, whatever the login state.
        if (fromHomeScreen) {
            getMenuInflater().inflate(R.menu.home_menu, menu);
        } else {
            // Otherwise the story menu appears only when the "LoggedIn" preference is true; when
            // it is false no items are inflated.
            if (!fromHomeScreen && getFromPreferenceBoolean("LoggedIn") == true) {
                favourites = (List<String>) currentUser.get("favourites");
                if (favourites == null)
                    ;
                if (favourites != null) {
                    // Scans the saved ids for the shown student; a match marks the story as
                    // favourited.
                    for (String fav : favourites) {
                        if (fav.contentEquals(userId)) {
                            ifFavourited = true;
                        }
                    }
                }
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.view_story, menu);
                if (ifFavourited) {
                    // The favourite toggle is expected at position 1 of the view_story menu; its
                    // icon reflects the current state.
                    MenuItem favouriteIcon = menu.getItem(1);
                    favouriteIcon.setIcon(R.drawable.titlebar_favourite_click);
                }

                if (!ifFavourited) {
                    MenuItem favouriteIcon = menu.getItem(1);
                    favouriteIcon.setIcon(R.drawable.titlebar_favourite);
                }

            }

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Item ids are interpreted against whichever menu onCreateOptionsMenu inflated.
        if (fromHomeScreen == true) {
            switch (item.getItemId()) {
                case R.id.home_login_string:
                    Intent i = new Intent(this, Login.class);
                    startActivity(i);
                    break;
                default:
                    break;

            }
        } else {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.share:
                    shareStoryToAnyMedia();
                    break;
                case R.id.edit_item:

                    // The icon and flag change at once while the saves run in the background; each
                    // branch ends with break, so the flag case is not reached from here.
                    if (ifFavourited) {
                        removeUserToFavourites();
                        item.setIcon(R.drawable.titlebar_favourite);
                        ifFavourited = false;
                        break;
                    }

                    if (!ifFavourited) {
                        item.setIcon(R.drawable.titlebar_favourite_click);
                        ifFavourited = true;
                        saveUserToFaveouties();
                        break;
                    }

                case R.id.flag_item:
                    flagProfileConfirm("Flag Story", "Yes");
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem share = menu.findItem(R.id.share);

        try {
            // fetchIfNeeded is Parse's blocking call and runs here on the UI thread; it only goes
            // to the network if user has not been loaded yet. Share is enabled only when postCount
            // is above 0.
            int counter = user.fetchIfNeeded().getInt("postCount");
            if (counter > 0) {
                share.setEnabled(true);
                share.setIcon(R.drawable.share_icon);
            } else {
                share.setEnabled(false);
                share.setIcon(R.drawable.disabled_share_icon);
            }


        } catch (Exception e) {
            // Any failure, such as a failed fetch or a menu with no share item (findItem then
            // returns null), is logged and the menu is shown unchanged.
            Log.e("postCounterException", e.toString());
        }


        return super.onPrepareOptionsMenu(menu);
    }

    public void flagProfileConfirm(String title, String setPostive) {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);
        qustomDialogBuilder.setTitle(title);
        qustomDialogBuilder.setDividerColor(ColorController.bright_green);
        qustomDialogBuilder.setMessage("Would you like to flag this story as being inappropriate or spam?");
        // Only the positive button starts the flag request; the negative button just closes the
        // dialog.
        qustomDialogBuilder.setPositiveButton(setPostive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                flagInappropriate();
            }
        });
        qustomDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });


        AlertDialog dialog = qustomDialogBuilder.create();
        // The buttons exist only once the dialog is shown, so their size and typeface are set in
        // the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                buttonPos.setTextSize(17);
                buttonPos.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });
        dialog.show();

    }




    public void flagInappropriate() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("objectId", userId);
        // Asks the "reviewUser" cloud function to review the story owner's id; the confirmation
        // dialog appears only when the call returns without an error, and a failure is silent.
        ParseCloud.callFunctionInBackground("reviewUser", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean reviewUser, ParseException e) {

                if (e == null) {
                    //call profile successful flagged method
                    flagProfileSuccess();
                }

            }
        });
    }

    public void flagProfileSuccess() {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);

        qustomDialogBuilder.setTitle("Flag Story");
        qustomDialogBuilder.setDividerColor(ColorController.bright_green);
        qustomDialogBuilder.setMessage("The story will be reviewed soon");
        qustomDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = qustomDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });
        dialog.show();

    }
    private void reversePostList() {
        // Toggles the global order flag: a forward order becomes false here, and the other branch
        // sets it back to true without changing viewStoryNewToOld.
        if (StoryViewingGlobal.getInstance().getViewStoryForward() == true) {
            viewStoryNewToOld = false;
            StoryViewingGlobal.getInstance().setViewStoryForward(viewStoryNewToOld);

            // Swaps positions j and size - j for each j from 1 up to below round(size / 2), which
            // reverses indexes 1 to size - 1 and keeps the header at 0. Five entries [H,a,b,c,d]
            // give a limit of round(2.5) = 3, so the swaps are (4,1) and (3,2), producing
            // [H,d,c,b,a]; four entries [H,a,b,c] become [H,c,b,a] after the single swap (3,1).
            for (int j = 0; j < arrayPostList.size(); j++) {
                if (j < Math.round(arrayPostList.size() / 2.0)) {
                    if (j != 0) {
                        Collections.swap(arrayPostList, (arrayPostList.size()) - j, j);
                    }
                }
            }

            adapterRich.notifyDataSetChanged();
        } else {

            // Same swaps with the arguments in the other order, which is the same exchange, so
            // this branch also reverses everything after the header.
            for (int j = 0; j < arrayPostList.size(); j++) {
                if (j < Math.round(arrayPostList.size() / 2.0)) {
                    if (j != 0) {
                        Collections.swap(arrayPostList, j, (arrayPostList.size()) - j);
                    }
                }
            }
            adapterRich.notifyDataSetChanged();
            StoryViewingGlobal.getInstance().setViewStoryForward(true);

        }
    }



    private void saveUserToFaveouties(){
        // Creates the list on first use, adds the shown student's id and mirrors it in the
        // favourites_relationship relation before one background save; the view-count cloud call
        // runs on its own.
        if(favourites == null){
            favourites = new ArrayList<String>();
        }
        favourites.add(user.getObjectId());
        currentUser.put("favourites", favourites);
        saveUserToViewCount(user);
        ParseRelation<ParseObject> relation = currentUser.getRelation("favourites_relationship");
        relation.add(user);
        currentUser.saveInBackground();

    }

    private void grabIfPostCountExists() {

        // Requests the first page only to learn whether any post exists. An empty result marks the
        // student as having no posts and hides the spinner, since no post will arrive to hide it;
        // a null result changes nothing.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", user.getObjectId());
        params.put("skip", 0);
        ParseCloud.callFunctionInBackground("studentsPosts", params, new FunctionCallback<List<List<ParseObject>>>() {
            public void done(List<List<ParseObject>> postList, ParseException e) {
                if (postList != null) {
                    if (postList.size() > 0) {
                        studentObj.setDoesUserNotAnyPosts(false);
                        adapterRich.notifyDataSetChanged();
                    } else {
                        studentObj.setDoesUserNotAnyPosts(true);
                        progressBarStory.setVisibility(View.GONE);
                        adapterRich.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void readFavouritesTotal(){
        // Reads the ViewCount row pointing at the shown user; only the first match is used, and no
        // match or an error leaves the text unset.
        ParseQuery<ParseObject> vc = ParseQuery.getQuery("ViewCount");
        vc.whereEqualTo("userId", user);
        vc.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjectList, ParseException e) {

                if (e == null && parseObjectList.size() > 0) {
                    // favouriteCounter is a list whose size is the favourite count. Three entries
                    // and a ViewCounter of 42 give "3 favourites", then
                    // YourStoryFragment.bulletText, then "42 readers", separated by spaces; a null
                    // list counts as 0.
                    List<String> totalViews = (List<String>) parseObjectList.get(0).get("favouriteCounter");
                    int tViews = parseObjectList.get(0).getNumber("ViewCounter").intValue();
                    String p = "";
                    if (totalViews == null) {
                        p +=  "0" + " favourites " + YourStoryFragment.bulletText + " " + tViews + " readers";
                        studentObj.setReadersAndFollowers(p);
                        adapterRich.notifyDataSetChanged();
                    }else{
                        p += totalViews.size() + " favourites" + " " + YourStoryFragment.bulletText + " " +tViews + " readers";
                        studentObj.setReadersAndFollowers(p);
                        adapterRich.notifyDataSetChanged();

                    }

                }
            }
        });

    }


    /**
     * Asks the "addingFavouritesToViewCount" cloud function to update the shown student's row,
     * then re-reads the totals whether or not the call failed, so the header text follows the
     * server.
     */
    private void saveUserToViewCount(ParseObject s) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", s.getObjectId());
        ParseCloud.callFunctionInBackground("addingFavouritesToViewCount", params, new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> object, ParseException error) {
                readFavouritesTotal();
            }
        });
    }

    /**
     * Asks the "deletingFavouriteViewCount" cloud function to update the shown student's row, then
     * re-reads the totals in the same way.
     */
    private void deleteUserToViewCount(ParseObject s) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", s.getObjectId());
        ParseCloud.callFunctionInBackground("deletingFavouriteViewCount", params, new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> object, ParseException error) {
                readFavouritesTotal();
            }
        });
    }


    /**
     * Removes the shown id from the list, writes the list back and drops the relation entry before
     * one background save; it is reached only while ifFavourited is true, so favourites is
     * non-null.
     */
    private void removeUserToFavourites() {

        for (int i = 0; i < favourites.size(); i++) {
            if (favourites.get(i).contentEquals(user.getObjectId())) {
                favourites.remove(i);
            }

        }
        currentUser.put("favourites", favourites);
        ParseRelation<ParseObject> relation = currentUser.getRelation("favourites_relationship");
        relation.remove(user);
        deleteUserToViewCount(user);
        currentUser.saveInBackground();

    }
    /**
     * Each call starts a new AddStoryAsyncRich, and skipParam is read when its doInBackground
     * runs, which is why onScroll raises it before calling.
     */
    public void CloudCallStudentPosts(ParseObject s) {
        setRichStory(s);
    }


    //AsyncTask for the image versions of the post adapter
    /*
     * Controller method for the asynctask
     * @param pass student object needs to be passed on
     * void , no return
     */
    private void setRichStory(ParseObject s){

        new AddStoryAsyncRich(s).execute();
    }



    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the current lists and studentObj, picking up changes that callbacks
        // made while the activity was paused.
        adapterRich.notifyDataSetChanged();
    }

    /**
     * Nullifies anything on destroy
     **/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared lists and resets the static fields, so a later instance or
        // infoLayoutClicked does not reuse this student's data.
        arrayPostList.clear();
        studentDetails.clear();
        System.gc();
        adapterRich.notifyDataSetChanged();
        bitmapStr = null;
        dateOfBirthStr = null;
        sendStudent = null;
        fromHomeScreen = false;


    }


    RichPostLazyAdapter adapterRich;

    // 0 for unscrolled
    //2 for touch fling
    //1 for touch scroll

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // The paging trigger needs the last row visible, at least 5 rows in the list (the header
        // counts), an active touch scroll and no pending page. For example, first visible 3 with 4
        // visible and 7 in total gives 3 + 4 = 7, so a page at the next skip of 10 is requested.
        this.currentVisibleItemCount = visibleItemCount;
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            if (totalItemCount >= 5) {

                if (currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && !flag_loading) {
                    flag_loading = true;
                    skipParam = skipParam + 10;
                    CloudCallStudentPosts(user);
                    System.gc();
                }
            }

        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stores the state that onScroll checks before paging.
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            Runnable r = new Runnable() {
                @Override
                public void run() {

                }
            };

            new Handler().postDelayed(r, 2000);
        }
    }

    private void isScrollCompleted() {
        if (currentVisibleItemCount >= 5 && this.currentScrollState == SCROLL_STATE_IDLE) {
        }
    }

    /**
     * Writes with commit, which is synchronous, so the value is stored when the method returns.
     */
    public void saveInPreferenceBoolean(String name, boolean content) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, content);
        editor.commit();
    }

    /**
     * A missing key reads as false, so a viewer with no "LoggedIn" entry is treated as logged out.
     */
    public boolean getFromPreferenceBoolean(String variable_name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(variable_name, false);
    }

    /**
     * screenWidth is set in onCreate from the display width, and imageHeight is the matching 16:9
     * height.
     */
    int sampleSize,
            screenWidth = 0,
            imageHeight = 0;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int sizeOf(Bitmap data) {
        // Before API 12 getByteCount does not exist, so the size is bytes per row times rows; a
        // 100 by 50 ARGB_8888 bitmap has 400-byte rows and gives 20000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else {
            return data.getByteCount();
        }
    }



    public static Bitmap scaleBitmap(Bitmap bitmap, int targetW) {
        // Keeps the aspect ratio: scaling 800 by 600 to width 400 gives a factor of 0.5 and a
        // height of ceil(300) = 300, and rounding up keeps a fractional height from being cut
        // short.
        float percentage = (float)targetW / bitmap.getWidth();
        int targetH = (int)Math.ceil(bitmap.getHeight() * percentage);
        return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
    }

    Bitmap bitmap;
    /**
     * Loads one page of the student's posts and turns each into a Post for the list.
     */
    class AddStoryAsyncRich extends
            AsyncTask<Void, Object, Void> {

        private static final String TAG = "LazyListView";
        ParseObject s;
        public AddStoryAsyncRich(ParseObject s) {
            this.s = s;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The cloud call is itself asynchronous, so doInBackground only starts it and returns
            // null at once; results arrive in the callback, which hands each Post to
            // publishProgress for onProgressUpdate to insert.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userid", s.getObjectId());
            params.put("skip", skipParam);
            params.put("order", "ascending");
            ParseCloud.callFunctionInBackground("studentsPosts", params, new FunctionCallback<List<List<ParseObject>>>() {
                public void done(List<List<ParseObject>> postList, ParseException e) {
                    // Each element of postList is a list whose first object is the post; a null
                    // result or an empty page adds nothing and leaves flag_loading set.
                    if (postList != null) {
                        if (postList.size() > 0) {

                            flag_loading = false;
                            for (int i = 0; i < postList.size(); i++) {
                                Post post = new Post();
                                Date date = postList.get(i).get(0).getCreatedAt();
                                // The creation date is formatted as two-digit day, month and year,
                                // and every post is labelled with " (oldest)" appended.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                                String strDate = sdf.format(date);


                                // Posts without htmlContent are read as plain records: type,
                                // question or text, answer, creation time, photo, trip and
                                // location.
                                if (postList.get(i).get(0).get("htmlContent") == null) {

                                    post.setLegacyPostCreateDate(strDate + " (oldest)");


                                    if (postList.get(i).get(0).getNumber("type") != null) {
                                        post.setType(postList.get(i).get(0).getNumber("type"));
                                    }

                                    if (postList.get(i).get(0).getString("question") != null) {
                                        post.setQuestion(postList.get(i).get(0).getString("question"));
                                    }

                                    // When both fields exist, textContent replaces question, since
                                    // both go through setQuestion.
                                    if (postList.get(i).get(0).getString("textContent") != null) {
                                        post.setQuestion(postList.get(i).get(0).getString("textContent"));
                                    }


                                    if (postList.get(i).get(0).getString("answer") != null) {
                                        post.setAnswer(postList.get(i).get(0).getString("answer"));
                                    }

                                    if (postList.get(i).get(0).getCreatedAt() != null) {
                                        post.setCreatedAt(postList.get(i).get(0).getCreatedAt());
                                    }

                                    // A photo URL is taken only for posts without a location, so a
                                    // location post shows its map instead.
                                    if (postList.get(i).get(0).getParseFile("photo") != null
                                            && postList.get(i).get(0).getParseGeoPoint("location") == null) {
                                        post.setPostImageUrl(postList.get(i).get(0).getParseFile("photo").getUrl());
                                    }

                                    if (postList.get(i).get(0).getJSONArray("tripPoints") != null) {
                                        post.setTripPoints(postList.get(i).get(0).getJSONArray("tripPoints"));
                                        final JSONArray trips = postList.get(i).get(0).getJSONArray("tripPoints");

                                        // Builds the static map url of the trip from its first two points
                                        Thread thread = new Thread() {
                                            public void run() {
                                                Double longitudeValue = 0.0;
                                                Double latitudeValue = 0.0;
                                                Double longitudeValueSecond = 0.0;
                                                Double latitudeValueSecond = 0.0;
                                                // A point that cannot be read leaves its coordinates
                                                // at 0.0, so a trip with a single point pairs it
                                                // with 0,0.
                                                try {
                                                    JSONObject json_obj = trips.getJSONObject(0);
                                                    longitudeValue = Double.parseDouble(json_obj.getString("longitude"));
                                                    latitudeValue = Double.parseDouble(json_obj.getString("latitude"));

                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }

                                                try {
                                                    JSONObject json_objsecond = trips.getJSONObject(1);
                                                    longitudeValueSecond = Double.parseDouble(json_objsecond.getString("longitude"));
                                                    latitudeValueSecond = Double.parseDouble(json_objsecond.getString("latitude"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                //location $markers
                                                String URLStart = "http://maps.google.com/maps/api/staticmap?center=" + latitudeValue + "," + longitudeValue + "&zoom=1&size=1280x720&markers=";

                                                //Dynamic part
                                                String from = "" + latitudeValue + "," + longitudeValue + "%7C" + latitudeValueSecond + "," + longitudeValueSecond;


                                                try {
                                                    String.valueOf(URLEncoder.encode(from, "UTF-8"));
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }

                                                String end2secondLocation = "&path=color:0xff0000ff%7Cweight:5%7C";
                                                try {
                                                    String.valueOf(URLEncoder.encode(end2secondLocation, "UTF-8"));
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }

                                                String sensorEnd = "&sensor=false";

                                                // The URL uses the two points as markers and again
                                                // as the path, joined by %7C separators, and asks
                                                // for a 1280x720 map at zoom 1.
                                                String URL = URLStart + from + end2secondLocation + from + sensorEnd;


                                                // setTripUrl runs on this thread whenever it
                                                // finishes, independently of when the post is
                                                // inserted into the list.
                                                post.setTripUrl(URL);
                                            }

                                        };
                                        thread.start();

                                    }

                                    // Location posts get a zoom-15 map URL with a blue marker at
                                    // the point, built on its own thread in the same way.
                                    if (postList.get(i).get(0).getParseGeoPoint("location") != null) {
                                        post.setLocation(postList.get(i).get(0).getParseGeoPoint("location"));
                                        final ParseGeoPoint postLocation = postList.get(i).get(0).getParseGeoPoint("location");
                                        Thread thread = new Thread() {
                                            public void run() {
                                                double latitudeD = postLocation.getLatitude();
                                                double longitudeD = postLocation.getLongitude();

                                                String URL = "http://maps.googleapis.com/maps/api/staticmap?center="
                                                        + latitudeD + "," + longitudeD + "&zoom=15&size=1280x720&sensor=false"
                                                        + "&markers=color:blue%7Clabel:!%7C"
                                                        + latitudeD + "," + longitudeD;

                                                post.setLocationUrl(URL);
                                            }
                                        };
                                        thread.start();


                                    }
                                }
                                else {

                                    // Rich posts keep their HTML in a RichPostView whose id is the
                                    // post's index within this page.
                                    final int postIndex = i;
                                    RichPostView rc = new RichPostView();
                                    rc.setPostCreateDate(strDate + " (oldest)");


                                    // Rich posts with photos load each photo through Picasso into
                                    // its own Target and map. The post is attached to the list
                                    // whether or not the loads finish.
                                    if (postList.get(i).get(0).get("photos") != null) {
                                        rc.setHtmlCode((postList.get(i).get(0).getString("htmlContent")));
                                        final List<ParseFile> pFileList = (List<ParseFile>) postList.get(i).get(0).get("photos");
                                        Document doc = Jsoup.parse(rc.getHtmlCode());
                                        Elements imgClass = doc.select("a[class]");
                                        imgClass.attr("class");

                                        for (int j = 0; j < pFileList.size(); j++) {

                                             tempUrl = pFileList.get(j).getUrl();
                                            testMap = new HashMap<String, byte[]>();
                                            Target target = target(tempUrl, testMap);
                                            targets.add(target);

                                            Picasso.with(ViewStory.this)
                                                    .load(tempUrl)
                                                    .into(target);

                                            rc.setHashMapValueTest(testMap);
                                            rc.setId(postIndex);
                                            post.setRichPostView(rc);
                                            adapterRich.notifyDataSetChanged();
                                        }
                                        post.setRichPostView(rc);
                                        adapterRich.notifyDataSetChanged();


                                    } else {
                                        // Without photos the HTML is copied when present, and the
                                        // id and view are set the same way as above.
                                        if (postList.get(i).get(0).get("htmlContent") != null) {
                                            rc.setHtmlCode((postList.get(i).get(0).getString("htmlContent")));
                                        }
                                        rc.setId(postIndex);
                                        post.setRichPostView(rc);
                                        adapterRich.notifyDataSetChanged();
                                    }

                                }

                                // One progress update per post, in the order the server returned
                                // them.
                                publishProgress(post);

                            }

                        }


                    }
                }
            });

            return null;
        }
        /**
         * Picasso holds a Target only weakly, so keeping each in the targets field stops it from
         * being collected before it loads. A new load into the same Target would cancel the
         * previous one, so each photo gets its own, which puts the photo under its URL in its map.
         */
        private List<Target> targets = new ArrayList<Target>();
        /**
         * Each Target stores its photo as PNG bytes under the URL it was created with; PNG ignores
         * the quality argument. Failures and placeholders do nothing, so a failed photo has no
         * entry in its map.
         */
        private Target target(final String tempUrl, final HashMap<String, byte[]> testMap) { return new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                testMap.put(tempUrl,byteArray);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

        }; }

        /**
         * Hides the spinner on the first post and inserts each post one index after the previous
         * one. The counter rises by one per post, so the index equals the list size: [H] gets p1
         * at 1, then p2 at 2. Once onDestroy has emptied the list, late posts are dropped.
         */
        protected void onProgressUpdate(Object... item) {

            progressBarStory.setVisibility(View.GONE);
            if (item[0] instanceof Post) {
                customWebPosition++;
                if(arrayPostList.size() > 0){
                    arrayPostList.add(customWebPosition, (Post) item[0]);
                }
                adapterRich.notifyDataSetChanged();
            }
        }

        protected void onPostExecute(Void unused) {


        }
    }

    /**
     * Rewritten for each photo in the loop; each Target receives its own final copy, so later
     * writes do not change the key a finished load uses.
     */
    String tempUrl;
    /*
     * A share button that allows the user to send the current story
     * anywhere
     * void, no return
     */
    public void shareStoryToAnyMedia() {
        // Shares a plain-text link built from the owner's object id through the system chooser;
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the chosen app's activity from this task
        // when the task is reset.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Study Story");
        share.putExtra(Intent.EXTRA_TEXT, "http://sharehost.example/stories/" + user.getObjectId());
        startActivity(Intent.createChooser(share, "Share the story"));
    }

}
