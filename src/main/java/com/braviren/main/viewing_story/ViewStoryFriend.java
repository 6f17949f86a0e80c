/*
 * Shows another student's story as a scrolling list. The Student passed in the launch intent
 * supplies the id for every query. A placeholder Post at index 0 stands for the header row, and
 * pages from the "studentsPosts" cloud function are turned into Post objects and inserted after it
 * one by one. Once the user object is fetched, it starts the header loads: the post-existence
 * flag, the view count, the favourites and readers line, and the profile photo. Each of these
 * writes into the shared Student and refreshes the adapter. The options menu depends on the
 * "LoggedIn" preference and the "identical" extra, and scrolling to the bottom requests the next
 * page, ten posts further on.
 */
package com.braviren.main.viewing_story;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.braviren.adapters.RichPostLazyAdapterFriend;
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
 * The activity is its own scroll listener, so reaching the bottom of the list drives paging.
 */
public class ViewStoryFriend extends AppCompatActivity implements android.widget.AbsListView.OnScrollListener {

    private ListView viewstoryListViewFriend;
    private List<ParseObject> newList = new ArrayList<>();
    /**
     * Read once when the activity is built; the favourite toggles change its favourites array and
     * relation, then save it.
     */
    private ParseObject currentUser = ParseUser.getCurrentUser();
    RichPostLazyAdapterFriend adapterRich;
    /**
     * Holds the single Student from the intent; the adapter reads the header data from it, so
     * every header load writes into that same object.
     */
    private List<Student> studentDetails = new ArrayList<>();
    /**
     * Index 0 is the empty header Post added in onCreate; loaded posts are inserted from index 1
     * onward through customWebPosition.
     */
    private List<Post> arrayPostList = new ArrayList<>();
    public static LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    public static LinearLayout.LayoutParams singeLine = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    List<String> htmlContext = new ArrayList<>();
    List<CustomWebView> customWebViewList = new ArrayList<>();
    HashMap<String, Bitmap> map = new HashMap<>();
    HashMap<String, byte[]> testMap = new HashMap<>();
    CallbackManager callbackManager;
    int positionInAdapter = 0;
    private ProgressBar progressBarStoryFriend;
    private ImageView noStoryFriend;
    private List<String> favourites;
    private ParseObject user;
    Student stud;
    private String userId;
    private boolean viewStoryNewToOld;
    private boolean ifFavourited;
    /**
     * These fields are static so the static infoLayoutClickedFriend can reach them without an
     * instance; onDestroy resets the profile-related ones to null.
     */
    private static String bitmapStr;
    private static Student sendStudent;
    /**
     * Set in onCreate and used by infoLayoutClickedFriend to start the profile screen.
     */
    private static Context mContext;
    private static String dateOfBirthStr;
    /**
     * Offset sent to studentsPosts; it starts at 0 and grows by 10 for each bottom-of-list load.
     */
    private int skipParam = 0;
    /**
     * Last state reported by onScrollStateChanged; onScroll pages only while this is the
     * touch-scroll state.
     */
    private int currentScrollState;
    private int currentVisibleItemCount;
    /**
     * Set when a scroll-triggered request starts. It is cleared only when a non-empty page
     * arrives, so after an empty or failed page no further page is requested.
     */
    private boolean flag_loading = false;
    /**
     * Index of the last inserted post; it is incremented before each insert, so the first post
     * lands at 1, just after the header placeholder.
     */
    protected int customWebPosition = 0;
    /**
     * True when the LoggedIn preference is false; it selects the home menu and is forwarded to the
     * profile screen.
     */
    static boolean fromHomeScreen = false;
    String fromButton;
    /**
     * Read from the intent extras; true makes the own-story menu appear and sets fromButton to the
     * browse label.
     */
    boolean identical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_story_friend);
        mContext = this;

        // A missing LoggedIn key reads as false, so a viewer with no stored login state is treated
        // as coming from the home screen.
        if(getFromPreferenceBoolean("LoggedIn") == false) {
            fromHomeScreen = true;
        }
        else {
            fromHomeScreen = false;
        }

        // The intent must carry this parcel; its student id becomes userId, which every query
        // below uses.
        stud = getIntent().getParcelableExtra("studentObject");
        sendStudent = stud;
        studentDetails.add(stud);
        userId = stud.getStudentId();

        // A null bitmapStr later means the profile photo is downloaded rather than taken from the
        // intent.
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            bitmapStr = extra.getString("bitmapStr");
            identical = extra.getBoolean("identical");
        }

        // Any failure while reading the current user falls back to the browse label; otherwise the
        // label depends only on identical.
        try {
            if (ParseUser.getCurrentUser().getObjectId() == null) {
                fromButton = "browseStoriesButton";
            } else {
                if (identical == true) {
                    fromButton = "browseStoriesButton";
                } else {
                    fromButton = "notbrowseStoriesButton";
                }
            }
        } catch(Exception e) {
            fromButton = "browseStoriesButton";
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden so that the custom title TextView inside the toolbar is the
        // only one shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false); // Hide Default title
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        //Change Typeface
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow acts exactly like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The viewing direction is read from the shared StoryViewingGlobal setting, which
        // reversePostList and reverseRichList also flip.
        viewStoryNewToOld = StoryViewingGlobal.getInstance().getViewStoryForward();
        ifFavourited = false;

        viewstoryListViewFriend = (ListView) findViewById(R.id.viewstoryListViewFriend);
        progressBarStoryFriend = (ProgressBar) findViewById(R.id.progressBarStoryFriend);
        progressBarStoryFriend.setVisibility(View.GONE);
        noStoryFriend = (ImageView) findViewById(R.id.noStoryFriend);
        // The empty Post reserves position 0 for the header row before any post arrives.
        Post postie = new Post();
        arrayPostList.add(0, postie);

        adapterRich = new RichPostLazyAdapterFriend(this, arrayPostList, studentDetails);
        viewstoryListViewFriend.setAdapter(adapterRich); //view story column view
        viewstoryListViewFriend.setDivider(null);
        viewstoryListViewFriend.setDividerHeight(0);

        viewstoryListViewFriend.setOnScrollListener(this);
        adapterRich.notifyDataSetChanged();

        // A pointer that has only the object id; fields such as profilePhoto and postCount exist
        // only after the fetch below completes.
        user = ParseObject.createWithoutData("_User", userId);

        // The header loads are chained inside this callback because they read fields of the
        // fetched user; a failed fetch skips them all and leaves the header at its defaults.
        user.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    user = object;
                    // A missing photo file leaves an empty URL.
                    try {
                        stud.setProfilePhotoUrl(user.getParseFile("profilePhoto").getUrl());
                    }
                    catch(Exception ex) {
                        stud.setProfilePhotoUrl("");
                    }
                    // Each of these calls finishes on its own and refreshes the adapter when its
                    // result arrives, so they may complete in any order.
                    grabIfPostCountExists();
                    ParseCloudCallController.callCloudAddCount(user);
                    readFavouritesTotal();
                    // A photo string passed in the intent is reused as it is; only without one is
                    // the file downloaded and converted.
                    if (bitmapStr == null) {
                        setProfilePhoto();
                    } else {
                        stud.setProfilePhotoByte(bitmapStr);
                    }
                }
            }
        });
        // The first page is requested at once on the unfetched pointer, since the cloud call sends
        // only its object id.
        CloudCallStudentPosts(user);

        viewstoryListViewFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            }
        });

    }

    /**
     * Static so the header row can open the profile without a reference to the activity. It
     * depends on onCreate having set mContext and sendStudent. The birth-date extra is added only
     * when the student has a birth date, and any exception from that check is swallowed so the
     * profile still opens.
     */
    public static void infoLayoutClickedFriend() {
        Intent i = new Intent(mContext, ViewProfile.class);
        i.putExtra("bitmapStr", bitmapStr);
        try {
            if(sendStudent.getDateOfBirthStr() != null) {
                i.putExtra("dateOfBirthStr", dateOfBirthStr);
            }
        }catch (Exception e) {}
        i.putExtra("studentObject", sendStudent);
        i.putExtra("fromHomeScreen", fromHomeScreen);
        mContext.startActivity(i);
    }

    /**
     * Downloads the profilePhoto file, decodes it, crops it to a high-resolution circle and stores
     * the result as a string on the Student. Without a file, the same conversion is called with a
     * null bitmap.
     */
    private void setProfilePhoto() {
        ParseFile pf = user.getParseFile("profilePhoto");
        if (pf != null) {
            pf.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] b, ParseException e) {
                    // A download error leaves the Student's photo unchanged and does not refresh
                    // the list.
                    if (e == null) {
                        final Bitmap bmp = BitmapFactory.decodeByteArray(b, 0,
                                b.length);
                        if (bmp != null) {
                            stud.setProfilePhotoByte(ImageController.bitmapToStringHighRez(ImageController.resizeToHighResolutionCircle(bmp, getApplicationContext()), getApplicationContext()));
                            adapterRich.notifyDataSetChanged();
                        } else {
                            stud.setProfilePhotoByte(ImageController.bitmapToStringHighRez(ImageController.resizeToHighResolutionCircle(bmp, getApplicationContext()), getApplicationContext()));
                            adapterRich.notifyDataSetChanged();
                        }

                    }
                }
            });
        } else {
            Bitmap bmp = null;
            stud.setProfilePhotoByte(ImageController.bitmapToStringHighRez(ImageController.resizeToHighResolutionCircle(bmp, getApplicationContext()), getApplicationContext()));
            adapterRich.notifyDataSetChanged();
        }
    }

    /**
     * Chooses one of three menus: the home menu when not logged in, the own-story menu when
     * identical is true, and otherwise the friend menu, whose favourite icon reflects whether this
     * user is in the viewer's favourites.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fromHomeScreen == true) {
            getMenuInflater().inflate(R.menu.home_menu, menu);
        } else {
            if (fromHomeScreen != true) {
                if (identical == true) {
                    //User id is the same as the current user
                    getMenuInflater().inflate(R.menu.view_story_own, menu);
                } else if (getFromPreferenceBoolean("LoggedIn") == true) {
                    // The viewer's favourites are a list of user ids; any entry equal to userId
                    // marks this story as favourited.
                    favourites = (List<String>) currentUser.get("favourites");
                    if (favourites == null)
                        ;
                    {
                    }
                    if (favourites != null) {
                        for (String fav : favourites) {
                            if (fav.contentEquals(userId)) {
                                ifFavourited = true;
                            }
                        }
                    }

                    getMenuInflater().inflate(R.menu.view_story, menu);
                    if (ifFavourited == true) {
                        // This relies on the favourite toggle being the second item of view_story,
                        // since the icon is set by position rather than by id.
                        menu.getItem(1).setIcon(R.drawable.titlebar_favourite_click);
                    }
                    if (ifFavourited == false) {
                        menu.getItem(1).setIcon(R.drawable.titlebar_favourite);
                    }
                }
            }
            return true;
        }

        return true;
    }

    /**
     * When not logged in, only the login item does anything; every other item is consumed with no
     * effect.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu selections
        if (fromHomeScreen == true) {
            switch (item.getItemId()) {
                case R.id.home_login_string:
                    Intent i = new Intent(this, Login.class);
                    this.startActivity(i);
                    return true;
                default:
                    return true;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.flag_item:
                    flagProfileConfirm("Flag Story", "Yes");
                    return true;
                // The icon and ifFavourited flip locally at once, while the server writes run in
                // the background.
                case R.id.edit_item: {
                    if (ifFavourited == true) {
                        removeUserToFavourites();
                        item.setIcon(R.drawable.titlebar_favourite);
                        ifFavourited = false;
                        return true;
                    } else {
                        item.setIcon(R.drawable.titlebar_favourite_click);
                        ifFavourited = true;
                        saveUserToFaveouties();
                        return true;
                    }
                }
                case R.id.share:
                    shareStoryToAnyMedia();
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Share is enabled only when the user has at least one post. The user is fetched first if the
     * background fetch has not loaded it yet. Any exception, including a missing share item in the
     * home menu, is logged and leaves the item as it was inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem share = menu.findItem(R.id.share);
        try {
            Log.e("postCounter",""+user.fetchIfNeeded().getInt("postCount"));
            if (user.fetchIfNeeded().getInt("postCount") > 0) {
                share.setEnabled(true);
                share.setIcon(R.drawable.share_icon);
            }
            else {
                share.setEnabled(false);
                share.setIcon(R.drawable.disabled_share_icon);
            }
        } catch(Exception e) {
            Log.e("postCounterException",e.toString());
        }
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Builds a confirmation dialog whose title and positive label come from the caller; only the
     * positive button sends the report.
     */
    public void flagProfileConfirm(String title, String setPostive) {

        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(ViewStoryFriend.this);
        qustomDialogBuilder.setTitle(title);
        qustomDialogBuilder.setDividerColor(
                com.braviren.controllers.ColorController.bright_green);
        qustomDialogBuilder.setMessage("Would you like to flag this story as being inappropriate or spam?");
        qustomDialogBuilder.setPositiveButton(setPostive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        flagInappropriate();
                    }
                }).setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        AlertDialog dialog = qustomDialogBuilder.create();
        // The dialog buttons exist only after the dialog is shown, so their size and typeface are
        // set in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonPos.setTextSize(17);
                buttonPos.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

            }
        });
        dialog.show();
    }

    /**
     * Sends this user's id to the reviewUser cloud function; the success dialog appears only when
     * the call returns without an error, and failures show nothing.
     */
    public void flagInappropriate() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("objectId", userId);
        ParseCloud.callFunctionInBackground("reviewUser", params,
                new FunctionCallback<Boolean>() {
                    public void done(Boolean reviewUser, ParseException e) {
                        if (e == null) {
                            flagProfileSuccess();
                        }
                    }
                });
    }

    /**
     * Shows a single OK button styled in the same way as the confirmation dialog.
     */
    public void flagProfileSuccess() {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(ViewStoryFriend.this);
        qustomDialogBuilder.setTitle("Flag Story");
        qustomDialogBuilder.setDividerColor(
                com.braviren.controllers.ColorController.bright_green);
        qustomDialogBuilder.setMessage("The story will be reviewed soon");
        qustomDialogBuilder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }

                });

        AlertDialog dialog = qustomDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });
        dialog.show();
    }

    /**
     * Reverses the posts in place while keeping index 0, the header, fixed, by swapping j with
     * size minus j. For size 5 (a header and four posts), j runs 1 and 2, swapping 1 with 4 and 2
     * with 3. The result is the header followed by the posts in reverse order. The shared
     * direction flag is flipped as well.
     */
    private void reversePostList() {
        if (StoryViewingGlobal.getInstance().getViewStoryForward() == true) {
            viewStoryNewToOld = false;
            StoryViewingGlobal.getInstance().setViewStoryForward(viewStoryNewToOld);
            for (int j = 0; j < arrayPostList.size(); j++) {
                if (j < Math.round(arrayPostList.size() / 2.0) && j != 0) {
                    java.util.Collections.swap(arrayPostList, (arrayPostList.size() - j), j);
                }
            }
            adapterRich.notifyDataSetChanged();
        } else {
            for (int j = 0; j < arrayPostList.size(); j++) {
                if (j < Math.round(arrayPostList.size() / 2.0) && j != 0) {
                    java.util.Collections.swap(arrayPostList, j, (arrayPostList.size() - j));
                }
            }
            adapterRich.notifyDataSetChanged();
            StoryViewingGlobal.getInstance().setViewStoryForward(true);
        }
    }

    /**
     * Applies the same reversal to customWebViewList, also leaving element 0 in place and flipping
     * the shared direction flag; unlike reversePostList, it does not refresh the adapter.
     */
    private void reverseRichList() {
        if (StoryViewingGlobal.getInstance().getViewStoryForward() == true) {
            viewStoryNewToOld = false;
            StoryViewingGlobal.getInstance().setViewStoryForward(viewStoryNewToOld);
            for (int j = 0; j < customWebViewList.size(); j++) {
                if (j < Math.round(customWebViewList.size() / 2.0) && j != 0) {
                    java.util.Collections.swap(customWebViewList, customWebViewList.size() - j, j);
                }
            }

        } else {
            for (int j = 0; j < customWebViewList.size(); j++) {
                if (j < Math.round(customWebViewList.size() / 2.0) && j != 0) {
                    java.util.Collections.swap(customWebViewList, j, customWebViewList.size() - j);
                }
            }
            StoryViewingGlobal.getInstance().setViewStoryForward(true);
        }
    }

    /**
     * Adds this user's id to the viewer's favourites array and the user to the favourites
     * relation, and raises the favourite count through a cloud function. A null list is created
     * first, so the first favourite also works.
     */
    private void saveUserToFaveouties() {
        if (favourites == null) {
            favourites = new ArrayList<String>();
        }
        favourites.add(user.getObjectId());

        currentUser.put("favourites", favourites);

        saveUserToViewCount(user);

        ParseRelation<ParseObject> relation = currentUser.getRelation("favourites_relationship");
        relation.add(user);

        // The array and the relation change only locally until this save writes the viewer object.
        currentUser.saveInBackground(); // need this

    }

    /**
     * Reached only when ifFavourited is true, and that flag is set only after favourites has been
     * filled from the viewer or created by saveUserToFaveouties, so the list is non-null here.
     */
    private void removeUserToFavourites() {
        for (int i = 0; i < favourites.size(); i++) {
            if (favourites.get(i).contentEquals(user.getObjectId())) {
                favourites.remove(i);
            }
        }

        currentUser.put("favourites", favourites);

        deleteUserToViewCount(user);

        ParseRelation<ParseObject> relation = currentUser.getRelation("favourites_relationship");
        relation.remove(user);

        currentUser.saveInBackground(); // need this
    }

    /**
     * Requests the first page only to learn whether any posts exist; a non-empty result clears the
     * Student's no-posts flag. A null result, such as after an error, changes nothing.
     */
    private void grabIfPostCountExists() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", user.getObjectId());
        params.put("skip", 0);
        ParseCloud.callFunctionInBackground("studentsPosts", params,
                new FunctionCallback<List<List<ParseObject>>>() {
                    @Override
                    public void done(List<List<ParseObject>> postList, ParseException arg1) {
                        if (postList != null) {
                            if (postList.size() > 0) {
                                stud.setDoesUserNotAnyPosts(false);
                                adapterRich.notifyDataSetChanged();
                            } else {
                                stud.setDoesUserNotAnyPosts(true);
                                adapterRich.notifyDataSetChanged();
                            }
                        }
                    }
                });

    }

    /**
     * Reads the first ViewCount row for this user. The size of its favouriteCounter list gives the
     * favourites, and ViewCounter gives the readers. For example, 3 entries and a ViewCounter of
     * 12 produce "3 favourites", the bullet text, and "12 readers". With no row, the header text
     * stays as it was.
     */
    private void readFavouritesTotal() {
        ParseQuery<ParseObject> vc = ParseQuery.getQuery("ViewCount");
        vc.whereEqualTo("userId", user);
        vc.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjectList, ParseException e) {
                if (e == null) {
                    if (parseObjectList.size() > 0) {
                        List<String> totalViews = (List<String>) parseObjectList.get(0).get("favouriteCounter");
                        int tViews = parseObjectList.get(0).getNumber("ViewCounter").intValue();
                        if (totalViews == null) {
                            String p = "0 favourites " + YourStoryFragment.bulletText + " " + tViews + " readers";
                            stud.setReadersAndFollowers(p);
                            adapterRich.notifyDataSetChanged();
                        } else {
                            String p = totalViews.size() + " favourites " + YourStoryFragment.bulletText + " " + tViews + " readers";
                            stud.setReadersAndFollowers(p);
                            adapterRich.notifyDataSetChanged();
                        }

                    }
                }
            }

        });

    }

    /**
     * Once the cloud function returns, whether or not it succeeded, the totals are read again so
     * the header shows the new favourite count.
     */
    private void saveUserToViewCount(ParseObject s) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", s.getObjectId());
        ParseCloud.callFunctionInBackground("addingFavouritesToViewCount", params, new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> object, ParseException error) {
                readFavouritesTotal();
            }
        });
    }

    /**
     * Mirrors saveUserToViewCount, and the totals are read again after removal too.
     */
    private void deleteUserToViewCount(ParseObject s) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", s.getObjectId());
        ParseCloud.callFunctionInBackground("deletingFavouriteViewCount", params, new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> object, ParseException error) {
                readFavouritesTotal();
            }
        });
    }

    /**
     * Loads the page at the current skipParam; it serves both the first page from onCreate and
     * each page triggered by scrolling.
     */
    public void CloudCallStudentPosts(ParseObject s) {
        setRichStory(s);
    }

    private void setRichStory(ParseObject s) {
        new AddStoryAsyncRich(s).execute();
    }

    /**
     * doInBackground only starts the asynchronous cloud call and returns. Converted posts reach
     * the list through publishProgress from the call's callback, one Post at a time.
     */
    class AddStoryAsyncRich extends AsyncTask<Void, Object, Void> {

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
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userid", s.getObjectId());
            params.put("skip", skipParam);
            // Pages are requested in ascending order starting at skipParam.
            params.put("order", "ascending");

            ParseCloud.callFunctionInBackground("studentsPosts", params,
                    new FunctionCallback<List<List<ParseObject>>>() {
                        @Override
                        public void done(List<List<ParseObject>> postList, ParseException arg1) {

                            // These are all the posts that have been succesfully queried
                            if (postList != null) {
                                if (postList.size() > 0) {
                                    // Only a non-empty page allows scrolling to request the next
                                    // one.
                                    flag_loading = false;

                                    // The post itself is the first object of each inner list; the
                                    // remaining elements of the inner list are not read here.
                                    for (int i = 0; i < postList.size(); i++) {
                                        Post post = new Post();

                                        Date date = postList.get(i).get(0).getCreatedAt();
                                        // The creation date is formatted as two-digit day, month
                                        // and year separated by slashes.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                                        String strDate = sdf.format(date);

                                        // Posts without htmlContent are built field by field into
                                        // the Post, and those with it are wrapped in a
                                        // RichPostView.
                                        if (postList.get(i).get(0).get("htmlContent") == null) {
                                            //post is from legacy system

                                            post.setLegacyPostCreateDate(strDate + " (oldest)");

                                            if (postList.get(i).get(0).getNumber("type") != null) {
                                                post.setType(postList.get(i).get(0).getNumber("type"));
                                            }
                                            if (postList.get(i).get(0).getString("question") != null) {
                                                post.setQuestion(postList.get(i).get(0).getString("question"));
                                            }
                                            // When textContent is present it overwrites question,
                                            // so it wins if both fields are set.
                                            if (postList.get(i).get(0).getString("textContent") != null) {
                                                post.setQuestion(postList.get(i).get(0).getString("textContent"));
                                            }
                                            if (postList.get(i).get(0).getString("answer") != null) {
                                                post.setAnswer(postList.get(i).get(0).getString("answer"));
                                            }
                                            if (postList.get(i).get(0).getCreatedAt() != null) {
                                                post.setCreatedAt(postList.get(i).get(0).getCreatedAt());
                                            }
                                            // A photo URL is set only for posts without a
                                            // location, because located posts get a map image
                                            // instead.
                                            if ((postList.get(i).get(0).getParseFile("photo") != null) && (postList.get(i).get(0).getParseGeoPoint("location") == null)) {
                                                post.setPostImageUrl(postList.get(i).get(0).getParseFile("photo").getUrl());
                                            }

                                            // Builds the trip map URL on a separate thread from
                                            // the first two trip points; a point that cannot be
                                            // read from the JSON keeps coordinates of 0.0.
                                            if (postList.get(i).get(0).getJSONArray("tripPoints") != null) {
                                                post.setTripPoints(postList.get(i).get(0).getJSONArray("tripPoints"));
                                                final JSONArray trips = postList.get(i).get(0).getJSONArray("tripPoints");
                                                Thread thread = new Thread() {
                                                    @Override
                                                    public void run() {

                                                        Double longitudeValue = 0.0;
                                                        Double latitudeValue = 0.0;

                                                        Double longitudeValueSecond = 0.0;
                                                        Double latitudeValueSecond = 0.0;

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

                                                        // Centres the static map on the first point at zoom
                                                        // 1 and puts both points, joined by the encoded pipe
                                                        // %7C, into the markers and path parameters.
                                                        String URLStart = "http://maps.google.com/maps/api/staticmap?center=" + latitudeValue + "," + longitudeValue + "&zoom=1&size=1280x720&markers=";
                                                        String from = "" + latitudeValue + "," + longitudeValue + "%7C" + latitudeValueSecond + "," + longitudeValueSecond;
                                                        try {
                                                            URLEncoder.encode(from, "UTF-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }

                                                        String endPath = "&path=color:0xff0000ff%7Cweight:5%7C";
                                                        try {
                                                            URLEncoder.encode(endPath, "UTF-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }

                                                        String sensorEnd = "&sensor=false";
                                                        // For example, points at latitude 1.0, longitude 2.0
                                                        // and latitude 3.0, longitude 4.0 give
                                                        // "1.0,2.0%7C3.0,4.0", which appears once after
                                                        // markers= and again after the path prefix.
                                                        String URL = URLStart + from + endPath + from + sensorEnd;
                                                        post.setTripUrl(URL);

                                                    }
                                                };
                                                thread.start();

                                            }

                                            // A location post gets a single-marker static map URL
                                            // at zoom 15, which is also built on its own thread.
                                            if (postList.get(i).get(0).getParseGeoPoint("location") != null) {
                                                post.setLocation(postList.get(i).get(0).getParseGeoPoint("location"));
                                                final ParseGeoPoint postLocation = postList.get(i).get(0).getParseGeoPoint("location");
                                                Thread thread = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        double latitudeD = postLocation.getLatitude();
                                                        double longitudeD = postLocation.getLongitude();
                                                        String URL = "http://maps.google.com/maps/api/staticmap?center=" + latitudeD + "," + longitudeD + "&zoom=15&size=1280x720&sensor=false&markers=color:blue%7Clabel:!%7C" + latitudeD + "," + longitudeD;
                                                        post.setLocationUrl(URL);
                                                    }
                                                };
                                                thread.start();
                                            }
                                        } else {
                                            // i is copied into a final local so the rich view's id
                                            // can be set; the id is the post's index within this
                                            // page, not across pages.
                                            final int postIndex = i;
                                            //the story was created in the new system
                                            RichPostView rc = new RichPostView();
                                            rc.setPostCreateDate(strDate + " (oldest)");

                                            // For photo posts the HTML is stored and parsed with
                                            // Jsoup to read the class attribute of anchor
                                            // elements. Posts without photos copy htmlContent when
                                            // present and get the page index as their id.
                                            if (postList.get(i).get(0).get("photos") != null) {
                                                rc.setHtmlCode(postList.get(i).get(0).getString("htmlContent"));
                                                final List list = (List) postList.get(i).get(0).get("photos");
                                                Document doc = Jsoup.parse(rc.getHtmlCode());
                                                String src = doc.select("a[class]").attr("class");
                                                post.setRichPostView(rc);

                                            } else {
                                                if (postList.get(i).get(0).get("htmlContent") != null) {
                                                    rc.setHtmlCode(postList.get(i).get(0).getString("htmlContent"));
                                                }
                                                rc.setId(postIndex);
                                                post.setRichPostView(rc);
                                            }
                                        }
                                        // The list holds at least the header placeholder, so each
                                        // converted post is published unless onDestroy has already
                                        // cleared the list.
                                        if (arrayPostList.size() > 0) {
                                            publishProgress(post);
                                        }
                                    }
                                }
                            }
                        }
                    });
            return null;
        }


        @Override
        protected void onProgressUpdate(Object... object) {
            progressBarStoryFriend.setVisibility(View.GONE);
            if (object[0] instanceof Post) {
                customWebPosition++;
                arrayPostList.add(customWebPosition, (Post) object[0]);

                adapterRich.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapterRich.notifyDataSetChanged();

    }

    /**
     * Empties the lists the adapter shares and resets the static profile fields so a later screen
     * does not start from this student's data; the adapter is notified because it reads these
     * lists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (arrayPostList.size() != 0) {
            arrayPostList.clear();
        }
        studentDetails.clear();
        System.gc();
        adapterRich.notifyDataSetChanged();
        bitmapStr = null;
        dateOfBirthStr = null;
        sendStudent = null;
    }

    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // What is the bottom item that is visible
        int lastInScreen = firstVisibleItem + visibleItemCount;
        currentVisibleItemCount = visibleItemCount;
        // Is the bottom item visible & not loading more
        if ((lastInScreen == totalItemCount) && (totalItemCount != 0) && (totalItemCount >= 5)) {
            if (currentScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                if (!(flag_loading)) {
                    flag_loading = true;
                    // Each load moves the offset ten further, so the third page is requested with
                    // skip 20.
                    skipParam = skipParam + 10;
                    CloudCallStudentPosts(user);
                    System.gc();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the state is recorded here; onScroll uses it to decide whether to page.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    private void isScrollCompleted() {
        if (currentVisibleItemCount >= 5) {
            if (currentScrollState == SCROLL_STATE_IDLE) {
            }
        }
    }

    /**
     * Writes into the default shared preferences with a blocking commit, the same store
     * getFromPreferenceBoolean reads.
     */
    public void saveInPreferenceBoolean(String name, boolean content) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, content);
        editor.commit();
    }

    /**
     * A key that was never written reads as false.
     */
    public boolean getFromPreferenceBoolean(String variable_name) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        return prefs.getBoolean(variable_name, false);
    }
    /**
     * Shares a plain-text link that ends with the user's object id through the system chooser, so
     * any app that accepts text can receive it.
     */
    public void shareStoryToAnyMedia() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Study Story");
        share.putExtra(Intent.EXTRA_TEXT, "http://app-site.example/stories/"+user.getObjectId());
        startActivity(Intent.createChooser(share, "Share the story"));
    }
}
