/*
 * Supplies single-line rows naming colleges to a list widget, using the course_list_row layout and
 * a holder cached as each row's tag. getView sets the college's name and then, if one is present,
 * the student-facing name, which replaces it. The list is held by reference, so clear also empties
 * the caller's list, and the widget redraws only after updateBrowser.
 */
package com.braviren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;
import com.braviren.objects.college.College;

import java.util.List;

public class CollegeSelectionAdapter extends BaseAdapter {
    private Context mContext;

    private LayoutInflater inflater = null;
    /**
     * Held by reference; edits made by the caller show after updateBrowser.
     */
    private List<College> arrayCollegeList;

    static class ViewHolder {
        TextView genericText;
    }

    public CollegeSelectionAdapter(Context context,
                                   List<College> arrayCollegeLists) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        arrayCollegeList = arrayCollegeLists;
    }

    public void updateBrowser() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrayCollegeList.size();
    }

    @Override
    public Object getItem(int position) throws IndexOutOfBoundsException {
        return arrayCollegeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, and only when no recycled row was passed in.
            vi = inflater.inflate(R.layout.course_list_row, null);

            holder = new ViewHolder();

            holder.genericText = (TextView) vi
                    .findViewById(R.id.genericText);
            // The typeface is set once per inflated row and survives reuse.
            holder.genericText.setTypeface(TypeFaceController.generalTextFace(mContext));
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // When both names are non-null the second set wins, so getStudentsNameForCollege takes
        // priority; when both are null the recycled row keeps its old text.
        if (arrayCollegeList.get(position).getNameForCollege() != null) {
            holder.genericText.setText(arrayCollegeList.get(position)
                    .getNameForCollege());
        }
        if (arrayCollegeList.get(position).getStudentsNameForCollege() != null) {
            holder.genericText.setText(arrayCollegeList.get(position)
                    .getStudentsNameForCollege());
        }


        return vi;

    }

    /**
     * Empties the list without notifying the widget; call updateBrowser afterwards so the new
     * count of zero is drawn.
     */
    public void clear() {
        arrayCollegeList.clear();
    }
}
