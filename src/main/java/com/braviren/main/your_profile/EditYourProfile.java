/*
 * Fills the edit controls from the Student passed in the intent and from the current ParseUser,
 * then lets each field be changed through its own dialog: country picker, birthday wheels, photo
 * source, WhatsApp number, and a college list that leads into that college's course list. The
 * dialog shown last is kept in alertDialog, and the list fields are rebuilt by showListPopUp and
 * filled by fillList when the background query answers. Save first checks that every required
 * field is set, then writes all of them to the user at once; any field left missing stops the
 * save.
 */
package com.braviren.main.your_profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.braviren.adapters.CustomDialogAdapterBasic;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.create_college.CreateCollegeActivityEditProfile;
import com.braviren.not_registered.account_creation.AddDetails;
import com.braviren.not_registered.account_creation.SelectPhoto;
import com.braviren.objects.student.Student;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.QustomDialogBuilderDatepicker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Edits the signed-in user's profile: the fields sign-up sets (AddDetails, SelectPhoto,
 * CreatingProfileScreen) under the same _User keys. They are put on the current ParseUser itself,
 * the instance YourProfileFragment and ViewProfile read again on resume, and saved with
 * saveInBackground; the screen closes once the save is done.
 */
public class EditYourProfile extends AppCompatActivity {

	/**
	 * Indexed by Calendar.MONTH, which runs 0 to 11, both for the button text and for the month
	 * wheel's labels.
	 */
	private static final String[] monthsAbbr = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	/**
	 * Taken when the activity is constructed; every read in onCreate and onResume and the final
	 * save use this one instance.
	 */
	private ParseUser user = ParseUser.getCurrentUser();
	/**
	 * Supplies the first text of names, country, mobile and the connect switch, and is passed on
	 * to CreateCollegeActivityEditProfile.
	 */
	private Student studentObject;

	private EditText firstNameEdit, lastNameEdit;
	private Button locationEdit, dateOfBirthEdit, collegeEdit, choosePhotoBtn, saveBtn;
	private RadioButton wantToStudyCheck, currentlyStudyCheck, graduatedCheck;
	private ImageView yourPhoto;
	private TextView mobileEditPage, editMobile;
	private Switch connectSwitch;
	private RelativeLayout mobileRelativeLayout;

	/**
	 * Null until the user has a stored birthday or picks one with Set; validation treats null as
	 * missing.
	 */
	private Date dateOfBirth;
	// the new photo as sign-up stores it (JPEG), null while the photo is unchanged
	private byte[] byteArray;
	/**
	 * The media store entry the camera writes into; onActivityResult reads it back for
	 * TAKE_PICTURE.
	 */
	private Uri imgageUri;
	/**
	 * saveProfile writes these only when both are set; collegeName is the key the course query
	 * matches on.
	 */
	private ParseObject collegeObject, courseObject;
	private String collegeName, courseName;

	/**
	 * Button handlers inside a dialog dismiss through this field, so it must hold the dialog now
	 * on screen; showDialog replaces it each time.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Shared by the new-course save and the profile save, each dismissing it in its callback.
	 */
	private ProgressDialog progress;
	// rows of the college or course list, and the object behind each row's name
	private List<String> listData = new ArrayList<String>();
	private Map<String, ParseObject> listObjects = new HashMap<String, ParseObject>();
	/**
	 * adapter, footerView and inputSearch belong to the list dialog opened last; fillList updates
	 * whichever is current.
	 */
	private CustomDialogAdapterBasic adapter;
	private View footerView;
	private EditText inputSearch;

	/**
	 * Created anew by each selectAge; latestBirthday is set there and read by limitBirthday.
	 */
	private NumberPicker customdatePicker, custommonthPicker, customyearPicker;
	private Calendar latestBirthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_your_profile);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Edit Profile");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The caller must send this extra, since its getters are called below without a null
		// check.
		studentObject = (Student) getIntent().getParcelableExtra("studentObject");

		yourPhoto = (ImageView) findViewById(R.id.yourPhoto);
		choosePhotoBtn = (Button) findViewById(R.id.choosePhotoBtn);
		firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
		lastNameEdit = (EditText) findViewById(R.id.lastNameEdit);
		dateOfBirthEdit = (Button) findViewById(R.id.dateOfBirthEdit);
		locationEdit = (Button) findViewById(R.id.locationEdit);
		wantToStudyCheck = (RadioButton) findViewById(R.id.wantToStudyCheck);
		currentlyStudyCheck = (RadioButton) findViewById(R.id.currentlyStudyCheck);
		graduatedCheck = (RadioButton) findViewById(R.id.graduatedCheck);
		collegeEdit = (Button) findViewById(R.id.collegeEdit);
		connectSwitch = (Switch) findViewById(R.id.connectSwitch);
		mobileRelativeLayout = (RelativeLayout) findViewById(R.id.mobileRelativeLayout);
		mobileEditPage = (TextView) findViewById(R.id.mobileEditPage);
		editMobile = (TextView) findViewById(R.id.editMobile);
		saveBtn = (Button) findViewById(R.id.saveBtn);

		choosePhotoBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		firstNameEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		lastNameEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		dateOfBirthEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		locationEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		wantToStudyCheck.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		currentlyStudyCheck.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		graduatedCheck.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		collegeEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		mobileEditPage.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		saveBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

		// The callers fill the Student from this same user; what a Student cannot carry (status
		// number, birth date, college and course) is read from the user.
		firstNameEdit.setText(studentObject.getFirstName());
		lastNameEdit.setText(studentObject.getLastName());
		if (studentObject.getCountryFrom() != null) {
			locationEdit.setText(studentObject.getCountryFrom());
		}
		mobileEditPage.setText(studentObject.getMobile());
		// The switch is set before its listener is attached, so opening the screen never pops up
		// the number dialog.
		connectSwitch.setChecked(Boolean.valueOf(studentObject.getConnected()));
		setMobileRowEnabled(connectSwitch.isChecked());

		// getInt gives 0 for a missing key; a value equal to none of the three constants leaves
		// every button unchecked, which validation reports as "Your Journey".
		int status = user.getInt("status");
		wantToStudyCheck.setChecked(status == SelectPhoto.WANT_TO_STUDY);
		currentlyStudyCheck.setChecked(status == SelectPhoto.CURRENTLY_STUDY);
		graduatedCheck.setChecked(status == SelectPhoto.GRADUATED_STUDENT);

		dateOfBirth = user.getDate("dateOfBirth");
		if (dateOfBirth != null) {
			Calendar dob = Calendar.getInstance();
			dob.setTime(dateOfBirth);
			// Day, abbreviated month, year, in the same form the Set button writes, e.g. day 5 of
			// month index 2 in year Y shows as "5-Mar-Y".
			dateOfBirthEdit.setText(dob.get(Calendar.DAY_OF_MONTH) + "-" + monthsAbbr[dob.get(Calendar.MONTH)] + "-" + dob.get(Calendar.YEAR));
		}

		// Both start background loads; the college button text appears only after the college and
		// the course have both been fetched.
		setPhoto();
		setCollegeAndCourse();

		choosePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpPhotoDialog();
			}
		});

		locationEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerGo();
			}
		});

		dateOfBirthEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAge();
			}
		});

		collegeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpCollegeList();
			}
		});

		// As at sign-up: switching on with no number asks for one, and cancelling that leaves the
		// switch off; the number row can be edited only while the switch is on.
		connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setMobileRowEnabled(isChecked);
				if (isChecked && mobileEditPage.getText().toString().equalsIgnoreCase("")) {
					editMobileMethod("Enter WhatsApp phone number");
				}
			}
		});

		mobileRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connectSwitch.isChecked()) {
					editMobileMethod("Change WhatsApp phone number");
				}
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
	}

	/**
	 * CreateCollegeActivityEditProfile returns no result: it puts its new college on the current
	 * user, saves it, sets the "newCollege" preference and finishes. The course is then picked
	 * from that college.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getFromPreferenceBoolean("newCollege")) {
			// Cleared before the fetch, so a later resume does not open the course list again.
			saveInPreferenceBoolean("newCollege", false);
			if (user.getParseObject("college") != null) {
				// The course query matches on the college's name, so the college must be fetched
				// before popUpCourseList runs.
				user.getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject object, ParseException e) {
						if (e == null) {
							collegeObject = object;
							collegeName = object.getString("name");
							popUpCourseList();
						}
					}
				});
			}
		}
	}

	/**
	 * The photo the caller sent as bitmapStr, else the user's profile photo, else no_image.
	 */
	private void setPhoto() {
		String bitmapStr = getIntent().getStringExtra("bitmapStr");
		if (bitmapStr != null) {
			yourPhoto.setImageBitmap(ImageController.stringToBitmap(bitmapStr));
			return;
		}
		// The placeholder stays up while the stored photo downloads, and for good if the user has
		// none.
		yourPhoto.setImageBitmap(ImageController.transform(BitmapFactory.decodeResource(getResources(), R.drawable.no_image)));
		ParseFile pf = user.getParseFile("profilePhoto");
		if (pf != null) {
			pf.getDataInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					Bitmap bitmap = ImageController.BitmapCompressProfilePhoto(data);
					// a photo picked meanwhile stays
					if (bitmap != null && byteArray == null) {
						yourPhoto.setImageBitmap(ImageController.resizeToHighResolutionCircle(bitmap, getApplicationContext()));
					}
				}
			});
		}
	}

	private void setCollegeAndCourse() {
		collegeObject = user.getParseObject("college");
		courseObject = user.getParseObject("course");
		if (collegeObject != null && courseObject != null) {
			// The fetches are nested so collegeName is already set when the "course at college"
			// text is built.
			collegeObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject college, ParseException e) {
					if (e == null) {
						collegeName = college.getString("name");
						courseObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
							@Override
							public void done(ParseObject course, ParseException e) {
								if (e == null) {
									courseName = course.getString("course");
									collegeEdit.setText(courseName + " at " + collegeName);
								}
							}
						});
					}
				}
			});
		}
	}

	private void pickerGo() {
		final CountryPicker picker = CountryPicker.newInstance("Select Country");
		picker.setListener(new CountryPickerListener() {
			@Override
			public void onSelectCountry(String name, String code) {
				// cut as AddDetails does, which stores the button's text
				String s = name;
				// Names longer than 20 characters are cut: a 25-character name becomes its first
				// 20 characters plus "...", 23 characters in all.
				if (name.length() > 20) {
					s = name.substring(0, 20) + "...";
				}
				locationEdit.setText(s);
				picker.dismiss();
			}
		});
		picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
	}

	/**
	 * The birthday wheels of AddDetails: years from 82 before the latest allowed one, and no date
	 * later than 18 years ago today.
	 */
	private void selectAge() {
		QustomDialogBuilderDatepicker qustomDialogBuilder = new QustomDialogBuilderDatepicker(this);
		qustomDialogBuilder.setTitle("Choose Birthday");
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		View v = qustomDialogBuilder.setCustomView(R.layout.dialog_layout_datepicker, this);
		customdatePicker = (NumberPicker) v.findViewById(R.id.customdatePicker);
		custommonthPicker = (NumberPicker) v.findViewById(R.id.custommonthPicker);
		customyearPicker = (NumberPicker) v.findViewById(R.id.customyearPicker);

		latestBirthday = Calendar.getInstance();
		// The latest birthday allowed is today moved back 18 years.
		latestBirthday.add(Calendar.YEAR, -18);
		Calendar shown = Calendar.getInstance();
		// The wheels open on the stored birthday, or on the latest allowed date when there is
		// none.
		shown.setTime(dateOfBirth != null ? dateOfBirth : latestBirthday.getTime());

		// If the latest allowed year is Y, the year wheel runs from Y minus 82 to Y, 83 years.
		customyearPicker.setMinValue(latestBirthday.get(Calendar.YEAR) - 82);
		customyearPicker.setMaxValue(latestBirthday.get(Calendar.YEAR));
		customyearPicker.setValue(shown.get(Calendar.YEAR));
		custommonthPicker.setMinValue(0);
		custommonthPicker.setMaxValue(11);
		custommonthPicker.setDisplayedValues(monthsAbbr);
		custommonthPicker.setValue(shown.get(Calendar.MONTH));
		customdatePicker.setMinValue(1);
		customdatePicker.setMaxValue(31);
		customdatePicker.setValue(shown.get(Calendar.DAY_OF_MONTH));
		// Run once before the listeners exist, so the month and day ranges already match the date
		// shown.
		limitBirthday();

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				limitBirthday();
			}
		};
		// One listener on all three wheels, since a change to any of them can move the month or
		// day limits.
		for (NumberPicker picker : new NumberPicker[]{customdatePicker, custommonthPicker, customyearPicker}) {
			picker.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
			picker.setOnValueChangedListener(listener);
		}

		qustomDialogBuilder.setNegativeButton("Cancel", null);
		qustomDialogBuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar dob = Calendar.getInstance();
				// clear() zeroes the time fields, so the stored birthday is midnight of the chosen
				// day rather than the current time.
				dob.clear();
				// The month wheel's value is already the 0-based Calendar month, and the day
				// wheel's maximum was kept within the month, so set() does not roll over.
				dob.set(customyearPicker.getValue(), custommonthPicker.getValue(), customdatePicker.getValue());
				dateOfBirth = dob.getTime();
				dateOfBirthEdit.setText(customdatePicker.getValue() + "-" + monthsAbbr[custommonthPicker.getValue()] + "-" + customyearPicker.getValue());
			}
		});

		AlertDialog dialog = qustomDialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonPositive.setTextSize(17);
				buttonPositive.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
				Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				buttonNegative.setTextSize(17);
				buttonNegative.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
			}
		});
		dialog.show();
	}

	/**
	 * Months end at the latest allowed month in the latest year, days at the month's length or at
	 * the latest allowed day; a picker past its new end moves back to it.
	 */
	private void limitBirthday() {
		// Example: if the latest allowed birthday is month index 5 day 15, choosing the latest
		// year limits months to 0 to 5, and month 5 limits days to 1 to 15; any other month takes
		// its full length from AddDetails.getDaysInMonth.
		boolean latestYear = customyearPicker.getValue() == latestBirthday.get(Calendar.YEAR);
		custommonthPicker.setMaxValue(latestYear ? latestBirthday.get(Calendar.MONTH) : 11);
		if (latestYear && custommonthPicker.getValue() == latestBirthday.get(Calendar.MONTH)) {
			customdatePicker.setMaxValue(latestBirthday.get(Calendar.DAY_OF_MONTH));
		} else {
			customdatePicker.setMaxValue(AddDetails.getDaysInMonth(custommonthPicker.getValue(), customyearPicker.getValue()));
		}
	}

	private void setMobileRowEnabled(boolean enabled) {
		// Green label and black number while the switch is on, both grey while it is off.
		editMobile.setTextColor(Color.parseColor(enabled ? "#009945" : "#808080"));
		mobileEditPage.setTextColor(Color.parseColor(enabled ? "#000000" : "#808080"));
	}

	/**
	 * The WhatsApp number dialog of SelectPhoto: a blank number is refused, and cancelling with no
	 * number switches WhatsApp off.
	 */
	private void editMobileMethod(String message) {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setTitle("Change Mobile");
		builder.setMessage(message);
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.dialog_whatsapp_mobile, this);

		final TextView mobileNumberEdit = (TextView) v.findViewById(R.id.mobileNumberEdit);
		mobileNumberEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		// Opens on the number already shown, so editing starts from the current value.
		mobileNumberEdit.setText(mobileEditPage.getText().toString());
		Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
		saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

		// Not cancelable, so the dialog closes only through Cancel or Save and the empty-number
		// check below always runs.
		builder.setCancelable(false);
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (mobileEditPage.getText().toString().equalsIgnoreCase("")) {
					// Turning the switch off fires its listener, which greys the row and, being
					// unchecked, does not reopen this dialog.
					connectSwitch.setChecked(false);
				}
			}
		});

		saveMobileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is trimmed; a blank or whitespace-only entry is refused, cleared, and
				// the dialog stays open because this is a custom button, not a dialog button.
				if (!mobileNumberEdit.getText().toString().trim().equalsIgnoreCase("")) {
					mobileEditPage.setText(mobileNumberEdit.getText().toString().trim());
					alertDialog.dismiss();
				} else {
					Toast.makeText(getApplicationContext(), "Please provide your mobile number", Toast.LENGTH_SHORT).show();
					mobileNumberEdit.setText("");
				}
			}
		});
		showDialog(builder);
	}

	private void popUpPhotoDialog() {
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);
		qustomDialogBuilder.setTitle("Attach Image");
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		qustomDialogBuilder.setMessage("Choose photo option");
		View v = qustomDialogBuilder.setCustomView(R.layout.dialog_add_detail_photo, this);
		Button selPh = (Button) v.findViewById(R.id.select_photo_image);
		Button takPh = (Button) v.findViewById(R.id.take_photo_image);
		selPh.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		takPh.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		qustomDialogBuilder.setPositiveButton("Cancel", null);

		selPh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// Gallery pick; the chosen image's Uri comes back in the result intent.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, SelectPhoto.RESULT_LOAD_IMAGE);
			}
		});

		takPh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// the camera writes the full picture into this media store entry
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "s");
				// The Uri is kept in a field because the camera writes to it rather than returning
				// it in the result.
				imgageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imgageUri);
				startActivityForResult(intent, SelectPhoto.TAKE_PICTURE);
			}
		});
		showDialog(qustomDialogBuilder);
	}

	/**
	 * The picked or taken image, turned upright, is kept as a quality 40 JPEG as at sign-up and
	 * shown as a circle. An image that cannot be read leaves the photo as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri photoUri = null;
		// A cancelled or failed result leaves photoUri null, and the current photo stays.
		if (requestCode == SelectPhoto.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
			photoUri = data.getData();
		}
		if (requestCode == SelectPhoto.TAKE_PICTURE && resultCode == RESULT_OK) {
			photoUri = imgageUri;
		}
		if (photoUri != null) {
			Bitmap bitmap = ImageController.scaleBitmapImageInFile(photoUri, this, 1024);
			if (bitmap != null) {
				Matrix m = new Matrix();
				// ImageController.getRotation supplies the angle that turns the image upright
				// before it is compressed.
				m.postRotate(ImageController.getRotation(this, photoUri));
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
				// Once byteArray is set, a stored photo arriving late in setPhoto no longer
				// replaces the one shown here.
				byteArray = stream.toByteArray();
				yourPhoto.setImageBitmap(ImageController.resizeToHighResolutionCircle(bitmap, this));
			}
		}
	}

	private void popUpCollegeList() {
		showListPopUp(true, "Select your college", "Choose College from the list :", "Search colleges..",
				"Add a college..", "Grabbing colleges...");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
		// Only colleges with both flags true are listed, sorted by name; on a query error the
		// placeholder row stays and the footer and search remain hidden.
		query.whereEqualTo("status", true);
		query.whereEqualTo("studentsStatus", true);
		query.addAscendingOrder("name");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					fillList(objects, "name");
				}
			}
		});
	}

	/**
	 * Courses keep their college's name in "college", as SelectPhoto saves them.
	 */
	private void popUpCourseList() {
		showListPopUp(false, "Select your course", "Choose course from the list :", "Search course..",
				"Add a course..", "Grabbing courses from " + collegeName);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Courses");
		query.whereEqualTo("college", collegeName);
		query.whereEqualTo("status", true);
		query.addAscendingOrder("course");
		// Raises the query's row cap so a college with many courses still lists them in one reply.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					fillList(objects, "course");
				}
			}
		});
	}

	/**
	 * One row per name, the first object of that name behind it.
	 */
	private void fillList(List<ParseObject> objects, String key) {
		// listData must be the very list the adapter was built on in showListPopUp, or
		// notifyDataSetChanged would show nothing new.
		listData.clear();
		listObjects.clear();
		for (ParseObject object : objects) {
			String name = object.getString(key);
			// Names repeated across objects are dropped: two "Biology" rows give one row backed by
			// the first; objects with no name are skipped.
			if (name != null && !listObjects.containsKey(name)) {
				listObjects.put(name, object);
				listData.add(name);
			}
		}
		adapter.notifyDataSetChanged();
		// The footer and search box appear only once real rows are loaded, so nothing can be
		// searched or added against the placeholder.
		footerView.setVisibility(View.VISIBLE);
		inputSearch.setVisibility(View.VISIBLE);
	}

	/**
	 * The searchable chooser of SelectPhoto. Its footer adds a college (CreateCollegeActivityEditProfile)
	 * or a course; a row is found by its name, so a filtered list picks the right one.
	 */
	private void showListPopUp(final boolean colleges, String title, String message, String hint, String add,
			String placeholder) {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setDividerColor(ColorController.bright_green);
		builder.setTitle(title);
		builder.setMessage(message);
		View v = builder.setCustomView(R.layout.dialog_friend_layout, this);
		ListView list = (ListView) v.findViewById(R.id.dialog_list_view_friends);
		footerView = getLayoutInflater().inflate(R.layout.add_college_list_footer, list, false);
		list.addFooterView(footerView);
		// Hidden until fillList has data; a failed query keeps it hidden.
		footerView.setVisibility(View.GONE);
		TextView textView = (TextView) footerView.findViewById(R.id.add_college);
		textView.setText(add);
		textView.setTypeface(TypeFaceController.generalTextFace(this));
		inputSearch = (EditText) v.findViewById(R.id.inputSearch);
		inputSearch.setHint(hint);
		inputSearch.setVisibility(View.GONE);

		// A fresh list holding only the placeholder row; fillList later clears and refills this
		// same list.
		listData = new ArrayList<String>();
		listData.add(placeholder);
		listObjects.clear();
		adapter = new CustomDialogAdapterBasic(this, android.R.id.text1, listData);
		list.setAdapter(adapter);

		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				adapter.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (colleges) {
					Intent i = new Intent(EditYourProfile.this, CreateCollegeActivityEditProfile.class);
					i.putExtra("studentObject", studentObject);
					startActivity(i);
				} else {
					showAddCourseDialog();
				}
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is read through the adapter, so after filtering the visible name still
				// maps to its object; the placeholder row has no object and is ignored.
				ParseObject picked = listObjects.get(parent.getItemAtPosition(position));
				if (picked != null) {
					alertDialog.dismiss();
					if (colleges) {
						collegeObject = picked;
						collegeName = picked.getString("name");
						// Picking a college goes straight on to its course list; the college
						// button changes only once a course is chosen.
						popUpCourseList();
					} else {
						setCourse(picked);
					}
				}
			}
		});

		builder.setCancelable(true);
		builder.setPositiveButton("Cancel", null);
		showDialog(builder);
	}

	private void setCourse(ParseObject course) {
		courseObject = course;
		courseName = course.getString("course");
		collegeEdit.setText(courseName + " at " + collegeName);
	}

	/**
	 * Adds a course to the chosen college as SelectPhoto does; a name the college already has
	 * picks that course instead.
	 */
	private void showAddCourseDialog() {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setDividerColor(ColorController.bright_green);
		builder.setTitle("Add Course");
		builder.setCancelable(false);
		View v = builder.setCustomView(R.layout.add_course_dialog, this);
		final EditText add_course_editText = (EditText) v.findViewById(R.id.add_course_editText);
		add_course_editText.setHint("Add course name..");
		add_course_editText.setTypeface(TypeFaceController.generalTextFace(this));

		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String name = add_course_editText.getText().toString().trim();
				// An empty name just closes the dialog without adding anything.
				if (name.equalsIgnoreCase("")) {
					return;
				}
				// Names are compared without case after trimming, so "biology " picks an existing
				// "Biology" course instead of saving a second one.
				for (String existing : listObjects.keySet()) {
					if (existing.equalsIgnoreCase(name)) {
						setCourse(listObjects.get(existing));
						return;
					}
				}
				progress = ProgressDialog.show(EditYourProfile.this, "", "Saving new course....", true);
				final ParseObject course = new ParseObject("Courses");
				// The course is linked to its college by name, matching the string popUpCourseList
				// queries on.
				course.put("college", collegeName);
				course.put("course", name);
				course.put("status", true);
				course.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						// On failure the chosen course is left as it was and a message is shown.
						progress.dismiss();
						if (e == null) {
							setCourse(course);
						} else {
							PopUpDialogController.basicMessageDialog(EditYourProfile.this, "Can't save course", "Please try again later");
						}
					}
				});
			}
		});
		showDialog(builder);
	}

	/**
	 * Returns true when everything is set, else lists what is missing in a dialog, as AddDetails
	 * does. Current and graduated students need a college and a course, as at sign-up.
	 */
	private boolean popUpDialogNotComplete() {
		// Each missing item is appended on its own line, so the dialog lists all gaps at once.
		String total = "";
		if (firstNameEdit.getText().toString().isEmpty()) {
			total += "\nFirst name";
		}
		if (lastNameEdit.getText().toString().isEmpty()) {
			total += "\nLast name";
		}
		// Text containing "Country" counts as no country chosen.
		if (locationEdit.getText().toString().isEmpty() || locationEdit.getText().toString().contains("Country")) {
			total += "\nLocation";
		}
		if (dateOfBirth == null) {
			total += "\nDate of birth";
		}
		if (getStatus() == -1) {
			total += "\nYour Journey";
		}
		// Future students may save without a college and course.
		if ((getStatus() == SelectPhoto.CURRENTLY_STUDY || getStatus() == SelectPhoto.GRADUATED_STUDENT)
				&& (collegeObject == null || courseObject == null)) {
			total += "\nCollege and course";
		}
		if (connectSwitch.isChecked() && mobileEditPage.getText().toString().isEmpty()) {
			total += "\nWhatsApp number";
		}
		if (!total.isEmpty()) {
			PopUpDialogController.basicMessageDialog(this, "Don't have all the information", "Missing information: \n" + total);
		}
		return total.isEmpty();
	}

	private int getStatus() {
		// The first checked button wins, in this order; none checked gives -1.
		if (wantToStudyCheck.isChecked()) {
			return SelectPhoto.WANT_TO_STUDY;
		} else if (currentlyStudyCheck.isChecked()) {
			return SelectPhoto.CURRENTLY_STUDY;
		} else if (graduatedCheck.isChecked()) {
			return SelectPhoto.GRADUATED_STUDENT;
		}
		return -1;
	}

	private void saveProfile() {
		if (popUpDialogNotComplete()) {
			user.put("firstName", firstNameEdit.getText().toString());
			user.put("lastName", lastNameEdit.getText().toString());
			user.put("countryFrom", locationEdit.getText().toString());
			user.put("dateOfBirth", dateOfBirth);
			user.put("status", getStatus());
			// The number is saved even with the switch off; isConnected records whether it is
			// shared.
			user.put("mobile", mobileEditPage.getText().toString());
			user.put("isConnected", connectSwitch.isChecked());
			// College and course are replaced only as a pair, so a college picked without a course
			// is not saved.
			if (collegeObject != null && courseObject != null) {
				user.put("college", collegeObject);
				user.put("course", courseObject);
			}
			// The photo file is replaced only when a new image was picked or taken.
			if (byteArray != null) {
				user.put("profilePhoto", new ParseFile("profilePhoto.jpg", byteArray));
			}
			progress = ProgressDialog.show(this, "", "Updating account details....", true);
			user.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					progress.dismiss();
					if (e == null) {
						// Finishing returns to the caller, which reads this same user again on
						// resume.
						finish();
					} else {
						PopUpDialogController.basicMessageDialog(EditYourProfile.this, "Can't save profile", "Please try again later");
					}
				}
			});
		}
	}

	/**
	 * Creates the dialog as alertDialog, with its buttons in the title font, and shows it.
	 */
	private void showDialog(QustomDialogBuilder builder) {
		alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Both buttons get the title font, for dialogs with one button as well as two.
				for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
					Button button = ((AlertDialog) dialog).getButton(which);
					button.setTextSize(17);
					button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
				}
			}
		});
		alertDialog.show();
	}

	public void saveInPreferenceBoolean(String name, boolean content) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(name, content);
		// commit() writes synchronously, so the flag is stored before any later read.
		editor.commit();
	}

	public boolean getFromPreferenceBoolean(String variable_name) {
		// A preference never written reads as false.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(variable_name, false);
	}
}
