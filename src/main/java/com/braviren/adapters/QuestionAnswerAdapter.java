/*
 * Shows a list of strings as rows of the course_list_row layout and highlights one of them.
 * getView reuses rows through a holder kept as the tag. It colours the row's container when its
 * position equals the static highlightPoistion of YourProfileFragment and makes it transparent
 * otherwise, then sets the text. Changing that field alone repaints nothing; visible rows change
 * only when they are bound again.
 */
package com.braviren.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.main.nav_fragments.YourProfileFragment;
import com.braviren.objects.question.Question;

import java.util.List;

public class QuestionAnswerAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * The question list argument of the constructor is not kept.
     */
    private List<String> arrayListOfItems;
    static class ViewHolder {
        TextView genericText;
        LinearLayout linearLayoutTestCase;
    }

    public QuestionAnswerAdapter(Context context,
                                 List<String> itemsSentThrough, List<Question> questionObjectList) {
        inflater = LayoutInflater.from(context);
        // Held by reference, so later edits to the caller's list show once the widget rebinds.
        arrayListOfItems = itemsSentThrough;
    }

    @Override
    public int getCount() {
        return arrayListOfItems.size();
    }

    @Override
    public Object getItem(int position) throws IndexOutOfBoundsException {
        return arrayListOfItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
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
            // Inflated only when there is no recycled row, without a parent view.
            vi = inflater.inflate(R.layout.course_list_row, null);

            holder = new ViewHolder();

            holder.genericText = (TextView) vi
                    .findViewById(R.id.genericText);
            holder.linearLayoutTestCase = (LinearLayout) vi
                    .findViewById(R.id.linearLayoutTestCase);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Both branches set a colour, so a reused row never keeps an old highlight; with
        // highlightPoistion at 2, only the row bound at position 2 gets #a8d275.
        if(YourProfileFragment.highlightPoistion == position){
            holder.linearLayoutTestCase.setBackgroundColor(Color.parseColor("#a8d275"));
        }else{
            holder.linearLayoutTestCase.setBackgroundColor(Color.TRANSPARENT);

        }

        holder.genericText.setText(arrayListOfItems.get(position));

        return vi;

    }
}
