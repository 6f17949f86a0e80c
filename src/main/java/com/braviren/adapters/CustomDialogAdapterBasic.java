package com.braviren.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;

import java.util.List;

/**
 * List adapter of the dialogs' searchable lists. It shows the caller's own list, so entries the
 * caller adds appear after notifyDataSetChanged(), and its filter keeps the entries whose words
 * start with the typed text.
 */
public class CustomDialogAdapterBasic extends ArrayAdapter<String> {

    private Context mContext;

    /**
     * @param textViewResourceId id of the row's TextView, android.R.id.text1
     */
    public CustomDialogAdapterBasic(Context context, int textViewResourceId, List<String> listData) {
        // The row layout is fixed here, so textViewResourceId must name a TextView inside
        // custom_dialog_adapter_row.
        super(context, R.layout.custom_dialog_adapter_row, textViewResourceId, listData);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1, so the face is set on every
        // call and recycled rows keep it too.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setTypeface(TypeFaceController.generalTextFace(mContext));
        return row;
    }
}
