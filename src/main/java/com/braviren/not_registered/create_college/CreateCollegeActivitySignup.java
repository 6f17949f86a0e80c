/*
 * Lets a user register a new college. Six text fields and a photo are checked, the address is
 * geocoded, and the name is compared with active college names fetched when the screen opens. Only
 * then is a 'Colleges' row saved through Parse. The create button drives the chain createCollege,
 * checkifCollegeExists, saveCollegeToDatabase; these share the progress field and the geoPoint
 * computed in the click handler. The photo comes from the gallery or the camera through
 * onActivityResult, and either decoder sets containsImage and shows the bitmap in
 * college_pic_imageView, which the save later reads back as PNG. On success the new row's id and
 * name go into default SharedPreferences and the screen finishes.
 */
package com.braviren.not_registered.create_college;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.google.android.gms.maps.model.LatLng;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.NetworkController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.not_registered.account_creation.SelectPhoto;
import com.braviren.objects.student.Student;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.maps.FilePathStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds all form, photo and save state for one creation attempt. The fields below are filled by
 * onCreate, the photo callbacks and the click handler rather than passed between methods.
 */
public class CreateCollegeActivitySignup extends AppCompatActivity {

    EditText college_name_editText;
    EditText college_website_editText;
    EditText college_address_editText;
    EditText college_city_editText;
    EditText college_postal_code_editText;
    EditText college_country_editText;
    Button create_college_button;
    Button editUserPhotoBtn;
    ImageView college_pic_imageView;

    ProgressDialog progress;
    /**
     * Set by the create button handler from the geocoded address just before createCollege runs,
     * then passed by checkifCollegeExists into saveCollegeToDatabase.
     */
    ParseGeoPoint geoPoint;

    private String absolutePath;
    /**
     * PNG bytes of the most recently decoded photo; both decoders overwrite it.
     */
    private byte[] byteArray;

    /**
     * Content Uri of the MediaStore row made in takePhoto. The camera writes its output there, and
     * onActivityResult reads it back unless the result intent carries its own Uri.
     */
    private Uri imgageUri;
    private File fileOfSavedImage;
    private String photoPath;
    private Uri absoluatePathToUrl;
    /**
     * The photo-choice dialog, kept as a field so the gallery and camera buttons inside it can
     * dismiss it before leaving the screen.
     */
    private AlertDialog alertDialog = null;

    private FilePathStorage filePathSotrage = new FilePathStorage();

    File fileVar = null;
    /**
     * Becomes true once either decoder has put a photo in the image view and is never reset here.
     * The create button refuses to save while it is false.
     */
    boolean containsImage;

    /**
     * Names of colleges whose 'status' is true, filled asynchronously by getExistingCollegeList.
     * The duplicate check sees only the names added by the time it runs.
     */
    ArrayList<String> collegeList = new ArrayList<>();
    private Student studentObject;
    /**
     * Read from ParseUser.getCurrentUser() when the activity object is constructed, so it holds
     * whoever was signed in at that moment.
     */
    private ParseObject userParseObject = ParseUser.getCurrentUser();
    /**
     * Set by checkifCollegeExists on a case-insensitive name match and cleared again once the
     * message is shown, so each tap starts from false.
     */
    boolean duplicate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_university);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Create College");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });

        //Linking design variables/////
        college_name_editText = (EditText) findViewById(R.id.college_name_editText);
        college_website_editText = (EditText) findViewById(R.id.college_website_editText);
        college_address_editText = (EditText) findViewById(R.id.college_address_editText);
        college_city_editText = (EditText) findViewById(R.id.college_city_editText);
        college_postal_code_editText = (EditText) findViewById(R.id.college_postal_code_editText);
        college_country_editText = (EditText) findViewById(R.id.college_country_editText);
        create_college_button = (Button) findViewById(R.id.create_college_button);
        editUserPhotoBtn = (Button) findViewById(R.id.editUserPhotoBtn);
        college_pic_imageView = (ImageView) findViewById(R.id.college_pic_imageView);

        //Setting font style////////
        college_pic_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        college_name_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        college_website_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        college_address_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        college_city_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        college_postal_code_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        college_country_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        create_college_button.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

        /////Getting List of existing college names/////////
        getExistingCollegeList();

        /***********Country Picker*************/
        college_country_editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The country comes from a picker list rather than typing; pickerGo writes the
                // chosen name into this field.
                pickerGo();
            }
        });

        /***********Onfocus set 'www.' into the website edit text*************/
        college_website_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (college_website_editText.getText().toString().equalsIgnoreCase(""))
                        college_website_editText.setText("www.");
                }
            }
        });


        /***********Preparing onclick event for Buttons*************/

        //User touches button to edit college photo
        editUserPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser leads to choosePhoto or takePhoto, and their results come back
                // through onActivityResult.
                popUpPhotoDialog();
            }
        });

        //Create new college/////////////////
        create_college_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Validating all egitext fields/////
                boolean anyErrors = false;
                // Every validator runs even after one has failed, and a missing photo counts as an
                // error too. In the else branch below, the photo message takes priority over the
                // empty-fields message.
                if (!validateName()) {
                    anyErrors = true;
                }
                if (!validateWebsite()) {
                    anyErrors = true;
                }
                if (!validateAddress()) {
                    anyErrors = true;
                }
                if (!validateCity()) {
                    anyErrors = true;
                }
                if (!validatePostalCode()) {
                    anyErrors = true;
                }
                if (!validateCountry()) {
                    anyErrors = true;
                }
                if (!containsImage) {
                    anyErrors = true;
                }

                // If no error in validating, then try saving to college to database.
                if (!anyErrors) {
                    try {
                        //Trying to get geolocation of the college's address
                        String completeAddress = college_address_editText.getText().toString() + ", " + college_city_editText.getText().toString() + ", " + college_postal_code_editText.getText().toString() + ", " + college_country_editText.getText().toString();
                        LatLng value = getLocationFromAddress(CreateCollegeActivitySignup.this, completeAddress);
                        // getLocationFromAddress returns null when nothing matches or the lookup
                        // fails. Reading latitude from null then throws, and the catch below turns
                        // that into the invalid-address dialog.
                        double lat = value.latitude;
                        double lng = value.longitude;
                        geoPoint = new ParseGeoPoint(lat, lng);

                        // With no connection the tap ends here without any dialog. The duplicate
                        // check and the save run only when online.
                        if (NetworkController.isConnectingtoInternet(CreateCollegeActivitySignup.this))
                            createCollege();


                        // If an address is not valid, alert user that college cannot be saved.
                    } catch (Exception e) {
                        Log.e("CreateCollegeError", e.toString());
                        // Any other exception thrown synchronously inside the try, including one
                        // from createCollege, also lands here and shows the same address message.
                        PopUpDialogController.basicMessageDialog(CreateCollegeActivitySignup.this, "Can't save", "The college address in invalid.");
                    }
                } else {
                    /********If a college does not add an image for their college, alet user that college cannot be saved**********/
                    if (!containsImage)
                        PopUpDialogController.basicMessageDialog(CreateCollegeActivitySignup.this, "Can't save", "Please provide photograph");

                    else
                        /*****Inform user that college cannot be saved because some textfiels are empty**************/
                        PopUpDialogController.basicMessageDialog(CreateCollegeActivitySignup.this, "Can't save", "Please provide all details");
                }
            }
        });
    }

    /*********Saving a college to 'Colleges' database class************/
    private void saveCollegeToDatabase(final String name, final String website, final String address, final String city, final String postalCode, final String country, ParseGeoPoint geoPoint) {
        // Replaces the progress reference set by createCollege, which checkifCollegeExists has
        // already dismissed, with a new dialog that the save callback dismisses on both outcomes.
        progress = ProgressDialog.show(CreateCollegeActivitySignup.this, "", "Saving new college....", true);

        //Converting college profile picture bitmap to parsefile
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The photo is read back from the image view, so whatever either decoder last displayed is
        // what gets uploaded. The cast relies on the view holding a BitmapDrawable, which
        // setImageBitmap provides.
        Bitmap image = ((BitmapDrawable) college_pic_imageView.getDrawable()).getBitmap();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();
        // \\W strips every non-word character before lowercasing, so 'St. Mary's College' becomes
        // 'stmaryscollege.png'.
        ParseFile file = new ParseFile(name.replaceAll("\\W", "").toLowerCase() + ".png", data);
        file.saveInBackground();

        //Preparing parseobject with data neeeded to save in database
        final ParseObject collegeObject = new ParseObject("Colleges");
        collegeObject.put("name", name);
        collegeObject.put("website", website);
        collegeObject.put("address", address);
        collegeObject.put("city", city);
        collegeObject.put("postalCode", postalCode);
        collegeObject.put("country", country);
        collegeObject.put("location", geoPoint);
        collegeObject.put("studentsStatus", true);
        collegeObject.put("status", true);
        collegeObject.put("imageFile", file);

        collegeObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The object id exists only after a successful save, which is why the
                    // preference writes and the user link happen inside this callback.
                    String objId = collegeObject.getObjectId();
                    // These preference keys carry the new college onward after this activity
                    // finishes. getFromPreference and getFromPreferenceBoolean read them back,
                    // with defaults of '' and false.
                    saveInPreference("newCollegeId", objId);
                    saveInPreference("newCollegeName", name);
                    saveInPreferenceBoolean("newCollege", true);
                    // Links the current user to the new row through a pointer built from the id
                    // alone, with no fetch.
                    userParseObject.put("college", ParseObject.createWithoutData("Colleges", objId));
                    progress.dismiss();
                    // The screen closes only on success. On failure the form stays filled so the
                    // user can try again.
                    finish();

                    // If there is an exception while trying to save college, inform user that college cannot be saved 'Please try again later'
                } else {
                    Log.e("college_error", e.toString());
                    progress.dismiss();
                    PopUpDialogController.basicMessageDialog(CreateCollegeActivitySignup.this, "Can't save college", "Please try again later");
                }
            }
        });
    }

    //Creating a new college////
    private void createCollege() {
        // The dialog shown here is dismissed inside checkifCollegeExists, which runs synchronously
        // right after this, so it may only flash.
        progress = ProgressDialog.show(CreateCollegeActivitySignup.this, "", "Checking college availablity....", true);
        checkifCollegeExists();
    }

    //retriving existing colleges from database
    private void getExistingCollegeList() {
        // Fetches up to 1000 'Colleges' rows sorted by name. Rows beyond that limit never reach
        // collegeList.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
        query.addAscendingOrder("name");
        query.setLimit(1000);
        // The callback fills collegeList later, after onCreate has returned.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // When the query fails nothing is added, collegeList stays empty, and every
                    // name then passes the duplicate check.
                    Log.e("Objects size", "" + objects.size());

                    //Looping through colleges, and adding the names of active colleges onto the collegeList<String> array
                    for (int i = 0; i < objects.size(); i++) {
                        // Rows with no 'status' value, or with status false, are left out, so the
                        // name of an inactive college can be entered again.
                        if (objects.get(i).get("status") != null) {
                            if (objects.get(i).getBoolean("status"))
                                collegeList.add(objects.get(i).get("name").toString());
                        }
                    }

                }
            }
        });
    }

    //Comparing current college that is created by user with all existing colleges in database///
    //To prevent duplication of colleges
    private void checkifCollegeExists() {
        // A linear scan using equalsIgnoreCase, so 'MIT' matches a stored 'mit'. The loop does not
        // stop at the first match; the flag simply stays true.
        for (int z = 0; z < collegeList.size(); z++) {
            //If college is existing, mark it as a duplicate
            if (college_name_editText.getText().toString().equalsIgnoreCase(collegeList.get(z))) {
                progress.dismiss();
                duplicate = true;
            }

            // College name does not match this entry
            else {
                progress.dismiss();
            }
        }
        // This dismissal covers the empty-list case, where the loop body never runs.
        progress.dismiss();
        if (duplicate) {
            // The flag is reset before the dialog is shown so the next tap checks again from
            // scratch.
            duplicate = false;
            PopUpDialogController.basicMessageDialog(CreateCollegeActivitySignup.this, "Oops!", "College already exists!");
        }
        //Cannot find duplicate of college from existing colleges in database///
        else {
            // The field values are read again from the views at this point. geoPoint is the value
            // the click handler computed during the same tap.
            saveCollegeToDatabase(college_name_editText.getText().toString(), college_website_editText.getText().toString(), college_address_editText.getText().toString(), college_city_editText.getText().toString(), college_postal_code_editText.getText().toString(), college_country_editText.getText().toString(), geoPoint);

        }
    }


    /*********Chooses the country to be set into the country edit text**********/
    private void pickerGo() {
        final CountryPicker picker = CountryPicker.newInstance("Select Country");  // dialog title
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                String s = name;
                // Names longer than 20 characters are cut to 20 plus '...', so 'Bosnia and
                // Herzegovina' becomes 'Bosnia and Herzegovi...'. That shortened text is what gets
                // validated, geocoded and saved.
                if (name.length() > 20) {
                    s = name.substring(0, 20) + "...";
                }

                //Setting country name to edittext////
                college_country_editText.setText(s);
                picker.dismiss();
            }
        });
        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }



/**************************Choosing picture for college*****************************************/


    //Edit college photo
    private void popUpPhotoDialog() {
        // Builds a custom dialog from dialog_add_detail_photo with a gallery button and a camera
        // button. Its positive button, labeled Cancel, only closes the dialog.
        final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);
        qustomDialogBuilder.setTitle("Attach Image");
        qustomDialogBuilder.setDividerColor(ColorController.bright_green);
        qustomDialogBuilder.setMessage("Choose photo option");
        View v = qustomDialogBuilder.setCustomView(R.layout.dialog_add_detail_photo, this);
        Button selPh = (Button) v.findViewById(R.id.select_photo_image);
        Button takPh = (Button) v.findViewById(R.id.take_photo_image);
        selPh.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        takPh.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

        qustomDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        selPh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alertDialog is assigned further down before show(), so it is set by the time
                // either button can be tapped.
                if (alertDialog != null)
                    alertDialog.dismiss();
                choosePhoto();
            }
        });

        takPh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null)
                    alertDialog.dismiss();
                // Creating the file first fills the path fields that takePhoto copies into
                // FilePathStorage. If creation throws, the camera still launches and those fields
                // keep their earlier values.
                try {
                    fileVar = createImageFile();
                } catch (IOException e) {
                    Log.e("IOException", e.getMessage());
                }
                takePhoto();
            }
        });
        alertDialog = qustomDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // The styling waits for onShow because AlertDialog.getButton returns the buttons
                // only once the dialog has been shown.
                button.setTextSize(17);

                button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });

        alertDialog.show();
    }

    /**
     * Creates an empty .jpg in the public Pictures directory, named 'JPEG_' plus a yyyyMMdd_HHmmss
     * timestamp and '_', with createTempFile adding unique digits before the suffix. It records
     * the file, its path, a Uri and a 'file:' path in fields that takePhoto later reads.
     */
    private File createImageFile() throws IOException {
        Date currentTime = new Date();
        currentTime.getTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime.getTime());
        Log.e("The time:", "" + c.getTime());
        Log.e("The time:", "" + c.get(Calendar.DAY_OF_MONTH));
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        fileOfSavedImage = image;
        absolutePath = image.getAbsolutePath();
        absoluatePathToUrl = Uri.parse(image.toURI().toString());
        photoPath = "file:" + image.getAbsolutePath();
        if (image == null) {
            Log.e("Going into imge is null", "null");
            storageDir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + Environment.DIRECTORY_PICTURES);
            image = File.createTempFile(imageFileName, ".jpg", storageDir);

            fileOfSavedImage = image;
            absolutePath = image.getAbsolutePath();
            absoluatePathToUrl = Uri.parse(image.toURI().toString());
            photoPath = "file:" + image.getAbsolutePath();
        }

        return image;
    }

    private void choosePhoto() {
        // The picked image's Uri comes back in onActivityResult under
        // SelectPhoto.RESULT_LOAD_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, SelectPhoto.RESULT_LOAD_IMAGE);
    }

    public void takePhoto() {
        // Copies the current path fields into static FilePathStorage setters before the camera
        // activity takes over the screen.
        FilePathStorage.setAbsolutePathBackUp(absolutePath);
        FilePathStorage.setAbsouatePathToUrlBackUp(absoluatePathToUrl);
        FilePathStorage.setFileOfSavedImageBackUp(fileOfSavedImage);
        FilePathStorage.setAbsolutePathBackUp(photoPath);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "s");
        // Inserting an empty MediaStore row yields a content Uri for the camera to write into.
        // This replaces any Uri left over from an earlier capture.
        imgageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgageUri);
        startActivityForResult(intent, SelectPhoto.TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Requires RESULT_OK and a non-null intent, so a cancelled pick falls through and
            // changes nothing.
            if (requestCode == SelectPhoto.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                //Getting image from gallary
                if (selectedImage != null) {


                    // Resolves the picked content Uri to a file path through the MediaStore DATA
                    // column, because both the orientation lookup and the decoder work from a
                    // path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // If the query returns null or an empty cursor, the calls that follow throw,
                    // and the outer catch shows the retake dialog.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    // The rotation in degrees goes into a matrix so that decodeImageFile can turn
                    // the decoded bitmap upright.
                    int rotationValue = ImageController.getCameraPhotoOrientation(this, selectedImage, picturePath);

                    Matrix m = new Matrix();
                    m.postRotate(rotationValue);

                    decodeImageFile(data, picturePath, m);

                }
            }

            // Camera results are read from imgageUri, or from the data Uri when the intent carries
            // one. When an intent comes back, the image is scaled to 728. When no intent comes back
            // at all, it is scaled to 1024.
            if (requestCode == SelectPhoto.TAKE_PICTURE && resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        imgageUri = data.getData();
                    }
                    Bitmap bitmap = ImageController.scaleBitmapImageInFile(imgageUri, this, 728);
                    if (bitmap != null) {
                        // Rotation is read from the same Uri that was scaled, and createBitmap
                        // with the matrix returns a new, rotated bitmap.
                        int rotation = ImageController.getRotation(this, imgageUri);

                        Matrix m = new Matrix();
                        m.postRotate(rotation);

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

                        decodeCapturedImageFile(bitmap);
                        bitmap.recycle();
                    }
                } else {
                    Bitmap bitmap = ImageController.scaleBitmapImageInFile(imgageUri, this, 1024);

                    if (bitmap != null) {
                        int rotation = ImageController.getRotation(this, imgageUri);
                        Log.e("Rotation = ", "" + rotation);
                        Matrix m = new Matrix();
                        m.postRotate(rotation);

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

                        decodeCapturedImageFile(bitmap);
                        bitmap.recycle();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in either branch, including a gallery pick, shows the retake dialog,
            // whose 'Yes' button launches the camera.
            photoErrorMessage(this, "Oops!", "Yes");

        }
    }

    /**
     * Builds a two-button dialog styled like the photo chooser. The positive button, labeled with
     * setPostive, calls takePhoto again, and 'No' only closes the dialog.
     */
    public void photoErrorMessage(Activity activity, String title, String setPostive) {
        final Activity activityFinal = activity;
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(activity);
        qustomDialogBuilder.setTitle(title);
        qustomDialogBuilder.setDividerColor(ColorController.bright_green);
        qustomDialogBuilder.setMessage("There was a problem capturing your photo, do you want to re-take?");
        qustomDialogBuilder.setPositiveButton(setPostive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                takePhoto();
            }
        });

        qustomDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = qustomDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonPos.setTextSize(17);
                buttonPos.setTypeface(TypeFaceController.titleFace(activityFinal.getApplicationContext()));
                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(activityFinal.getApplicationContext()));
            }
        });
        alertDialog.show();
    }

    /**
     * Decodes the file sampled against 512 by 512, rotates it with m, resizes it through
     * ImageController, keeps the PNG bytes in byteArray and shows the result. If decoding yields
     * null, nothing changes and containsImage keeps its old value.
     */
    public void decodeImageFile(Intent data, String imagePath, Matrix m) {
        Bitmap bitmap = SelectPhoto.decodeSampleBitmapFromFile(imagePath, 512, 512);
        if (bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            bitmap = ImageController.ResizeRichImages(bitmap, this);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
            college_pic_imageView.setImageBitmap(bitmap);
            containsImage = true;
        }
    }

    /**
     * Camera counterpart of decodeImageFile. It takes a bitmap already scaled and rotated by
     * onActivityResult, then resizes it, stores PNG bytes, displays it and marks the photo as
     * present.
     */
    private void decodeCapturedImageFile(Bitmap bitmap) {
        bitmap = ImageController.ResizeRichImages(bitmap, this.getApplicationContext());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byteArray = stream.toByteArray();
        college_pic_imageView.setImageBitmap(bitmap);
        containsImage = true;
    }

    /***********Getting Geolocation from college address**********/
    //Returns Longitude and Latitude//
    public LatLng getLocationFromAddress(Context context, String strAddress) {
        // Asks the platform Geocoder for up to five matches and uses only the first.
        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng result = null;

        try {
            address = coder.getFromLocationName(strAddress, 5);
            // A null list returns null directly. An empty list makes get(0) throw, the catch
            // absorbs that, and result stays null as well.
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            location.getLatitude();
            location.getLongitude();
            result = new LatLng(location.getLatitude(), location.getLongitude());

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return result;
    }


    /*********Field validation: true when the field is not empty************/
    private boolean validateName() {
        // Only length is checked, so a field holding just spaces counts as filled. The five
        // validators after this one apply the same rule to their own fields.
        boolean valid = false;
        if (college_name_editText.getText() != null) {
            if (college_name_editText.getText().length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    private boolean validateWebsite() {
        boolean valid = false;
        if (college_website_editText.getText() != null) {
            if (college_website_editText.getText().length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    private boolean validateAddress() {
        boolean valid = false;
        if (college_address_editText.getText() != null) {
            if (college_address_editText.getText().length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    private boolean validateCity() {
        boolean valid = false;
        if (college_city_editText.getText() != null) {
            if (college_city_editText.getText().length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    private boolean validatePostalCode() {
        boolean valid = false;
        if (college_postal_code_editText.getText() != null) {
            if (college_postal_code_editText.getText().length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    private boolean validateCountry() {
        boolean valid = false;
        if (college_country_editText.getText() != null) {
            if (college_country_editText.getText().length() > 0) {
                valid = true;
            }
        }
        return valid;
    }


    /************Saving boolean into preference********/
    public void saveInPreferenceBoolean(String name, boolean content) {
        // commit() writes synchronously, so the value is stored before the caller moves on, for
        // example before finish() in the save callback.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, content);
        editor.commit();
    }

    /***********Getting boolean from preference************/
    public boolean getFromPreferenceBoolean(String variable_name) {
        // Returns false for a key that was never written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(variable_name, false);
    }

    /*****Saving String into preference********/
    public void saveInPreference(String name, String content) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, content);
        editor.commit();
    }


    /**********Getting String from preference**************/
    public String getFromPreference(String variable_name) {
        // Returns '' for a key that was never written, for example newCollegeId before any college
        // has been saved here.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(variable_name, "");
    }

}
