package com.braviren.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;

/**
 * This is a customized AlertDialog.Builder template
 * <p/>
 * After constructing the dialog, customize if needed. Then just call .show().
 */
public class QustomDialogBuilderDatepicker extends AlertDialog.Builder {

    private TextView mTitle;
    private ImageView mIcon;
    private View mDivider;
    private View mDialogView;


    /**
     * Dialog builder with its own title and divider that discards message text, used around a
     * picker view.
     */
    public QustomDialogBuilderDatepicker(Context context) {
        super(context);

        // The theme is set on the caller's context, so it also affects that context after the
        // dialog is gone.
        context.setTheme(R.style.NPWidget_Holo_NumberPicker);
        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout_datepicker, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        setView(mDialogView);

        // The title view is looked up with an id from the support design package, so the layout
        // must use that same id.
        mTitle = (TextView) mDialogView.findViewById(android.support.design.R.id.alertTitle);
        mTitle.setTypeface(TypeFaceController.titleFace(context));
        mTitle.setTextColor(Color.parseColor("#54575a"));
        mDivider = (View) mDialogView.findViewById(R.id.titleDivider);
        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);



    }

    /**
     * @param colorString Color of the divider. Passed as color string, e.g. "#00FF00" is green
     */
    public QustomDialogBuilderDatepicker setDividerColor(String colorString) {
        mDivider.setBackgroundColor(Color.parseColor(colorString));
        return this;
    }

    @Override
    public QustomDialogBuilderDatepicker setTitle(CharSequence text) {
        mTitle.setText(text);
        return this;
    }

    public QustomDialogBuilderDatepicker setTitleColor(String colorString) {
        mTitle.setTextColor(Color.parseColor(colorString));
        return this;
    }

    @Override
    public QustomDialogBuilderDatepicker setMessage(int textResId) {
        // Messages are not shown in this dialog
        return this;
    }

    @Override
    public QustomDialogBuilderDatepicker setMessage(CharSequence text) {
        // Messages are not shown in this dialog
        return this;
    }

    @Override
    public QustomDialogBuilderDatepicker setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
        mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Set the view to display. This will be in the dialog, below the title. The supplied view will be added to a FrameLayout so
     * layout-related parameters are not guaranteed.
     *
     * @param resId View resource layout, to inflate and add to the dialog
     * @return The view that was added to the dialog
     */
    public View setCustomView(int resId, Context context) {
        View customView = View.inflate(context, resId, null);
        ((FrameLayout) mDialogView.findViewById(android.support.design.R.id.customPanel)).addView(customView);
        return customView;
    }

    @Override
    public AlertDialog show() {
        // An empty title hides the whole top panel, so a dialog built without setTitle shows no
        // header.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(android.support.design.R.id.topPanel).setVisibility(View.GONE);
        }
        return super.show();
    }
}
