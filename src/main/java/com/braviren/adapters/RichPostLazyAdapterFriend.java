/*
 * Feeds a list of a friend's story page: row 0 shows the profile header built from the first
 * Student, and each later row renders the Post at that position. getView reuses inflated rows
 * through ViewHolder and shows or hides the header, legacy-post and rich-post views for each
 * position. Legacy posts show an optional photo, question and answer or text, and a trip or
 * location map image with long-press actions. Rich posts are rebuilt on every call by clearing
 * parent_layout_friend and turning each <p> of the post's HTML into a text view or a
 * Picasso-loaded image view. The screen width read in the constructor is the target width of every
 * post and rich-post image load.
 */
package com.braviren.adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.squareup.picasso.Picasso;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.LinkifiedImageViewRich;
import com.braviren.main.viewing_story.LinkifiedImageViewRichNew;
import com.braviren.main.viewing_story.LinkifiedTextViewRich;
import com.braviren.main.viewing_story.RichPostView;
import com.braviren.main.viewing_story.ViewStoryFriend;
import com.braviren.main.write_story.WriteStory;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.braviren.utilities.APIStaticCalls;
import com.braviren.utilities.ImageZoomFriends;
import com.braviren.utilities.RoundedRectangleTransform;
import com.braviren.utilities.maps.MapPopUpDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Keeps two lists side by side: arrayPostList sets the row count and supplies the posts, while
 * userDetailList is read only at index 0, for the header row.
 */
public class RichPostLazyAdapterFriend extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context mContext;

    private List<Student> userDetailList;
    private List<Post> arrayPostList;
    /**
     * Screen width in pixels, captured once at construction and passed to Picasso as the target
     * width; a later rotation is not reflected because it is never read again.
     */
    int width;
    int height;

    public RichPostLazyAdapterFriend(Context mContext, List<Post> arrayPostList, List<Student> userDetails) {

        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;

        this.userDetailList = userDetails;


        this.arrayPostList = arrayPostList;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        // Display.getSize fills the Point with the usable display size in pixels, x being the
        // width and y the height.
        display.getSize(size);
        width = size.x;
        height = size.y;
    }

    @Override
    public int getCount() {
        return arrayPostList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayPostList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart and callers must go by position.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the header row (user details) is enabled
        return position > 0 ? false : true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null; // view lookup cache stored in tag

        // inflate the layout
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the XML layout params to the row
            // without adding it to the list, which the ListView does itself.
            convertView = inflater.inflate(R.layout.lazy_adapter_rich_friend, parent, false);

            holder = new ViewHolder();

            holder.parent_layout_friend = (RelativeLayout) convertView.findViewById(R.id.parent_layout_friend);
            holder.mainLinearLayoutFriend = (LinearLayout) convertView.findViewById(R.id.mainLinearlayoutFriend);
            holder.postLinearLayoutFriend = (LinearLayout) convertView.findViewById(R.id.postLinearLayoutFriend);
            holder.userDetailsFriend = (TextView) convertView.findViewById(R.id.userDetailsFriend);
            holder.otherUserDetailsFriend = (TextView) convertView.findViewById(R.id.otherUserDetailsFriend);
            holder.friendsAndFollowersFriend = (TextView) convertView.findViewById(R.id.friendsAndFollowersFriend);
            holder.profileImageFriend = (ImageView) convertView.findViewById(R.id.profileImageFriend);
            holder.photoImageTakenFriend = (ImageView) convertView.findViewById(R.id.photoImageTakenFriend);
            holder.locationOrTripImageFriend = (ImageView) convertView.findViewById(R.id.locationOrTripImageFriend);
            holder.legacyTextQuestionFriend = (TextView) convertView.findViewById(R.id.legacyTextQuestionFriend);
            holder.legacyTextFriend = (TextView) convertView.findViewById(R.id.legacyTextFriend);
            holder.dotsForLegacy = (ImageView) convertView.findViewById(R.id.dotsForLegacy);
            holder.startStoryImgFriend = (ImageView) convertView.findViewById(R.id.startStoryImgFriend);
            // Set only when the row is first inflated, so a recycled row keeps the position it was
            // created for, not the one it now shows.
            holder.position = position;
            holder.progressBarFriend = (ProgressBar) convertView.findViewById(R.id.progressBarFriend);

            holder.featuredTextFriend = (TextView) convertView.findViewById(R.id.featuredTextFriend);

            holder.bannerLinearlayout = (LinearLayout) convertView.findViewById(R.id.bannerLinearlayout);

            // Typefaces are applied only at inflation; they stay on the views when the row is
            // recycled, so the reuse branch need not set them again.
            holder.userDetailsFriend.setTypeface(TypeFaceController.titleFace(mContext));


            holder.legacyTextFriend.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.legacyTextQuestionFriend.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.friendsAndFollowersFriend.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.featuredTextFriend.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.legacyTextFriend.setVisibility(View.GONE);

            holder.featured_row_friend = (TableRow) convertView.findViewById(R.id.featured_row_friend);


            // Storing the holder as the tag lets a recycled convertView skip all the findViewById
            // lookups above.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An empty listener still makes the banner clickable, so taps on it are consumed by the
        // banner instead of passing to the row beneath.
        holder.bannerLinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        if (position == 0) {
            isEnabled(position);

            holder.mainLinearLayoutFriend.setVisibility(View.VISIBLE);
            holder.userDetailsFriend.setVisibility(View.VISIBLE);
            holder.profileImageFriend.setVisibility(View.VISIBLE);
            holder.friendsAndFollowersFriend.setVisibility(View.VISIBLE);

            // Post views are hidden because a recycled row may last have shown a post.
            holder.parent_layout_friend.setVisibility(View.GONE);
            holder.legacyTextQuestionFriend.setVisibility(View.GONE);
            holder.legacyTextFriend.setVisibility(View.GONE);
            holder.photoImageTakenFriend.setVisibility(View.GONE);
            holder.locationOrTripImageFriend.setVisibility(View.GONE);

            holder.dotsForLegacy.setVisibility(View.GONE);

            // When a value is null the text is not set, so a recycled header keeps whatever text
            // it held before.
            if (userDetailList.get(position).getReadersAndFollowers() != null) {
                String followersAndReadersText = userDetailList.get(position).getReadersAndFollowers();
                holder.friendsAndFollowersFriend.setText(followersAndReadersText);
            }

            if (userDetailList.get(position).getFirstName() != null) {
                holder.userDetailsFriend.setText(userDetailList.get(position).getFirstName() + " " + userDetailList.get(position).getLastName());
            }
            Log.e("featuredRating", "" + userDetailList.get(position).getFeaturedRating());
            // A featured rating above zero shows the featured row; zero or a negative rating hides
            // it.
            if (userDetailList.get(position).getFeaturedRating() > 0) {
                holder.featured_row_friend.setVisibility(View.VISIBLE);
            } else {
                holder.featured_row_friend.setVisibility(View.GONE);
            }

            // Both loads decode at 300x300 and pass through RoundedRectangleTransform, so a real
            // photo and the no_image fallback get the same size and rounded shape; a failed URL
            // load shows no_image as well.
            if (userDetailList.get(position).getProfilePhotoUrl() != null && !userDetailList.get(position).getProfilePhotoUrl().equalsIgnoreCase("")) {
                Picasso.with(mContext).load(userDetailList.get(position).getProfilePhotoUrl()).error(R.drawable.no_image).placeholder(R.drawable.no_image).resize(300, 300).transform(new RoundedRectangleTransform()).into(holder.profileImageFriend);

            } else {
                Picasso.with(mContext).load(R.drawable.no_image).error(R.drawable.no_image).placeholder(R.drawable.no_image).resize(300, 300).transform(new RoundedRectangleTransform()).into(holder.profileImageFriend);
            }

            // Tapping the header delegates to the static ViewStoryFriend.infoLayoutClickedFriend.
            holder.mainLinearLayoutFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewStoryFriend.infoLayoutClickedFriend();

                }
            });

            // Only when getDoesUserNotAnyPosts is true are the start-story image and banner made
            // visible; the image starts WriteStory from the adapter's context.
            if (userDetailList.get(position).getDoesUserNotAnyPosts()) {

                holder.startStoryImgFriend.setVisibility(View.VISIBLE);
                holder.startStoryImgFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, WriteStory.class);
                        mContext.startActivity(i);

                    }
                });
                holder.bannerLinearlayout.setVisibility(View.VISIBLE);

            }

        } else {


            // Header views are hidden because a recycled row may last have been the header.
            holder.mainLinearLayoutFriend.setVisibility(View.GONE);
            holder.userDetailsFriend.setVisibility(View.GONE);
            holder.profileImageFriend.setVisibility(View.GONE);
            holder.friendsAndFollowersFriend.setVisibility(View.GONE);
            holder.photoImageTakenFriend.setVisibility(View.GONE);
            holder.locationOrTripImageFriend.setVisibility(View.GONE);


            if (arrayPostList.size() > 1) {

                isEnabled(position);
                // Drops any rich-post children a recycled row still holds before the legacy
                // content is shown.
                removeChild(holder, position, arrayPostList.get(position).getRichPostView());
                if (arrayPostList != null) {

                    holder.postLinearLayoutFriend.setVisibility(View.VISIBLE);


                    if (arrayPostList.get(position).getPostImageUrl() != null) {
                        holder.photoImageTakenFriend.setVisibility(View.VISIBLE);
                        // Height 0 lets Picasso keep the aspect ratio: on a 1080-pixel-wide
                        // screen, a 2000x1000 image is scaled to 1080x540.
                        Picasso.with(mContext).load(arrayPostList.get(position).getPostImageUrl()).resize(width, 0).into(holder.photoImageTakenFriend);

                        // Returning true consumes the long press, so no click follows it; the zoom
                        // screen receives the URL under the key "imageUrl".
                        holder.photoImageTakenFriend.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                Intent i = new Intent(mContext, ImageZoomFriends.class);
                                i.putExtra("imageUrl", arrayPostList.get(position).getPostImageUrl());
                                mContext.startActivity(i);

                                return true;
                            }
                        });
                    }

                    if (arrayPostList.get(position).getQuestion() != null) {
                        holder.legacyTextQuestionFriend.setVisibility(View.VISIBLE);
                        holder.legacyTextQuestionFriend.setText(arrayPostList.get(position).getQuestion());
                    } else {
                        holder.legacyTextQuestionFriend.setVisibility(View.GONE);
                    }

                    // A null answer hides the text; an empty answer shows "No answer" and any
                    // other answer is shown as is.
                    if (arrayPostList.get(position).getAnswer() != null) {
                        holder.legacyTextFriend.setVisibility(View.VISIBLE);
                        if (arrayPostList.get(position).getAnswer().contentEquals("")) {
                            holder.legacyTextFriend.setText("No answer");
                        } else {
                            holder.legacyTextFriend.setText(arrayPostList.get(position).getAnswer());
                        }
                    } else {
                        holder.legacyTextFriend.setVisibility(View.GONE);
                    }

                    //Show normal posts
                    if (arrayPostList.get(position).getTextContext() != null) {
                        // Runs after the answer check and writes to the same TextView, so a
                        // non-null text context replaces any answer or "No answer" text.
                        holder.legacyTextFriend.setVisibility(View.VISIBLE);
                        holder.legacyTextFriend.setText(arrayPostList.get(position).getTextContext());

                    }

                    if (arrayPostList.get(position).getCreatedAt() != null) {
                    }

                    // Coordinates of the first and second trip points as strings; each stays null
                    // unless its JSON lookup below succeeds.
                    String longitudeValue = null;
                    String latitudeValue = null;
                    String longitudeValueSecond = null;
                    String latitudeValueSecond = null;
                    // A trip post's map opens on a long press only with two trip points, each with
                    // longitude and latitude as strings. On a JSONException the value stays null
                    // (latitude is read last), and the long press is not set.
                    if (arrayPostList.get(position).getTripUrl() != null) {

                        holder.locationOrTripImageFriend.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(arrayPostList.get(position).getTripUrl()).resize(width, 0).into(holder.locationOrTripImageFriend);

                        try {
                            JSONObject json_obj = arrayPostList.get(position).getTripPoints().getJSONObject(0);
                            longitudeValue = json_obj.getString("longitude");
                            latitudeValue = json_obj.getString("latitude");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // A separate try keeps the first point's values intact when only the
                        // second point is missing or incomplete.
                        try {
                            JSONObject json_objsecond = arrayPostList.get(position).getTripPoints().getJSONObject(1);
                            longitudeValueSecond = json_objsecond.getString("longitude");
                            latitudeValueSecond = json_objsecond.getString("latitude");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Testing the latitudes is enough, because each longitude is read before
                        // its latitude in the same try, so a non-null latitude implies a non-null
                        // longitude; Double.parseDouble throws NumberFormatException on a
                        // non-numeric string.
                        if (latitudeValue != null && latitudeValueSecond != null) {
                            final double showMapLat1 = Double.parseDouble(latitudeValue);
                            final double showMapLong1 = Double.parseDouble(longitudeValue);
                            final double showMapLat2 = Double.parseDouble(latitudeValueSecond);
                            final double showMapLong2 = Double.parseDouble(longitudeValueSecond);

                            // The coordinates are final locals so the anonymous listener can
                            // capture them; setRetainInstance keeps the dialog fragment across
                            // configuration changes, and returning false leaves the long press
                            // unconsumed.
                            holder.locationOrTripImageFriend.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // mContext must be an Activity here, or the cast throws
                                    // ClassCastException when the user long-presses.
                                    FragmentManager fm = ((Activity) mContext).getFragmentManager();
                                    MapPopUpDialog multipleCo = MapPopUpDialog.newInstance(showMapLat1, showMapLong1, showMapLat2, showMapLong2,
                                            true, 14);
                                    multipleCo.setRetainInstance(true);
                                    multipleCo.show(fm, "fragment_dialog");
                                    return false;
                                }
                            });
                        }
                    }

                    // Runs after the trip block and targets the same ImageView, so when a post has
                    // both URLs the location image and its long-press listener replace the trip's.
                    if (arrayPostList.get(position).getLocationUrl() != null) {
                        holder.locationOrTripImageFriend.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(arrayPostList.get(position).getLocationUrl()).resize(width, 0).into(holder.locationOrTripImageFriend);

                        holder.locationOrTripImageFriend.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                // As with the trip map, the cast needs mContext to be an Activity.
                                FragmentManager fm = ((Activity) mContext).getFragmentManager();

                                // The location is read from the post at long-press time, using the
                                // position captured when the row was bound.
                                MapPopUpDialog newFragment = MapPopUpDialog.newInstance(arrayPostList.get(position).getLocation().getLatitude(),
                                        arrayPostList.get(position).getLocation().getLongitude(),
                                        "FromClick");
                                newFragment.setRetainInstance(true);

                                newFragment.show(fm, "fragment_dialog");

                                return false;
                            }
                        });
                    }

                }


                // A rich post hides every header and legacy view and draws only inside
                // parent_layout_friend.
                if (arrayPostList.get(position).getRichPostView() != null) {
                    holder.dotsForLegacy.setVisibility(View.GONE);
                    holder.parent_layout_friend.setVisibility(View.VISIBLE);
                    holder.startStoryImgFriend.setVisibility(View.GONE);
                    holder.bannerLinearlayout.setVisibility(View.GONE);

                    holder.mainLinearLayoutFriend.setVisibility(View.GONE);
                    holder.userDetailsFriend.setVisibility(View.GONE);
                    holder.otherUserDetailsFriend.setVisibility(View.GONE);
                    holder.profileImageFriend.setVisibility(View.GONE);
                    holder.friendsAndFollowersFriend.setVisibility(View.GONE);

                    holder.mainLinearLayoutFriend.setVisibility(View.GONE);
                    holder.postLinearLayoutFriend.setVisibility(View.GONE);

                    // Cleared again right before rebuilding, so each getView call leaves exactly
                    // one inner layout for this post.
                    removeChild(holder, position, arrayPostList.get(position).getRichPostView());

                    loopThroughArrayAndAttach(holder, arrayPostList.get(position).getRichPostView(), position);
                }

            }
        }
        return convertView;
    }

    /**
     * Gets its result by clearing parent_layout_friend alone; the position and richPost arguments
     * do not affect what it does.
     */
    private void removeChild(ViewHolder holder, int position, RichPostView richPost) {

        holder.parent_layout_friend.removeAllViews();
    }

    /**
     * Builds the rich post body: one white vertical LinearLayout added to parent_layout_friend,
     * filled in document order with one view per <p> of the post's HTML and closed by a dots
     * image. Paragraphs for which hasNoImagess returns true become text views; the rest become
     * image views only when getHashMapList is non-null, and are skipped otherwise.
     */
    private void loopThroughArrayAndAttach(ViewHolder holder, RichPostView richPost, int position) {

        LinearLayout llInner = new LinearLayout(mContext);
        llInner.setOrientation(LinearLayout.VERTICAL);
        // The row position doubles as the inner layout's view id, so row 3 gives id 3.
        llInner.setId(position);
        llInner.setBackgroundColor(Color.parseColor("#ffffff"));// Set the background colour


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llInner.setLayoutParams(lp);
        holder.parent_layout_friend.addView(llInner);


        Document html = Jsoup.parse(richPost.getHtmlCode());

        Elements paragraphs = html.getElementsByTag("p");

        List<String> htmlCodeToLoopThrough = new ArrayList<String>();
        for (Element element : paragraphs) {
            // toString yields the paragraph's outer HTML, <p> tag included, so each entry is a
            // self-contained fragment that is parsed again below.
            String paragraphText = element.toString();

            htmlCodeToLoopThrough.add(paragraphText);
        }
        for (int i = 0; i < htmlCodeToLoopThrough.size(); i++) {
            if (APIStaticCalls.hasNoImagess(htmlCodeToLoopThrough.get(i))) {

                TextView myText = geneterTextView(htmlCodeToLoopThrough.get(i));
                // Padding in pixels: 20 left, 30 top, 20 right and none at the bottom.
                myText.setPadding(20, 30, 20, 0);
                llInner.addView(myText);


            } else if (APIStaticCalls.hasNoImagess(htmlCodeToLoopThrough.get(i)) == false) {
                // When the post has no hash map list the image paragraph adds no view at all.
                if (richPost.getHashMapList() != null) {


                    ArrayList<HashMap<String, byte[]>> hashMapOfValues = richPost.getHashMapListTest();

                    Document doc = Jsoup.parse(htmlCodeToLoopThrough.get(i));
                    // Elements.attr returns the value from the first matching element that has the
                    // attribute, or an empty string when none does, so classType is "" for a
                    // paragraph with no classed link.
                    Elements imgClass = doc.select("a[class]");
                    String classType = imgClass.attr("class");
                    // [^data] matches elements having any attribute whose name starts with "data",
                    // while attr("data") then takes the attribute named exactly "data" from the
                    // first of them that has it.
                    Elements data_coords = doc.select("[^data]");
                    String dataValues = data_coords.attr("data");

                    Elements img = doc.getElementsByTag("img");
                    if (classType.contentEquals(RichPostLazyAdapter.HtmlClasses.Location_Data.htmlType)) {

                    }
                    if (classType.contentEquals(RichPostLazyAdapter.HtmlClasses.Trip.htmlType)) {

                    }

                    // The paragraph must hold at least one img element, as get(0) throws
                    // IndexOutOfBoundsException on an empty list; absUrl resolves the src against
                    // the document's base URI and returns "" when it cannot make an absolute URL.
                    String imageAddress = img.get(0).absUrl("src");

                    addPiccassoImageView(imageAddress, llInner, classType, dataValues);


                }
            }
        }
        // Every rich post ends with the dots image, padded 32 pixels above and below.
        ImageView iv = new ImageView(mContext);
        iv.setImageResource(R.drawable.dots);
        iv.setPadding(0, 32, 0, 32);

        llInner.addView(iv);
    }

    /**
     * Adds one image view for a rich-post paragraph: "image_normal" (in any letter case) builds a
     * LinkifiedImageViewRichNew without data values, any other class passes dataValues as well,
     * and Picasso fills it at screen width.
     */
    private void addPiccassoImageView(String imageSource, LinearLayout llInner, String classType, String dataValues) {
        LinkifiedImageViewRichNew iv;
        if (classType.equalsIgnoreCase("image_normal")) {
            iv = new LinkifiedImageViewRichNew(mContext, classType, imageSource, null);
        } else {
            iv = new LinkifiedImageViewRichNew(mContext, classType, imageSource, dataValues, null);
        }

        // Picasso loads asynchronously, so the view is added to the layout first and receives the
        // bitmap once it is decoded.
        Picasso.with(mContext).load(imageSource).resize(width, 0).into(iv);


        iv.setPadding(0, 32, 0, 32);

        // Wrap-content width with centre gravity centres the image horizontally inside the
        // vertical inner layout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        lp.gravity = Gravity.CENTER;
        iv.setLayoutParams(lp);
        llInner.addView(iv);
    }

    /**
     * Decodes an image from bytes instead of a URL: it looks up imageSource in the j-th map and,
     * when bytes are found, builds a LinkifiedImageViewRich tagged with dataCoords if given or the
     * source otherwise.
     */
    private void addAnImageViewTest(ArrayList<HashMap<String, byte[]>> hashMapOfValues, String imageSource, int j, LinearLayout llInner, String dataCoords, String classType) {
        LinkifiedImageViewRich iv;
        // j must be a valid index of hashMapOfValues, or get throws IndexOutOfBoundsException; a
        // missing entry for imageSource adds nothing.
        if (hashMapOfValues.get(j).get(imageSource) != null) {
            if (dataCoords != null) {
                iv = new LinkifiedImageViewRich(mContext, null, dataCoords);
            } else {
                iv = new LinkifiedImageViewRich(mContext, null, imageSource);
            }

            byte[] byteArray = hashMapOfValues.get(j).get(imageSource);
            Bitmap tempBitmap;
            // Location_Data and Trip classes are decoded with BitmapCompressMapOnly, every other
            // class with BitmapCompress.
            if (classType.contentEquals(RichPostLazyAdapter.HtmlClasses.Location_Data.htmlType) || classType.contentEquals(RichPostLazyAdapter.HtmlClasses.Trip.htmlType)) {
                tempBitmap = ImageController.BitmapCompressMapOnly(byteArray);

            } else {
                tempBitmap = ImageController.BitmapCompress(byteArray);
            }
            // Both decode paths then pass through ResizeRichImages before the bitmap is set.
            tempBitmap = ImageController.ResizeRichImages(tempBitmap, mContext);
            iv.setImageBitmap(tempBitmap);
            iv.setPadding(0, 16, 0, 16);


            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            lp.gravity = Gravity.CENTER;
            iv.setLayoutParams(lp);
            llInner.addView(iv);
        }
    }//addAnImage

    /**
     * Builds the text view for one paragraph, keyed by the "data" attribute of its first classed
     * link; that id is "" when the paragraph has no such link. Both branches build the view the
     * same way, whether or not the class is Favourites.
     */
    private LinkifiedTextViewRich geneterTextView(String textContent) {


        Document doc = Jsoup.parse(textContent);
        Elements imgClass = doc.select("a[class]");
        String classType = imgClass.attr("class");
        LinkifiedTextViewRich ltv;
        if (classType.contentEquals(RichPostLazyAdapter.HtmlClasses.Favourites.htmlType)) {
            String idOfStudent = imgClass.attr("data");
            ltv = new LinkifiedTextViewRich(mContext, null, idOfStudent);
            // setTextSize with a single float uses scaled pixels, so the text is 19sp; links are
            // drawn in green.
            ltv.setTextSize(19);
            ltv.setLinkTextColor(Color.parseColor("#009945"));
            ltv.setText(Html.fromHtml(textContent));

            // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps;
            // without it they are drawn but not clickable.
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

    public Context getContext() {
        return mContext;
    }

    /**
     * Caches one row's child views so a recycled row reaches them through its tag instead of
     * searching the layout again.
     */
    static class ViewHolder {
        RelativeLayout parent_layout_friend;
        LinearLayout mainLinearLayoutFriend;
        TextView userDetailsFriend;
        LinearLayout postLinearLayoutFriend;
        TextView otherYserDetailsFriend;
        ImageView profileImageFriend;
        ImageView photoImageTakenFriend;
        ImageView locationOrTripImageFriend;
        TextView legacyTextFriend;
        TextView legacyTextQuestionFriend;
        ImageView dotsForLegacy;

        TextView otherUserDetailsFriend;
        TextView friendsAndFollowersFriend;
        ImageView startStoryImgFriend;
        int position;
        ProgressBar progressBarFriend;

        TableRow featured_row_friend;

        TextView featuredTextFriend;

        LinearLayout bannerLinearlayout;


    }


}
