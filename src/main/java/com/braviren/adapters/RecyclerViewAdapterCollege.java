/*
 * Binds a list of Student objects to RecyclerView rows built from the browse_list_row layout,
 * showing name, country, college name, a featured marker and a rounded profile photo.
 * onCreateViewHolder inflates a row, and the inner ViewHolder looks up its views and applies
 * typefaces using the adapter's context. onBindViewHolder then fills those views from the Student
 * at the given position. The adapter keeps the list reference it was given, so callers change that
 * list and then call updateBrowser to have the visible rows rebound. Photos are fetched by
 * Picasso, but students flagged as having no profile image get their stored bitmap instead.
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
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.braviren.controllers.TypeFaceController;
import com.braviren.objects.student.Student;
import com.braviren.utilities.RoundedRectangleTransform;

import java.util.List;

public class RecyclerViewAdapterCollege extends RecyclerView.Adapter<RecyclerViewAdapterCollege.ViewHolder>
{
    /**
     * Read by the inner ViewHolder for typefaces and by every Picasso call; each adapter instance
     * keeps its own.
     */
    Context mContext;
	/**
	 * Held by reference, not copied, so changes the caller makes to the list are seen on the next
	 * bind or count.
	 */
	private List<Student> arrayStudentList;
	private LayoutInflater inflater= null;
	public static ImageView viewHolderReference;
	private Target target;

	public RecyclerViewAdapterCollege( Context mContext,
			List<Student> studentList)
	{
		this.inflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.arrayStudentList = studentList;
	}

    public RecyclerViewAdapterCollege( Context mContext,
                                       List<Student> studentList,
                                       boolean emptyBoolean)
    {
        this.inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.arrayStudentList = studentList;
    }

	/**
	 * Call this after changing the list passed to the constructor; notifyDataSetChanged makes the
	 * RecyclerView rebind every visible row and read getItemCount again.
	 */
	public void updateBrowser()
	{
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{	
		//inflate your layout and pass it to view holder
		 View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_list_row, null);
	        return new ViewHolder(itemLayoutView);
	}

	/**
	 * Declared as an inner (non-static) class so it can read the enclosing adapter's mContext when
	 * setting typefaces. One holder is created per inflated row and reused across binds.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{
        TextView browseName;
        TextView countryTxt;
        TextView collegeName;
        ImageView profileImg;
        ImageView featuredImageView;
        int position;

		public ViewHolder(View profileLayout) 
		{
			super(profileLayout);
			browseName =(TextView) profileLayout.findViewById(R.id.browseName);
			countryTxt =(TextView) profileLayout.findViewById(R.id.countryTxt);
            // The college name is shown in the view whose id is ageText.
            collegeName = (TextView) profileLayout.findViewById(R.id.ageText);
            profileImg = (ImageView) profileLayout.findViewById(R.id.profileImg);
            featuredImageView = (ImageView)profileLayout.findViewById(R.id.featuredImageView);
			this.position=position;
            browseName.setTypeface(TypeFaceController.titleFace(mContext));
            collegeName.setTypeface(TypeFaceController.generalTextFace(mContext));
            countryTxt.setTypeface(TypeFaceController.generalTextFace(mContext));
		}
	}


	/**
	 * Rows are recycled, so each branch resets the visibility and text it relies on. When the
	 * first name is null, only the name and country are hidden, and the other views keep whatever
	 * an earlier bind set.
	 */
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) 
	{
			if(arrayStudentList.get(position).getFirstName()== null)
			{
        viewHolder.browseName.setVisibility(View.GONE);
        viewHolder.countryTxt.setVisibility(View.GONE);
			}
			else
			{
               // Any featured rating above zero, for example 1, shows the featured marker; zero or
               // a negative value hides it.
               if(arrayStudentList.get(position).getFeaturedRating()> 0)
                {
                    viewHolder.featuredImageView.setVisibility(View.VISIBLE);

                }
                else
                     viewHolder.featuredImageView.setVisibility(View.GONE);
        viewHolder.browseName.setVisibility(View.VISIBLE);
        viewHolder.countryTxt.setVisibility(View.VISIBLE);
        viewHolder.collegeName.setVisibility(View.VISIBLE);
		// First and last name are joined with one space; for example, "A" and "B" give "A B".
		viewHolder.browseName.setText(arrayStudentList.get(position).getFirstName()+" "+arrayStudentList.get(position).getLastName());
			// An empty or null country leaves the row's country blank.
			viewHolder.countryTxt.setText("");
			if(arrayStudentList.get(position).getCountryFrom()!= null && !arrayStudentList.get(position).getCountryFrom().isEmpty() )
			{
				viewHolder.countryTxt.setText(arrayStudentList.get(position).getCountryFrom());
			}
	    	// Clears the previous photo first, so a recycled view does not show another student's
	    	// image while the new load runs.
	    	viewHolder.profileImg.setImageBitmap(null);
	    	    
	    	if(arrayStudentList.get(position).getProfilePhotoUrl() != null)
	    	{
	    		// Picasso scales the photo to 600 by 600 before the rounded-corner transform and
	    		// shows no_image while loading and on failure. Loading into the view replaces any
	    		// earlier request Picasso had for it.
	    		Picasso.with(mContext).load(arrayStudentList.get(position).getProfilePhotoUrl()).error(R.drawable.no_image).placeholder(R.drawable.no_image).resize(600,600).transform(new RoundedRectangleTransform()).into(viewHolder.profileImg);
	    		if(viewHolder.profileImg.getDrawable() != null)
	    		{
	    		}
	    	}
	    	
	    	
	    	// Runs after the Picasso call, so a student without a profile image has any load still
	    	// pending for this view cancelled and gets the stored bitmap set directly on the view.
	    	if(!arrayStudentList.get(position).getHasProfileImage())
	    	{
	    		Picasso.with(mContext).cancelRequest(viewHolder.profileImg);
	    		viewHolder.profileImg.setVisibility(View.VISIBLE);
	    		viewHolder.profileImg.setImageBitmap(arrayStudentList.get(position).getBitmapProfile());
	    	}
	    	if(arrayStudentList.get(position).getByteArray() == null)
	    	{
	    	}
	    	
	    	
	    	if(arrayStudentList.get(position).getCountryFrom() != null)
	    	{
	    		
	    	}
	    	
	    	// A null college name blanks the text but leaves the view visible, since it was made
	    	// visible above.
	    	if(arrayStudentList.get(position).getCollegeName() != null)
	    	{
	    		viewHolder.collegeName.setVisibility(View.VISIBLE);
		    	viewHolder.collegeName.setText(arrayStudentList.get(position).getCollegeName());
		    	
	    	}
	    	
	    	else
	    	{
		    	viewHolder.collegeName.setText("");
	    	}
		}
		
	}
	
	// starts a load of the profile photo; always returns null
	public Bitmap getBitmapOfObject(int position)
	{
		// List.get throws for a position outside the list; the loaded bitmap is handed to the
		// Target callbacks below.
		RequestCreator requestCreator = Picasso.with(mContext).load(arrayStudentList.get(position).getProfilePhotoUrl());
		requestCreator.into(new Target()
		{
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) 
			{
			}
			
			@Override
			public void onBitmapLoaded(Bitmap bitmapPic, Picasso.LoadedFrom from) 
			{
			}
			
			@Override
			public void onBitmapFailed(Drawable errorDrawable) 
			{
			}
		});
		return null;
	}
	
	public void retrieveViewHolderReference(int position)
	{
	}
	
	@Override
	public int getItemCount() 
	{
		// Throws if the list is null.
		return arrayStudentList.size();
	}

	/**
	 * Returns the Student at that position typed as Object, so callers must cast it; an
	 * out-of-range position throws from List.get.
	 */
	public Object getObjectAt(int position) 
	{
		return arrayStudentList.get(position);
	}
	
	
}
