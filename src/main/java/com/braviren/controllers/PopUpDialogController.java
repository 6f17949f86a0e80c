/*
 * Shows the app's common alert dialogs: each method fills a QustomDialogBuilder with a title, the
 * bright green divider and its buttons, then passes the created dialog to show(), which styles the
 * buttons once the dialog is on screen. Buttons with a null listener only close the dialog; the
 * others finish the given activity or delete a story Post. deletePost ties the dialog to a
 * RichPostLazyAdapter, which is told to drop the row only after the server confirms the delete.
 */
package com.braviren.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.braviren.adapters.RichPostLazyAdapter;
import com.braviren.utilities.QustomDialogBuilder;

/**
 * PopUpDialogController
 * <p/>
 * The app's common dialogs, in its own dialog style.
 */
public class PopUpDialogController {

    /**
     * A message with one OK button that closes it.
     */
    public static void basicMessageDialog(Context context, String title, String message) {
        QustomDialogBuilder builder = new QustomDialogBuilder(context);
        builder.setTitle(title);
        builder.setDividerColor(ColorController.bright_green);
        builder.setMessage(message);
        // A null listener still closes the dialog, as every AlertDialog button dismisses it after
        // its listener runs.
        builder.setPositiveButton("OK", null);
        show(context, builder.create());
    }

    /**
     * Asks before leaving a screen; the positive button finishes the activity.
     */
    public static void backButtonNoMessage(final Activity activity, String negativeText, String positiveText) {
        QustomDialogBuilder builder = new QustomDialogBuilder(activity);
        builder.setTitle("Are you sure you want to leave?");
        builder.setDividerColor(ColorController.bright_green);
        builder.setNegativeButton(negativeText, null);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        show(activity, builder.create());
    }

    /**
     * Tells that a search found nothing; OK closes the search screen.
     */
    public static void cancelProgressAndActivitySearch(final Activity activity, String message, String title) {
        QustomDialogBuilder builder = new QustomDialogBuilder(activity);
        builder.setTitle(title);
        builder.setDividerColor(ColorController.bright_green);
        builder.setMessage(message);
        // Back and outside touches cannot close it, so OK, which finishes the activity, is the
        // only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        show(activity, builder.create());
    }

    /**
     * Asks before deleting a story post. On the positive button the Post is deleted and, once it
     * is gone, removed from the adapter.
     *
     * @param positionInArray the post's position in the adapter's list
     */
    public static void deletePost(Context context, String title, String positiveText, final String postObjectId,
                                  final int positionInArray, final RichPostLazyAdapter adapter) {
        QustomDialogBuilder builder = new QustomDialogBuilder(context);
        builder.setTitle(title);
        builder.setDividerColor(ColorController.bright_green);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A reference by object id is enough to delete, so the Post is not fetched first;
                // the delete runs off the main thread.
                ParseObject.createWithoutData("Post", postObjectId).deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The adapter changes only on success, so a failed delete leaves the row
                        // in place and is just logged.
                        if (e == null) {
                            adapter.refreshAfterPostDelete(positionInArray);
                        } else {
                            Log.e("deletePost", e.toString());
                        }
                    }
                });
            }
        });
        show(context, builder.create());
    }

    private static void show(final Context context, final AlertDialog dialog) {
        // AlertDialog buttons exist only after the dialog is shown, so styling waits for the show
        // listener instead of following create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    // The size is in scaled pixels, the default unit of setTextSize.
                    button.setTextSize(17);
                    button.setTypeface(TypeFaceController.titleFace(context));
                }
            }
        });
        // Shown last, after the listener is set, so the first show already applies the styling.
        dialog.show();
    }
}
