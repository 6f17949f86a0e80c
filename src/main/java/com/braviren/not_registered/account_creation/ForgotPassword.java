/*
 * Lets a user ask Parse to email a password reset for the address typed into the field, then
 * reports the outcome in a dialog. The button calls sendPassWord, whose callback passes a success
 * flag to displaySuccessPopUp. On success the dialog's Finish button closes the screen. On failure
 * it only dismisses the dialog, so the user can correct the address and try again.
 */
package com.braviren.not_registered.account_creation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.utilities.QustomDialogBuilder;

public class ForgotPassword extends AppCompatActivity{


    private EditText forgotPasswordEditTextField;
    private TextView randomTextView;
    private Button sendPasswordToEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Forgot Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so it behaves exactly like the back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        forgotPasswordEditTextField = (EditText) findViewById(R.id.forgotPasswordEditTextField);
        sendPasswordToEmail = (Button) findViewById(R.id.sendPasswordToEmail);
        randomTextView = (TextView) findViewById(R.id.randomTextView);

        randomTextView.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        forgotPasswordEditTextField.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        sendPasswordToEmail.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

        sendPasswordToEmail.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
               sendPassWord();
            }
        });

    }

    private void sendPassWord(){
        // The typed text is sent unchanged, with no trimming or format check here. Any error Parse
        // reports, whatever its cause, leads to the same failure message.
        ParseUser.requestPasswordResetInBackground(forgotPasswordEditTextField.getText().toString(),
                new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            displaySuccessPopUp(true);
                        } else {
                            displaySuccessPopUp(false);
                        }
                    }
                });
    }

    /**
     * The flag is final so the button listener can capture it; it selects both the message and
     * what Finish does.
     */
    private void displaySuccessPopUp(final boolean result){

        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        builder.setTitle("Password Sent Result");

        if(result == true){
            builder.setMessage("Password Sent! Please check email in a few minutes");
        }
        else if (result == false){
            builder.setMessage("Issue with sending password, please check email and try again");
        }
        builder.setDividerColor(ColorController.bright_green);
        builder.setTitleColor(ColorController.black_color);
        builder.setPositiveButton("Finish", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int arg1) {

                // Closing the screen only on success keeps the typed address in the field after a
                // failure, ready for another attempt.
                if(result == true){
                    finish();
                }
                else if (result == false){
                    dialog.dismiss();
                }
            }

        });

        builder.create().show();

    }

}
