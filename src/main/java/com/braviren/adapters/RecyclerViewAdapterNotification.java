/*
 * Shows a list of NotifictionDetails as RecyclerView rows with a message, a coloured status label
 * and icon, a rounded photograph and a short update date. onCreateViewHolder inflates
 * notification_list_row, and the static ViewHolder finds its views and applies typefaces using the
 * class-wide static mContext, so an adapter has to be constructed before any holder is created.
 * onBindViewHolder reads the item at the position and maps its status string, compared without
 * regard to case, onto a label and icon. A sent notification is shown as Received when the current
 * Parse user is its receiver. Photos go through Picasso, with no_image used when there is none.
 */
package com.braviren.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.braviren.controllers.TypeFaceController;
import com.braviren.objects.notifications.NotifictionDetails;
import com.braviren.utilities.RoundedRectangleTransformNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecyclerViewAdapterNotification extends RecyclerView.Adapter<RecyclerViewAdapterNotification.ViewHolder>
{

	private List<NotifictionDetails> arrayNotificationList;
	private LayoutInflater inflater= null;
	/**
	 * Static, so every instance shares it and each constructor call replaces it; the static
	 * ViewHolder depends on it being set.
	 */
	static Context mContext;
	public static ImageView viewHolderReference;
	private Target target;

	public RecyclerViewAdapterNotification(Context mContext,
										   List<NotifictionDetails> notificationList)
	{
		this.inflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.arrayNotificationList = notificationList;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		//inflate your layout and pass it to view holder
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_row, null);
		return new ViewHolder(itemLayoutView);
	}

	/**
	 * Static, so it cannot see adapter instance fields; its typefaces come from the static
	 * mContext.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView notification_message;
		TextView notification_status;
		TextView notification_date;
		ImageView profileImg;
		ImageView statusimageView;
		int position;


		public ViewHolder(View profileLayout)
		{
			super(profileLayout);
			notification_message = (TextView) profileLayout.findViewById(R.id.notification_message);
			notification_status = (TextView) profileLayout.findViewById(R.id.notification_status);
			notification_date = (TextView) profileLayout.findViewById(R.id.notification_date);
			profileImg = (ImageView)profileLayout.findViewById(R.id.profileImg);
			statusimageView = (ImageView)profileLayout.findViewById(R.id.statusimageView);
			notification_message.setTypeface(TypeFaceController.titleFace(mContext));
			notification_status.setTypeface(TypeFaceController.generalTextFace(mContext));
			notification_date.setTypeface(TypeFaceController.generalTextFace(mContext));

		}
	}


	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{

		// A null message hides only the message and status text; the date and status icon keep
		// what a previous bind set.
		if(arrayNotificationList.get(position).getNotificationMessage()== null)
		{
			viewHolder.notification_message.setVisibility(View.GONE);
			viewHolder.notification_status.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.notification_message.setVisibility(View.VISIBLE);
			viewHolder.notification_status.setVisibility(View.VISIBLE);
			viewHolder.notification_date.setVisibility(View.VISIBLE);

			viewHolder.notification_message.setText(arrayNotificationList.get(position).getNotificationMessage());

			// A null, empty or unknown status hides the status text and icon, like "None".
			if(arrayNotificationList.get(position).getNotificationStatus()!= null && !arrayNotificationList.get(position).getNotificationStatus().isEmpty() )
			{

				// Each known status sets its own text colour and icon resource. Matching ignores
				// case, so "APPROVED" and "approved" are treated alike.
				String status = arrayNotificationList.get(position).getNotificationStatus();
				if(status.equalsIgnoreCase("Approved")) {
					viewHolder.notification_status.setTextColor(Color.parseColor("#66BC29"));
					viewHolder.statusimageView.setBackgroundResource(R.drawable.notification_approve_icon);
				}
				else if(status.equalsIgnoreCase("Rejected")) {
					viewHolder.notification_status.setTextColor(Color.parseColor("#ff0000"));
					viewHolder.statusimageView.setBackgroundResource(R.drawable.notification_reject_icon);
				}

				else if(status.equalsIgnoreCase("Sent")) {

					// Needs a logged-in Parse user; its object id is compared, ignoring case, with
					// the notification's receiver id.
					ParseUser currentUser = ParseUser.getCurrentUser();

					// a sent notification addressed to the current user is shown as received
					if(currentUser.getObjectId().equalsIgnoreCase(arrayNotificationList.get(position).getReceiverId()))
					{
						status = "Received";
						viewHolder.notification_status.setTextColor(Color.parseColor("#b1bc00"));
						viewHolder.statusimageView.setBackgroundResource(R.drawable.notification_received_icon);

					}

					else
					{

						viewHolder.notification_status.setTextColor(Color.parseColor("#0187ee"));
						viewHolder.statusimageView.setBackgroundResource(R.drawable.notification_sent_icon);
					}
				}
				else if(status.equalsIgnoreCase("Read")) {
					viewHolder.notification_status.setTextColor(Color.parseColor("#ff9100"));
					viewHolder.statusimageView.setBackgroundResource(R.drawable.notification_read_icon);
				}
				else {
					status = "None";
				}

				// Only the first letter is upper-cased and the rest is kept as stored; for
				// example, "read" becomes "Read" and "sENT" becomes "SENT". The status is never
				// empty here, so substring(0, 1) cannot fail.
				status = status.substring(0, 1).toUpperCase() + status.substring(1);
				// Unknown statuses were replaced with None above, and a stored "none" lands here
				// too; both hide the label and icon, while every other status is shown.
				if(status.equalsIgnoreCase("None"))
				{
					viewHolder.notification_status.setVisibility(View.GONE);
					viewHolder.statusimageView.setVisibility(View.GONE);
				}
				else
				{
					viewHolder.notification_status.setVisibility(View.VISIBLE);
					viewHolder.statusimageView.setVisibility(View.VISIBLE);
					viewHolder.notification_status.setText(status);
				}
			}
			else
			{
				viewHolder.notification_status.setVisibility(View.GONE);
				viewHolder.statusimageView.setVisibility(View.GONE);
			}
	    	// Cleared first so a recycled row shows no old photo while the new request runs.
	    	viewHolder.profileImg.setImageBitmap(null);

			if(arrayNotificationList.get(position).getNotificationPhotograph() != null)
			{
				// Scaled to 300 by 300 and rounded with the notification transform; no_image
				// covers loading and failure.
				Picasso.with(mContext).load(arrayNotificationList.get(position).getNotificationPhotograph())
						.error(R.drawable.no_image).placeholder(R.drawable.no_image).
						resize(300,300)
						.transform(new RoundedRectangleTransformNotification())
						.into(viewHolder.profileImg);
	    		if(viewHolder.profileImg.getDrawable() != null)
	    		{
	    		}
	    	}
			else
			{
				// With no photograph, the no_image drawable is still loaded through Picasso, so it
				// gets the same size and rounded corners, and any earlier request for this view is
				// replaced.
				Picasso.with(mContext).load(R.drawable.no_image)
						.error(R.drawable.no_image).placeholder(R.drawable.no_image).
						resize(300,300).transform(new RoundedRectangleTransformNotification())
						.into(viewHolder.profileImg);

			}

			if(arrayNotificationList.get(position).getUpdatedDate()!= null )
			{
				viewHolder.notification_date.setVisibility(View.VISIBLE);
				Date dateObj= arrayNotificationList.get(position).getUpdatedDate();

				// Gives a two-digit day, month and year separated by slashes, in the default
				// locale and time zone; a new formatter is made on each bind.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
				String strDate= sdf.format(dateObj);

				viewHolder.notification_date.setText(strDate);

			}
			else
			{
				// A null date blanks the text but leaves the view visible.
				viewHolder.notification_date.setText("");
			}
		}
		
	}

	/**
	 * Returns the item typed as Object, so callers cast it to NotifictionDetails; an out-of-range
	 * position throws from List.get.
	 */
	public Object getObjectAt(int position)
	{
		return arrayNotificationList.get(position);
	}
	
	@Override
	public int getItemCount() 
	{
		// Throws if the list is null.
		return arrayNotificationList.size();
	}
	
	
}
