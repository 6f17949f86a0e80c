/*
 * Lets the current user add a new college: a form collects name, website, street address, city,
 * postal code, a country chosen from a picker, and a photo picked from the gallery or taken with
 * the camera. On submit, every field and the photo must be present; the address is geocoded to a
 * point, and the name is checked case-insensitively against active college names loaded when the
 * screen opened. Only then is a "Colleges" record saved to Parse with the photo as a PNG file.
 * After that save succeeds, the current user gets a pointer to the new record, the user is saved
 * on a background task, a "newCollege" preference is set and the screen closes.
 */
package com.braviren.main.create_college;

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
import android.os.AsyncTask;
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

public class CreateCollegeActivityEditProfile extends AppCompatActivity {
	EditText college_name_editText, college_website_editText, college_address_editText, college_city_editText,
			college_postal_code_editText, college_country_editText;
	Button create_college_button, editUserPhotoBtn;
	/**
	 * Set by the submit handler from the geocoded address before createCollege runs, because
	 * checkifCollegeExists passes this field, not a local, on to saveCollegeToDatabase.
	 */
	ParseGeoPoint geoPoint;
	/**
	 * Becomes true only in decodeImageFile or decodeCapturedImageFile, once a photo is decoded and
	 * shown; submit is refused while it is false.
	 */
	boolean containsImage;
	/**
	 * Shared by createCollege, checkifCollegeExists and saveCollegeToDatabase; each new show
	 * replaces the reference, so the one being dismissed is the most recently shown.
	 */
	ProgressDialog progress;
	private Student studentObject;

	/**
	 * Kept so the photo-option buttons inside the custom view can close the dialog themselves,
	 * since they are not the dialog's own buttons.
	 */
	private AlertDialog alertDialog = null;
	private FilePathStorage filePathSotrage = new FilePathStorage();
	File fileVar = null;
	private Uri imgageUri;
	private byte[] byteArray;
	ImageView college_pic_imageView;

	/**
	 * Names of active colleges, filled asynchronously by getExistingCollegeList;
	 * checkifCollegeExists compares against whatever has arrived so far.
	 */
	ArrayList<String> collegeList = new ArrayList<String>();
	private File fileOfSavedImage;
	private String absolutePath, photoPath;
	private Uri absoluatePathToUrl;

	/**
	 * The current Parse user is read once, when the activity object is constructed, and the same
	 * object later gets the college pointer and is saved.
	 */
	private ParseObject userParseObject = ParseUser.getCurrentUser();
	/**
	 * Set by checkifCollegeExists on a name match and cleared there once the duplicate message is
	 * shown, so the next attempt starts from false.
	 */
	boolean duplicate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_university);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
				onBackPressed();
			}
		});
		// The student whose college id and name are overwritten after the new college is saved.
		studentObject = (Student) getIntent().getParcelableExtra("studentObject");

		college_name_editText = (EditText) findViewById(R.id.college_name_editText);
		college_website_editText = (EditText) findViewById(R.id.college_website_editText);
		college_address_editText = (EditText) findViewById(R.id.college_address_editText);
		college_city_editText = (EditText) findViewById(R.id.college_city_editText);
		college_postal_code_editText = (EditText) findViewById(R.id.college_postal_code_editText);
		college_country_editText = (EditText) findViewById(R.id.college_country_editText);
		create_college_button = (Button) findViewById(R.id.create_college_button);
		editUserPhotoBtn = (Button) findViewById(R.id.editUserPhotoBtn);
		college_pic_imageView = (ImageView) findViewById(R.id.college_pic_imageView);
		college_pic_imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		college_name_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		college_website_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		college_address_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		college_city_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		college_postal_code_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		college_country_editText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		create_college_button.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

		// Started early so the name list is ready by the time the user submits; the query result
		// arrives later on its callback.
		getExistingCollegeList();

		college_country_editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerGo();
			}
		});

		college_website_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && college_website_editText.getText().toString().equalsIgnoreCase("")) {
					college_website_editText.setText("www.");
				}

			}
		});

		editUserPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popUpPhotoDialog();
			}
		});

		create_college_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every validator is called, not short-circuited, and the results are folded into
				// one flag; the messages below only tell a missing photo apart from any other
				// missing detail.
				boolean anyErrors = false;
				if (!validateName())
					anyErrors = true;
				if (!validateWebsite())
					anyErrors = true;
				if (!validateAddress())
					anyErrors = true;
				if (!validateCity())
					anyErrors = true;
				if (!validatePostalCode())
					anyErrors = true;
				if (!validateCountry())
					anyErrors = true;
				if (!containsImage)
					anyErrors = true;

				if (!anyErrors) {

					try {
						// With the sample values "1 Main St", "Springfield", "12345" and "Canada"
						// this builds "1 Main St, Springfield, 12345, Canada" for the geocoder.
						String completeAddress = college_address_editText.getText().toString() + ", "
								+ college_city_editText.getText().toString() + ", "
								+ college_postal_code_editText.getText().toString() + ", "
								+ college_country_editText.getText().toString();

						LatLng value = getLocationFromAddress(CreateCollegeActivityEditProfile.this, completeAddress);
						// When geocoding fails, getLocationFromAddress returns null, so reading
						// latitude throws and the catch below shows the invalid-address message.
						double lat = value.latitude;
						double lng = value.longitude;
						geoPoint = new ParseGeoPoint(lat, lng);
						// When there is no connection, createCollege is not called and no message
						// is shown.
						if (NetworkController.isConnectingtoInternet(CreateCollegeActivityEditProfile.this)) {
							createCollege();
						}
					} catch (Exception e) {
						Log.e("CreateCollegeError", e.toString());
						PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this, "Can't save",
								"The college address in invalid.");
					}
				} else {
					if (!containsImage) {
						PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this, "Can't save",
								"Please provide photograph");
					} else {
						PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this, "Can't save",
								"Please provide all details");
					}
				}
			}
		});
	}

	private void saveCollegeToDatabase(final String name, final String website, final String address,
			final String city, final String postalCode, final String country, final ParseGeoPoint geoPoint) {
		// Shows a spinner that the save callback dismisses on both success and failure.
		progress = ProgressDialog.show(this, "", "Saving new college....", true);

		// convert Bitmap image to bytes
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		((BitmapDrawable) college_pic_imageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100,
				stream);
		// The uploaded bytes come from the bitmap currently shown in the image view, re-encoded as
		// PNG.
		byte[] image = stream.toByteArray();
		// The file name is the college name with non-word characters removed and lowercased, e.g.
		// "St. Mary's College" becomes "stmaryscollege.png".
		final ParseFile file = new ParseFile(name.replaceAll("\\W", "").toLowerCase() + ".png", image);
		file.saveInBackground();

		final ParseObject collegeObject = new ParseObject("Colleges");
		collegeObject.put("name", name);
		collegeObject.put("website", website);
		collegeObject.put("address", address);
		collegeObject.put("city", city);
		collegeObject.put("postalCode", postalCode);
		collegeObject.put("country", country);
		collegeObject.put("location", geoPoint);
		// New colleges are stored active; getExistingCollegeList only counts records whose
		// "status" is true.
		collegeObject.put("studentsStatus", true);
		collegeObject.put("status", true);

		collegeObject.put("imageFile", file);
		collegeObject.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					// The object id exists only after a successful save, so the student update and
					// user pointer have to wait for this callback.
					String objId = collegeObject.getObjectId();
					studentObject.setCollegeId(objId);
					studentObject.setCollegeName(name);

					// Add the following informaton to teh curretn user
					userParseObject.put("college", ParseObject.createWithoutData("Colleges", objId));
					progress.dismiss();
					// The user record is saved on the AsyncTask; the activity closes only if that
					// second save succeeds.
					new updateParseAccount(CreateCollegeActivityEditProfile.this).execute();
				} else {
					Log.e("college_error", e.toString());
					progress.dismiss();
					PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this,
							"Can't save college", "Please try again later");
				}
			}
		});
	}

	/**
	 * Shows a spinner while the duplicate check runs; the check is a local list scan and dismisses
	 * the spinner itself.
	 */
	private void createCollege() {
		progress = ProgressDialog.show(this, "", "Checking college availablity....", true);

		checkifCollegeExists();
	}

	private void getExistingCollegeList() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
		query.addAscendingOrder("name");
		// Fetches at most 1000 colleges ordered by name; records past that limit take no part in
		// the duplicate check.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					Log.e("Objects size", "" + objects.size());
					for (int i = 0; i < objects.size(); i++) {
						// Only add if status is true
						if (objects.get(i).get("status") != null && objects.get(i).getBoolean("status"))
							collegeList.add(objects.get(i).get("name").toString());
					}

				}
			}
		});
	}

	/**
	 * Check if the college entered exists
	 */
	private void checkifCollegeExists() {
		// Compares the typed name case-insensitively with each loaded name, so "oxford" matches
		// "Oxford"; the list is not trimmed, so surrounding spaces make a difference.
		for (int z = 0; z < collegeList.size(); z++) {
			if (college_name_editText.getText().toString().equalsIgnoreCase(collegeList.get(z))) {
				progress.dismiss();
				duplicate = true;
			} else {
				progress.dismiss();
			}
		}
		// Dismissed again after the loop because with an empty list the loop body never runs.
		progress.dismiss();
		if (duplicate) {
			duplicate = false;
			PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this, "Oops!",
					"College already exists!");

		} else {
			// Only a name with no match gets saved; all values are read from the fields again at
			// this point.
			saveCollegeToDatabase(college_name_editText.getText().toString(),
					college_website_editText.getText().toString(), college_address_editText.getText().toString(),
					college_city_editText.getText().toString(), college_postal_code_editText.getText().toString(),
					college_country_editText.getText().toString(), geoPoint);
		}
	}

	private void pickerGo() {
		final CountryPicker picker = CountryPicker.newInstance("Select Country");
		picker.setListener(new CountryPickerListener() {
			@Override
			public void onSelectCountry(String name, String code) {
				// Country names over 20 characters are cut to 20 plus "...", e.g. "United Kingdom
				// of Great Britain and Northern Ireland" becomes "United Kingdom of Gr..."; that
				// shortened text is what is geocoded and stored.
				String s = name.length() > 20 ? name.substring(0, 20) + "..." : name;
				college_country_editText.setText(s);
				picker.dismiss();
			}
		});

		picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
	}

	private void popUpPhotoDialog() {
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(CreateCollegeActivityEditProfile.this);
		qustomDialogBuilder.setTitle("Attach Image");
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		qustomDialogBuilder.setMessage("Choose photo option");
		View v = qustomDialogBuilder.setCustomView(R.layout.dialog_add_detail_photo, CreateCollegeActivityEditProfile.this);
		Button selPh = ((Button) v.findViewById(R.id.select_photo_image));
		Button takPh = ((Button) v.findViewById(R.id.take_photo_image));

		selPh.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		takPh.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

		// Cancel has an empty handler because an AlertDialog button closes the dialog by itself.
		qustomDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		selPh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				choosePhoto();
			}
		});

		takPh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				try {
					// Sets the path fields that takePhoto copies into filePathSotrage; if file
					// creation throws, the error is logged and the camera still opens.
					fileVar = createImageFile();
				} catch (IOException e) {
					Log.e("IOException", e.getMessage());
				}

				takePhoto();
			}
		});

		// Assigned before show, so by the time either custom button can be tapped the field holds
		// this dialog.
		alertDialog = qustomDialogBuilder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The positive button exists only once the dialog is shown, which is why it is
				// styled here and not before create.
				Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTextSize(17);
				button.setTypeface(TypeFaceController.titleFace(CreateCollegeActivityEditProfile.this.getApplicationContext()));
			}
		});
		alertDialog.show();
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		Date currentTime = new Date();
		currentTime.getTime();

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime.getTime());

		Log.e("The time:", "" + c.getTime());
		Log.e("The time:", "" + c.get(Calendar.DAY_OF_MONTH));

		// The timestamp gives names like "JPEG_20240101_120000_" plus a random suffix and ".jpg"
		// from createTempFile, so taking two photos in the same second does not collide.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
		String imageFileName = "JPEG_" + timeStamp + "_";

		// The file goes into the shared public Pictures directory.
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		// These fields keep the new file's path in three forms for takePhoto to copy into
		// filePathSotrage.
		fileOfSavedImage = image;
		absolutePath = image.getAbsolutePath();
		absoluatePathToUrl = Uri.parse(image.toURI().toString());
		photoPath = "file:" + image.getAbsolutePath();

		if (image == null) {
			Log.e("Going into imge is null", "null");
			File storageDir1 = new File(android.os.Environment.getExternalStorageDirectory() + File.separator
					+ Environment.DIRECTORY_PICTURES);
			image = File.createTempFile(imageFileName, ".jpg", storageDir1);
			fileOfSavedImage = image;
			absolutePath = image.getAbsolutePath();
			absoluatePathToUrl = Uri.parse(image.toURI().toString());
			photoPath = "file:" + image.getAbsolutePath();

		}

		return image;
	}

	/**
	 * Select photo method
	 */
	private void choosePhoto() {
		// The result comes back to onActivityResult under SelectPhoto.RESULT_LOAD_IMAGE.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, SelectPhoto.RESULT_LOAD_IMAGE);
	}

	/**
	 * Take a photo method
	 */
	public void takePhoto() {
		// Here we set the back up here
		filePathSotrage.setAbsolutePathBackUp(absolutePath);
		filePathSotrage.setAbsouatePathToUrlBackUp(absoluatePathToUrl);
		filePathSotrage.setFileOfSavedImageBackUp(fileOfSavedImage);
		filePathSotrage.setAbsolutePathBackUp(photoPath);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A new MediaStore row is created and its URI is passed as EXTRA_OUTPUT, so the camera
		// writes the full image there and onActivityResult can read it back through imgageUri.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "s");
		imgageUri = CreateCollegeActivityEditProfile.this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgageUri);
		startActivityForResult(intent, SelectPhoto.TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Gallery pick: the content URI is resolved to a file path through the MediaStore DATA
			// column, and that path is used to decode and to find the photo's orientation.
			if (requestCode == SelectPhoto.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
				Uri selectedImage = data.getData();

				if (selectedImage != null) {
					// Convert to bitmap

					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = CreateCollegeActivityEditProfile.this.getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					// The orientation from ImageController becomes a rotation matrix that
					// decodeImageFile applies so the photo shows upright.
					int rotationValue = ImageController.getCameraPhotoOrientation(CreateCollegeActivityEditProfile.this, selectedImage,
							picturePath);

					Matrix m = new Matrix();
					m.postRotate(rotationValue);

					decodeImageFile(data, picturePath, m);

				}

			}
			// Some camera apps return null data and others return an intent with or without a URI.
			// The image is read from imgageUri, or from the intent's URI when it carries one, scaled
			// with 1024 for null data and 728 otherwise.
			if (requestCode == SelectPhoto.TAKE_PICTURE && resultCode == RESULT_OK) {

				if (data != null) {
					if (data.getData() != null) {
						// A URI in the returned intent takes precedence over the one created in
						// takePhoto.
						imgageUri = data.getData();
					}
					Bitmap bitmap;
					bitmap = ImageController.scaleBitmapImageInFile(imgageUri,
							CreateCollegeActivityEditProfile.this, 728);

					if (bitmap != null) {
						int rotation = ImageController.getRotation(CreateCollegeActivityEditProfile.this, imgageUri);

						Matrix m = new Matrix();
						m.postRotate(rotation);

						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

						decodeCapturedImageFile(bitmap);
						// The working bitmap is recycled once decodeCapturedImageFile has resized
						// and encoded it.
						bitmap.recycle();
					}
				} else {
					Bitmap bitmap;

					bitmap = ImageController.scaleBitmapImageInFile(imgageUri, CreateCollegeActivityEditProfile.this,
							1024);
					if (bitmap != null) {

						int rotation = ImageController.getRotation(CreateCollegeActivityEditProfile.this, imgageUri);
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
			// Any failure in either branch, including a null cursor or an undecodable file, leads
			// to the retake prompt.
			photoErrorMessage(CreateCollegeActivityEditProfile.this, "Oops!", "Yes");
		}
	}

	public void photoErrorMessage(final Activity activity, String title, String setPostive) {
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(activity);
		qustomDialogBuilder.setTitle(title);
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		qustomDialogBuilder.setMessage("There was a problem capturing your photo, do you want to re-take?");

		qustomDialogBuilder.setPositiveButton(setPostive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes always opens the camera, even when the failed attempt was a gallery pick.
				takePhoto();
			}
		});

		qustomDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = qustomDialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Get the alert dialog buttons reference
				AlertDialog alertDialog = (AlertDialog) dialog;
				// The buttons are looked up in the show listener because getButton returns null
				// before the dialog is shown.
				Button buttonPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				Button buttonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

				buttonPos.setTextSize(17);
				buttonPos.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));
				buttonNeg.setTextSize(17);
				buttonNeg.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));

			}
		});
		dialog.show();
	}

	public void decodeImageFile(Intent data, String imagePath, Matrix m) {
		// Decodes a sampled copy aimed at about 512 by 512 pixels, keeping large gallery photos
		// small in memory before rotating and resizing.
		Bitmap bitmap = SelectPhoto.decodeSampleBitmapFromFile(imagePath, 512, 512);

		if (bitmap != null) {
			// Now rotated
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

			bitmap = ImageController.ResizeRichImages(bitmap, CreateCollegeActivityEditProfile.this);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			// The PNG bytes are kept in byteArray; the upload later encodes the bitmap from the
			// image view again.
			byteArray = stream.toByteArray();

			college_pic_imageView.setImageBitmap(bitmap);
			containsImage = true;
		}
	}

	private void decodeCapturedImageFile(Bitmap bitmap) {
		// Camera photos skip the 512 sampling step because onActivityResult has already scaled
		// them to 728 or 1024 before calling this.
		bitmap = ImageController.ResizeRichImages(bitmap, getApplicationContext());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byteArray = stream.toByteArray();

		college_pic_imageView.setImageBitmap(bitmap);
		containsImage = true;
	}

	public LatLng getLocationFromAddress(Context context, String strAddress) {

		Geocoder coder = new Geocoder(context);
		List<Address> address;
		LatLng result = null;

		try {
			// Asks the platform geocoder for up to 5 matches and uses only the first.
			address = coder.getFromLocationName(strAddress, 5);
			if (address == null) {
				result = null;
			} else {
				// An empty result list makes get(0) throw; the catch below then shows the message
				// and the method returns null.
				Address location = address.get(0);
				location.getLatitude();
				location.getLongitude();
				result = new LatLng(location.getLatitude(), location.getLongitude());
			}

		} catch (Exception ex) {
			PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this, "Can't save",
					"Please provide valid address");
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns true when the field is valid, i.e. non-empty after trimming. The same
	 * true-means-valid rule holds for the validators below, which do not trim.
	 */
	private boolean validateName() {
		// Checks length and then the trimmed text, so a name of only spaces is rejected, unlike
		// the other fields.
		boolean valid;
		if (college_name_editText.getText() != null && college_name_editText.getText().length() > 0
				&& !college_name_editText.getText().toString().trim().equals("")) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;

	}

	private boolean validateWebsite() {
		boolean valid;
		if (college_website_editText.getText() != null && college_website_editText.getText().length() > 0) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	private boolean validateAddress() {
		boolean valid;
		if (college_address_editText.getText() != null && college_address_editText.getText().length() > 0) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	private boolean validateCity() {
		boolean valid;
		if (college_city_editText.getText() != null && college_city_editText.getText().length() > 0) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	private boolean validatePostalCode() {
		boolean valid;
		if (college_postal_code_editText.getText() != null && college_postal_code_editText.getText().length() > 0) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	private boolean validateCountry() {
		boolean valid;
		if (college_country_editText.getText() != null && college_country_editText.getText().length() > 0) {
			valid = true;
		} else {
			valid = false;
		}
		return valid;
	}

	/**
	 * commit writes the value synchronously before returning; the only caller here stores
	 * "newCollege" as true.
	 */
	public void saveInPreferenceBoolean(String name, boolean content) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(name, content);
		editor.commit();

	}

	/**
	 * Returns false when the key has never been written.
	 */
	public boolean getFromPreferenceBoolean(String variable_name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean(variable_name, false);
	}

	/**
	 * Persists the college pointer on the current user, then closes this activity; if the save
	 * fails, the user is told and the activity stays open.
	 */
	private class updateParseAccount extends AsyncTask<String, Void, Boolean> {
		/**
		 * Built with the activity as context in the constructor and shown in onPreExecute, so it
		 * is visible while the user save runs.
		 */
		private ProgressDialog dialog;
		/**
		 * onPostExecute reads this field rather than its success argument; both hold the same
		 * value set by doInBackground.
		 */
		private boolean result = false;

		public updateParseAccount(Context cnt) {
			this.dialog = new ProgressDialog(cnt);
		}

		@Override
		protected void onPreExecute() {

			this.dialog.setMessage("Updating account details....");
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The activity finishes and "newCollege" is set only once the user save succeeded;
			// otherwise the user is told and stays on this screen.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (result) {
				saveInPreferenceBoolean("newCollege", true);
				finish();
			}else{
				PopUpDialogController.basicMessageDialog(CreateCollegeActivityEditProfile.this,
						"Can't save profile", "Please try again later");
			}
			super.onPostExecute(success);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Saved on this task's thread, so onPostExecute runs after the outcome is known.
			try {
				// A blocking save that sends the college pointer put on this user in
				// saveCollegeToDatabase.
				userParseObject.save();
				result = true;
			} catch (ParseException e) {
				// Any ParseException from the save is reported only through this false result and
				// the message in onPostExecute.
				result = false;
			}
			return result;
		}
	}
}
