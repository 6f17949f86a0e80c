/*
 * Provides the second tab of the story editor: buttons that attach a photo, a single location, a
 * multi-stop trip or a favourite person to the text held by the host WriteStory activity. A
 * chooser dialog starts photo attachment, then the gallery picker or the camera runs, and
 * onActivityResult decodes, rotates and compresses the result before handing JPEG bytes and a
 * display drawable to the activity's saveImageFileToSpan. Favourites come from the current Parse
 * user's favourites_relationship; they are fetched in the background, turned into Student objects
 * and shown in a searchable dialog, and a pick goes to updateFriendRichText. The photo chooser and
 * the favourites dialog share the alertDialog field, and the camera's output URI is kept across
 * instance-state saves.
 */
package com.braviren.main.write_story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.braviren.adapters.CustomDialogAdapterBasic;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.not_registered.account_creation.SelectPhoto;
import com.braviren.objects.student.Student;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.maps.FilePathStorage;
import com.braviren.utilities.maps.ImageCodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TabTwoButtons extends Fragment{
	
	private Button pictureBtn, TripBtn, locationBtn, friendBtn;

	private Context mContext;

	private View myView;

	/**
	 * Holds whichever dialog was created last, the photo chooser or the favourites list; option
	 * and row handlers dismiss it before acting.
	 */
	private AlertDialog alertDialog = null;
	QustomDialogBuilder qustomDialogBuilderFavourites;
	/**
	 * Set after a favourites lookup returns no rows or fails; while true, the friend button builds
	 * the dialog without querying again.
	 */
	private boolean totalFavouritesIsZero = false;
	/**
	 * The raw favourite ParseObjects from the last relation query, fetched again each time the
	 * list is reopened while studentData is non-empty.
	 */
	private List<ParseObject> tempList = new ArrayList<ParseObject>(); // keep a copy of the favourites

	ListView globalListView; // the listview on the dialog
	/**
	 * Display strings backing the adapter, one "first last" name per favourite; the adapter wraps
	 * this same list, so changes appear after notifyDataSetChanged.
	 */
	private List<String> listData = new ArrayList<String>();

	/**
	 * Favourites in the order they were added; list clicks map adapter rows back to entries here.
	 */
	private List<Student> studentData = new ArrayList<Student>();
	private CustomDialogAdapterBasic adapter;
	private boolean populatedListData = false;
	EditText inputSearch;

	/**
	 * Current Parse user, read when the fragment is constructed; its favourites relation supplies
	 * the friend list.
	 */
	private ParseUser user = ParseUser.getCurrentUser();

	private ImageView arrowLeft;

	/**
	 * MediaStore URI created before the camera launches and passed as its output target; saved and
	 * restored with the instance state so a recreated fragment can still load the photo.
	 */
	private Uri imgageUri;
	File fileVar = null;
	private String photoPath, photoPathBackUp;

	/**
	 * Last JPEG bytes produced for an image, handed to the activity together with the drawable.
	 */
	private byte[] byteArray;
	
	private Uri absoluatePathToUrl, absoluatePathToUrlBackUp;
	private File fileOfSavedImage, fileOfSavedImageBackUp;
	private String absolutePath, absolutePathBackUp;
	
	private Uri storePhotoUri;
	
	private boolean filePathCrashed = false;
	
	/**
	 * Receives copies of the temp-file details recorded by createImageFile each time the camera is
	 * launched.
	 */
	private FilePathStorage filePathSotrage = new FilePathStorage();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		myView = inflater
				.inflate(R.layout.fragment_tab_two_buttons, container, false);

		mContext = myView.getContext();
		pictureBtn = (Button) myView.findViewById(R.id.pictureBtn);
		TripBtn = (Button) myView.findViewById(R.id.tripBtn);
		locationBtn = (Button) myView.findViewById(R.id.locationBtn);
		friendBtn = (Button) myView.findViewById(R.id.friendBtn);
		arrowLeft = (ImageView) myView.findViewById(R.id.arrowLeft);
		
		pictureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A cursor at position 0 opens the chooser with no extra text; otherwise the last
				// character of the whole text, not the character before the cursor, decides the
				// spacing.
				if (((WriteStory) getActivity()).mainEditText.getSelectionStart() == 0){
					wantPhoto();
				
				}else{
					String last = ((WriteStory) getActivity()).mainEditText.getText().toString();
					last = last.substring(last.length()-1); // get the last character to make sure there is a space before and after the span
					System.out.println("last character: " + last);
					int ascii = (int) last.charAt(0);
					System.out.println("ASCII: " +  ascii);
					
					// Code 10 is a line feed: after a newline only one appendText follows the
					// chooser, otherwise appendText runs on both sides of it.
					if (ascii == 10 ){
						// wantPhoto only shows a dialog and returns at once, so these appendText
						// calls run before any image is chosen; the image arrives later through
						// onActivityResult.
						wantPhoto();
						((WriteStory) getActivity()).appendText();
					}else{
						((WriteStory) getActivity()).appendText();
						wantPhoto();
						((WriteStory) getActivity()).appendText();
					}
				
				}
			}
		});

		locationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same spacing rule as the picture button, applied around the activity's
				// single-location search.
				if (((WriteStory) getActivity()).mainEditText.getSelectionStart() == 0){
				generateMapSearch();
				}else{
					String last = ((WriteStory) getActivity()).mainEditText.getText().toString();
					last = last.substring(last.length()-1); // get the last character to make sure there is a space before and after the span
					System.out.println("last character: " + last);
					int ascii = (int) last.charAt(0);
					System.out.println("ASCII: " +  ascii);
					
					if (ascii == 10 ){
						generateMapSearch();
						((WriteStory) getActivity()).appendText();
					}else{
						((WriteStory) getActivity()).appendText();
						generateMapSearch();
						((WriteStory) getActivity()).appendText();
					}
				}
			}
		});

		friendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once a lookup has found no favourites, later taps skip the query and show the
				// dialog with its empty list.
				if (!totalFavouritesIsZero) {
					popUpFriendList();
				} else {
					generatePopUpDialog();
					// The fresh adapter is notified right after the dialog is built; no query runs
					// on this path.
					adapter.notifyDataSetChanged();
					qustomDialogBuilderFavourites.setTitle("Oops!");
					qustomDialogBuilderFavourites
							.setMessage("No favourites yet!");
				}

			}
		});
		
		TripBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same spacing rule again, wrapped around the multi-stop trip search.
				if (((WriteStory) getActivity()).mainEditText.getSelectionStart() == 0){
				generateMultipleMapSearch();
				}else{
					String last = ((WriteStory) getActivity()).mainEditText.getText().toString();
					last = last.substring(last.length()-1); // get the last character to make sure there is a space before and after the span
					System.out.println("last character: " + last);
					int ascii = (int) last.charAt(0);
					System.out.println("ASCII: " +  ascii);
					
					if (ascii == 10 ){
						generateMultipleMapSearch();
						((WriteStory) getActivity()).appendText();
					}else{
						((WriteStory) getActivity()).appendText();
						generateMultipleMapSearch();
						((WriteStory) getActivity()).appendText();
					}
				}
			}
		});

		// The arrow sends the host pager back to page 0.
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 ((WriteStory) getActivity()).updatePageView(0);
			}
		});

			
		
		return myView;
	}

	/**
	 * Creates an empty temp file in the public Pictures directory, named JPEG_yyyyMMdd_HHmmss_
	 * from the current time plus the random digits createTempFile adds and a .jpg suffix. It
	 * records the file, absolute path, file URI and file: path string in fields for takePhoto to
	 * copy into filePathSotrage. An IOException from createTempFile propagates to the caller.
	 */
	private File createImageFile() throws IOException {

		Date today = new Date();
		today.getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(today.getTime());
		Log.e("The time:", "" + cal.getTime());
		Log.e("The time:", "" + cal.get(Calendar.DATE));

		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(cal.getTime());
		String imageFileName = "JPEG_" + timeStamp + "_";

		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */ ".jpg", /* suffix */
		storageDir /* directory */
		);

		fileOfSavedImage = image;

		// Save a file: path for use with ACTION_VIEW intents
		absolutePath = image.getAbsolutePath();
		absoluatePathToUrl = Uri.parse(image.toURI().toString());
		// photoPath puts a "file:" prefix in front of the absolute path, while absoluatePathToUrl
		// is the same file as a parsed URI.
		photoPath = "file:" + image.getAbsolutePath();

		Log.e("in creatine image file", "" + fileOfSavedImage);
		Log.e("in creatine image file", "" + absolutePath);
		Log.e("in creatine image file", "" + absoluatePathToUrl);
		Log.e("in creatine image file", "" + photoPath);

		if (image == null) {
			Log.e("Going into imge is null", "null");
			// if no external storage exists
			File storageDirBackUp = new File(Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ Environment.DIRECTORY_PICTURES);

			image = File.createTempFile(imageFileName, /* prefix */ ".jpg", /* suffix */
			storageDirBackUp /* directory */
			);

			fileOfSavedImage = image;

			// Save a file: path for use with ACTION_VIEW intents
			absolutePath = image.getAbsolutePath();
			absoluatePathToUrl = Uri.parse(image.toURI().toString());
			photoPath = "file:" + image.getAbsolutePath();
		}
		return image;
	}

	/**
	 * Shows the Attach Image dialog with gallery and camera buttons; each button dismisses the
	 * dialog before starting its flow, and Cancel only closes it.
	 */
	public void wantPhoto() {
		final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(
				mContext);
		qustomDialogBuilder.setTitle("Attach Image");
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);

		qustomDialogBuilder.setMessage("Choose photo option");

		// display custom layout
		View v = qustomDialogBuilder.setCustomView(R.layout.dialog_add_detail_photo,
				mContext);
		Button selectPhotoDialog = (Button) v.findViewById(R.id.select_photo_image);
		Button takePhotoDialog = (Button) v.findViewById(R.id.take_photo_image);

		selectPhotoDialog.setTypeface(TypeFaceController
				.generalTextFace(mContext));
		takePhotoDialog.setTypeface(TypeFaceController
				.generalTextFace(mContext));

		qustomDialogBuilder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		selectPhotoDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null)
					alertDialog.dismiss();
				selectPhoto();
			}
		});
		takePhotoDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null)
					alertDialog.dismiss();
				// The temp file is created before the camera starts so takePhoto can record its
				// paths; a failure is logged and the camera still launches.
				try {
					fileVar = createImageFile();
				} catch (IOException e) {
					Log.e("IOException", e.getMessage());
				}
				takePhoto();
			}
		});
		alertDialog = qustomDialogBuilder.create();
		// The positive button is styled in onShow because it exists only once the dialog is shown.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button b = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_POSITIVE);

				b.setTextSize(17);
				b.setTypeface(TypeFaceController.titleFace(mContext));
			}
		});
		alertDialog.show();
	}

	public void selectPhoto() {
		Log.e("Select Photo", "Select Photo");
		// Opens a picker over external MediaStore images; the choice comes back to
		// onActivityResult with the gallery request code.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, SelectPhoto.RESULT_LOAD_IMAGE);
	}

	private void takePhoto() {
		
		// Copies the latest temp-file details into filePathSotrage before the camera starts.
		filePathSotrage.setAbsolutePathBackUp(absolutePath);
		filePathSotrage.setAbsouatePathToUrlBackUp(absoluatePathToUrl);
		filePathSotrage.setFileOfSavedImageBackUp(fileOfSavedImage);
		filePathSotrage.setAbsolutePathBackUp(photoPath);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Inserts an image row titled "s" into MediaStore; the camera writes its photo to the
		// returned URI, which is why imgageUri must survive until the result comes back.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "s");
		imgageUri = mContext.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgageUri);

		startActivityForResult(intent, SelectPhoto.TAKE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Data", "" + data);
		// Gallery result: the chosen content URI is resolved to a file path through the MediaStore
		// DATA column, and the photo's orientation is read before decodeImageFile decodes it.
		if (requestCode == ImageCodes.RESULT_LOAD_IMAGE
				&& resultCode == Activity.RESULT_OK) {
			Log.e("Result load", "worked");
			// Get the Image from data

			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Get the cursor
				Cursor cursor = mContext.getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				// Move to first row; with no row the path stays null and decodeImageFile falls
				// back to ImageFromDifferentLibrarySource
				String picturePath = null;
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
				}
				cursor.close();

				int rotationValue = ImageController.getCameraPhotoOrientation(
						mContext, selectedImage, picturePath);

				Matrix m = new Matrix();
				// A rotation of 90 makes the later createBitmap turn a 400x300 decode into
				// 300x400.
				m.postRotate(rotationValue);

				decodeImageFile(data, picturePath, m);

			}
		}

		// Camera result: the photo is read back from the MediaStore URI made in takePhoto unless
		// the returned Intent names another URI.
		if (requestCode == ImageCodes.TAKE_PICTURE && resultCode == Activity.RESULT_OK) {

			if (data != null) {

				// Some camera apps return an Intent with no data for EXTRA_OUTPUT captures, others
				// one whose data is the URI of the photo taken; either way the photo is loaded.
				Uri takenUri = data.getData() == null ? imgageUri : data.getData();
				if (takenUri != null) {

					// ImageController scales the stored image with 728 as the target size, then
					// the rotation it reports is applied before saving.
					Bitmap bitmap = ImageController.scaleBitmapImageInFile(
							takenUri, mContext, 728);

					if (bitmap != null) {

						int rotation = ImageController.getRotation(mContext,
								takenUri);
						Matrix m = new Matrix();
						m.postRotate(rotation);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), m, false);

						// saveImageToPost runs first, so the bitmap is compressed and its drawable
						// built before it is recycled.
						saveImageToPost(bitmap);
						bitmap.recycle();

					}
				}

			} else {
				// With no Intent at all, the URI from takePhoto is the only source, and it goes
				// through the same scale, rotate and save steps.
				Bitmap bitmap = ImageController.scaleBitmapImageInFile(
						imgageUri, mContext, 728);

				if (bitmap != null) {

					int rotation = ImageController.getRotation(mContext,
							imgageUri);
					Log.e("Rotation = ", "" + rotation);
					Matrix m = new Matrix();
					m.postRotate(rotation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), m, false);
					saveImageToPost(bitmap);
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Compresses the bitmap at full JPEG quality into byteArray before resizing it, so the stored
	 * bytes keep the rotated image while the span drawable uses the version ResizeRichImages
	 * returns; createScaledBitmap at unchanged width and height builds the drawable's bitmap with
	 * filtering.
	 */
	public void saveImageToPost(Bitmap bitmap) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		byteArray = baos.toByteArray();
		bitmap = ImageController.ResizeRichImages(bitmap, mContext);

		Drawable dr = new BitmapDrawable(mContext.getResources(),
				Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
						bitmap.getHeight(), true));

		((WriteStory) getActivity()).saveImageFileToSpan(byteArray, dr);

	}

	/**
	 * Decodes the picked file with a 512 by 512 sampling target through SelectPhoto; a null bitmap
	 * hands the Intent to the background URL loader instead. Otherwise the rotation matrix is
	 * applied and the image is compressed, resized and passed to the activity as in
	 * saveImageToPost.
	 */
	public void decodeImageFile(Intent data, String imagePath, Matrix m) {

		final int THUMBSIZE = 512;
		Bitmap bitmap = SelectPhoto.decodeSampleBitmapFromFile(imagePath,
				THUMBSIZE, THUMBSIZE);
		if (bitmap == null) {
			ImageFromDifferentLibrarySource(data);
		} else {

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, false);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			String stringRep = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

			byteArray = baos.toByteArray();

			bitmap = ImageController.ResizeRichImages(bitmap, mContext);

			Drawable dr = new BitmapDrawable(mContext.getResources(),
					Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
							bitmap.getHeight(), true));

			((WriteStory) getActivity()).saveImageFileToSpan(byteArray, dr);

		}

	}

	// fallback for images the first decode could not read: load them in the background
	private void ImageFromDifferentLibrarySource(Intent imageReturnedIntent) {
		
		// Resolves the image's file path again from the DATA column; that path, or null when no
		// row is found, is the string the background task opens as a URL.
		String urlForInputStream = null;		
		String mCurrentPhotoPath = null;
		Uri selectedImage = imageReturnedIntent.getData();
		if (selectedImage != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Log.d("Getting the data2 ", " " + filePathColumn);
			Cursor cursor = mContext.getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					mCurrentPhotoPath = cursor.getString(columnIndex);
					urlForInputStream = mCurrentPhotoPath;
					cursor.close();
				}
			}

			if (TextUtils.isEmpty(mCurrentPhotoPath)) {
				mCurrentPhotoPath = selectedImage.getPath();
			}

			// Decoding moves to GrabImageInBackground, and the span is added later in its
			// onPostExecute.
			new GrabImageInBackground(urlForInputStream, mContext).execute();
		}

	}
	
	
	/**
	 * Builds and shows the favourites dialog first, then fills it: while studentData is empty, the
	 * user's favourites_relationship is queried in the background; otherwise the cached tempList
	 * is fetched again. An empty result, a query error or a missing relation sets
	 * totalFavouritesIsZero and the "Oops!" texts on the builder.
	 */
	private void popUpFriendList() {
		generatePopUpDialog();
		if (studentData.size() == 0) {
			ParseRelation<ParseObject> queryFavourite = user
					.getRelation("favourites_relationship");
			if (queryFavourite != null) {
				ParseQuery<ParseObject> query = queryFavourite.getQuery();
				query.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> userProfileFavourites,
							ParseException e) {
						// If there are results, update the list of favourites
						if (e == null) {

							if (userProfileFavourites.size() == 0) {
								totalFavouritesIsZero = true;
								qustomDialogBuilderFavourites.setTitle("Oops!");
								qustomDialogBuilderFavourites
										.setMessage("No favourites yet!");

							} else {
								// tempList keeps this result so later openings can skip the
								// relation query.
								tempList = userProfileFavourites;

								if (userProfileFavourites.size() != 0
										&& userProfileFavourites != null) {
									totalFavouritesIsZero = false;
									qustomDialogBuilderFavourites
											.setTitle("Select a favourite");
									qustomDialogBuilderFavourites
											.setMessage("Favourite List");
									// studentData is cleared before fetching so the new list
									// starts from the query results alone.
									studentData.clear();
									fetchAllAndDisplay(tempList);
								}
							}

						} else {
							totalFavouritesIsZero = true;
							qustomDialogBuilderFavourites.setTitle("Oops!");
							qustomDialogBuilderFavourites
									.setMessage("No favourites yet!");
						}
					}
				});
			} else {
				totalFavouritesIsZero = true;
				qustomDialogBuilderFavourites.setTitle("Oops!");
				qustomDialogBuilderFavourites.setMessage("No favourites yet!");
			}

		} else {
			totalFavouritesIsZero = false;
			qustomDialogBuilderFavourites.setTitle("Select a favourite");
			qustomDialogBuilderFavourites.setMessage("Favourite List");
			fetchAllAndDisplay(tempList);
		}

	}

	// fetches the favourites' data and turns it into students for the list
	private void fetchAllAndDisplay(List<ParseObject> list) {
		

		// Fetches every favourite object in one background call and maps firstName, lastName and
		// objectId into Student objects; on an error the callback does nothing and the dialog
		// keeps its current rows.
		final List<Student> favouriteStudents = new ArrayList<Student>();
		
		ParseObject.fetchAllInBackground(list,
				new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> objects,
							ParseException e) {
						if (e == null) {

							for (int i = 0; i < objects.size(); i++) {
								Student s = new Student();
								s.setFirstName(objects.get(i).getString(
										"firstName"));
								s.setLastName(objects.get(i).getString(
										"lastName"));
								s.setStudentId(objects.get(i).getObjectId());
								favouriteStudents.add(s);
							}
							
							generateFavourites(favouriteStudents);

						}
					}
				});
	}

	// fills the dialog list with the favourites' names
	private void generateFavourites(List<Student> favouriteStudents) {
		
		// Rebuilds the display strings from the given students while appending each one to
		// studentData, notifying the adapter and revealing the search box per student. For
		// students Anna Lee and Bob Ray, listData becomes "Anna Lee", "Bob Ray".
		listData.clear();

		for (Student s : favouriteStudents) {

			listData.add(s.getFirstName() + " " + s.getLastName());
			studentData.add(s);
			adapter.notifyDataSetChanged();
			inputSearch.setVisibility(View.VISIBLE);

		}

		// Reached only when no students arrived, so the list stays empty and its clicks are turned
		// off.
		if (favouriteStudents.size() == 0) {
			totalFavouritesIsZero = true;
			qustomDialogBuilderFavourites.setTitle("Oops!");
			qustomDialogBuilderFavourites.setMessage("No favourites yet!");
			adapter.notifyDataSetChanged();
			globalListView.setEnabled(false); // so students cant click the item
			adapter.notifyDataSetChanged();
		}
		// Marks that the list has been filled at least once.
		populatedListData = true;

	}

	/**
	 * Creates a fresh favourites dialog on each call, with an adapter over the shared listData, a
	 * search box hidden until names are added, and a row click handler; the dialog goes into
	 * alertDialog and is shown at once, possibly before any data has loaded.
	 */
	public void generatePopUpDialog() {

		qustomDialogBuilderFavourites = new QustomDialogBuilder(mContext);
		qustomDialogBuilderFavourites.setTitle("");
		qustomDialogBuilderFavourites.setDividerColor(ColorController.bright_green);

		qustomDialogBuilderFavourites.setMessage("");

		// display custom layout
		View v = qustomDialogBuilderFavourites.setCustomView(
				R.layout.dialog_friend_layout, mContext);
		ListView list = (ListView) v.findViewById(R.id.dialog_list_view_friends);
		globalListView = list;

		inputSearch = (EditText) v.findViewById(R.id.inputSearch);
		inputSearch.setHint("Search favourites..");
		inputSearch.setVisibility(View.GONE);

		if (listData.size() == 0) {
		}

		adapter = new CustomDialogAdapterBasic(mContext,
				android.R.id.text1, listData);

		globalListView.setPadding(16, 0, 0, 0);
		globalListView.setAdapter(adapter);
		
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing filters the adapter, so visible row positions can differ from indexes in
				// studentData.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		qustomDialogBuilderFavourites.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		globalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A row whose text matches studentData at the same position is inserted directly.
				// Otherwise the list is filtered: with "ann" typed, row 0 may read "Anna Lee"
				// while studentData[0] is "Bob Ray", so the loop finds the first student whose
				// full name equals the row text, ignoring case, and inserts that one.
				if (studentData.get(position) != null) {
					if (!adapter
							.getItem(position)
							.toString()
							.equals(studentData.get(position).getFirstName()
									+ " "
									+ studentData.get(position).getLastName())) {

						for (int i = 0; i < studentData.size(); i++) {

							if ((studentData.get(i).getFirstName() + " " + studentData
									.get(i).getLastName())
									.equalsIgnoreCase(adapter.getItem(position)
											.toString())) {
								displayName(i);
								break;
							}
						}

					}

			else{
				if (alertDialog != null)
					alertDialog.dismiss();

				((WriteStory) getActivity()).updateFriendRichText(studentData
						.get(position));
			}}

			}
		});

		alertDialog = qustomDialogBuilderFavourites.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setTextSize(17);
				b.setTypeface(TypeFaceController.titleFace(mContext));
			}
		});
		alertDialog.show();
	}

	// insert the chosen favourite into the story
	private void displayName(int i) {

		// Closes whichever dialog alertDialog currently holds, then passes the student to the
		// activity for insertion.
		if (alertDialog != null)
			alertDialog.dismiss();
		
				((WriteStory) getActivity()).updateFriendRichText(studentData.get(i));
	}

	/**
	 * Delegates the location search to the host activity, which must be a WriteStory, as every
	 * other cast in this fragment requires.
	 */
	private void generateMapSearch() {
		
		((WriteStory) getActivity()).generateMapSearch();
	}

	@Override
	public void onResume() {
		// Only logs; no state is saved or restored here.
		super.onResume();
		Log.e("on Resume","Fired");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("on Pause","Fired");
	}

	/**
	 * Same delegation for the multi-stop trip search.
	 */
	private void generateMultipleMapSearch() {
		
		((WriteStory) getActivity()).generateMultipleMapSearch();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.e("on save inst","now");
		 
		// Only the camera URI is kept, and only once a capture has started, under the key
		// cameraImageUri that onActivityCreated reads back.
		if (imgageUri != null) {
	        outState.putString("cameraImageUri", imgageUri.toString());
	    }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    Log.e("on created run","now");
	    // Restores the camera URI so a TAKE_PICTURE result delivered after recreation can still be
	    // loaded.
	    if (savedInstanceState != null) {
	        if (savedInstanceState.containsKey("cameraImageUri")) {
	            imgageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
	        }
	       
	    }
	}

	/**
	 * Inner task that decodes an image from a URL string off the main thread; as a non-static
	 * inner class it writes the outer byteArray and calls getActivity when done.
	 */
	class GrabImageInBackground extends AsyncTask<Bitmap, Bitmap, Bitmap> {

		Bitmap bitmap = null;

		String urlForInputStream;
		Context mContext;

		public GrabImageInBackground(String urlForInPutStream, Context mContext) {
			urlForInputStream = urlForInPutStream;
			this.mContext = mContext;
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			// The decoded bitmap is kept in the field and null is returned, so onPostExecute reads
			// the field and ignores its parameter; any URL or I/O failure is printed and leaves
			// the field null.
			try {
				bitmap = BitmapFactory.decodeStream((InputStream) new URL(
						urlForInputStream).getContent());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Nothing is inserted when decoding failed.
			if (bitmap == null) {
				return;
			}

			// Copies the bitmap with a null matrix, then compresses at quality 40, lower than the
			// 100 used by the other paths, before the same resize and hand-off to the activity.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), null, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);

			String stringRep = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

			byteArray = baos.toByteArray();
		

			bitmap = ImageController.ResizeRichImages(bitmap, mContext);

			Drawable dr = new BitmapDrawable(mContext.getResources(),
					Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
							bitmap.getHeight(), true));

			((WriteStory) getActivity()).saveImageFileToSpan(byteArray,
					dr);
			
			bitmap.recycle();

		}
	}
	
}
