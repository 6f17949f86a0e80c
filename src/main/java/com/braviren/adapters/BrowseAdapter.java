/*
 * Supplies list rows built from the browse_list_row layout, one per Student, each showing a name,
 * a country, a college and a profile image. getView inflates a row only when no recycled view is
 * passed in. It keeps the row's child views in a ViewHolder stored as the view's tag, then rebinds
 * every field from the student at the given position. The student list is held in a static field,
 * so every instance and the nested task read whichever list the most recent constructor stored.
 */
package com.braviren.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.ParseException;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.objects.student.Student;

import java.util.List;

public class BrowseAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater inflater = null;
    /**
     * Static, so it is shared by all instances and readable from ThumbnailTask without an adapter
     * reference; each constructor call replaces it for all of them.
     */
    private static List<Student> arrayStudentList;

    /**
     * Caches a row's child views so a recycled row skips findViewById; position records the index
     * the row was first inflated for and is not updated when the row is reused.
     */
    static class ViewHolder {
        TextView browseName, countryTxt, collegeName;
        ImageView profileImg;
        ProgressBar progressBar;
        int position;
    }

    public BrowseAdapter(Context context,
                         List<Student> studentList) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        arrayStudentList = studentList;
    }

    /**
     * Stores exactly the same state as the two-argument constructor; the boolean argument is not
     * read.
     */
    public BrowseAdapter(Context context,
                         List<Student> studentList, boolean emptyBoolean) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        arrayStudentList = studentList;
    }

    /**
     * Call after changing the list so the widget asks getCount again and redraws the visible rows.
     */
    public void updateBrowser() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrayStudentList.size();
    }

    @Override
    public Object getItem(int position) throws IndexOutOfBoundsException {
        // The index is the adapter position, so a position outside the list throws
        // IndexOutOfBoundsException from the list itself.
        return arrayStudentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as its id, so an item's id changes if the list is reordered.
        return position;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final ViewHolder holder;

        // A null convertView means no recycled row is available; only then is the layout inflated
        // and a holder built and attached with setTag, so later reuse gets it back with getTag.
        if (convertView == null) {
            // Inflated with no parent, so the layout parameters of the XML root are not resolved
            // against the list.
            vi = inflater.inflate(R.layout.browse_list_row, null);

            holder = new ViewHolder();

            holder.browseName = (TextView) vi
                    .findViewById(R.id.browseName);
            holder.countryTxt = (TextView) vi
                    .findViewById(R.id.countryTxt);
            // The college name is shown in the view whose id is ageText.
            holder.collegeName = (TextView) vi
                    .findViewById(R.id.ageText);
            holder.profileImg = (ImageView) vi
                    .findViewById(R.id.profileImg);
            holder.progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);
            holder.position = position;
            // Typefaces are applied once at inflation; recycled rows keep them.
            holder.browseName.setTypeface(TypeFaceController.titleFace(mContext));
            holder.collegeName.setTypeface(TypeFaceController.generalTextFace(mContext));
            holder.countryTxt.setTypeface(TypeFaceController.generalTextFace(mContext));
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // A student with no first name hides name and country but leaves the college text and the
        // image as the recycled row last showed them.
        if (arrayStudentList.get(position).getFirstName() == null) {
            holder.browseName.setVisibility(View.GONE);
            holder.countryTxt.setVisibility(View.GONE);

        } else {
            holder.browseName.setVisibility(View.VISIBLE);
            holder.countryTxt.setVisibility(View.VISIBLE);
            holder.collegeName.setVisibility(View.VISIBLE);
            // Plain string concatenation, so a null last name renders literally, e.g. first "Ann"
            // and last null give "Ann null".
            holder.browseName.setText(arrayStudentList.get(position)
                    .getFirstName() + " " + arrayStudentList.get(position).getLastName());


            // Country text is set only when non-null and non-empty; otherwise the row keeps
            // whatever text the recycled view held.
            if (arrayStudentList.get(position).getCountryFrom() != null) {
                if (!arrayStudentList.get(position).getCountryFrom().isEmpty()) {
                    holder.countryTxt.setText(arrayStudentList.get(position).getCountryFrom());
                }
            }
            Bitmap bitmap;

            // Each bind starts with the spinner visible and the image cleared, so a recycled row
            // does not show the previous student's photo.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.profileImg.setImageBitmap(null);

            // Use the cached profile photo bytes when present
            if (arrayStudentList.get(position).getByteArray() != null) {
                // The stored bytes are decoded, then made circular; if decoding yields null, the
                // image stays empty and the spinner keeps showing.
                bitmap = ImageController.BitmapCompressProfilePhoto(arrayStudentList.get(position).getByteArray());
                if (bitmap != null) {
                    holder.profileImg.setVisibility(View.VISIBLE);
                    bitmap = ImageController.resizeToHighResolutionCircle(bitmap, mContext);
                    holder.profileImg.setImageBitmap(bitmap);
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    holder.profileImg.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the byte branch and so overrides it: a student without a profile image
            // gets whatever resizeToRoundEdgeSquare returns for a null bitmap, and the spinner is
            // hidden.
            if (!arrayStudentList.get(position).getHasProfileImage()) {
                holder.profileImg.setVisibility(View.VISIBLE);
                bitmap = null;
                bitmap = ImageController.resizeToRoundEdgeSquare(bitmap, mContext);
                holder.profileImg.setImageBitmap(bitmap);
                holder.progressBar.setVisibility(View.GONE);

            }

            if (arrayStudentList.get(position).getByteArray() == null) {
            }

            if (arrayStudentList.get(position).getCountryFrom() != null) {
            }

            // The college text is set or blanked in place; any exception thrown here is swallowed,
            // leaving the field as it was.
            try {
                if (arrayStudentList.get(position).getCollegeName() != null) {
                    holder.collegeName.setVisibility(View.VISIBLE);
                    holder.collegeName.setText(arrayStudentList.get(position)
                            .getCollegeName());
                } else {
                    holder.collegeName.setText("");
                }
            } catch (Exception e) {
            }

        }

        return vi;

    }

    /**
     * Decodes the photo data of the student at the stored position on a background thread, reading
     * the shared static list.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap bm;
        private int mPosition;
        private ViewHolder mHolder;

        public ThumbnailTask(int position, ViewHolder holder) {
            mPosition = position;
            mHolder = holder;
        }

        protected Bitmap doInBackground(Void... arg0) {
            try {
                // getPhoto().getData() can throw ParseException; it is printed, bm stays null, and
                // the task returns null.
                byte[] imageData = arrayStudentList.get(mPosition).getPhoto().getData();
                bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return bm;
        }

        protected void onPostExecute(Bitmap mBitmap) {
            if (mHolder.position == mPosition) {
            }
        }
    }
}
