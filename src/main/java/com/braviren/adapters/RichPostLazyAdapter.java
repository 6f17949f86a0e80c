/*
 * Backs a list where row 0 is a profile header built from the first Student in the user details
 * and each later row shows one Post from the post list, which needs a header entry at index 0 so
 * getCount covers both. Header and post rows share one inflated layout and hide or show its groups
 * on each bind. A post row shows as a legacy post (photo, question and answer, trip or location
 * map image) or as a rich post, whose HTML is parsed with Jsoup into text and image views inside a
 * fresh container. A toggled flag and the container of the last rich post built let the adapter
 * reveal that post's delete button after the list redraws. Screen sizes read in the constructor
 * and in getView set the image resize targets.
 */
package com.braviren.adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.main.viewing_story.DeletePostButton;
import com.braviren.main.viewing_story.LinkifiedImageViewRich;
import com.braviren.main.viewing_story.LinkifiedImageViewRichNew;
import com.braviren.main.viewing_story.LinkifiedTextViewRich;
import com.braviren.main.viewing_story.RichPostView;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.braviren.utilities.APIStaticCalls;
import com.braviren.utilities.ImageZoomFriends;
import com.braviren.utilities.RoundedRectangleTransform;
import com.braviren.utilities.maps.MapPopUpDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class RichPostLazyAdapter extends BaseAdapter {

    /**
     * Stored so every view, Picasso request and started activity in this adapter uses the same
     * context; the map dialogs cast it to Activity, so it must be one for long presses on map
     * images to work.
     */
    private Context mContext;
    private LayoutInflater inflater = null;
    private List<Student> userDetailList;
    /**
     * Index 0 holds the header slot and real posts start at index 1; refreshAfterPostDelete
     * removes from this same list by index.
     */
    private List<Post> contentsToLoad;
    private int globalCellIndex = 0;
    /**
     * Toggled by showDeleteButtonChange; while true, turnOnButton makes hidden delete buttons
     * visible during each rich post bind.
     */
    private boolean showDeleteButton = false;
    private SpannableStringBuilder htmlSpannable;

    /**
     * Set at the end of loopThroughArrayAndAttach to the container it filled, and read right after
     * by turnOnButton, so it always refers to the row most recently built as a rich post.
     */
    private RelativeLayout parent_layout_global = null;

    /**
     * The user details list is cast to List<Student> without checking, so a list holding other
     * types fails only later, when a header row is bound.
     */
    public RichPostLazyAdapter(Context mContext, List<Post> contentsToLoad, List<?> userDetails) {
        this.mContext = mContext;
        this.contentsToLoad = contentsToLoad;
        userDetailList = (List<Student>) userDetails;
        inflater = LayoutInflater.from(mContext);

        new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The full display size is kept here and used as the target width for post photos and rich
        // post images, with the height left free.
        width = size.x;
        height = size.y;
    }

    /**
     * Includes the header row, so a user with no posts still gets one row.
     */
    public int getCount() {
        return contentsToLoad.size();
    }

    public Object getItem(int position) {
        return contentsToLoad.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public Object removeItem(int postion) {
        return 0;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Only the header row can be selected or clicked as a list item: position 0 gives true and any
     * position from 1 up gives false.
     */
    @Override
    public boolean isEnabled(int position) {
        return !(position > 0);
    }

    /**
     * Caches the views found in one inflated row so recycled rows skip findViewById; one instance
     * is stored as the tag of each row view.
     */
    static class ViewHolder {
        LinearLayout mainLinearLayout;
        TextView userDetails;
        TextView otherUserDetails;
        ImageView profileImage;

        ImageView dotsForLegacy;

        TextView legacyText;
        TextView legacyTextQuestion;

        ImageView photoImageTaken;
        ImageView locationOrTripImage;

        ProgressBar progressBar;
        ImageView startStoryImg;

        TextView friendsAndFollowers;
        TextView postDate;

        LinearLayout postLinearLayout;
        RelativeLayout parent_layout;

        LinearLayout bannerLinearlayout;

        ImageView arrow_imageView;
        TableRow featured_row;

        TextView featuredText;

        int position;
    }

    /**
     * Shared across calls and overwritten on every getView, so after a bind it points to the
     * holder of the row bound last; refreshAfterPostDelete changes views through it.
     */
    ViewHolder holder = null;

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Read on every bind rather than once, so map images follow the current metrics;
        // imageHeight keeps a 16:9 ratio, e.g. a width of 1080 gives 1080 * 9 / 16 = 607 after
        // integer division.
        screenWidth = metrics.widthPixels;
        imageHeight = screenWidth * 9 / 16;

        // A new row is inflated only when the list has no view to recycle; otherwise the cached
        // holder is taken back from the tag and every visibility below must be set again, because
        // the recycled row may last have shown a different kind of row.
        if (convertView == null) {

//set up inflated view
            vi = inflater.inflate(R.layout.lazy_adapter_rich_dual, parent, false);

//define viewholder to store views
            holder = new ViewHolder();

            holder.parent_layout = (RelativeLayout) vi.findViewById(R.id.parent_layout);

//TextView
            holder.userDetails = (TextView) vi.findViewById(R.id.userDetails);
            holder.mainLinearLayout = (LinearLayout) vi.findViewById(R.id.mainLinearlayout);

            holder.profileImage = (ImageView) vi.findViewById(R.id.profileImage);

//Prompt icon shown when the user has no posts yet
            holder.startStoryImg = (ImageView) vi.findViewById(R.id.startStoryImg);
            holder.postDate = (TextView) vi.findViewById(R.id.postDate);
            holder.arrow_imageView = (ImageView) vi.findViewById(R.id.arrow_imageView);

            holder.featured_row = (TableRow) vi.findViewById(R.id.featured_row);
            holder.featuredText = (TextView) vi.findViewById(R.id.featuredText);

            holder.bannerLinearlayout = (LinearLayout) vi.findViewById(R.id.bannerLinearlayout);

            holder.friendsAndFollowers = (TextView) vi.findViewById(R.id.friendsAndFollowers);

            holder.progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);
            holder.otherUserDetails = (TextView) vi.findViewById(R.id.otherUserDetails);

            holder.userDetails.setTypeface(TypeFaceController.titleFace(mContext));
            holder.otherUserDetails.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.friendsAndFollowers.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.postDate.setTypeface(TypeFaceController.generalTextFace(mContext));

            // Written only when the row is first inflated, so a recycled row keeps the position it
            // was created for, not the one it is bound to now.
            holder.position = position;

            holder.legacyText = (TextView) vi.findViewById(R.id.legacyText);
            holder.legacyText.setVisibility(View.GONE);
            holder.legacyTextQuestion = (TextView) vi.findViewById(R.id.legacyTextQuestion);

//spinner to show when image isnt loaded
            holder.progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);

//normal image - photo
            holder.photoImageTaken = (ImageView) vi.findViewById(R.id.photoImageTaken);

//holder where location or map for trip will be inserted
            holder.locationOrTripImage = (ImageView) vi.findViewById(R.id.locationOrTripImage);

            holder.postLinearLayout = (LinearLayout) vi.findViewById(R.id.postLinearLayout);

//TypeFaces
            holder.userDetails.setTypeface(TypeFaceController.titleFace(mContext));
            holder.legacyText.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.legacyTextQuestion.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.friendsAndFollowers.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.featuredText.setTypeface(TypeFaceController.generalTextFace(mContext));

//Dots image shown under legacy posts
            holder.dotsForLegacy = (ImageView) vi.findViewById(R.id.dotsForLegacy);

//set tag
            vi.setTag(holder);

        } else {
            holder = (ViewHolder) vi.getTag();
        }

        globalCellIndex = position;

//Banner button
        holder.bannerLinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Header branch: it shows the profile group and hides the rich post container, legacy post
        // views and date, so a recycled post row does not show post content under the header.
        if (position == 0) {
            isEnabled(position);

            holder.mainLinearLayout.setVisibility(View.VISIBLE);
            holder.userDetails.setVisibility(View.VISIBLE);
            holder.profileImage.setVisibility(View.VISIBLE);
            holder.friendsAndFollowers.setVisibility(View.VISIBLE);
            holder.parent_layout.setVisibility(View.GONE);
            holder.dotsForLegacy.setVisibility(View.GONE);
            holder.postLinearLayout.setVisibility(View.GONE);
            holder.postDate.setVisibility(View.GONE);

            // Text is set only when a value exists; with null the TextView keeps whatever it
            // already held.
            if (userDetailList.get(position).getReadersAndFollowers() != null) {
                String followersAndReadersText = userDetailList.get(position).getReadersAndFollowers();
                holder.friendsAndFollowers.setText(followersAndReadersText);
            }

            if (userDetailList.get(position).getFirstName() != null) {
                holder.userDetails.setText(userDetailList.get(position).getFirstName() + " " + userDetailList.get(position).getLastName());
            }

//The arrow is only shown to a logged in user
            ParseUser currentUser = ParseUser.getCurrentUser();

            // This method only ever makes the arrow visible, so it stays shown on this row once a
            // logged-in user has been seen.
            if (currentUser != null) {
                holder.arrow_imageView.setVisibility(View.VISIBLE);
            }

            // A rating above zero shows the featured row; zero or a negative rating hides it, e.g.
            // a rating of 2 shows it and 0 hides it.
            if (userDetailList.get(position).getFeaturedRating() > 0) {
                holder.featured_row.setVisibility(View.VISIBLE);
            } else {
                holder.featured_row.setVisibility(View.GONE);
            }

            if (userDetailList.get(position).getPostCreateDate() != null) {
                holder.postDate.setText(userDetailList.get(position).getPostCreateDate());
                holder.postDate.setVisibility(View.VISIBLE);
            }

            // Nothing is loaded until the Student reports that its profile image finished loading.
            // With no bytes, the placeholder drawable is drawn; otherwise the photo URL is
            // fetched. In both cases it is cropped to 300 by 300 with a rounded rectangle
            // transform. Because of short-circuiting, the URL is read only when bytes exist, and
            // it must then be non-null.
            if (userDetailList.get(position).getProfileImageFinishedLoading()) {

                if (userDetailList.get(position).getProfilePhotoByte() == null || userDetailList.get(position).getProfilePhotoUrl().equalsIgnoreCase("")) {
                    Picasso.with(mContext).load(R.drawable.no_image).error(R.drawable.no_image)
                            .placeholder(R.drawable.no_image).resize(300, 300).transform(new RoundedRectangleTransform()).into(holder.profileImage);
                } else {
                    holder.progressBar.setVisibility(View.GONE);

                    Picasso.with(mContext).load(userDetailList.get(position).getProfilePhotoUrl()).error(R.drawable.no_image)
                            .placeholder(R.drawable.no_image).resize(300, 300).transform(new RoundedRectangleTransform()).into(holder.profileImage);


                }
            }

            // Tapping the header compares the logged-in user's email with the header Student's
            // email, ignoring case. A match opens the user's own profile; any other case,
            // including no user or no email, calls ViewStory.infoLayoutClicked().
            holder.mainLinearLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ParseUser currentUser = ParseUser.getCurrentUser();

//the main toggle intent. Checks if the person is logged in, then checks if the page loads into your own
//profile or the profile of someone else
                    if (currentUser != null && currentUser.getEmail() != null) {

                        if (currentUser.getEmail().equalsIgnoreCase(userDetailList.get(position).getEmail())) {

                            Intent i = new Intent(mContext, SmartYourProfileActivity.class);
                            mContext.startActivity(i);
                        } else {

                            ViewStory.infoLayoutClicked();

                        }
                    } else {

                        ViewStory.infoLayoutClicked();

                    }
                }

            });

            // The spinner stays until profile bytes exist; once they do, the image background is
            // made transparent and the spinner is hidden.
            if (userDetailList.get(position).getProfilePhotoByte() == null) {

                holder.progressBar.setVisibility(View.VISIBLE);

            } else {
                holder.profileImage.setBackgroundResource(R.color.transparent);
                holder.progressBar.setVisibility(View.GONE);
                ImageController.stringToBitmap(userDetailList.get(position).getProfilePhotoByte());
            }

            // A user with no posts gets the start story prompt and banner, and the date set just
            // above is hidden again.
            if (userDetailList.get(position).getDoesUserNotAnyPosts()) {
                holder.startStoryImg.setVisibility(View.VISIBLE);
                holder.bannerLinearlayout.setVisibility(View.VISIBLE);
                holder.postDate.setVisibility(View.GONE);
            }


        } else {

            // Post rows: the legacy block below runs only when the list holds the header plus at
            // least one post; the rich post block after it runs for any row whose post has a
            // RichPostView.
            holder.mainLinearLayout.setVisibility(View.VISIBLE);
            if (contentsToLoad.size() > 1) {

                isEnabled(position);
                // Clears views left in the rich post container by an earlier bind of this recycled
                // row before the legacy views are shown.
                removeChild(holder, position, contentsToLoad.get(position).getRichPostView());

                if (contentsToLoad != null) {
                    holder.locationOrTripImage.setVisibility(View.GONE);
                    holder.dotsForLegacy.setVisibility(View.VISIBLE);

                    holder.startStoryImg.setVisibility(View.GONE);
                    holder.bannerLinearlayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.mainLinearLayout.setVisibility(View.GONE);
                    holder.userDetails.setVisibility(View.GONE);
                    holder.otherUserDetails.setVisibility(View.GONE);
                    holder.profileImage.setVisibility(View.GONE);
                    holder.friendsAndFollowers.setVisibility(View.GONE);
                    holder.mainLinearLayout.setVisibility(View.GONE);
                    holder.postLinearLayout.setVisibility(View.VISIBLE);
                    holder.postDate.setVisibility(View.GONE);

//Image
                    if (contentsToLoad.get(position).getPostImageUrl() == null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.photoImageTaken.setVisibility(View.GONE);

                    } else {

                        holder.photoImageTaken.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);

                        Picasso.with(mContext).load(contentsToLoad.get(position).getPostImageUrl()).resize(width, 0).into(holder.photoImageTaken);

                        // A long press opens the zoom screen with the photo URL under the
                        // "imageUrl" extra, read from the list when pressed rather than when
                        // bound.
                        holder.photoImageTaken.setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {

                                int pos;

                                pos = position;

//intent to allow users to zoom into image
                                Intent i = new Intent(mContext, ImageZoomFriends.class);
                                i.putExtra("imageUrl", contentsToLoad.get(pos).getPostImageUrl());
                                mContext.startActivity(i);

                                return true;
                            }

                        });
                    }

//Question
                    if (contentsToLoad.get(position).getQuestion() != null) {
                        holder.legacyTextQuestion.setVisibility(View.VISIBLE);
                        holder.legacyTextQuestion.setText(contentsToLoad.get(position).getQuestion());
                    } else {
                        holder.legacyTextQuestion.setVisibility(View.GONE);
                    }

//Answer
                    if (contentsToLoad.get(position).getAnswer() != null) {
                        holder.legacyText.setVisibility(View.VISIBLE);

                        if (contentsToLoad.get(position).getAnswer().contentEquals("")) {
                            holder.legacyText.setText("No answer");
                        } else {
                            holder.legacyText.setText(contentsToLoad.get(position).getAnswer());
                        }
                    } else {
                        holder.legacyText.setVisibility(View.GONE);
                    }

                    // Text content reuses the answer's TextView, so when both are present the text
                    // content replaces the answer.
                    if (contentsToLoad.get(position).getTextContext() != null) {
                        holder.legacyText.setVisibility(View.VISIBLE);
                        holder.legacyText.setText(contentsToLoad.get(position).getTextContext());
                    }

                    // Trip posts draw the trip image into a square of the screen width with
                    // centerInside, then read the first two entries of the trip points as start
                    // and end coordinates for the map dialog.
                    if (contentsToLoad.get(position).getTripUrl() != null) {
                        holder.locationOrTripImage.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(contentsToLoad.get(position).getTripUrl())
                                .resize(screenWidth, screenWidth).centerInside().into(holder.locationOrTripImage);

                        String longitudeValue = null;
                        String latitudeValue = null;

                        String longitudeValueSecond = null;
                        String latitudeValueSecond = null;

                        try {
                            JSONObject json_obj = contentsToLoad.get(position).getTripPoints().getJSONObject(0);

                            longitudeValue = json_obj.getString("longitude");
                            latitudeValue = json_obj.getString("latitude");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject json_objsecond = contentsToLoad.get(position).getTripPoints().getJSONObject(1);

                            longitudeValueSecond = json_objsecond.getString("longitude");
                            latitudeValueSecond = json_objsecond.getString("latitude");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The map opens on a long press only when both trip points parsed: with
                        // fewer than two entries or a missing coordinate, a JSONException is only
                        // printed and the latitude of that point stays null (it is read last).
                        if (latitudeValue != null && latitudeValueSecond != null) {
                            final double showMapLat1 = Double.parseDouble(latitudeValue);
                            final double showMapLong1 = Double.parseDouble(longitudeValue);
                            final double showMapLat2 = Double.parseDouble(latitudeValueSecond);
                            final double showMapLong2 = Double.parseDouble(longitudeValueSecond);

                            holder.locationOrTripImage.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View v) {
                                    final FragmentManager fm = ((Activity) mContext).getFragmentManager();
                                    // Both trip points go to the dialog. The listener returns
                                    // false, so the long press is reported as not consumed.
                                    MapPopUpDialog multipleCo = MapPopUpDialog.newInstance(showMapLat1, showMapLong1, showMapLat2, showMapLong2, true, 14);
                                    multipleCo.setRetainInstance(true);
                                    multipleCo.show(fm, "fragment_dialog");

                                    return false;
                                }
                            });
                        }

                    }

                    // A view keeps only one long-click listener, so when a post has both a trip
                    // and a location, this location listener replaces the trip one. The
                    // coordinates are read from the post's location when pressed.
                    if (contentsToLoad.get(position).getLocationUrl() != null) {
                        holder.locationOrTripImage.setVisibility(View.VISIBLE);


                        Picasso.with(mContext).load(contentsToLoad.get(position).getLocationUrl())
                                .resize(screenWidth, screenWidth).centerInside().into(holder.locationOrTripImage);

                        holder.locationOrTripImage.setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                final FragmentManager fm = ((Activity) mContext).getFragmentManager();
                                MapPopUpDialog newFragment = MapPopUpDialog.newInstance(
                                        contentsToLoad.get(position).getLocation().getLatitude(),
                                        contentsToLoad.get(position).getLocation().getLongitude(), "FromClick");
                                newFragment.setRetainInstance(true);
                                newFragment.show(fm, "fragment_dialog");

                                return false;
                            }
                        });
                    }
                }
            }
//Rich posts
            if (contentsToLoad.get(position).getRichPostView() != null) {
//Stops the '...' button from showing up below legacy posts when swtiching them during
//recycling
                holder.dotsForLegacy.setVisibility(View.GONE);
                holder.parent_layout.setVisibility(View.VISIBLE);
                holder.startStoryImg.setVisibility(View.GONE);
                holder.bannerLinearlayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.mainLinearLayout.setVisibility(View.GONE);
                holder.userDetails.setVisibility(View.GONE);
                holder.otherUserDetails.setVisibility(View.GONE);
                holder.profileImage.setVisibility(View.GONE);
                holder.friendsAndFollowers.setVisibility(View.GONE);
                holder.mainLinearLayout.setVisibility(View.GONE);
                holder.postLinearLayout.setVisibility(View.GONE);
                holder.postDate.setVisibility(View.GONE);

//1) remove all child views in here for rich post
                removeChild(holder, position, contentsToLoad.get(position).getRichPostView());

//2) build the post views from its html
                loopThroughArrayAndAttach(holder, contentsToLoad.get(position).getRichPostView(), position);

//3) check for any delete button viewstates
                turnOnButton(holder, position);
            }
        }

        return vi;
    }

    /**
     * Ignores position and the post and clears every child of the row's rich post container.
     */
    private void removeChild(ViewHolder holder, int position, RichPostView richPost) {

        holder.parent_layout.removeAllViews();
    }

    /**
     * Flips the flag and redraws the list. Turning it on reveals delete buttons through
     * turnOnButton; turning it off works because each redraw rebuilds rich posts with new buttons
     * that start hidden.
     */
    public void showDeleteButtonChange() {

        if (showDeleteButton) {

            showDeleteButton = false;
            notifyDataSetChanged();
        } else {

            showDeleteButton = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the post at the given index in the post list, header included in the count. When
     * only the header is left, e.g. deleting index 1 from a two-item list, the Student is marked
     * as having no posts and the start prompt is shown on the holder of the row bound last.
     */
    public void refreshAfterPostDelete(int positionInArray) {
        contentsToLoad.remove(positionInArray);
        notifyDataSetChanged();

        if(contentsToLoad.size() == 1){
            userDetailList.get(0).setDoesUserNotAnyPosts(true);
            holder.startStoryImg.setVisibility(View.VISIBLE);
            holder.bannerLinearlayout.setVisibility(View.VISIBLE);
            holder.postDate.setVisibility(View.GONE);
            notifyDataSetChanged();
        }
    }

    /**
     * Each child of the container is cast to LinearLayout, which holds because the container is
     * cleared before loopThroughArrayAndAttach adds its single inner layout. The class check is
     * exact, so only direct DeletePostButton instances are revealed.
     */
    private void turnOnButton(ViewHolder holder, int position) {
        if (parent_layout_global != null) {
            ;
        }

//this checks for loaded widget delete buttons in the parent layout and shows them
        if (showDeleteButton) {

            // Needs parent_layout_global to be set whenever the flag is on; getView guarantees
            // this by calling loopThroughArrayAndAttach just before this method.
            for (int i = 0; i < parent_layout_global.getChildCount(); i++) {
                LinearLayout lp = (LinearLayout) parent_layout_global.getChildAt(i);

                for (int j = 0; j < lp.getChildCount(); j++) {

                    if ((lp.getChildAt(j).getClass() == DeletePostButton.class)) {
                        DeletePostButton iv = (DeletePostButton) lp.getChildAt(j);

                        if (iv.getVisibility() == View.GONE) {
                            iv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds one rich post. A vertical white container takes the row position as its id and holds
     * a hidden delete button at the right, then one view per paragraph, then a dots image. The
     * container becomes the one turnOnButton searches.
     */
    private void loopThroughArrayAndAttach(ViewHolder holder, RichPostView richPost, int position) {

        globalBitmapContainer = null;

        LinearLayout llInner = new LinearLayout(mContext);
        llInner.setOrientation(LinearLayout.VERTICAL);
        llInner.setId(position);
        llInner.setBackgroundColor(Color.parseColor("#ffffff"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llInner.setLayoutParams(lp);
        holder.parent_layout.addView(llInner);

        LinearLayout.LayoutParams rightGravityParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rightGravityParams.gravity = Gravity.RIGHT;

        // The button gets the post's Parse object id, the row position and this adapter, and
        // starts hidden until showDeleteButtonChange turns the flag on.
        final DeletePostButton deleteIv = new DeletePostButton(mContext, richPost.getParseObjectId(), position, this);
        deleteIv.setPadding(0, 0, 20, 8);
        deleteIv.setVisibility(View.GONE);

        deleteIv.setId(position);
        llInner.addView(deleteIv, rightGravityParams);

//1) Read htmlcode -> only grab the p tags <p></p> for each individual file
        org.jsoup.nodes.Document html = Jsoup.parse(richPost.getHtmlCode());
        org.jsoup.select.Elements paragraphs = html.getElementsByTag("p");
        List<String> htmlCodeToLoopThrough = new ArrayList<>();

//2) Add them to an array
        for (Element element : paragraphs) {
            String paragraphText = element.toString();
            htmlCodeToLoopThrough.add(paragraphText);
        }

//3) Loop through each individually
        for (int i = 0; i < htmlCodeToLoopThrough.size(); i++) {

//for the first check, see if there are images, if they are empty - generate a textview instead of an imageview
            if (APIStaticCalls.hasNoImagess(htmlCodeToLoopThrough.get(i))) {
//Create a new textview to put this into
                final LinkifiedTextViewRich myText = geneterTextView(htmlCodeToLoopThrough.get(i));
                myText.setPadding(20, 30, 20, 0);
                llInner.addView(myText);

            } else {

//Otherwise build an image view from the paragraph
                if (!APIStaticCalls.hasNoImagess(htmlCodeToLoopThrough.get(i)) && richPost.getHashMapList() != null) {
                    org.jsoup.nodes.Document doc = Jsoup.parse(htmlCodeToLoopThrough.get(i));
                    org.jsoup.select.Elements imgClass = doc.select("a[class]");
                    String classType = imgClass.attr("class");
                    // [^data] matches elements with any attribute whose name starts with "data",
                    // and attr("data") takes the value from the first element that has it.
                    org.jsoup.select.Elements data_coords = doc.select("[^data]");
                    String dataValues = data_coords.attr("data");

//Which can either be 'image_normal' or it can be other values
                    org.jsoup.select.Elements img = doc.getElementsByTag("img");

                    if (classType.contentEquals(HtmlClasses.Location_Data.getHtmlType())) {
                        String locationUrlStatic = data_coords.attr("data");
                    }

                    if (classType.contentEquals(HtmlClasses.Trip.getHtmlType())) {
                        String map_trip_url_static = data_coords.attr("data");
                    }

                    // Only the first img in the paragraph is used. Since the paragraph was parsed
                    // without a base URI, absUrl keeps only sources that are already absolute.
                    String imageSource = img.get(0).absUrl("src");

//4)Pass this image to picasso, this is where the imageview is also generated from
                    addPiccassoImageView(imageSource, llInner, classType, dataValues);
                }
            }
        }

//Dots image at the end of each post
        ImageView iv = new ImageView(mContext);
        iv.setImageResource(R.drawable.dots);
        iv.setPadding(0, 32, 0, 32);
        llInner.addView(iv);

        parent_layout_global = holder.parent_layout;
    }

    /**
     * The "image_normal" class, compared ignoring case, builds the view without data values; any
     * other class also passes the paragraph's data attribute. Picasso then scales the image to the
     * screen width, keeping its aspect ratio.
     */
    private void addPiccassoImageView(String imageSource, LinearLayout llInner, String classType, String dataValues) {

        LinkifiedImageViewRichNew iv;

//first check if it's just a normal image
        if (classType.equalsIgnoreCase("image_normal")) {
//this passes in: context String - classType, String - Image
            iv = new LinkifiedImageViewRichNew(mContext, classType, imageSource, null);

        } else {
//receives: Context, String - classType, String - source, String - dataValuesFromHtMLCode
            iv = new LinkifiedImageViewRichNew(mContext, classType, imageSource, dataValues, null);
        }

        Picasso.with(mContext).load(imageSource).resize(width, 0).into(iv);
        iv.setPadding(0, 32, 0, 32);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        iv.setLayoutParams(lp);

        llInner.addView(iv);
    }

    /**
     * Adds a view only when the j-th map has bytes for this source. Non-null coordinates select
     * the coordinates constructor; otherwise the source and its bytes are passed. The image is
     * then scaled into a square of the screen width.
     */
    private void addAnImageView(ArrayList<HashMap<String, byte[]>> hashMapOfValues, String imageSource, int j, LinearLayout llInner, String dataCoords, String classType) {
        if (hashMapOfValues.get(j).get(imageSource) != null) {
//Creates a imageview, put any non null values in
            LinkifiedImageViewRich iv;
            if (dataCoords != null) {

                iv = new LinkifiedImageViewRich(mContext, null, dataCoords);
            } else {
                iv = new LinkifiedImageViewRich(mContext, imageSource, null, hashMapOfValues.get(j).get(imageSource));
            }

            Picasso.with(mContext).load(imageSource).resize(screenWidth, screenWidth).centerInside().into(iv);
            iv.setPadding(0, 16, 0, 16);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            iv.setLayoutParams(lp);

            llInner.addView(iv);
        }
    }

    /**
     * Reads the class and data attribute of the first a element with a class attribute, and passes
     * the data value to the view as an id. The paragraph HTML is rendered with Html.fromHtml at
     * size 19 with green links, and LinkMovementMethod makes those links respond to taps.
     */
    private LinkifiedTextViewRich geneterTextView(String textContent) {

        org.jsoup.nodes.Document doc = Jsoup.parse(textContent);
        org.jsoup.select.Elements imgClass = doc.select("a[class]");
        String classType = imgClass.attr("class");

        LinkifiedTextViewRich ltv;

        if (classType.contentEquals(HtmlClasses.Favourites.getHtmlType())) {
            String idOfStudent = imgClass.attr("data");
            ltv = new LinkifiedTextViewRich(mContext, null, idOfStudent);

            ltv.setTextSize(19);
            ltv.setLinkTextColor(Color.parseColor("#009945"));
            ltv.setText(Html.fromHtml(textContent));
            ltv.setMovementMethod(LinkMovementMethod.getInstance());


        } else {

            String idOfStudent = imgClass.attr("data");
            ltv = new LinkifiedTextViewRich(mContext, null, idOfStudent);

            ltv.setTextSize(19);
            ltv.setLinkTextColor(Color.parseColor("#009945"));
            ltv.setText(Html.fromHtml(textContent));
            ltv.setMovementMethod(LinkMovementMethod.getInstance());

        }



        return ltv;
    }

    /**
     * Draws the source through a clamped shader into a new ARGB_8888 bitmap of the same size, as a
     * rounded rectangle with a 5 pixel radius inset 25 pixels on each side. For a 300 by 300
     * source the drawn area spans 25 to 275 on both axes, and the margin stays transparent. The
     * source is recycled because the output is always a new bitmap.
     */
    public static Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float RADIUS = 5f;
        float MARGIN = 25f;

        canvas.drawRoundRect(new RectF(MARGIN, MARGIN, source.getWidth() - MARGIN, source.getHeight() - MARGIN), RADIUS, RADIUS, paint);

        if (source != output) {
            source.recycle();
        }
        return output;
    }

    Bitmap globalBitmapContainer;
    ByteArrayOutputStream bs;

    Bitmap bmap;
    /**
     * Display width and height from the constructor; width is the resize target for post photos
     * and rich post images.
     */
    int width;
    int height;

    /**
     * Refreshed on every getView; screenWidth sizes the square trip, location and byte-backed
     * images.
     */
    int screenWidth = 0;
    int imageHeight = 0;

    /**
     * Maps each kind of link to the class attribute value found in rich post HTML. Matches in this
     * file use contentEquals, so they are case-sensitive.
     */
    public enum HtmlClasses {
        Location_Data("location_map"),
        Favourites("favourite"),
        Trip("trip_map");

        final String htmlType;

        HtmlClasses(String type) {
            htmlType = type;
        }

        public String getHtmlType() {
            return htmlType;
        }
    }


}
