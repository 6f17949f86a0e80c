/*
 * An ImageView that shows the delete icon for one story and is built in code with the post's
 * object id, its list position and the adapter that lists it. A click hands these to
 * PopUpDialogController.deletePost together with the "Delete Story" title and "Yes" label.
 */
package com.braviren.main.viewing_story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zentalia.braviren.R;
import com.braviren.adapters.RichPostLazyAdapter;
import com.braviren.controllers.PopUpDialogController;

public class DeletePostButton extends ImageView{

    Context mContext;
    int positionInArray;
    private RichPostLazyAdapter richPostLazyAdapterDueltest;
    String objectIdGlobal;
    public DeletePostButton(Context context, String objectIdGlobal, int positionInArray, RichPostLazyAdapter richPostLazyAdapterDueltest) {
        super(context);

        this.mContext = context;
        this.objectIdGlobal = objectIdGlobal;
        this.positionInArray = positionInArray;
        this.richPostLazyAdapterDueltest = richPostLazyAdapterDueltest;

        this.setImageResource(R.drawable.delete_icon_story);

        // The fields are read through DeletePostButton.this when the click happens, so they carry
        // the values set by this constructor.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                PopUpDialogController.deletePost(mContext, "Delete Story", "Yes", DeletePostButton.this.objectIdGlobal, DeletePostButton.this.positionInArray, DeletePostButton.this.richPostLazyAdapterDueltest);
            }
        });
    }

    /**
     * The XML constructors set no object id, position or adapter and attach no click listener, so
     * instances built this way do not react to taps.
     */
    public DeletePostButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DeletePostButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
}
