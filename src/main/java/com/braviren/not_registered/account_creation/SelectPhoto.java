/*
 * Runs a sign-up step that gathers a journey status, a profile photo and an optional mobile
 * number. For current or graduated students it then asks for a college and a course loaded from
 * Parse, and finally starts CreatingProfileScreen with what it collected. Regular sign-ups read
 * their details from default shared preferences and the password from extras; Facebook sign-ups
 * get their profile fields, an image string and authData from extras, and that photo is decoded at
 * start. A photo from the gallery or the camera is rotated, JPEG-compressed into byteArray and
 * shown scaled in yourPhoto. The save button checks status and photo, then chains the college
 * dialog, the course dialog and saveAllInformationAndGoToLogin, while "want to study" jumps
 * straight to the last. Both list dialogs share listData, adapter, footerView and inputSearch,
 * with a loading row at index 0 that generateList removes when Parse answers, and the alertDialog
 * field holds whichever dialog was created last.
 */
package com.braviren.not_registered.account_creation;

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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.braviren.adapters.CustomDialogAdapterBasic;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.not_registered.create_college.CreateCollegeActivitySignup;
import com.braviren.objects.college.College;
import com.braviren.objects.college.CollegeController;
import com.braviren.objects.course.Course;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.maps.FilePathStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPhoto extends AppCompatActivity {
	/**
	 * onActivityResult tells gallery results from camera results by these request codes. They are
	 * public non-final statics, so a change made elsewhere changes the matching too.
	 */
	public static int RESULT_LOAD_IMAGE = 1;
	public static int TAKE_PICTURE = 115;
	private Button saveBtn;
	private RadioButton wantToStudyCheck;
	private RadioButton currentlyStudyCheck;
	private RadioButton graduatedCheck;
	private Button choosePhotoBtn;
	private ImageView yourPhoto;
	private AlertDialog alertDialog = null;
	/**
	 * These values go into studyChoice and leave as the "status" extra. studyChoice keeps -1 until
	 * a radio button is tapped, and popUpDialogNotComplete reports -1 as a missing journey.
	 */
	public static int WANT_TO_STUDY = 1;
	public static int CURRENTLY_STUDY = 2;
	public static int GRADUATED_STUDENT = 3;
	private int studyChoice = -1;
	/**
	 * Rows of whichever list dialog is open. The adapter is built on this same list, so assigning
	 * a new ArrayList to the field detaches it from the old adapter. While a query runs, index 0
	 * holds a "Grabbing..." row.
	 */
	private List<String> listData = new ArrayList<String>();
	/**
	 * Filled in the same order as listData once colleges arrive, so in an unfiltered list row i is
	 * collegeData.get(i).
	 */
	private List<College> collegeData = new ArrayList<College>();
	private List<Course> courseData = new ArrayList<Course>();
	/**
	 * Set only when a college is picked; it decides whether the college and course ids are written
	 * to preferences on save.
	 */
	private boolean collegeExists = false;
	/**
	 * JPEG bytes of the chosen photo; null until a photo has been decoded. popUpDialogNotComplete
	 * refuses to continue while it is null, and it is sent as the "byteArray" extra.
	 */
	private byte[] byteArray;
	private String firstName;
	private String lastName;
	private String countryFrom;
	private long dateOfBirthLong;
	private String username;
	private String email;
	private String password;
	private boolean facebookAccount = false;
	private Uri imageUri;
	/**
	 * MediaStore row created by takePhoto for the camera to write into; onActivityResult reads the
	 * picture back from it.
	 */
	private Uri imgageUri;
	private File fileOfSavedImage;
	private String absolutePath;
	private Uri absoluatePathToUrl;
	private ProgressBar progressBarPhoto;
	private String photoPath;
	private FilePathStorage filePathSotrage = new FilePathStorage();
	private String collegeId;
	private String courseId;
	private JSONObject authData;
	private String facebookFirstName;
	private String facebookLastName;
	private String facebookCountryFrom;
	private String faceBookImgString;
	private String facebookEmail;
	private String facebookDateOfBirth;
	/**
	 * Name of the picked college. It drives the substring match of the course queries, the name
	 * stored with a new course and the course loading text.
	 */
	private String CollegeStringName;
	private AlertDialog courseDialog;
	private CustomDialogAdapterBasic adapter;
	private AlertDialog alertForNoInformation;
	EditText inputSearch;
	View footerView;
	/**
	 * Maps course objectId to course name. sortByValues replaces it with a LinkedHashMap so
	 * iteration follows name order.
	 */
	Map<String, Object> courseMap = new HashMap<>();
	ProgressDialog progress;
	/**
	 * Raised by checkDuplicateCoursesFromParse when a name matches, and lowered again right after
	 * it is read so the next check starts clear.
	 */
	boolean duplicate = false;

	TextView connectEditPage;
	TextView editMobile;
	Switch connectSwitch;
	TextView mobileEditPage;
	/**
	 * True only after the mobile dialog saved a non-empty number; it gates the "mobile" extra on
	 * save.
	 */
	boolean hasMobile = false;
	private RelativeLayout mobileRelativeLayout;

	TextView mTitle;
	TextView testTextStyleId;
	TextView testTextStyleId2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Study Story");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		saveBtn = (Button) findViewById(R.id.saveBtn);
		yourPhoto = (ImageView) findViewById(R.id.yourPhoto);
		Bitmap tempBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_image);
		yourPhoto.setImageBitmap(ImageController.transform(tempBmp));
		wantToStudyCheck = (RadioButton) findViewById(R.id.wantToStudyCheck);
		currentlyStudyCheck = (RadioButton) findViewById(R.id.currentlyStudyCheck);
		graduatedCheck = (RadioButton) findViewById(R.id.graduatedCheck);
		choosePhotoBtn = (Button) findViewById(R.id.choosePhotoBtn);
		testTextStyleId = (TextView) findViewById(R.id.testTextStyleId);
		testTextStyleId2 = (TextView) findViewById(R.id.testTextStyleId2);

		connectEditPage = (TextView) findViewById(R.id.connectEditPage);
		mobileEditPage = (TextView) findViewById(R.id.mobileEditPage);
		editMobile = (TextView) findViewById(R.id.editMobile);
		connectSwitch = (Switch) findViewById(R.id.connectSwitch);
		progressBarPhoto = (ProgressBar) findViewById(R.id.progressBarPhoto);
		mobileRelativeLayout = (RelativeLayout) findViewById(R.id.mobileRelativeLayout);

		testTextStyleId.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		testTextStyleId2.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		wantToStudyCheck.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		currentlyStudyCheck.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		graduatedCheck.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		connectEditPage.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		mobileEditPage.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		saveBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		choosePhotoBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

		// With no extras every profile field stays at its default and facebookAccount stays false,
		// so a later save sends a regular sign-up with a null password.
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras == null) {
		} else {

			// Boolean.valueOf gives true only for "true" in any case, so the empty string returned
			// for a missing key selects the regular path.
			facebookAccount = Boolean.valueOf(getFromPreference("facebookAccount"));

			if (!facebookAccount) {
				firstName = getFromPreference("firstName");
				lastName = getFromPreference("lastName");
				countryFrom = getFromPreference("countryFrom");
				// The stored dateOfBirth must be a decimal long. getFromPreference returns "" for
				// a missing key, and Long.parseLong throws NumberFormatException on that.
				dateOfBirthLong = Long.parseLong(getFromPreference("dateOfBirth"));
				username = getFromPreference("username");
				email = getFromPreference("email");
				// Only the password travels in extras; onBackPressed and
				// saveAllInformationAndGoToLogin both pass it on.
				password = extras.getString("password");
			}

			if (facebookAccount) {
				faceBookImgString = extras.getString("faceBookImgString");
				// A malformed authData string only prints a stack trace and leaves authData null.
				try {
					authData = new JSONObject(extras.getString("authData"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				facebookFirstName = extras.getString("firstName");
				facebookLastName = extras.getString("lastName");
				facebookCountryFrom = extras.getString("countryFrom");
				facebookEmail = extras.getString("email");
				extras.getLong("dateOfBirthLong");
				facebookDateOfBirth = extras.getString("dateOfBirthLong");
			}
		}

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readyToSaveUser();
			}
		});

		choosePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				popUpPhotoDialog();
			}
		});

		// The three radio buttons are kept exclusive by hand: each listener unchecks the other two
		// and stores its own constant, so studyChoice follows the last button tapped while
		// checked.
		wantToStudyCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wantToStudyCheck.isChecked()) {
					studyChoice = WANT_TO_STUDY;
					currentlyStudyCheck.setChecked(false);
					graduatedCheck.setChecked(false);
				}

			}
		});

		currentlyStudyCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentlyStudyCheck.isChecked()) {
					studyChoice = CURRENTLY_STUDY;
					wantToStudyCheck.setChecked(false);
					graduatedCheck.setChecked(false);

				}
			}
		});

		graduatedCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (graduatedCheck.isChecked()) {
					studyChoice = GRADUATED_STUDENT;
					currentlyStudyCheck.setChecked(false);
					wantToStudyCheck.setChecked(false);
				}
			}
		});

		// Decoding the Facebook photo here sets byteArray before any tap, so the photo part of the
		// completeness check already passes.
		if (facebookAccount) {
			try {
				updateViewsWithProfileInfo();
			} catch (Throwable e1) {
				throw e1;
			}
		}

		connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on colours the mobile row and makes it tappable.
				if (isChecked) {
					enableMobileNumberEditing();

					//call editMobileMethod method here..
					if (mobileEditPage.getText().toString().equalsIgnoreCase("")) {
						// With no number yet, the entry dialog opens at once. Cancelling it there
						// sets the switch back off, which runs this listener again through the
						// else branch.
						editMobileMethod("Enter WhatsApp phone number");
					}

				} else {
					// Switching off greys both texts and removes the touch listener so taps no
					// longer open the dialog. The shown number and hasMobile are left as they are.
					editMobile.setTextColor(Color.parseColor("#808080"));
					mobileEditPage.setTextColor(Color.parseColor("#808080"));
					mobileRelativeLayout.setOnTouchListener(null);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Facebook sign-ups return to Login. Regular ones return to AddDetails with the password,
		// the one detail held only in extras; finish() first removes this screen from the back
		// stack.
		if (facebookAccount) {
			Intent i = new Intent(this, Login.class);
			finish();
			startActivity(i);
		} else {
			Intent i = new Intent(this, AddDetails.class);
			i.putExtra("password", password);
			finish();
			startActivity(i);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before use so the course list opens only once per flag, even if
		// onResume runs again.
		if (getFromPreferenceBoolean("newCollege")) {
			saveInPreferenceBoolean("newCollege", false);
			collegeId = getFromPreference("newCollegeId");
			CollegeStringName = getFromPreference("newCollegeName");
			//need to clear rest of the list.
			listData = new ArrayList<String>();
			//pop up course list for the new college.
			collegeExists = true;
			// listData was just replaced with an empty list, so showCoursePopUp adds its loading
			// row at index 0 for generateList to remove.
			popUpCourseList(collegeId);
		}
	}

	private void readyToSaveUser() {
		// popUpDialogNotComplete returns true when everything is present, despite its name. A
		// missing part shows its own dialog and stops here.
		if (popUpDialogNotComplete()) {
			// Current and graduated students go through college, then course, before saving; "want
			// to study" saves with no college or course.
			if (studyChoice == GRADUATED_STUDENT || studyChoice == CURRENTLY_STUDY) {
				popUpCollegeList();
			} else if (studyChoice == WANT_TO_STUDY) {
				saveAllInformationAndGoToLogin();
			}
		}
	}

	private void updateViewsWithProfileInfo() {

		// The shown image is decoded again from the full string, while the uploaded bytes come
		// from the 300x300 resize, squared by transferSquare and compressed at JPEG quality 60.
		if (faceBookImgString != null) {
			Bitmap bm = ImageController.stringToBitmap(faceBookImgString);
			bm = ImageController.getResizedBitmapNew(bm, 300, 300);
			yourPhoto.setImageBitmap(ImageController.transform(ImageController.stringToBitmap(faceBookImgString)));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm = ImageController.transferSquare(bm);
			bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			byteArray = baos.toByteArray();
			// Selected and pressed states mark the photo button as done.
			choosePhotoBtn.setSelected(true);
			choosePhotoBtn.setPressed(true);
		}
	}

	private boolean popUpDialogNotComplete() {

		String s = "Your Journey";
		String p = "Photo of yourself";
		String total = "";
		// Each missing part adds a line to total. Example: with no status and no photo the message
		// lists "Your Journey" and "Photo of yourself" on separate lines.
		boolean isComplete = true;

		if (studyChoice == -1) {
			total += "\n" + s;
			isComplete = false;
		}

		if (byteArray == null) {
			total += "\n" + p;
			isComplete = false;
		}
		if (!isComplete) {
			QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);
			qustomDialogBuilder.setTitle("Don't have all the information");
			qustomDialogBuilder.setDividerColor(ColorController.bright_green);
			qustomDialogBuilder.setMessage("Please insert the information: \n"
					+ total);
			qustomDialogBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertForNoInformation = qustomDialogBuilder.create();

			/*Changes button in dialog to the title font*/
			alertForNoInformation.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					button.setTextSize(17);
					button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
				}
			});
			alertForNoInformation.show();
		}
		return isComplete;

	}

	private void popUpCollegeList() {
		// A single leftover entry is kept: showCollegePopUp adds its loading row only to an empty
		// list, and generateList removes index 0 either way.
		if (listData.size() > 1) {
			listData.clear();
		}
		// The colleges of an earlier opening are fetched again.
		collegeData.clear();
		// The dialog, adapter and footerView must exist before the background query can call
		// generateList, so the dialog is built first.
		showCollegePopUp();
		fetchAllAndDisplay();
	}

	private void popUpCourseList(String id) {
		// The courses of an earlier college are not this college's.
		courseData.clear();
		showCoursePopUp();
		getCoursesFromParse(id);
	}

	private void fetchAllAndDisplay() {
		// Collected inside the Parse callback and handed to generateList only after every row has
		// been checked.
		final List<College> collegeDetailList = new ArrayList<College>();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
		// Sorted by name on the server, so the dialog lists colleges alphabetically.
		query.addAscendingOrder("name");

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				// On a query error nothing happens, and the dialog keeps showing its loading row.
				if (e == null) {
					for (int i = 0; i < objects.size(); i++) {
						// A college is listed only if "status" is true. When "studentsStatus" is
						// present it must also be true; when absent, the college needs a non-null
						// "name".
						if (objects.get(i).get("status") != null && objects.get(i).getBoolean("status")) {
							if (objects.get(i).get("studentsStatus") != null) {
								// equals(true) compares against a boxed Boolean.TRUE, so any
								// stored value other than a true Boolean drops the college.
								if (objects.get(i).get("studentsStatus").equals(true)) {
									College college = new College();
									// A non-empty students' name is kept next to the college name;
									// the row text still uses the college name, as generateList
									// shows.
									if (CollegeController.getValue(objects.get(i), "studentsName") != null
											&& !CollegeController.getValue(objects.get(i), "studentsName").contentEquals("")) {
										college.setNameForCollege(CollegeController.getValue(objects.get(i), "name"));
										college.setStudentsNameForCollege(CollegeController.getValue(objects.get(i), "studentsName"));
									} else {
										college.setNameForCollege(CollegeController.getValue(objects.get(i), "name"));
									}
									// The Parse objectId becomes the college id later sent through
									// preferences.
									college.setCollegeUnqId(objects.get(i).getObjectId());
									collegeDetailList.add(college);
								}
							} else {
								College college = new College();
								if (objects.get(i).get("name") != null) {
									college.setNameForCollege(objects.get(i).get("name").toString());
									college.setCollegeUnqId(objects.get(i).getObjectId());
									collegeDetailList.add(college);
								}
							}
						}
					}
					// Called once per successful query, even when no college passed the filters.
					generateList(collegeDetailList);
				}
			}
		});
	}

	private void getCoursesFromParse(String collegeId) {
		final List<Course> collegeCourseList = new ArrayList<Course>();
		//Get active courses for the selected college by its name.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Courses");
		query.addAscendingOrder("course");
		Toast.makeText(getApplicationContext(), CollegeStringName, Toast.LENGTH_SHORT).show();
		// whereContains is a substring match, so a college named "Tech" also gets courses stored
		// under "Tech Institute" or "Art Tech". The toast above shows which name is used.
		query.whereContains("college", CollegeStringName);
		query.whereEqualTo("status", true);
		// At most 1000 course rows come back per query.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				// On a query error nothing happens, and the course dialog keeps its loading row.
				if (e == null) {
					if (objects.size() > 0) {
						// courseMap is a field: the courses of a college fetched earlier in this
						// activity are dropped first.
						courseMap.clear();
						for (int i = 0; i < objects.size(); i++) {
							if (objects.get(i).get("status") != null) {
								if (objects.get(i).getBoolean("status")) {

									// Keyed by objectId, so two rows with the same course name
									// both get in here; the loop below then drops the repeats.
									courseMap.put(objects.get(i).getObjectId(), objects.get(i).get("course").toString());

								}
							}
						}
						// values() is a live view of courseMap, so removing through its iterator
						// deletes the whole mapping.
						Collection<Object> list = courseMap.values();
						Iterator<Object> itr = list.iterator();

						//drop duplicate course names
						while (itr.hasNext()) {
							// A name is removed while it still has a later copy, so only the last
							// one met survives. Example: three "Math" rows give counts 3, 2 and 1;
							// the first two are removed and the third stays.
							if (Collections.frequency(list, itr.next()) > 1) {
								itr.remove();
							}
						}
						// Must run after the repeats are dropped, because it replaces courseMap
						// with a sorted copy that the loop below walks.
						sortByValues();
						for (Map.Entry<String, Object> entry : courseMap.entrySet()) {

							String key = entry.getKey();
							String value = entry.getValue().toString();

							Course course = new Course();
							course.setCourseId(key);
							course.setCourse(value);
							collegeCourseList.add(course);

						}

						// courseData and listData are filled here in courseMap's sorted order.
						generateList(collegeCourseList);

					} else {
						//no courses found, show a placeholder entry
						Course course = new Course();
						course.setCourse("No Courses found");
						collegeCourseList.add(course);

						generateList(collegeCourseList);
					}


				}
			}
		});

	}


	//Sorts courseMap by its values and keeps that order in a LinkedHashMap.
	private void sortByValues() {
		// Entries are copied into a list because a HashMap cannot be sorted in place.
		List list = new LinkedList(courseMap.entrySet());
		// Defined Custom Comparator here
		Collections.sort(list, new Comparator() {
			// Values are Strings, so the order is case-sensitive: "Zoology" comes before "biology"
			// because upper-case letters sort first.
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o1)).getValue())
						.compareTo(((Map.Entry) (o2)).getValue());
			}
		});

		// Here I am copying the sorted list in HashMap
		// using LinkedHashMap to preserve the insertion order
		HashMap sortedHashMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		}

		// The LinkedHashMap keeps insertion order, which is the sorted order, for the loop in
		// getCoursesFromParse.
		courseMap = sortedHashMap;
	}

	/**
	 * Receives either colleges or courses, told apart by the type of the first element.
	 */
	private void generateList(List<?> entries) {
		//remove the "Grabbing..." placeholder
		listData.remove(0);
		// With an empty result the loading row is still removed, but nothing is added and the
		// footer stays hidden, leaving an empty list.
		if (entries.size() != 0) {
			if (entries.get(0) instanceof College) {
				for (Object c : entries) {
					//uses the college name only, not the students name
					if (((College) c).getStudentsNameForCollege() != null) {
						listData.add(((College) c).getNameForCollege());

					} else if (((College) c).getNameForCollege() != null) {
						listData.add(((College) c).getNameForCollege());
					}
					// collegeData gets the college even when both names are null, so it can hold
					// more entries than listData.
					collegeData.add((College) c);
					// The adapter wraps listData, so notifying it shows each new row; this runs
					// once per added row.
					adapter.notifyDataSetChanged();
				}
				// The add footer and the search box appear only once real rows exist.
				footerView.setVisibility(View.VISIBLE);
				inputSearch.setVisibility(View.VISIBLE);

			}
			if (entries.get(0) instanceof Course) {
				// courseData was cleared in popUpCourseList as well; clearing here keeps it
				// matching listData row for row.
				courseData.clear();
				for (Object c : entries) {
					listData.add(((Course) c).getCourse());
					courseData.add((Course) c);
					adapter.notifyDataSetChanged();
				}
				footerView.setVisibility(View.VISIBLE);
				// A single course, such as the "No Courses found" row, gets no search box.
				if (entries.size() > 1) {
					inputSearch.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void showCollegePopUp() {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.dialog_friend_layout, this);
		ListView list = (ListView) v.findViewById(R.id.dialog_list_view_friends);
		LayoutInflater inflater = (LayoutInflater) SelectPhoto.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The footer is the "Add a college.." row, hidden until the query returns.
		footerView = inflater.inflate(R.layout.add_college_list_footer, list, false);
		list.addFooterView(footerView);
		inputSearch = (EditText) v.findViewById(R.id.inputSearch);
		inputSearch.setHint("Search colleges..");
		//invisibble until we download from parse
		inputSearch.setVisibility(View.GONE);

		final TextView textView = (TextView) v.findViewById(R.id.add_college);
		textView.setText("Add a college..");
		textView.setTypeface(TypeFaceController.generalTextFace(this));

		LinearLayout footer_linear_layout = (LinearLayout) v.findViewById(R.id.footer_linear_layout);
		footer_linear_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// alertDialog points at this college dialog, because its builder result is stored
				// there before it is shown.
				alertDialog.dismiss();
				//pop up to input new college information.
				Intent i = new Intent(SelectPhoto.this, CreateCollegeActivitySignup.class);
				// CreateCollegeActivitySignup opens over this activity. When this activity resumes
				// with the newCollege flag set, onResume opens the course list for the new
				// college.
				startActivity(i);
			}
		});

		footerView.setVisibility(View.GONE);
		// The loading row goes in only when listData is empty, which popUpCollegeList arranges;
		// generateList removes index 0 later.
		if (listData.size() == 0) {
			listData.add("Grabbing colleges...");
		}


		// Built on the current listData object, so rows added to that same list through
		// generateList show up here.
		adapter = new CustomDialogAdapterBasic(this, android.R.id.text1, listData);
		list.setPadding(16, 0, 0, 0);
		list.setAdapter(adapter);


		// Typing filters the adapter's rows, which breaks the match between row position and
		// collegeData index that the click handler checks.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				adapter.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		builder.setTitle("Select your college");
		builder.setMessage("Choose College from the list :");

		builder.setCancelable(true);
		// The empty listener leaves closing to the dialog's default button handling.
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}

		});


		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The "Grabbing colleges..." row has no college until the colleges arrive.
				if (collegeData.isEmpty()) {
					// While only the loading row exists there is no college to pick.
					return;
				}
				// A row whose text equals the college at the same index means the list is
				// unfiltered, so that college is used directly.
				if (adapter.getItem(position).toString().equals(collegeData.get(position).getNameForCollege())
						|| adapter.getItem(position).toString().equals(collegeData.get(position).getStudentsNameForCollege())) {
					CollegeStringName = collegeData.get(position).getNameForCollege();
					collegeId = collegeData.get(position).getCollegeUnqId();

					// A new empty listData lets showCoursePopUp add its own loading row;
					// collegeExists marks that ids must be saved.
					if (alertDialog != null) {
						alertDialog.dismiss();
						listData = new ArrayList<String>();
						collegeExists = true;
						popUpCourseList(collegeData.get(position).getCollegeUnqId());
					}
				} else {
					//list is filtered, look the college up by name
					for (int i = 0; i < collegeData.size(); i++) {
						// In a filtered list the college is found by a case-insensitive name
						// match; if several match, the last one wins.
						if (collegeData.get(i).getNameForCollege().equalsIgnoreCase(adapter.getItem(position).toString())) {
							collegeId = collegeData.get(i).getCollegeUnqId();
						}
					}

					CollegeStringName = adapter.getItem(position).toString();
					if (alertDialog != null) {
						alertDialog.dismiss();
						listData = new ArrayList<String>();
						collegeExists = true;
						popUpCourseList(collegeData.get(position).getCollegeUnqId());
					}
				}
			}
		});
		// Stored in the shared alertDialog field, which the row click and the footer click
		// dismiss.
		alertDialog = builder.create();

		/*Changes button in dialog to the title font*/
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(17);
				button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
			}
		});
		alertDialog.show();
	}

	private void showCoursePopUp() {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.dialog_friend_layout, this);
		ListView list = (ListView) v.findViewById(R.id.dialog_list_view_friends);
		LayoutInflater inflater = (LayoutInflater) SelectPhoto.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Same layout as the college dialog; here the footer row adds a course instead of a
		// college.
		footerView = inflater.inflate(R.layout.add_college_list_footer, list, false);
		list.addFooterView(footerView);
		inputSearch = (EditText) v.findViewById(R.id.inputSearch);
		inputSearch.setHint("Search course..");
		//invisibble until we download from parse
		inputSearch.setVisibility(View.GONE);

		final TextView textView = (TextView) v.findViewById(R.id.add_college);
		textView.setText("Add a course..");
		textView.setTypeface(TypeFaceController.generalTextFace(this));

		LinearLayout footer_linear_layout = (LinearLayout) v.findViewById(R.id.footer_linear_layout);
		footer_linear_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// courseDialog, not alertDialog, holds this dialog, because showAddCourseDialog
				// stores its own dialog in alertDialog.
				courseDialog.dismiss();
				//pop up new course Dialog..
				showAddCourseDialog();
			}
		});

		footerView.setVisibility(View.GONE);
		// popUpCourseList callers give it an empty listData, so the loading row names the college
		// being queried.
		if (listData.size() == 0) {
			listData.add("Grabbing courses from " + CollegeStringName);
		}


		adapter = new CustomDialogAdapterBasic(this, android.R.id.text1, listData);
		list.setPadding(16, 0, 0, 0);
		list.setAdapter(adapter);


		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				adapter.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		builder.setTitle("Select your course");
		builder.setMessage("Choose course from the list :");

		builder.setCancelable(true);
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}

		});


		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The "Grabbing courses..." row has no course until the courses arrive.
				if (courseData.isEmpty()) {
					return;
				}
				// An unfiltered list has matching text at the same index, so that course's id is
				// taken directly.
				if (adapter.getItem(position).toString().equals(courseData.get(position).getCourse())) {
					if (courseDialog != null) {
						courseDialog.dismiss();
						// Saving right after the pick ends the flow:
						// saveAllInformationAndGoToLogin starts the next screen and finishes this
						// one.
						courseId = courseData.get(position).getCourseId();
						saveAllInformationAndGoToLogin();
					}

				} else {
					//list is filtered, look the course up by name
					for (int i = 0; i < courseData.size(); i++) {
						// In a filtered list the course is found by a case-insensitive name match;
						// if nothing matches, courseId keeps its earlier value.
						if (courseData.get(i).getCourse().equalsIgnoreCase(adapter.getItem(position).toString())) {
							courseId = courseData.get(i).getCourseId();
						}
					}
					courseDialog.dismiss();
					saveAllInformationAndGoToLogin();

				}

			}
		});

		courseDialog = builder.create();
		/*Changes button in dialog to the title font*/
		courseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(17);
				button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
			}
		});
		courseDialog.show();
	}

	/**
	 * Facebook and regular sign-ups send the same status, photo, mobile and connect extras. Only
	 * the Facebook path adds the profile fields and authData, while regular details stay in
	 * preferences, all but the password, which is handed on.
	 */
	private void saveAllInformationAndGoToLogin() {
		int status = studyChoice;
		// Both branches add the status, photo, mobile and connect extras, as the comment above
		// describes.
		Intent i = new Intent(getApplicationContext(), CreatingProfileScreen.class);

		if (!facebookAccount) {
			i.putExtra("status", status);
			i.putExtra("byteArray", byteArray);
			i.putExtra("password", password);
			if (hasMobile) {
				i.putExtra("mobile", mobileEditPage.getText().toString());
			}
			i.putExtra("isConnected", connectSwitch.isChecked());
			// College and course ids travel through preferences, not extras, and are written only
			// when a college was picked; "want to study" writes none.
			if (collegeExists) {

				saveInPreferenceBoolean("collegeExists", collegeExists);
				// courseId is null here if the college was picked from onResume and no course was
				// chosen, and putString stores that null.
				saveInPreference("courseId", courseId);
				saveInPreference("collegeId", collegeId);
			}

		} else if (facebookAccount) {
			i.putExtra("facebookAccount", true);
			i.putExtra("byteArray", byteArray);
			i.putExtra("status", status);
			i.putExtra("authData", authData.toString());
			i.putExtra("firstName", facebookFirstName);
			i.putExtra("lastName", facebookLastName);
			i.putExtra("countryFrom", facebookCountryFrom);
			i.putExtra("dateOfBirthLong", facebookDateOfBirth);
			i.putExtra("email", facebookEmail);

			if (hasMobile) {
				i.putExtra("mobile", mobileEditPage.getText().toString());
			}
			i.putExtra("isConnected", connectSwitch.isChecked());
			if (collegeExists) {

				saveInPreferenceBoolean("collegeExists", collegeExists);
				saveInPreference("courseId", courseId);
				saveInPreference("collegeId", collegeId);
			}
		}
		// finish() after starting CreatingProfileScreen so that back does not return here.
		startActivity(i);
		finish();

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

		qustomDialogBuilder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}

				});

		selPh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each photo button dismisses the dialog this method stored in alertDialog before
				// it starts the picker or the camera.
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
				takePhoto();
			}
		});

		// The photo dialog now occupies the shared alertDialog field, replacing any earlier dialog
		// held there.
		alertDialog = qustomDialogBuilder.create();
		/*Changes button in dialog to the title font*/
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(17);
				button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
			}
		});
		alertDialog.show();
	}

	private void choosePhoto() {
		Intent i = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// The gallery result comes back to onActivityResult under RESULT_LOAD_IMAGE.
		startActivityForResult(i, RESULT_LOAD_IMAGE);
	}

	private void takePhoto() {
		// The current file fields are copied into filePathSotrage before a new capture starts.
		filePathSotrage.setAbsolutePathBackUp(absolutePath);
		filePathSotrage.setAbsouatePathToUrlBackUp(absoluatePathToUrl);
		filePathSotrage.setFileOfSavedImageBackUp(fileOfSavedImage);
		filePathSotrage.setAbsolutePathBackUp(photoPath);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "s");
		// An empty MediaStore row gives the camera a content Uri to write into; imgageUri keeps it
		// for reading back in onActivityResult.
		imgageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgageUri);
		// The capture comes back to onActivityResult under TAKE_PICTURE.
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		// Any exception during decoding is swallowed, leaving the previous photo and byteArray
		// unchanged.
		try {
			if (requestCode == SelectPhoto.RESULT_LOAD_IMAGE
					&& resultCode == Activity.RESULT_OK
					&& null != data) {

				Uri selectedImage = data.getData();
				if (selectedImage != null) {

					// The DATA column gives the file path, which decodeImageFile samples down to
					// 512 and which helps find the EXIF rotation.
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					// The rotation read from the image becomes a Matrix, so decodeImageFile can
					// turn the bitmap upright before compressing.
					int rotationValue = ImageController.getCameraPhotoOrientation(this, selectedImage, picturePath);
					Matrix m = new Matrix();
					m.postRotate(rotationValue);
					decodeImageFile(data, picturePath, m);
				}
			}
			if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Some camera apps return an intent with no data when writing to EXTRA_OUTPUT;
					// the picture is then read from imgageUri, else from the Uri they return. This
					// path scales to 1024, and the path with no intent scales to 728.
					Uri capturedImage = data.getData() == null ? imgageUri : data.getData();
					if (capturedImage != null) {
						Bitmap bitmap = ImageController.scaleBitmapImageInFile(capturedImage, this, 1024);
						if (bitmap != null) {
							int rotation = ImageController.getRotation(this, capturedImage);
							Matrix m = new Matrix();
							m.postRotate(rotation);
							// createBitmap with the rotation matrix gives an upright copy;
							// filtering is off, so pixels are not smoothed.
							bitmap = Bitmap
									.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
							// decodeCapturedImageFile compresses into byteArray before this bitmap
							// is recycled on the next line.
							decodeCapturedImageFile(bitmap);
							bitmap.recycle();
						}
					}
				} else {
					// With no result intent the picture can only come from imgageUri, and it is
					// scaled to 728 here.
					Bitmap bitmap = ImageController.scaleBitmapImageInFile(imgageUri, this, 728);
					if (bitmap != null) {
						int rotation = ImageController.getRotation(this, imgageUri);
						Matrix m = new Matrix();
						m.postRotate(rotation);
						bitmap = Bitmap
								.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
						decodeCapturedImageFile(bitmap);
						bitmap.recycle();
					}
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Asks whether to take the photo again; "Yes"-style wording is up to the caller through
	 * setPostive, and the positive button starts takePhoto. The activity argument also supplies
	 * the context for the button fonts.
	 */
	public void photoErrorMessage(Activity activity, String title, String setPostive) {
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(activity);
		qustomDialogBuilder.setTitle(title);
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		qustomDialogBuilder.setMessage("There was a problem capturing your photo, do you want to re-take?");
		qustomDialogBuilder.setPositiveButton(setPostive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						takePhoto();
					}

				});

		qustomDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}

				});
		AlertDialog dialog = qustomDialogBuilder.create();
		/*Changes buttons in dialog to the title font*/
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Both buttons get the title font at size 17 once the dialog is shown, since
				// buttons exist only after show.
				AlertDialog alertDialog = (AlertDialog) dialog;

				Button buttonPos = alertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				Button buttonNeg = alertDialog
						.getButton(AlertDialog.BUTTON_NEGATIVE);

				buttonPos.setTextSize(17);
				buttonPos.setTypeface(TypeFaceController
						.titleFace(activity.getApplicationContext()));

				buttonNeg.setTextSize(17);
				buttonNeg.setTypeface(TypeFaceController
						.titleFace(activity.getApplicationContext()));

			}
		});

		dialog.show();

	}


	private void byteCodeFix(Intent imageReturnedIntent) {
		Uri selectedImage = imageReturnedIntent.getData();
		String mCurrentPhotoPath = null;
		String urlForInputStream = null;
		Log.d("Getting the uri atm ", " " + selectedImage);
		Log.d("Getting the data1 ", " " + imageReturnedIntent.getData());
		if (selectedImage != null) {
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Log.d("Getting the data2 ", " " + filePathColumn);


			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				mCurrentPhotoPath = cursor.getString(columnIndex);
				Log.d("Getting the data3 ", " " + mCurrentPhotoPath);
				urlForInputStream = mCurrentPhotoPath;
				cursor.close();
			}

			boolean isSet = false;
			if (TextUtils.isEmpty(mCurrentPhotoPath)) {
				mCurrentPhotoPath = selectedImage.getPath();

			}

			if (isSet == false) {
				new GrabImageInBackground(selectedImage.toString(), progressBarPhoto, getApplicationContext(), yourPhoto).execute();
			}

		}

	}

	/**
	 * Decodes a bitmap from a content Uri string off the main thread. The result is passed through
	 * the bitmap field, not the return value, so onPostExecute reads the field.
	 */
	class GrabImageInBackground extends AsyncTask<Bitmap, Bitmap, Bitmap> {

		Bitmap bitmap = null;
		String urlForInputStream;
		Context mContext;

		/**
		 * The bar and ImageView arguments are not stored; the task uses the enclosing activity's
		 * progressBarPhoto and yourPhoto.
		 */
		public GrabImageInBackground(String urlForInPutStream, ProgressBar bar, Context mContext, ImageView yourPhoto) {

			urlForInputStream = urlForInPutStream;


			this.mContext = mContext;
		}


		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the decode: the spinner shows in place of the photo.
			progressBarPhoto.setVisibility(View.VISIBLE);
			yourPhoto.setVisibility(View.GONE);

		}

		protected Bitmap doInBackground(Bitmap... args) {

			try {
				// Read through the content resolver, which also serves images with no file path
				// that the app can open; an unreadable Uri leaves bitmap null.
				bitmap = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(Uri.parse(urlForInputStream)));
			} catch (IOException e) {
				// A failed open only prints the stack trace, and bitmap stays null for
				// onPostExecute.
				e.printStackTrace();
			}


			// The decoded bitmap is in the field, so the return value passed to onPostExecute is
			// always null.
			return null;
		}

		protected void onPostExecute(Bitmap images) {
			// With nothing decoded, the old photo is shown again and byteArray keeps its earlier
			// value.
			if (bitmap == null) {
				yourPhoto.setVisibility(View.VISIBLE);
				return;
			}
			// createBitmap with no matrix copies the decoded bitmap at the same size.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG quality 40 on the full decoded size; this is what byteArray uploads, not the
			// 300x300 display copy.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
			Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			byteArray = baos.toByteArray();

			choosePhotoBtn.setBackgroundResource(R.drawable.add_detail_photo_opaq_xhdpi);
			yourPhoto.setVisibility(View.VISIBLE);
			// The display copy is resized to 300x300 and transformed before being shown.
			bitmap = ImageController.getResizedBitmapNew(bitmap, 300, 300);
			yourPhoto.setImageBitmap(ImageController.transform(bitmap));
			bitmap.recycle();


		}
	}


	private void retakePhotoDialog() {
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);
		qustomDialogBuilder.setTitle("Please Note");
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		qustomDialogBuilder.setMessage("Image was not successfully captured, please retake the photo!");
		View v = qustomDialogBuilder.setCustomView(R.layout.dialog_add_detail_photo, this);
		Button takPh = (Button) v.findViewById(R.id.take_photo_image);
		takPh.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		qustomDialogBuilder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}

				});
		takPh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				takePhoto();
			}
		});
		alertDialog = qustomDialogBuilder.create();
		alertDialog.show();
	}

	private void nexus5CameraBugFix(Bitmap bitmap, Matrix m) {

		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		bitmap2 = ImageController.resizeToHighResolutionCircle(bitmap2, getApplicationContext());
		choosePhotoBtn.setBackgroundResource(R.drawable.add_detail_photo_opaq_xhdpi);
		yourPhoto.setImageBitmap(Bitmap.createScaledBitmap(bitmap2, yourPhoto.getWidth(), yourPhoto.getHeight(), false));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap2.compress(Bitmap.CompressFormat.JPEG, 40, baos);
		Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		byteArray = baos.toByteArray();
		ImageController.BitmapCompress(byteArray);
	}


	public void decodeImageFile(Intent data, String imagePath, Matrix m) {
		// Samples the file so both sides stay near 512; see calculateInSampleSize for the numbers.
		Bitmap bitmap = decodeSampleBitmapFromFile(imagePath, 512, 512);
		if (bitmap != null) {

			// Rotating after sampling keeps the matrix work on the smaller bitmap.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// byteArray takes the rotated, sampled image at JPEG quality 40; the 300x300 resize
			// below is only for display.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
			byteArray = stream.toByteArray();
			bitmap = ImageController.getResizedBitmapNew(bitmap, 300, 300);
			yourPhoto.setImageBitmap(ImageController.transform(bitmap));
		} else {
			// A null bitmap, for example when the DATA column gave no readable file, falls back to
			// reading through the Uri.
			ImageFromDifferentLibrarySource(data);
		}
	}

	/**
	 * Falls back to reading the picked image through its Uri; an unreadable one makes the
	 * background decode fail quietly.
	 */
	private void ImageFromDifferentLibrarySource(Intent imageReturnedIntent) {
		Uri selectedImage = imageReturnedIntent.getData();
		String mCurrentPhotoPath = null;
		String urlForInputStream = null;

		if (selectedImage != null) {
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Log.d("Getting the data2 ", " " + filePathColumn);


			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				mCurrentPhotoPath = cursor.getString(columnIndex);
				urlForInputStream = mCurrentPhotoPath;
				cursor.close();
			}

			if (TextUtils.isEmpty(mCurrentPhotoPath)) {
				mCurrentPhotoPath = selectedImage.getPath();
			}

			// The content Uri string is decoded in the background whether or not a file path was
			// found.
			new GrabImageInBackground(selectedImage.toString(), progressBarPhoto, this, yourPhoto).execute();

		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		// A result of 1 means decode at full size, used when the image is no larger than
		// requested.
		int inSampleSize = 1;

		// Only images larger than the request in either direction are sampled down.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 4 and keeps both
			// half height and half width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				// Multiplying by 4 makes each step a power of 4. Example: 4000x3000 with 512x512
				// gives halves 2000 and 1500, which are above 512 at 1, so it becomes 4; at 4,
				// 1500/4 is 375, so the loop stops and 4 is returned.
				inSampleSize *= 4;
			}
		}
		// Both halves must stay above the request for the loop to go on, so the decoded image is
		// never smaller than half its size at the last step.
		return inSampleSize;
	}

	public static Bitmap decodeSampleBitmapFromFile(String fileType,
													int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the width and height into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileType, options);

		//Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565 uses 2 bytes per pixel instead of 4. Example: a 4000x3000 image sampled by 4
		// decodes to 1000x750, about 1.5 MB.
		options.inDither = true;
		options.inJustDecodeBounds = false;

		// Returns null when the file cannot be decoded, which decodeImageFile handles by reading
		// through the Uri instead.
		return BitmapFactory.decodeFile(fileType, options);
	}

	public void saveInPreference(String name, String content) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(name, content);
		// commit writes synchronously, so the value can be read straight away, for example by
		// getFromPreference in another activity.
		editor.commit();
	}

	public String getFromPreference(String variable_name) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing key gives the empty string, which callers such as Boolean.valueOf and
		// Long.parseLong then receive.
		return preferences.getString(variable_name, "");

	}

	private File createImageFile() throws IOException {
		// Create an image file name
		Date currentDate = new Date();
		long milliSeconds = currentDate.getTime();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentDate.getTime());
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,
				".jpg",
				storageDir
		);
		// Save a file: path for use with ACTION_VIEW intents
		fileOfSavedImage = image;
		absolutePath = image.getAbsolutePath();
		absoluatePathToUrl = Uri.parse(image.toURI().toString());
		photoPath = "file:" + image.getAbsolutePath();

		if (image == null) {
			// Create an image file name
			File storageDir2 = new File(Environment
					.getExternalStorageDirectory()
					+ File.separator + Environment.DIRECTORY_PICTURES);

			image = File.createTempFile(
					imageFileName,
					".jpg",
					storageDir2
			);
			// Save a file: path for use with ACTION_VIEW intents
			fileOfSavedImage = image;
			absolutePath = image.getAbsolutePath();
			absoluatePathToUrl = Uri.parse(image.toURI().toString());
			photoPath = "file:" + image.getAbsolutePath();
		}


		return image;
	}

	private void decodeCapturedImageFile(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// byteArray is compressed from the full rotated bitmap before it is resized to 300x300 for
		// display.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
		bitmap = ImageController.getResizedBitmapNew(bitmap, 300, 300);
		byteArray = stream.toByteArray();
		yourPhoto.setImageBitmap(ImageController.transform(bitmap));
	}

	private void showAddCourseDialog() {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setDividerColor(ColorController.bright_green);
		builder.setTitle("Add Course");
		// Not cancelable, so only a button closes this dialog.
		builder.setCancelable(false);
		View v = builder.setCustomView(R.layout.add_course_dialog, this);

		final EditText add_course_editText = (EditText) v.findViewById(R.id.add_course_editText);
		add_course_editText.setHint("Add course name..");
		add_course_editText.setTypeface(TypeFaceController.generalTextFace(this));

		builder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}

				});

		builder.setPositiveButton("Add",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// The progress dialog stays up until one of the Parse callbacks dismisses
						// it.
						progress = ProgressDialog.show(SelectPhoto.this, "", "Saving new course....", true);
						//if name already exists.. don't save from add course dialog.
						checkDuplicateCoursesFromParse(add_course_editText.getText().toString());
					}

				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}

				});

		// The add dialog now occupies the shared alertDialog field.
		alertDialog = builder.create();
		/*Changes buttons in dialog to the title font*/
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				Button buttonPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonPos.setTextSize(17);
				buttonPos.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

				Button buttonNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				buttonNeg.setTextSize(17);
				buttonNeg.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
			}
		});

		alertDialog.show();
	}


	private void saveCourseToDatabase(String courseName, String collegeName, boolean status) {
		// A new course is saved with the picked college's name, the typed name and the given
		// status.
		final ParseObject courseObject = new ParseObject("Courses");
		courseObject.put("college", collegeName);
		courseObject.put("course", courseName);
		courseObject.put("status", status);

		courseObject.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					// On success the new objectId becomes courseId, and the flow goes on as if the
					// course had been picked from the list.
					courseId = courseObject.getObjectId();
					progress.dismiss();
					saveAllInformationAndGoToLogin();
				} else {
					progress.dismiss();
					// On failure the progress dialog is closed and a message is shown; the user
					// stays on this screen.
					PopUpDialogController.basicMessageDialog(SelectPhoto.this, "Can't save course", "Please try again later");
				}
			}
		});
	}

	public void checkDuplicateCoursesFromParse(final String courseName) {
		ParseQuery<ParseObject> checkQuery = ParseQuery.getQuery("Courses");
		checkQuery.addAscendingOrder("course");
		// Uses the same substring match on college as the course list, but with no status filter,
		// so inactive courses also count as duplicates.
		checkQuery.whereContains("college", CollegeStringName);
		checkQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					if (objects.size() > 0) {
						for (int i = 0; i < objects.size(); i++) {
							// Case-insensitive: typing "math" when "Math" exists counts as a
							// duplicate.
							if (courseName.equalsIgnoreCase(objects.get(i).get("course").toString())) {
								duplicate = true;
							}
						}
						if (duplicate) {
							// Reset so that the next check does not start already flagged.
							duplicate = false;
							progress.dismiss();
							Toast.makeText(SelectPhoto.this, "Course already exists", Toast.LENGTH_LONG).show();
						} else {
							saveCourseToDatabase(courseName, CollegeStringName, true);
						}
					} else {
						// No courses for this college means nothing can clash, so the course is
						// saved directly.
						saveCourseToDatabase(courseName, CollegeStringName, true);
					}


				} else {
					// A query error only closes the progress dialog; nothing is saved.
					progress.dismiss();
				}
			}
		});
	}

	public void saveInPreferenceBoolean(String name, boolean content) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(name, content);
		editor.commit();
	}

	/**
	 * Returns false for a missing key, so onResume does nothing until the newCollege flag is set
	 * to true.
	 */
	public boolean getFromPreferenceBoolean(String variable_name) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return preferences.getBoolean(variable_name, false);

	}

	private void enableMobileNumberEditing() {
		// The label turns green and the number black to show the row can now be edited.
		editMobile.setTextColor(Color.parseColor("#009945"));
		mobileEditPage.setTextColor(Color.parseColor("#000000"));

		mobileRelativeLayout.setOnTouchListener(new View.OnTouchListener() {

			private long startClickTime;
			// A press shorter than 200 ms counts as a tap; longer presses do nothing.
			private static final int MAX_CLICK_DURATION = 200;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// The press start time is kept in the listener, so each down event
						// restarts the timing.
						startClickTime = Calendar.getInstance().getTimeInMillis();
						break;
					}
					case MotionEvent.ACTION_UP: {
						long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;

						// Example: down at 1000 ms and up at 1150 ms gives 150, which opens the
						// dialog; up at 1250 ms gives 250, which is ignored.
						if (clickDuration < MAX_CLICK_DURATION) {
							mobileEditPage.setTextColor(Color.parseColor("#FFFFFF"));
							mobileRelativeLayout.setBackgroundColor(Color.parseColor("#a8d275"));

							editMobileMethod("Change WhatsApp phone number");

							//delay set to make it look like a click event.
							Handler handler = new Handler();
							// After 200 ms the highlight set above is undone, giving a short
							// visual tap on the row.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mobileEditPage.setTextColor(Color.parseColor("#000000"));
									mobileRelativeLayout.setBackgroundColor(Color.parseColor("#00000000"));
								}
							}, 200);
						}
					}
				}
				// Returning true consumes every touch on the row, so the row's own click handling
				// never runs.
				return true;
			}
		});
	}


	private void editMobileMethod(String message) {
		QustomDialogBuilder builder = new QustomDialogBuilder(this);
		builder.setTitle("Change Mobile");
		builder.setMessage(message);
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.dialog_whatsapp_mobile, this);

		final TextView mobileNumberEdit = (TextView) v.findViewById(R.id.mobileNumberEdit);

		mobileNumberEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

		Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
		saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

		builder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						//if user canceled then they do not have a phone number
						//if no num, then button turns off bcuz they don't have a num, so can't activate whatsapp.
						if (mobileEditPage.getText().toString().equalsIgnoreCase("")){
							// Unchecking the switch triggers its listener's else branch, which
							// greys the row and removes the touch listener.
							connectSwitch.setChecked(false);
						}
					}
				});
		// The dialog opens prefilled with the number already shown, or empty if there is none.
		mobileNumberEdit.setText(mobileEditPage.getText().toString());

		saveMobileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					// An empty entry keeps the dialog open, shows a toast and clears the field.
					if (!mobileNumberEdit.getText().toString().equalsIgnoreCase("") && mobileNumberEdit.getText().toString() != null) {
						// alertDialog holds this dialog by the time the button can be pressed,
						// because it is assigned before show.
						alertDialog.dismiss();
						// The text is parsed as HTML, so markup is dropped: "<b>123</b>" shows as
						// 123 and is later sent as "123".
						mobileEditPage.setText(Html.fromHtml(mobileNumberEdit.getText().toString()));
						hasMobile = true;
					} else {
						Toast toast = Toast.makeText(getApplicationContext(), "Please provide your mobile number", Toast.LENGTH_SHORT);
						toast.show();
						mobileNumberEdit.setText("");
					}
				}
			}
		});
		// The mobile dialog now occupies the shared alertDialog field, which the save button
		// dismisses.
		alertDialog = builder.create();


		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(17);
				button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));


			}
		});
		alertDialog.show();
	}


}
