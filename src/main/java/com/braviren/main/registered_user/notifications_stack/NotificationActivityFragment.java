/*
 * Shows the current user's contact-request records as a refreshable list and runs the accept,
 * reject, save-contact and resend actions that a tap on a row opens. Loading takes two passes.
 * getImageUrlsNotifications queries the records, and AddImageTask fetches each counterpart's photo
 * URL into imageListArray. checkNotifications then repeats the query, and AddStringTask turns each
 * record into a row, taking its photo from imageListArray by position. A tap picks a dialog or a
 * story view from the row's status, and the dialogs change record states through Parse cloud
 * functions and open the system contact screen. The fields profiles_loaded, alertDialog,
 * clickedObj, profile_photo and the static sendStudent carry state between these asynchronous
 * steps.
 */
package com.braviren.main.registered_user.notifications_stack;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.braviren.adapters.RecyclerViewAdapterNotification;
import com.braviren.controllers.CacheController;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.view_profile.ViewProfileNotificationActivity;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.notifications.NotifictionDetails;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.RecyclerItemClickListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The contact screen is started with startActivityForResult on the host activity rather than on
 * the fragment, so the host activity's onActivityResult receives that result, not this fragment's.
 */
public class NotificationActivityFragment extends Fragment {

    /**
     * Rows shown by the list. The adapter is built over this list in onCreateView; AddStringTask
     * appends to it and resetAdapterDetails clears it, each followed by notifyDataSetChanged
     * rather than handing the adapter a new list.
     */
    private List<NotifictionDetails> arrayBrowseList = new ArrayList<NotifictionDetails>();
    /**
     * Records from the second query pass; AddStringTask reads it by index, and resetAdapterDetails
     * clears it.
     */
    private List<ParseObject> newList;
    /*Database Offset*/
    private int skipParam = 0;
    RecyclerView recyclerView;
    /*True while the list loads: its tasks read and fill the lists that a refresh clears*/
    private boolean profiles_loaded = false;
    /**
     * Scratch reference for the user being fetched, overwritten for every record by both
     * background tasks.
     */
    ParseObject counterpartObj;
    int pastVisiblesItems;
    int visibleItemCount;
    int totalItemCount;
    /**
     * Last photo URL read by AddImageTask, written on its background thread.
     */
    String profilePhoto;
    private boolean isDataPresent = false;
    ParseObject contactRequestObj;
    TextView noDataTextView;
    /*Refresh layout by the Swipe gesture*/
    String refreshProgressDirection;
    SwipyRefreshLayout swipyrefreshlayout;
    ProgressBar progressBarNotification;
    /*Recycler View Fields*/
    LinearLayoutManager mLayoutManager;
    RecyclerViewAdapterNotification mAdapter;
    /*Send Student*/
    private static Student sendStudent;
    /**
     * Passed unchanged to the profile screen by showProfile; being static, every instance of this
     * fragment shares it.
     */
    static boolean fromHomeScreen = false;
    /**
     * bitmapStr receives the round photo string from the photo callback in getUserData; being
     * static, it is shared across instances.
     */
    private static String dateOfBirthStr, bitmapStr;
    /*List Changes*/
    private List<ParseObject> imageList;
    /**
     * Bitmap given to students without a profile photo by getUserData and getPostingUserData.
     */
    Bitmap noImage = null;
    /**
     * One photo URL per record, in query order, with null where the counterpart had no photo or
     * could not be fetched; AddStringTask reads entry i for row i.
     */
    ArrayList<String> imageListArray = new ArrayList<String>();
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int positionOfSpinner;
    /**
     * The dialog created last. Button and cancel listeners read this field only when clicked, so
     * each dialog method assigns it after builder.create() and before show(); a later dialog
     * replaces it.
     */
    private AlertDialog alertDialog = null;
    /**
     * Bitmap for the contact photo, filled asynchronously by downloadProfileImageForContactSaving
     * and read when Save is clicked.
     */
    Bitmap profile_photo;
    /**
     * User loaded by getUserData; the dialogs read the name and mobile number shown and saved from
     * it.
     */
    ParseObject clickedObj;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * without parameters.
     */
    public NotificationActivityFragment() {
    }

    /**
     * Views used by the load callbacks (noDataTextView, progressBarNotification,
     * swipyrefreshlayout) are found before getImageUrlsNotifications starts, because the callbacks
     * write to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNotificationsFragment);
        noImage = ImageController.resizeToRoundEdgeSquare(noImage, getActivity());

        noDataTextView = (TextView) view.findViewById(R.id.noDataTextView);
        noDataTextView.setTypeface(TypeFaceController.titleFace(getActivity()));
        /*Layout Manager set to recycler layout*/
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter and arrayBrowseList are linked once here; every later change goes through
        // the list plus notifyDataSetChanged.
        mAdapter = new RecyclerViewAdapterNotification(getActivity(), arrayBrowseList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        swipyrefreshlayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setColorSchemeResources(R.color.progresscolorPrimary, R.color.progresscolorPrimaryDark, R.color.progresscolorAccent);
        swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                // The direction's name is compared with "top" ignoring case; while idle, a pull in
                // any other direction starts no load.
                refreshProgressDirection = direction.toString();
                // A pull while the list is still loading leaves that load, the fresh one, alone.
                if (profiles_loaded) {
                    swipyrefreshlayout.setRefreshing(false);
                } else if (refreshProgressDirection.equalsIgnoreCase("top")) {
                    // resetAdapterDetails returns true in every case, so an idle top pull always
                    // clears the rows and runs both load passes again.
                    if (resetAdapterDetails()) {
                        getImageUrlsNotifications();
                    }
                }
            }
        });
        progressBarNotification = (ProgressBar) view.findViewById(R.id.progressBarNotification);
        // Visible until AddStringTask finishes or the first or second query returns no records.
        progressBarNotification.setVisibility(View.VISIBLE);

        getImageUrlsNotifications();


        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The action depends on the row's status and on whether the current user
                        // is the record's sender; status and id comparisons ignore case. A
                        // Rejected row does nothing.
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        try {
                            // Any exception thrown while handling the tap is swallowed, so the tap
                            // then has no effect.
                            NotifictionDetails notificationDetails = (NotifictionDetails) mAdapter.getObjectAt(position);

                            if (notificationDetails.getNotificationStatus().equalsIgnoreCase("Rejected")) {
                            }
                            // Approved: the save-contact dialog opens for the other party, the
                            // receiver when the current user sent the record and the sender
                            // otherwise.
                            if (notificationDetails.getNotificationStatus().equalsIgnoreCase("Approved")) {
                                if (currentUser.getObjectId().equalsIgnoreCase(notificationDetails.getSenderId())) {
                                    viewApprovedContactDialog(notificationDetails.getReceiverId());
                                } else {
                                    viewApprovedContactDialog(notificationDetails.getSenderId());
                                }
                            }
                            // Sent: the sender goes to checkDisableConnectButton, which may resend
                            // the request; the receiver gets the confirmation or the
                            // save-new-contact dialog, chosen by
                            // checkOppositeAlreadyApprovedInDatabase.
                            if (notificationDetails.getNotificationStatus().equalsIgnoreCase("Sent")) {
                                if (currentUser.getObjectId().equalsIgnoreCase(notificationDetails.getSenderId())) {
                                    checkDisableConnectButton(notificationDetails.getReceiverId(), false);
                                } else {
                                    checkOppositeAlreadyApprovedInDatabase(notificationDetails.getSenderId(), currentUser.getObjectId());
                                }
                            }

                            // Read: the receiver takes the same path as for Sent; the sender of a
                            // read record gets no action.
                            if (notificationDetails.getNotificationStatus().equalsIgnoreCase("Read")) {
                                if (!currentUser.getObjectId().equalsIgnoreCase(notificationDetails.getSenderId())) {
                                    checkOppositeAlreadyApprovedInDatabase(notificationDetails.getSenderId(), currentUser.getObjectId());
                                }
                            }

                            // None marks a story tag, per AddStringTask's message; the tagged
                            // user, not the one who tagged, opens the tagger's story through
                            // getPostingUserData.
                            if (notificationDetails.getNotificationStatus().equalsIgnoreCase("None")) {
                                if (!currentUser.getObjectId().equalsIgnoreCase(notificationDetails.getSenderId())) {
                                    getPostingUserData(notificationDetails.getSenderId());
                                }
                            }
                        }catch (Exception  e){

                        }
                    }
                })
        );

        return view;
    }

    /**
     * Looks for an approved record sent by postingUser to receivingUser. A match opens the
     * confirmation dialog; no match or a query error opens the save-new-contact dialog. Example: a
     * tap on a Sent row from user B calls it with (B, me), so it checks for an approved record
     * from me to B.
     */
    private void checkOppositeAlreadyApprovedInDatabase(final String receivingUser, final String postingUser) {

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        query.whereEqualTo("senderId", postingUser);
        query.whereEqualTo("receiverId", receivingUser);
        query.whereEqualTo("states", "approved");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException eg) {

                if (eg == null && objects.size() > 0) {
                    saveContactViaConfirmation(receivingUser);
                } else {
                    saveNewContactDialog(receivingUser);
                }
            }
        });
    }

    /**
     * First load pass. It sets the loading flag, fetches every record where the current user is
     * sender or receiver and "states" is set, newest first, and hands them to AddImageTask. An
     * empty result shows the no-data text. An empty result or an error clears the flag so a later
     * pull can load again.
     */
    private void getImageUrlsNotifications() {
        profiles_loaded = true;
        final ParseUser currentUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> senderQuery = ParseQuery.getQuery("ContactRequestsRecord");
        senderQuery.whereEqualTo("senderId", currentUser.getObjectId());

        ParseQuery<ParseObject> receiverQuery = ParseQuery.getQuery("ContactRequestsRecord");
        receiverQuery.whereEqualTo("receiverId", currentUser.getObjectId());

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(senderQuery);
        queries.add(receiverQuery);

        // ParseQuery.or sends both queries as one request; the constraints and ordering set after
        // it apply to the combined query.
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        // Records saved without "states", as both saveContactRequestToDatabase methods create
        // them, stay out of the list until a state is set on them.
        mainQuery.whereExists("states");

        // Newest change first; checkNotifications sorts the same way, so that its record i lines
        // up with imageListArray entry i.
        mainQuery.orderByDescending("updatedAt");
        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjectList, ParseException e) {
                if (e == null) {
                    if (parseObjectList.size() > 0) {
                        noDataTextView.setVisibility(View.GONE);
                        // Kept in a field because AddImageTask reads it by index, and
                        // AddStringTask reads the counterpart id from it.
                        imageList = parseObjectList;
                        new AddImageTask().execute();
                    } else {
                        noDataTextView.setVisibility(View.VISIBLE);
                        progressBarNotification.setVisibility(View.GONE);
                        profiles_loaded = false;
                    }
                } else {
                    profiles_loaded = false;
                }
            }
        });
    }

    /**
     * Second load pass, run by AddImageTask when it finishes. It repeats the first query and gives
     * the results to AddStringTask through newList. Rows take photos from imageListArray by index,
     * so each row gets the right photo only while both queries return the same records in the same
     * order.
     */
    private void checkNotifications() {
        final ParseUser currentUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> senderQuery = ParseQuery.getQuery("ContactRequestsRecord");
        senderQuery.whereEqualTo("senderId", currentUser.getObjectId());

        ParseQuery<ParseObject> receiverQuery = ParseQuery.getQuery("ContactRequestsRecord");
        receiverQuery.whereEqualTo("receiverId", currentUser.getObjectId());

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(senderQuery);
        queries.add(receiverQuery);

        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        mainQuery.whereExists("states");

        mainQuery.orderByDescending("updatedAt");
        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjectList, ParseException e) {
                if (e == null) {
                    if (parseObjectList.size() > 0) {
                        // Stored before populateList because AddStringTask reads newList from its
                        // background thread.
                        newList = parseObjectList;
                        populateList();
                    } else {
                        noDataTextView.setVisibility(View.VISIBLE);
                        progressBarNotification.setVisibility(View.GONE);
                        profiles_loaded = false;
                    }
                } else {
                    profiles_loaded = false;
                }
            }
        });
    }

    /**
     * Starts row building; callers set newList first, since the task reads it.
     */
    public void populateList() {
        isDataPresent = true;
        new AddStringTask().execute();
    }

    /*Resetting the list and on Swipedown refresh*/
    public boolean resetAdapterDetails() {
        // All clears share one try, so a throw, such as newList still being null before any second
        // pass finished, skips the steps after it; true is returned either way.
        try {
            skipParam = 0;
            imageListArray.clear();
            newList.clear();
            arrayBrowseList.clear();
            mAdapter.notifyDataSetChanged();
            CacheController.trimCache(getActivity());
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Turns each record in newList into a row on a background thread and publishes each row as
     * progress, so rows appear one at a time on the main thread. For records the current user
     * sent, the stored message is replaced by one naming the counterpart, whose user object is
     * fetched synchronously. Other records keep their stored message.
     */
    class AddStringTask extends AsyncTask<Void, NotifictionDetails, Void> {
        List<Student> random;
        /**
         * Captured once when the task is built and used for every record.
         */
        ParseUser currentUser = ParseUser.getCurrentUser();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... unused) {
            for (int i = 0; i < newList.size(); i++) {
                NotifictionDetails notificationDetails = new NotifictionDetails();
                if (newList.size() > 0) {
                    String objId = newList.get(i).getObjectId();
                    String senderId = newList.get(i).getString("senderId");
                    String receiverId = newList.get(i).getString("receiverId");
                    String message = newList.get(i).getString("message");
                    String status = newList.get(i).getString("states");
                    Date updateDate = newList.get(i).getUpdatedAt();

                    notificationDetails.setObjId(objId);
                    notificationDetails.setSenderId(senderId);
                    notificationDetails.setReceiverId(receiverId);

                    // Sender of a record whose status is not None: the message names the receiver
                    // as someone the user wished to connect with. Sender of a None record: the
                    // message says the receiver was tagged. If the fetch throws, the stored
                    // message stays.
                    if (currentUser.getObjectId().equalsIgnoreCase(senderId) && !status.equalsIgnoreCase("none")) {
                        // The receiver id comes from imageList at the same index as newList, which
                        // relies on both passes returning matching lists.
                        counterpartObj = ParseObject.createWithoutData("_User", imageList.get(i).getString("receiverId"));
                        try {
                            counterpartObj.fetch();
                            message = "You wished to connect with " + counterpartObj.getString("firstName") + " " + counterpartObj.getString("lastName") + " on WhatsApp.";
                        } catch (Exception e) {
                        }
                    } else if (currentUser.getObjectId().equalsIgnoreCase(senderId) && status.equalsIgnoreCase("none")) {
                        counterpartObj = ParseObject.createWithoutData("_User", imageList.get(i).getString("receiverId"));
                        try {
                            counterpartObj.fetch();
                            message = "You tagged " + counterpartObj.getString("firstName") + " " + counterpartObj.getString("lastName") + " in your story.";
                        } catch (Exception e) {
                        }
                    }
                    notificationDetails.setNotificationMessage(message);
                    notificationDetails.setNotificationStatus(status);
                    notificationDetails.setUpdatedDate(updateDate);

                    // Photo by position; a missing index throws and is caught, leaving the row
                    // without a photo instead of ending the task.
                    try {
                        notificationDetails.setNotificationPhotograph(imageListArray.get(i));
                    } catch (Exception e) {

                    }
                }
                // publishProgress hands each row to onProgressUpdate on the main thread, where the
                // list and adapter are changed on the thread that draws them.
                publishProgress(notificationDetails);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(NotifictionDetails... notificationDetails) {
            // The first row to arrive stops the pull spinner.
            swipyrefreshlayout.setRefreshing(false);
            arrayBrowseList.add(notificationDetails[0]);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void unused) {
            progressBarNotification.setVisibility(View.GONE);
            swipyrefreshlayout.setRefreshing(false);
            // Clearing the flag lets the next top pull reset and reload.
            profiles_loaded = false;
        }
    }

    /**
     * Runs on a background thread and fetches each counterpart user synchronously. The counterpart
     * is the receiver when the current user sent the record, and the sender otherwise. Each record
     * appends its URL to imageListArray, or null when the fetch fails or the user has no photo.
     */
    class AddImageTask extends AsyncTask<Void, NotifictionDetails, Void> {
        ParseUser currentUser = ParseUser.getCurrentUser();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Adds exactly one entry per record, a URL or null. Index i matches record i as long
            // as imageListArray starts empty, as on the first load and after resetAdapterDetails.
            for (int i = 0; i < imageList.size(); i++) {
                NotifictionDetails notificationDetails = new NotifictionDetails();
                if (imageList.size() > 0) {

                    if (currentUser.getObjectId().equalsIgnoreCase(imageList.get(i).getString("senderId"))) {
                        counterpartObj = ParseObject.createWithoutData("_User", imageList.get(i).getString("receiverId"));
                        try {
                            counterpartObj.fetch();
                            // getParseFile returns null for a user without a photo; the resulting
                            // exception is caught and null is added in its place.
                            profilePhoto = counterpartObj.getParseFile("profilePhoto").getUrl();
                            imageListArray.add(profilePhoto);
                        } catch (Exception e) {
                            imageListArray.add(null);
                        }
                    } else {
                        counterpartObj = ParseObject.createWithoutData("_User", imageList.get(i).getString("senderId"));
                        try {
                            counterpartObj.fetch();
                            profilePhoto = counterpartObj.getParseFile("profilePhoto").getUrl();
                            imageListArray.add(profilePhoto);
                        } catch (Exception e) {
                            imageListArray.add(null);
                        }
                    }
                }
                // The published details object stays empty, and onProgressUpdate does nothing with
                // it.
                publishProgress(notificationDetails);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(NotifictionDetails... notificationDetails) {
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The second pass starts only after every photo URL is in place.
            checkNotifications();
        }
    }

    /**
     * Fetches the user with fetchIfNeeded on the calling thread, so a dialog that calls it waits
     * for this before building. It fills the static sendStudent, while the photo bytes and college
     * name arrive later in background callbacks. Any exception ends it silently, with clickedObj
     * still pointing at the object created for userId.
     */
    private void getUserData(String userId) {

        clickedObj = ParseObject.createWithoutData("_User", userId);
        try {
            clickedObj.fetchIfNeeded();

            sendStudent = new Student(clickedObj);
            sendStudent.setStudentId(clickedObj.getObjectId());
            sendStudent.setFirstName(clickedObj.getString("firstName"));
            sendStudent.setLastName(clickedObj.getString("lastName"));
            sendStudent.setCreatedAt(clickedObj.getCreatedAt());

            sendStudent.setDateOfBirth(clickedObj.getDate("dateOfBirth"));

            // With a photo, the bytes are stored on sendStudent and turned into a round bitmap
            // string in bitmapStr when they arrive. An out-of-memory error while decoding is
            // caught and a garbage collection is requested.
            if (clickedObj.getParseFile("profilePhoto") != null) {
                sendStudent.setHasProfileImage(true);
                clickedObj.getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {

                    @Override
                    public void done(byte[] arg0, ParseException arg1) {
                        try {
                            if (arg1 == null && arg0 != null) {
                                sendStudent.setByteArray(arg0);
                                Bitmap tempBitmap = ImageController.BitmapCompress(arg0);
                                if (tempBitmap != null) {
                                    tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, getActivity());
                                } else {
                                    tempBitmap = ImageController.resizeToCircle(tempBitmap, getActivity());
                                }
                                bitmapStr = ImageController.bitmapToStringOld(tempBitmap, getActivity());
                            }
                        } catch (IllegalArgumentException e) {
                        } catch (OutOfMemoryError ex) {
                            System.gc();
                        }
                    }
                });
                sendStudent.setProfilePhotoUrl(clickedObj.getParseFile("profilePhoto").getUrl());
            } else {
                sendStudent.setHasProfileImage(false);
                sendStudent.setBitmapProfile(noImage);
            }

            sendStudent.setCountryFrom(clickedObj.getString("countryFrom"));

            // The college name comes from studentsName unless that is missing or the text "null",
            // in which case name is used; a college fetch error leaves the name unset.
            if (clickedObj.getParseObject("college") != null) {
                clickedObj.getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException arg1) {
                        if (arg1 == null) {

                            if (object.getString("studentsName") != null && !object.getString("studentsName").contentEquals("null")) {
                                sendStudent.setCollegeName(object.getString("studentsName"));
                            } else {
                                sendStudent.setCollegeName(object.getString("name"));
                            }
                        }
                    }
                });

            }

            // A student without a featured date gets 0.
            if (clickedObj.getDate("featuredDate") != null) {
                sendStudent.setFeaturedDateLong(clickedObj.getDate("featuredDate").getTime());
            } else {
                sendStudent.setFeaturedDateLong(0);
            }

            // Parse's getInt gives 0 for a missing field.
            sendStudent.setFeaturedRating(clickedObj.getInt("featuredRating"));
        } catch (Exception e) {

        }
    }

    /**
     * Opens the profile screen for userId. Any exception, such as the fragment having no activity,
     * is swallowed and nothing opens.
     */
    public void showProfile(String userId) {
        try {
            Intent i = new Intent(getActivity(), ViewProfileNotificationActivity.class);
            i.putExtra("userId", userId);
            i.putExtra("fromHomeScreen", fromHomeScreen);
            getActivity().startActivity(i);
        }catch (Exception e){

        }
    }

    /**
     * For an approved pair: loads the other user, then offers to save them as a phone contact.
     * Cancel and Save both close the dialog; Save also opens the system contact screen prefilled
     * with their mobile number, full name and photo bytes. The dialog is not cancelable, so only
     * these buttons close it.
     */
    private void viewApprovedContactDialog(String userId) {
        getUserData(userId);

        QustomDialogBuilder builder = new QustomDialogBuilder(getActivity());

        builder.setTitle("Save Contact");
        builder.setCancelable(false);
        builder.setDividerColor(ColorController.bright_green);

        View v = builder.setCustomView(R.layout.save_contact, getActivity());

        TextView message_TextView = (TextView) v.findViewById(R.id.message);
        message_TextView.setTypeface(TypeFaceController.generalTextFace(getActivity()));
        // Names go through htmlText, so characters such as < or & in a name show as typed instead
        // of being read as markup by Html.fromHtml.
        message_TextView.setText(Html.fromHtml("<font color='#66625f'>You are already connected with " + htmlText(clickedObj.getString("firstName")) + " " + htmlText(clickedObj.getString("lastName")) + ". Do you want to save the contact?" + "</font>"));
        // The photo download starts here, and profile_photo is read only when Save is clicked; a
        // click before the bitmap arrives saves no photo.
        downloadProfileImageForContactSaving();

        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);

        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getActivity()));

        // Cancel sits in the positive slot, which onShow later restyles.
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                alertDialog.cancel();
            }
        });

        saveMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row = new ContentValues();
                // One data row of photo type. A null profile_photo makes bitmapToByteArray return
                // null, so the row then carries no image bytes.
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(profile_photo));
                data.add(row);

                Intent contactIntent = new Intent(
                        ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
                contactIntent.setData(Uri.parse("tel:" + clickedObj.getString("mobile")));
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, clickedObj.getString("firstName") + " " + clickedObj.getString("lastName"));
                contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

                // The intent is started for a result with request code 100 through the activity.
                int PICK_CONTACT = 100;
                getActivity().startActivityForResult(contactIntent, PICK_CONTACT);
            }
        });
        alertDialog = builder.create();

        // The positive button is styled in onShow, the point where getButton can return the
        // dialog's button view; 17 is taken as a text size in scaled pixels.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getActivity()));
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when the current user already approved a record to this user. It marks the other
     * user's record to the current user as read at once, then offers Reject or Save. Save approves
     * that record and opens the contact screen. Back or an outside tap only closes the dialog.
     */
    private void saveContactViaConfirmation(String userId) {
        getUserData(userId);

        final ParseUser currentUser = ParseUser.getCurrentUser();
        // requestRead(me, other) sends senderId other and receiverId me, so the other user's
        // record to me becomes "read".
        requestRead(currentUser.getObjectId(), userId);

        QustomDialogBuilder builder = new QustomDialogBuilder(getActivity());

        builder.setTitle("Confirm Connect");
        builder.setCancelable(true);
        builder.setDividerColor(ColorController.bright_green);

        View v = builder.setCustomView(R.layout.dialog_contact_confirmation_request, getActivity());

        TextView message_TextView = (TextView) v.findViewById(R.id.message);
        message_TextView.setTypeface(TypeFaceController.generalTextFace(getActivity()));
        message_TextView.setText(Html.fromHtml("<font color='#66625f'>" + htmlText(clickedObj.getString("firstName")) + " " + htmlText(clickedObj.getString("lastName")) + " has agreed to connect with you via WhatsApp!" + "</font>"));
        final ImageView profile_ImageView = (ImageView) v.findViewById(R.id.profile_imageView);
        profile_ImageView.setVisibility(View.GONE);
        downloadProfileImageForContactSaving();

        downloadProfileImageForContactSaving();

        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);

        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getActivity()));

        builder.setPositiveButton("Reject", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

                // Rejects the other user's record to me, notifies the other user, and, if my own
                // record to them is approved, rejects that one as well.
                requestRejected(currentUser.getObjectId(), userId);
                sendRejectConfirmation(userId, currentUser.getObjectId());
                checkExistanceOfPreviousRequestsInDatabase(userId, currentUser.getObjectId());
                alertDialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog.cancel();
            }
        });

        saveMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Approval is requested before the contact screen opens and does not wait for the
                // result of either.
                requestApproved(currentUser.getObjectId(), userId);

                alertDialog.cancel();
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(profile_photo));
                data.add(row);

                Intent contactIntent = new Intent(
                        ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
                contactIntent.setData(Uri.parse("tel:" + clickedObj.getString("mobile")));
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, clickedObj.getString("firstName") + " " + clickedObj.getString("lastName"));
                contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

                int PICK_CONTACT = 100;
                getActivity().startActivityForResult(contactIntent, PICK_CONTACT);
            }
        });
        alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getActivity()));
            }
        });
        alertDialog.show();
    }


    /**
     * Shown when the current user has not approved a record to this user. It marks their record as
     * read, then offers Reject or Save. Save opens the contact screen, notifies the other user,
     * saves a new record from me to them, and approves their record to me.
     */
    private void saveNewContactDialog(final String userId) {
        getUserData(userId);

        final ParseUser currentUser = ParseUser.getCurrentUser();
        requestRead(currentUser.getObjectId(), userId);

        QustomDialogBuilder builder = new QustomDialogBuilder(getActivity());

        builder.setTitle("Save Contact");
        builder.setCancelable(true);
        builder.setDividerColor(ColorController.bright_green);

        View v = builder.setCustomView(R.layout.save_contact, getActivity());

        TextView message_TextView = (TextView) v.findViewById(R.id.message);
        message_TextView.setTypeface(TypeFaceController.generalTextFace(getActivity()));
        message_TextView.setText(Html.fromHtml("<font color='#66625f'>Connect with " + htmlText(clickedObj.getString("firstName")) + " " + htmlText(clickedObj.getString("lastName")) + "?" + "</font>"));
        downloadProfileImageForContactSaving();

        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);

        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getActivity()));

        builder.setPositiveButton("Reject", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

                requestRejected(currentUser.getObjectId(), userId);
                sendRejectConfirmation(userId, currentUser.getObjectId());
                checkExistanceOfPreviousRequestsInDatabase(userId, currentUser.getObjectId());
                alertDialog.cancel();
            }
        });

        saveMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.cancel();
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(profile_photo));
                data.add(row);

                Intent contactIntent = new Intent(
                        ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
                contactIntent.setData(Uri.parse("tel:" + clickedObj.getString("mobile")));
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, clickedObj.getString("firstName") + " " + clickedObj.getString("lastName"));
                contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

                int PICK_CONTACT = 100;
                getActivity().startActivityForResult(contactIntent, PICK_CONTACT);
                // sendConnectConfirmation(other, me) names me as the posting user;
                // saveContactRequestToDatabase(other, me) saves a record from me to the other user
                // and, once saved, marks it "sent".
                sendConnectConfirmation(userId, currentUser.getObjectId());
                saveContactRequestToDatabase(userId, currentUser.getObjectId());

                // Their record to me becomes "approved". These three background calls are started
                // together and none waits for another.
                requestApproved(currentUser.getObjectId(), userId);
            }
        });
        alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getActivity()));
            }
        });
        alertDialog.show();
    }

    /**
     * Loads the profile photo into profile_photo for the contact intent. The Parse fetch runs on
     * the calling thread. Picasso delivers the bitmap later on the main thread. The field is
     * cleared first, so a student without a photo, a failed load or a save before the photo has
     * arrived leaves the contact without a photo, never with the previous student's.
     */
    public void downloadProfileImageForContactSaving() {
        profile_photo = null;
        try {
            // When getUserData has already fetched clickedObj, fetchIfNeeded returns it without
            // another request.
            Picasso.with(getActivity()).load(clickedObj.fetchIfNeeded().getParseFile("profilePhoto").getUrl()).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    profile_photo = bitmap;
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }
            });
        } catch (Exception e) {
            // A student without a photo has no file to load (getParseFile returns null).
        }
    }

    /**
     * String.valueOf turns null into the text "null", so a missing name shows as "null". Example:
     * "A&B" becomes "A&amp;B".
     */
    public static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Encodes the bitmap as JPEG at quality 100. A null bitmap or a compress error is caught and
     * null is returned.
     */
    public static byte[] bitmapToByteArray(Bitmap bmp) {
        byte[] byteArray = null;
        try {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byteArray = stream.toByteArray();
        } catch (Exception ex) {
        }
        return byteArray;
    }

    /**
     * Looks up the first record in the background. It continues only if a "sent" record
     * exists for this pair. With switchSenderReceiver false, the current user is the sender.
     * Errors, including no match, end silently.
     */
    private void checkDisableConnectButton(final String receiverId, final boolean switchSenderReceiver) {

        ParseUser currentUser = ParseUser.getCurrentUser();

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        // With true, the direction is reversed: receiverId is looked up as the sender and the
        // current user as the receiver.
        if (switchSenderReceiver) {

            query.whereEqualTo("senderId", receiverId);
            query.whereEqualTo("receiverId", currentUser.getObjectId());
        } else {
            query.whereEqualTo("senderId", currentUser.getObjectId());
            query.whereEqualTo("receiverId", receiverId);
        }
        query.whereEqualTo("states", "sent");

        // getFirstInBackground reports no match as an error with a null object, so only a found
        // record continues.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object != null) {
                    checkStatesUpdateDate(receiverId, switchSenderReceiver);
                }
            }
        });
    }

    /**
     * Resends the request when the matching "sent" record was last updated at least 15 UTC day
     * boundaries before today. Example: updated on day 100 and today day 115 gives 15, so it
     * resends; today day 114 gives 14 and only logs. Errors and no match end quietly.
     */
    private void checkStatesUpdateDate(final String receiverId, final boolean switchSenderReceiver) {
        // The current time is taken before the query starts, on the calling thread.
        final Date today = new Date();
        ParseUser currentUser = ParseUser.getCurrentUser();

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        if (switchSenderReceiver) {

            query.whereEqualTo("senderId", receiverId);
            query.whereEqualTo("receiverId", currentUser.getObjectId());
        } else {
            query.whereEqualTo("senderId", currentUser.getObjectId());
            query.whereEqualTo("receiverId", receiverId);
        }
        query.whereEqualTo("states", "sent");

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException arg1) {
                if (object != null) {
                    try {
                        // getDifferenceDays(today, updatedAt) is positive when the record is older
                        // than today.
                        if (getDifferenceDays(today, object.getUpdatedAt()) >= 15) {
                            Log.e("morethan15", "yes");
                            sendConnectRequest(receiverId);
                        } else {
                            Log.e("morethan15", "no");
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    /**
     * Difference in whole UTC days between d1 and d2, each cut to its day number before
     * subtracting. Example: 00:30 on one day minus 23:30 on the day before gives 1, though only an
     * hour apart; d1 earlier than d2 gives a negative number.
     */
    public static int getDifferenceDays(Date d1, Date d2) {
        // 1000*60*60*24 is 86,400,000 milliseconds per day and still fits in an int.
        long diff = (d1.getTime() / (1000 * 60 * 60 * 24)) - (d2.getTime() / (1000 * 60 * 60 * 24));
        return (int) diff;
    }

    /**
     * Calls the connectRequestForContact cloud function as the current user. On success it shows
     * the sent dialog and makes sure a "sent" record from the current user to receivingUser
     * exists; on error it shows the try-again message.
     */
    private void sendConnectRequest(final String receivingUser) {
        final ParseObject user = ParseUser.getCurrentUser();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receivingUser", receivingUser);
        params.put("postingUser", user.getObjectId());
        // A missing name field is concatenated as the text "null".
        params.put("postingUserName", user.get("firstName") + " " + user.get("lastName"));
        params.put("postingUserMobile", user.get("mobile"));

        ParseCloud.callFunctionInBackground("connectRequestForContact", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {
                if (e == null) {
                    sentContactDialog("Connection request sent successfully!");
                    checkExistanceOfRequestInDatabase(receivingUser, user.getObjectId(), user.get("firstName") + " " + user.get("lastName"));
                } else {
                    sentContactDialog("Connection request could not be sent. Please try again later.");
                }
            }
        });

    }

    /**
     * An existing "sent" record is marked sent again through requestSent. Otherwise a new record
     * is saved and then marked; a query error also takes this second path.
     */
    private void checkExistanceOfRequestInDatabase(final String receivingUser, final String postingUser, final String postingUserName) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        query.whereEqualTo("senderId", postingUser);
        query.whereEqualTo("receiverId", receivingUser);
        query.whereEqualTo("states", "sent");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException eg) {

                if (eg == null && objects.size() > 0) {
                    requestSent(receivingUser, postingUser);
                } else {
                    saveContactRequestToDatabase(receivingUser, postingUser, postingUserName);
                }
            }
        });
    }

    /**
     * Informational dialog with one button that dismisses it; it also becomes the dialog held in
     * alertDialog.
     */
    private void sentContactDialog(String message) {
        QustomDialogBuilder builder = new QustomDialogBuilder(getActivity());

        builder.setTitle("Request Sent");
        builder.setMessage(message);
        builder.setDividerColor(ColorController.bright_green);

        View v = builder.setCustomView(R.layout.dialog_contact_request_sent, getActivity());


        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);

        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getActivity()));

        saveMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getActivity()));
            }
        });
        alertDialog.show();
    }

    /**
     * Saves a new record from postingUser to receivingUser without "states", then, only if the
     * save succeeds, asks the cloud function to mark it sent; the list query skips it until then.
     */
    private void saveContactRequestToDatabase(final String receivingUser, final String postingUser, String postingUserName) {
        final ParseObject contactRequestRecordObject = new ParseObject("ContactRequestsRecord");
        contactRequestRecordObject.put("senderId", postingUser);
        contactRequestRecordObject.put("receiverId", receivingUser);
        contactRequestRecordObject.put("message", postingUserName + " wishes to connect with you on WhatsApp.");
        contactRequestRecordObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    requestSent(receivingUser, postingUser);
                }
            }
        });
    }

    /**
     * Arguments are (receiver, sender): requestSent(B, A) asks setStateContactRequest to set the
     * A-to-B record to "sent". The result and any error are ignored, as in the other state setters
     * below.
     */
    private static void requestSent(final String receivingUser, final String postingUser) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("senderId", postingUser);
        params.put("receiverId", receivingUser);
        params.put("states", "sent");

        ParseCloud.callFunctionInBackground("setStateContactRequest", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {

            }
        });
    }

    /**
     * Same argument order as requestSent: requestRejected(me, other) sets the other user's record
     * to me to "rejected".
     */
    public static void requestRejected(final String receivingUser, final String postingUser) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("senderId", postingUser);
        params.put("receiverId", receivingUser);
        params.put("states", "rejected");

        ParseCloud.callFunctionInBackground("setStateContactRequest", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {

            }
        });
    }

    /**
     * If postingUser has an approved record to receivingUser, that record is rejected too. From
     * the Reject buttons, called with (other, me), it rejects my approved record to the other
     * user.
     */
    public static void checkExistanceOfPreviousRequestsInDatabase(final String receivingUser, final String postingUser) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        query.whereEqualTo("senderId", postingUser);
        query.whereEqualTo("receiverId", receivingUser);
        query.whereEqualTo("states", "approved");


        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException eg) {

                if (eg == null) {
                    if (objects.size() > 0) {
                        requestRejected(receivingUser, postingUser);
                    }
                }
            }
        });

    }

    /**
     * Reports a rejection to the rejectionOfConnectRequestForContact cloud function; the name and
     * mobile sent are the current user's, whatever postingUser is.
     */
    public static void sendRejectConfirmation(final String receivingUser, final String postingUser) {
        final ParseObject user = ParseUser.getCurrentUser();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receivingUser", receivingUser);
        params.put("postingUser", postingUser);
        params.put("postingUserName", user.getString("firstName") + " " + user.getString("lastName"));
        params.put("postingUserMobile", user.getString("mobile"));

        ParseCloud.callFunctionInBackground("rejectionOfConnectRequestForContact", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {

            }
        });
    }

    /**
     * Reports an accepted request to the confirmationOfConnectRequestForContact cloud function,
     * with the current user's name and mobile.
     */
    public static void sendConnectConfirmation(final String receivingUser, final String postingUser) {
        final ParseObject user = ParseUser.getCurrentUser();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receivingUser", receivingUser);
        params.put("postingUser", postingUser);
        params.put("postingUserName", user.getString("firstName") + " " + user.getString("lastName"));
        params.put("postingUserMobile", user.getString("mobile"));

        ParseCloud.callFunctionInBackground("confirmationOfConnectRequestForContact", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {

            }
        });
    }

    /**
     * requestApproved(me, other) sets the other user's record to me to "approved".
     */
    public static void requestApproved(final String receivingUser, final String postingUser) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("senderId", postingUser);
        params.put("receiverId", receivingUser);
        params.put("states", "approved");


        ParseCloud.callFunctionInBackground("setStateContactRequest", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {

            }
        });
    }

    /**
     * Used after Save in saveNewContactDialog: the new record's message says the current user
     * agreed to connect, and it is marked "sent" once saved.
     */
    public static void saveContactRequestToDatabase(final String receivingUser, final String postingUser) {

        final ParseUser currentUser = ParseUser.getCurrentUser();
        final ParseObject contactRequestRecordObject = new ParseObject("ContactRequestsRecord");
        contactRequestRecordObject.put("senderId", postingUser);
        contactRequestRecordObject.put("receiverId", receivingUser);
        contactRequestRecordObject.put("message", currentUser.get("firstName") + " " + currentUser.get("lastName") + " has agreed to connect with you via WhatsApp!");
        contactRequestRecordObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    requestSent(receivingUser, postingUser);
                }
            }
        });
    }

    /**
     * requestRead(me, other) sets the other user's record to me to "read".
     */
    public static void requestRead(final String receivingUser, final String postingUser) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("senderId", postingUser);
        params.put("receiverId", receivingUser);
        params.put("states", "read");


        ParseCloud.callFunctionInBackground("setStateContactRequest", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {

            }
        });
    }

    private void getPostingUserData(String postingUserId) {
        // The window ignores touches while
        // the sender's profile loads, so a second tap cannot start another load. It is cleared
        // again in showNotification on both the success and the exception path, or here when the
        // query fails or finds no user.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // objectId is unique within a Parse class, so at most one user comes back and the loop
        // body runs at most once.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
        query.whereEqualTo("objectId", postingUserId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && objects.size() > 0) {
                    for (final ParseObject obj : objects) {
                        // Replaces the static sendStudent, which showNotification passes to the
                        // story view.
                        sendStudent = new Student(obj);
                        sendStudent.setStudentId(obj.getObjectId());
                        sendStudent.setFirstName(obj.getString("firstName"));
                        sendStudent.setLastName(obj.getString("lastName"));
                        sendStudent.setCreatedAt(obj.getCreatedAt());

                        sendStudent.setDateOfBirth(obj.getDate("dateOfBirth"));

                        if (obj.getParseFile("profilePhoto")==null){
                        }

                        if (obj.getParseFile("profilePhoto") != null) {
                            sendStudent.setHasProfileImage(true);
                            // showNotification reads the bytes once, right after this loop, so the
                            // photo is attached only if this callback has already run by then.
                            obj.getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {

                                @Override
                                public void done(byte[] arg0, ParseException arg1) {
                                    if (arg1 == null && arg0 != null) {
                                        try {
                                            sendStudent.setByteArray(arg0);
                                        } catch (IllegalArgumentException e) {
                                        } catch (OutOfMemoryError e) {
                                            System.gc();
                                        }
                                    }
                                }
                            });
                            sendStudent.setProfilePhotoUrl(obj.getParseFile("profilePhoto").getUrl());
                        } else {
                            sendStudent.setHasProfileImage(false);
                            sendStudent.setBitmapProfile(noImage);
                        }

                        sendStudent.setCountryFrom(obj.getString("countryFrom"));

                        if (obj.getParseObject("college") != null) {
                            obj.getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException arg1) {
                                    if (arg1 == null) {

                                        if (object.getString("studentsName") != null && !object.getString("studentsName").contentEquals("null")) {
                                            sendStudent.setCollegeName(object.getString("studentsName"));
                                        } else {
                                            sendStudent.setCollegeName(object.getString("name"));
                                        }
                                    }
                                }
                            });

                        }

                        if (obj.getDate("featuredDate") != null) {

                            sendStudent.setFeaturedDateLong(obj.getDate("featuredDate").getTime());
                        } else {

                            sendStudent.setFeaturedDateLong(0);
                        }

                        sendStudent.setFeaturedRating(obj.getInt("featuredRating"));
                    }
                    // Runs once, after the loop.
                    showNotification();

                } else {
                    // No user (a failed query, or the sender's account is gone): nothing to open,
                    // and the previous student in sendStudent is not the sender.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }

    /**
     * Opens the story view for sendStudent. When its photo bytes are present they are compressed,
     * made round and sent as a string in the bitmapStr extra, and the student goes along as
     * studentObject. The touch block is cleared before the activity starts and again on any
     * exception.
     */
    private void showNotification() {
        try {
            Intent intent = new Intent(getActivity(), ViewStory.class);

            intent.putExtra("Button", "notbrowseStoriesButton");
            sendStudent.getDateOfBirth().toString();
            intent.putExtra("dateOfBirthStr", "");
            // No bytes means no bitmapStr extra; the story view then gets only the student object
            // and the fixed extras.
            if (sendStudent.getByteArray() != null) {
                Bitmap tempBitmap = ImageController.BitmapCompress(sendStudent.getByteArray());
                if (tempBitmap != null) {
                    tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, getActivity());
                } else {

                    tempBitmap = ImageController.resizeToCircle(tempBitmap, getActivity());
                }
                String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, getActivity());
                intent.putExtra("bitmapStr", bitmapStr);
                // The bitmap is recycled once turned into a string, since only the string travels
                // in the intent.
                tempBitmap.recycle();
            }
            intent.putExtra("studentObject", sendStudent);
            // Cleared before startActivity, so the screen is touchable again when the user
            // returns.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            startActivity(intent);
        } catch (Exception e) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
