package com.braviren.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.TypeFaceController;

/**
 * This is a customized AlertDialog.Builder template
 * <p/>
 * The title and message are written into the dialog's own views, so setting them after the
 * dialog is shown changes the dialog on screen. An empty title or message is hidden. After
 * constructing the dialog, customize if needed. Then just call .show().
 */
public class QustomDialogBuilder extends AlertDialog.Builder {

    private TextView mTitle;
    private TextView mMessage;
    private View mDivider;
    private View mDialogView;

    public QustomDialogBuilder(Context context) {
        super(context);

        // Inflated without a parent, so layout parameters on the layout's root are ignored.
        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
        setView(mDialogView);

        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mTitle.setTypeface(TypeFaceController.titleFace(context));
        // The default title colour; setTitleColor replaces it.
        mTitle.setTextColor(Color.parseColor("#54575a"));
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mMessage.setTypeface(TypeFaceController.generalTextFace(context));
        mDivider = mDialogView.findViewById(R.id.titleDivider);
    }

    /**
     * @param colorString Color of the divider. Passed as color string, e.g. "#00FF00" is green
     */
    public QustomDialogBuilder setDividerColor(String colorString) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        mDivider.setBackgroundColor(Color.parseColor(colorString));
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(CharSequence text) {
        // The text goes into the layout's own title view, not the stock dialog title.
        showText(mTitle, text);
        return this;
    }

    public QustomDialogBuilder setTitleColor(String colorString) {
        mTitle.setTextColor(Color.parseColor(colorString));
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(CharSequence text) {
        showText(mMessage, text);
        return this;
    }

    /**
     * Set the view to display. This will be in the dialog, below the title and message. The
     * supplied view will be added to a FrameLayout so layout-related parameters are not guaranteed.
     *
     * @param resId View resource layout, to inflate and add to the dialog
     * @return The view that was added to the dialog
     */
    public View setCustomView(int resId, Context context) {
        // Inflated without a parent, so the root's layout parameters are dropped; this is why they
        // are not guaranteed.
        View customView = View.inflate(context, resId, null);
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customView);
        return customView;
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty title or message takes no space.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
