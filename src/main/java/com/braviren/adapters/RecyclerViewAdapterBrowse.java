/*
 * Fills RecyclerView rows from browse_list_row with each Student's name, country, college,
 * featured marker and profile photo. onCreateViewHolder inflates a row; the inner ViewHolder looks
 * up its child views and applies typefaces once, and onBindViewHolder writes the student at each
 * position into them. A photo with a URL is fetched asynchronously by Picasso at 600 by 600
 * through RoundedRectangleTransform, while students without a profile image show their stored
 * bitmap. The list is kept by reference; call updateBrowser after it changes. getObjectAt returns
 * the Student typed, unlike RecyclerViewAdapter.
 */
package com.braviren.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.braviren.controllers.TypeFaceController;
import com.braviren.objects.student.Student;
import com.braviren.utilities.RoundedRectangleTransform;

import java.util.List;

public class RecyclerViewAdapterBrowse extends RecyclerView.Adapter<RecyclerViewAdapterBrowse.ViewHolder> {

    Context mContext;
    private LayoutInflater inflater = null;
    private List<Student> arrayStudentList;
    public static ImageView viewHolderReference;
    private Target target;

    /**
     * Non-static inner class, which lets the constructor use the adapter's mContext for typefaces.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView browseName, countryTxt, collegeName;
        ImageView profileImg;
        int position;
        ImageView featuredImageView;

        public ViewHolder(View profileLayout) {
            super(profileLayout);
            // Find all views ids

            browseName = (TextView) profileLayout
                    .findViewById(R.id.browseName);
            countryTxt = (TextView) profileLayout
                    .findViewById(R.id.countryTxt);
            collegeName = (TextView) profileLayout
                    .findViewById(R.id.ageText);
            profileImg = (ImageView) profileLayout
                    .findViewById(R.id.profileImg);
            featuredImageView = (ImageView) profileLayout.findViewById(R.id.featuredImageView);
            this.position = position;
            browseName.setTypeface(TypeFaceController.titleFace(mContext));
            collegeName.setTypeface(TypeFaceController.generalTextFace(mContext));
            countryTxt.setTypeface(TypeFaceController.generalTextFace(mContext));

        }

    }

    public RecyclerViewAdapterBrowse(Context context,
                         List<Student> studentList) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        arrayStudentList = studentList;
    }

    /**
     * Sets the same fields as the two-argument constructor; the boolean argument is not read.
     */
    public RecyclerViewAdapterBrowse(Context context,
                         List<Student> studentList, boolean emptyBoolean) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        arrayStudentList = studentList;
    }

    public void updateBrowser() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.browse_list_row, null);

        // create ViewHolder

        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // A student lacking a first name hides only name and country; the image, marker and
        // college keep the recycled holder's previous content.
        if (arrayStudentList.get(position).getFirstName() == null) {
            viewHolder.browseName.setVisibility(View.GONE);
            viewHolder.countryTxt.setVisibility(View.GONE);
        } else {
            // Shown only for a rating above zero, e.g. 3 shows it and 0 hides it; setting it both
            // ways resets recycled holders.
            if(arrayStudentList.get(position).getFeaturedRating()>0){
                viewHolder.featuredImageView.setVisibility(View.VISIBLE);
            }else{
                viewHolder.featuredImageView.setVisibility(View.GONE);
            }
            viewHolder.browseName.setVisibility(View.VISIBLE);
            viewHolder.countryTxt.setVisibility(View.VISIBLE);
            viewHolder.collegeName.setVisibility(View.VISIBLE);
            viewHolder.browseName.setText(arrayStudentList.get(position)
                    .getFirstName() + " " + arrayStudentList.get(position).getLastName());


            // Reset before the check, so a null or empty country blanks the field instead of
            // keeping an earlier student's country.
            viewHolder.countryTxt.setText("");
            if (arrayStudentList.get(position).getCountryFrom() != null) {
                if (!arrayStudentList.get(position).getCountryFrom().isEmpty()) {
                    viewHolder.countryTxt.setText(arrayStudentList.get(position).getCountryFrom());
                }
            }
            // The image is cleared first; Picasso then shows no_image while loading and leaves
            // no_image if the load fails.
            viewHolder.profileImg.setImageBitmap(null);
            if(arrayStudentList.get(position).getProfilePhotoUrl() != null){


                // A new load into the same ImageView supersedes any request still pending for it,
                // so a recycled holder does not receive an earlier student's photo late.
                Picasso.with(mContext)
                        .load(arrayStudentList.get(position).getProfilePhotoUrl())
                        .error(R.drawable.no_image)
                        .placeholder(R.drawable.no_image)
                        .resize(600, 600)
                        .transform(new RoundedRectangleTransform())
                        .into(viewHolder.profileImg);
                if(viewHolder.profileImg.getDrawable()!=null){

                }
            }
            // Runs after the Picasso call, cancels any load still pending for this view and shows
            // the student's stored bitmap, which may itself be null.
            if (!arrayStudentList.get(position).getHasProfileImage()) {
                Picasso.with(mContext).cancelRequest(viewHolder.profileImg);
                viewHolder.profileImg.setVisibility(View.VISIBLE);
                viewHolder.profileImg.setImageBitmap(arrayStudentList.get(position).getBitmapProfile());
            }

            if (arrayStudentList.get(position).getByteArray() == null) {
            }

            if (arrayStudentList.get(position).getCountryFrom() != null) {


            }

            // Set or blanked on every bind, so a recycled holder never shows a stale college name.
            if (arrayStudentList.get(position).getCollegeName() != null) {
                viewHolder.collegeName.setVisibility(View.VISIBLE);
                viewHolder.collegeName.setText(arrayStudentList.get(position)
                        .getCollegeName());
            } else {
                viewHolder.collegeName.setText("");
            }

        }
    }

    /**
     * Launches a Picasso load of the photo URL into a Target with empty callbacks and immediately
     * returns null, whatever the load does.
     */
    public Bitmap getBitmapOfObject(int position){

        Picasso.with(mContext).load(arrayStudentList.get(position).getProfilePhotoUrl()).into(new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmapPic, Picasso.LoadedFrom from) {

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
        });
        return null;
    }

    public void retrieveViewHolderReference(int position){

    }

    /**
     * Returns the item at the index in the list; throws on an out-of-range index.
     */
    public Student getObjectAt(int position){

        return arrayStudentList.get(position);
    }

    @Override
    public int getItemCount() {
        // The number of positions the RecyclerView asks onBindViewHolder to fill.
        return arrayStudentList.size();
    }
}
