package com.braviren.main.whatsapp_contact_request;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.notifications_stack.NotificationActivityFragment;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.utilities.QustomDialogBuilder;

import java.util.ArrayList;

/**
 * Opened from the notification of a contact push (NotificationsCustomReceiver) with the posting
 * user's id, name and mobile, the push's alert and its reason. It shows the connect request, its
 * confirmation or its rejection in a dialog, and answers a request or a confirmation as
 * NotificationActivityFragment's dialogs do, with the posting user as the other party. The
 * activity only hosts the dialog and closes with it.
 */
public class ContactSaveDialogActivity extends AppCompatActivity {

    private String alert, postingUserId, postingUserName, postingUserMobile, reason;
    private AlertDialog alertDialog = null;
    Bitmap profile_photo;
    // Kept in a field, because Picasso holds its target only weakly.
    private Target profilePhotoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            profile_photo = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        alert = extra.getString("alert");
        postingUserId = extra.getString("postingUserId");
        postingUserName = extra.getString("postingUserName");
        postingUserMobile = extra.getString("postingUserMobile");
        reason = extra.getString("reason");

        // Opened cold from a notification, there may be no registered user to answer as. Like the
        // splash screen, such a user is sent to the signed-out home.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null || currentUser.getObjectId() == null || currentUser.getEmail() == null) {
            startActivity(new Intent(this, HomeActivityTabbed.class));
            finish();
            return;
        }

        if (reason.equalsIgnoreCase("contact_request")) {
            saveNewContactDialog(currentUser.getObjectId());
        } else if (reason.equalsIgnoreCase("confirmation_contact_request")) {
            saveContactViaConfirmation(currentUser.getObjectId());
        } else {
            rejectionDialog();
        }
    }

    /**
     * A request from the posting user. Opening it marks the request "read". Save opens the
     * contacts screen, notifies the posting user, records the current user's own request to them
     * and marks theirs approved.
     */
    private void saveNewContactDialog(final String currentUserId) {
        NotificationActivityFragment.requestRead(currentUserId, postingUserId);
        downloadProfileImageForContactSaving();

        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        builder.setTitle("Save Contact");
        builder.setCancelable(true);
        builder.setDividerColor(ColorController.bright_green);

        View v = builder.setCustomView(R.layout.save_contact, this);
        setMessage(v, "Connect with " + NotificationActivityFragment.htmlText(postingUserName) + "?");

        builder.setPositiveButton("Reject", rejectListener(currentUserId));

        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
        saveMobileBtn.setTypeface(TypeFaceController.titleFace(this));
        saveMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                saveContact();
                NotificationActivityFragment.sendConnectConfirmation(postingUserId, currentUserId);
                NotificationActivityFragment.saveContactRequestToDatabase(postingUserId, currentUserId);
                NotificationActivityFragment.requestApproved(currentUserId, postingUserId);
            }
        });
        show(builder);
    }

    /**
     * The posting user agreed to the current user's request and sent their own. Opening it marks
     * theirs "read". Save marks it approved and opens the contacts screen.
     */
    private void saveContactViaConfirmation(final String currentUserId) {
        NotificationActivityFragment.requestRead(currentUserId, postingUserId);
        downloadProfileImageForContactSaving();

        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        builder.setTitle("Confirm Connect");
        builder.setCancelable(true);
        builder.setDividerColor(ColorController.bright_green);

        View v = builder.setCustomView(R.layout.dialog_contact_confirmation_request, this);
        setMessage(v, NotificationActivityFragment.htmlText(postingUserName) + " has agreed to connect with you via WhatsApp!");
        v.findViewById(R.id.profile_imageView).setVisibility(View.GONE);

        builder.setPositiveButton("Reject", rejectListener(currentUserId));

        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
        saveMobileBtn.setTypeface(TypeFaceController.titleFace(this));
        saveMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationActivityFragment.requestApproved(currentUserId, postingUserId);
                alertDialog.cancel();
                saveContact();
            }
        });
        show(builder);
    }

    /**
     * The posting user declined: the push's alert, with OK.
     */
    private void rejectionDialog() {
        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        builder.setTitle("Request Rejected");
        builder.setMessage(alert);
        builder.setDividerColor(ColorController.bright_green);
        builder.setPositiveButton("OK", null);
        show(builder);
    }

    /**
     * Reject marks the posting user's request rejected and tells them, and rejects the current
     * user's own approved request to them, if there is one.
     */
    private DialogInterface.OnClickListener rejectListener(final String currentUserId) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                NotificationActivityFragment.requestRejected(currentUserId, postingUserId);
                NotificationActivityFragment.sendRejectConfirmation(postingUserId, currentUserId);
                NotificationActivityFragment.checkExistanceOfPreviousRequestsInDatabase(postingUserId, currentUserId);
                alertDialog.cancel();
            }
        };
    }

    private void setMessage(View v, String message) {
        TextView message_TextView = (TextView) v.findViewById(R.id.message);
        message_TextView.setTypeface(TypeFaceController.generalTextFace(this));
        message_TextView.setText(Html.fromHtml("<font color='#66625f'>" + message + "</font>"));
    }

    private void show(QustomDialogBuilder builder) {
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(ContactSaveDialogActivity.this));
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Opens the contacts screen prefilled with the posting user's mobile, name and, once it has
     * loaded, photo.
     */
    private void saveContact() {
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, NotificationActivityFragment.bitmapToByteArray(profile_photo));
        data.add(row);

        Intent contactIntent = new Intent(
                ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
        contactIntent.setData(Uri.parse("tel:" + postingUserMobile));
        contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, postingUserName);
        contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        startActivity(contactIntent);
    }

    /**
     * Loads the posting user's photo into profile_photo for the contact. Until it arrives, or if
     * they have none, the contact is saved without a photo.
     */
    private void downloadProfileImageForContactSaving() {
        ParseObject.createWithoutData("_User", postingUserId).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object.getParseFile("profilePhoto") != null) {
                    Picasso.with(ContactSaveDialogActivity.this).load(object.getParseFile("profilePhoto").getUrl()).into(profilePhotoTarget);
                }
            }
        });
    }
}
