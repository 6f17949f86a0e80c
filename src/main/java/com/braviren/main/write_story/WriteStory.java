/*
 * Runs a rich-text story editor, and when the user posts, turns the story into HTML for the next
 * screen. The bold, italic and underline toggles are read by a TextWatcher, which after each edit
 * lays one span of each checked style from styleStart to the cursor. Student links, uploaded
 * images and downloaded static maps are each inserted the same way: the whole text is rebuilt in a
 * SpannableStringBuilder, placeholder text carrying the span replaces the selection, and the
 * builder is set back into the editor. An image upload clears finsihedBackgroundParse until its
 * save callback sets the span's URL, and posting waits for that flag. createHtmlWeb converts the
 * text with Html.toHtml, rewrites links and images with Jsoup, gathers map points into the static
 * lists and starts WriteStoryAnimation with the results.
 */
package com.braviren.main.write_story;

import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentalia.braviren.R;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.RichWebStatic;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ImageChange;
import com.braviren.utilities.maps.MultipleMapDialog;
import com.braviren.utilities.maps.SingleMapDialog;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Write Story
 * <p/>
 * users can write a story with bold, italic and underlined text,
 * links to student accounts, formatted links, images and maps
 *
 */

public class WriteStory extends AppCompatActivity {
	private ViewPager mPager;
	private CirclePageIndicator titleIndicator;
	private FragmentAdapter mAdapter;
	// current parseUser
	private ParseObject user = ParseUser.getCurrentUser();
	/**
	 * The single story buffer: every insertion method reads it, rebuilds it and sets it back, and
	 * createHtmlWeb converts it to HTML.
	 */
	public EditText mainEditText;
	/**
	 * Receives the Html.toHtml output of each builder set into the editor or updated with an
	 * uploaded URL.
	 */
	private String tempory = "nothing";
	/**
	 * Last cursor offset seen by afterTextChanged or addBlankSpaces, compared with the new offset
	 * to spot a jump of more than one character.
	 */
	private int cursorLoc;
	/**
	 * Offset where checked styles begin: afterTextChanged spans each checked style from here to
	 * the cursor. It is public and never assigned in this class, so at its default 0 a checked
	 * style runs from the start of the text.
	 */
	public int styleStart;
	/**
	 * Raised before each uploaded image, so image spans get ids 1, 2, 3 and so on, which
	 * canIUpdateImageSpan matches to find the span again.
	 */
	private int idStack = 0;
	/**
	 * Map spans take ids from 1000 upward, so they stay apart from image ids, which count up from
	 * 1.
	 */
	private int mapStack = 1000;
	/**
	 * True while no image upload is pending; updateInBackground clears it and the upload callback
	 * sets it again, and the post action and convertText wait on it.
	 */
	private boolean finsihedBackgroundParse = true;
	// image span waiting for its uploaded file url
	private ImageChange imageChange;
	/**
	 * Image bytes set by saveImageFileToSpan; the runnable posted by addImageToScreen uploads it.
	 */
	private ParseFile pf;
	ToggleButton boldBtn;
	ToggleButton underLineBtn;
	ToggleButton italicBtn;
	public static String breakLine = "<br>";
	/**
	 * -10000 lies outside every valid latitude and longitude, so it marks that no single location
	 * was picked; createHtmlWeb only adds a location when both fields differ from it.
	 */
	private double longitude = -10000;
	private double latitude = -10000;
	private ParseGeoPoint parseGeoPoint = new ParseGeoPoint();
	private String tripPointOne = "";
	private String tripPointTwo = "";
	private ProgressBar progressBar;
	/**
	 * following variables used for map geo points
	 */
	private JSONArray listArrays = new JSONArray();
	/**
	 * Public static, so both lists outlive this instance; onCreate swaps in new empty lists and
	 * createHtmlWeb appends one entry per trip or location map.
	 */
	public static List<JSONArray> listOfArrays = new ArrayList<JSONArray>();
	public static List<ParseGeoPoint> listOfLocations = new ArrayList<ParseGeoPoint>();
	// used for trip maps
	private double longitude_from;
	private double latitude_from;
	private double latitude_to;
	private double longitude_to;
	public static int bestWidth = 660;
	public static int bestHeight = 380;

	// following is a Arraylist of Strings (student ids) that have been referenced
	// in the story
	ArrayList<String> listOfTagsForNotification = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The toggle buttons are only looked up in afterTextChanged, so boldBtn, italicBtn and
		// underLineBtn stay null until the text first changes; unselectToggleButtons checks for
		// this.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_story);
		// set swipe adapter Content view
		titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mainEditText = (EditText) findViewById(R.id.mainEditText);
		// set the default typeface
		mainEditText.setTypeface(TypeFaceController
				.generalTextFace(getApplicationContext()));
		progressBar = (ProgressBar) findViewById(R.id.progressBarWriteStory);
		// shown while a map is loaded in the async tasks
		progressBar.setVisibility(View.INVISIBLE);
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		titleIndicator.setViewPager(mPager);
		// initiate to ensure multiple are not in static string.
		listOfArrays = new ArrayList<JSONArray>();
		listOfLocations = new ArrayList<ParseGeoPoint>();
		// Converts dp to pixels for the indicator, e.g. at density 2.0 the radius is 6px and the
		// stroke 2px.
		final float density = getResources().getDisplayMetrics().density;
		// set the paging & indentations
		titleIndicator.setBackgroundColor(Color.parseColor("#f7f7f7"));
		titleIndicator.setRadius(3 * density);
		titleIndicator.setPageColor(0xFFFFFFFF);
		titleIndicator.setFillColor(0xFF66BB29);
		titleIndicator.setStrokeColor(0xFF000000);
		titleIndicator.setStrokeWidth(1 * density);
		// setUp action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Write Story");
		// enable up navigation=======================
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Up navigation shows the same cancel dialog as onBackPressed rather than leaving at once.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUpDialogController.backButtonNoMessage(WriteStory.this, "Cancel", "Yes");
			}
		});
		// ==============================================

		mainEditText.setHint("Start your story...");

// Makes the toggles match the text the user tapped: with a range selected it checks each button
// whose span type overlaps the range, and with only a caret in non-empty text it clears all three.
// The range branch never unchecks, so a button already checked stays checked.
mainEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){



				if (mainEditText.getSelectionEnd() > mainEditText
						.getSelectionStart()) {
					Spannable str = mainEditText.getText();
					StyleSpan[] ss = str.getSpans(
							mainEditText.getSelectionStart(),
							mainEditText.getSelectionEnd(), StyleSpan.class);

					// A span styled BOLD_ITALIC matches neither test, so such text checks neither
					// button.
					for (int i = 0; i < ss.length; i++) {
						if (ss[i].getStyle() == Typeface.BOLD) {

							boldBtn.setChecked(true);
						}
						if (ss[i].getStyle() == Typeface.ITALIC) {

							italicBtn.setChecked(true);
						}
					}
					UnderlineSpan[] ulSpan = str.getSpans(mainEditText.getSelectionStart(),
							mainEditText.getSelectionEnd(), UnderlineSpan.class);
					for (int i = 0; i < ulSpan.length; i++) {

						underLineBtn.setChecked(true);
					}
				}

				if (mainEditText.getSelectionEnd() == mainEditText
						.getSelectionStart()
						&& mainEditText.getText().length() > 0) {
					boldBtn.setChecked(false);
					underLineBtn.setChecked(false);
					italicBtn.setChecked(false);

				}
			}});







		// Runs the same toggle sync as the click listener, but posts it so that it runs only after
		// this long-press event has been handled and sees the selection that event made.
		mainEditText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mainEditText.post(new Runnable() {
					@Override
					public void run() {

						int start = mainEditText.getSelectionStart();
						int end = mainEditText.getSelectionEnd();

						if (end > start) {
							Spannable str = mainEditText.getText();
							StyleSpan[] ss = str.getSpans(
									start,
									end, StyleSpan.class);

							for (int i = 0; i < ss.length; i++) {
								if (ss[i].getStyle() == Typeface.BOLD) {

									boldBtn.setChecked(true);
								}
								if (ss[i].getStyle() == Typeface.ITALIC) {

									italicBtn.setChecked(true);
								}
							}
							UnderlineSpan[] ulSpan = str.getSpans(mainEditText.getSelectionStart(),
									mainEditText.getSelectionEnd(), UnderlineSpan.class);
							for (int i = 0; i < ulSpan.length; i++) {

								underLineBtn.setChecked(true);
							}
						}

						if(end == start && mainEditText.getText().length() > 0) {
							boldBtn.setChecked(false);
							underLineBtn.setChecked(false);
							italicBtn.setChecked(false);

						}


					}
				});
				// Returning false leaves the event unconsumed, so the platform's own long-press
				// handling still runs.
				return false;
			}

		});


		// Applies the checked styles while the user types; spans are re-laid after every change
		// rather than extended.
		mainEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// The buttons are looked up here, on every edit, which is how the fields get their
				// first values.
				boldBtn = (ToggleButton) findViewById(R.id.boldBtn);
				italicBtn = (ToggleButton) findViewById(R.id.italicBtn);
				underLineBtn = (ToggleButton) findViewById(R.id.underLineBtn);

				int i;
				int j;
				try {
					i = Math.max(mainEditText.getSelectionStart(), 0);
					// Both offsets give the cursor position, clamped to zero; only j is used for
					// styling below.
					j = Math.max(Selection.getSelectionStart(mainEditText
							.getText()), 0);
					if (j < 0) {
						j = 0;
					}
					// At the very start of the text (j is 0) no style is applied and cursorLoc is
					// not updated.
					if (j > 0) {
						if (i > j || j > (cursorLoc + 1)) {
							i = (j - 1);
						}

						cursorLoc = j;
						// Every bold span that touches [styleStart, j] is removed, even one
						// reaching back before styleStart, then one new span covers the whole run.
						// For example, with styleStart 4, typing "abc" gives bold 4–5, then 4–6,
						// then 4–7. SPAN_EXCLUSIVE_EXCLUSIVE does not grow with text typed at its
						// edges, which is why it is rebuilt on every edit.
						if (boldBtn.isChecked()) {
							StyleSpan[] ss = s.getSpans(styleStart, j,
									StyleSpan.class);

							for (int k = 0; k < ss.length; k++) {
								if (ss[k].getStyle() == Typeface.BOLD) {

									s.removeSpan(ss[k]);
								}
							}

							// cursorLoc equals j here, so this skips the reversed range that a
							// cursor before styleStart would give.
							if (cursorLoc >= styleStart) {

								s.setSpan(new StyleSpan(Typeface.BOLD),
										styleStart, j,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							}

						}
						if (italicBtn.isChecked()) {
							StyleSpan[] ss = s.getSpans(
									styleStart, j, StyleSpan.class);

							for (int k = 0; k < ss.length; k++) {
								if (ss[k].getStyle() == Typeface.ITALIC) {

									s.removeSpan(ss[k]);
								}
							}

							if (cursorLoc >= styleStart) {
								s.setSpan(new StyleSpan(Typeface.ITALIC),
										styleStart, j,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							}

						}
						if (underLineBtn.isChecked()) {

							// Every underline span touching the range is removed, as there is only
							// one underline kind to check for.
							UnderlineSpan[] ulSpan = s.getSpans(
									styleStart, j, UnderlineSpan.class);

							for (int k = 0; k < ulSpan.length; k++) {
								s.removeSpan(ulSpan[k]);
							}

							if (cursorLoc >= styleStart) {
								s.setSpan(new UnderlineSpan(), styleStart, j,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							}

						}

					}

				} catch (IndexOutOfBoundsException x) {

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int selStart;
				int selEnd;
				selStart = Selection.getSelectionStart(s);

				selEnd = Selection.getSelectionEnd(s);

			}

		});

	}

	private void testClipboard() {
		ClipboardManager myClipboard;

		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		myClipboard.getPrimaryClip();
	}

	/**
	 * The indicator also moves the ViewPager it is bound to, so this changes the visible page too.
	 */
	public void updatePageView(int nmb) {
		titleIndicator.setCurrentItem(nmb);
	}

	// inflate custom action bar layout=========
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.write_story, menu);
		return true;
	}

	// ======================
	// Action bar button listener=====================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.write_story_string:
			// Posting waits for any image upload to finish; whitespace-only text is refused with a
			// toast shown 300px below the top.
			if (ableToWringStory()) {

				if (mainEditText.getText().toString().trim().length() > 0) {

					createHtmlWeb();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"No story to post!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
							300);
					toast.show();

				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Loading all details.. try again in a second",
						Toast.LENGTH_SHORT).show();
			}
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}

	// ===========================================================
	/**
	 * Checks to see its ok for user to click "post button". Determines whether
	 * one of the background task have already completed or not.
	 * 
	 * 
	 * @return boolean - true when able to write the story
	 */
	private boolean ableToWringStory() {
		return finsihedBackgroundParse;
	}

	/**
	 * Replaces the selection with the student's full name, linked by a URLSpan whose URL is the
	 * bare student id. Because that href has no "http", createHtmlWeb treats the link as a student
	 * tag. For example, a caret at 6 and the name "Ann Lee" give a link and a green colour over
	 * offsets 6–13.
	 */
	public void updateFriendRichText(Student student) {
		String linkText = student.getStudentId();
		String studentName = student.getFirstName() + " " + student.getLastName();

		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(mainEditText.getText());

		// a backwards selection has its start after its end
		int start = Math.min(mainEditText.getSelectionStart(), mainEditText.getSelectionEnd());
		int end = Math.max(mainEditText.getSelectionStart(), mainEditText.getSelectionEnd());

		builder.replace(start,
				end, studentName);

		builder.setSpan(new URLSpan(linkText), start,
				start + studentName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.setSpan(new ForegroundColorSpan(Color.parseColor("#009A49")),
				start,
				start + studentName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Sets the rebuilt text into the editor and leaves the cursor at its end.
		appendBuilder(builder);




	}

	/**
	 * Concatenating with toString drops every span, so the existing text loses its styling.
	 */
	private void updateText(String text) {

		mainEditText.setText(mainEditText.getText().toString() + " " + text);
	}

	private void clearText() {

		mainEditText.setText("");
	}

	public Editable returnText() {
		return mainEditText.getText();
	}

	public void updateSpannable(Spannable text) {


		mainEditText.setText(text);
	}

	/**
	 * String concatenation also turns both the Editable and the Spannable into plain text, so all
	 * spans are lost.
	 */
	private void updateCurrentExistingSpannable(Spannable text) {

		mainEditText.setText(mainEditText.getText() + " " + text);
	}

	private void updateCurrentExistingSpannableNoSpace(Spannable text) {

		mainEditText.setText("" + mainEditText.getText() + text);
	}




	/**
	 * Replaces the whole editor text with the builder rather than adding to it; the cursor is
	 * moved to the end in a runnable posted to run after the text has been set.
	 */
	public void appendBuilder(SpannableStringBuilder builder) {
		tempory = Html.toHtml(builder);
		mainEditText.setText(builder);

		mainEditText.post(new Runnable() {
			@Override
			public void run() {
				mainEditText.setSelection(mainEditText.length());
			}
		});
	}

	/**
	 * method handles images, locations, links
	 * <p/>
	 * locations - collects longitude and latitude into a string
	 * collects beginning and end trips
	 * <p/>
	 * images - wraps images into a link with the image_normal class
	 * <p/>
	 * links - sets the class of the link url and finds the student id
	 * this is added to a list for the user to be notified later
	 * <p/>
	 */

	private void createHtmlWeb() {





		// The literal "null" marks that the link pass has produced no HTML yet; the image passes
		// check it to decide whether to parse this or the raw HTML.
		String listOfElements = "null";

		// begin parse write of the story
		ParseObject postObject = new ParseObject("Post");


		// Html.toHtml writes a tag at each span edge, so text styled across several spans comes
		// out with repeated or split tags.
		String webText = Html.toHtml(mainEditText.getText());


		 // The first pass collapses runs of the same tag, e.g. "<b><b>" to "<b>"; the second joins
		 // touching runs, e.g. "<b>ab</b><b>c</b>" becomes "<b>abc</b>".
		 webText = webText.replaceAll("(</?(?:b|i|u)>)\\1+", "$1");
	  webText = webText.replaceAll("</(b|i|u)><\\1>", "");




		Log.e("webTextTest", webText);







		// Links only appear when a URLSpan exists, as from updateFriendRichText or a pasted link.
		if (webText.contains("a href")) {

			Document doc = Jsoup.parse(webText);

			// Jsoup's attr returns the same element, so the edits below change the document itself
			// and show up in doc.body().html().
			Element[] array = new Element[doc.select("a").size()];

			for (int i = 0; i < doc.select("a").size(); i++) {
				if (doc.select("a").get(i) != null) {
					array[i] = doc.select("a").get(i);

				}
			}

			for (int i = 0; i < array.length; i++) {

				// if the link is to an outside source set the class to link
				if (array[i].toString().contains("http")) {

					Pattern p = Pattern.compile("href=\"(.*?)\"");
					Matcher m = p.matcher(array[i].toString());

					if (m.find()) {
						@SuppressWarnings("unused")
						String newb = m.group(1);
						array[i] = array[i].attr("class", "link");
					}
				}

				else {
					// Any other href is taken as a student id: it is kept in the data attribute,
					// the href becomes the app's viewstudent URI with the id appended, and the id
					// is queued for notification. For example, href "abc123" gives data "abc123".
					Pattern p = Pattern.compile("href=\"(.*?)\"");
					Matcher m = p.matcher(array[i].toString());
					if (m.find()) {
						String newb = m.group(1);
						array[i] = array[i].attr("class", "favourite");
						array[i] = array[i].attr("data", newb);
						array[i] = array[i].attr("href",
								"braviren://viewstudent/" + newb);

						listOfTagsForNotification.add(newb);

					}
				}
			}

			listOfElements = doc.body().html();
			// Removes opening and closing font tags, which Html.toHtml writes for colour spans
			// such as the green of student names.
			listOfElements = listOfElements.replaceAll("<\\/{0,1}font.*?>", "");
			Log.e("listOfElements", listOfElements);

		}

		// Search for maps or trips on Google Maps
		if (webText.contains("maps.google.com")) {

			Document doc;

			// Starts from the link-rewritten HTML when there is one, so the link and image changes
			// end up in one document.
			if (!listOfElements.contentEquals("null")) {

				doc = Jsoup.parse(listOfElements);
			} else {

				doc = Jsoup.parse(webText);

			}

			// Wrapping an image in an anchor leaves the count of img elements unchanged, so index
			// i still points at the same image in doc.body().
			for (int i = 0; i < doc.select("img").size(); i++) {

				if (doc.select("img").get(i).toString()
						.contains("maps.google.com")) {

					// Matches two coordinate pairs joined by %7C, the URL-encoded "|"; groups 1,
					// 3, 5 and 7 hold the four numbers and the even groups their fractions. In a
					// MapRoute URL the center has no %7C after it, so the first match is the
					// markers pair.
					Pattern noImage = Pattern
							.compile("(\\-?\\d+(\\.\\d+)?),(\\-?\\d+(\\.\\d+))+%7C(\\-?\\d+(\\.\\d+)?),(\\-?\\d+(\\.\\d+))");

					Matcher matcherer = noImage.matcher(doc.select("img").get(i)
							.toString());

					if (matcherer.find()) {
						for (int j = 0; j < matcherer.groupCount(); j++) {

							// MapRoute puts the origin first, so the first pair is the origin and the
							// second the destination. For "50.8,-0.13%7C51.4,-0.07", "from" is
							// 50.8,-0.13 and "to" is 51.4,-0.07.
							this.latitude_from = Double.parseDouble(matcherer
									.group(1));
							this.longitude_from = Double.parseDouble(matcherer
									.group(3));

							this.latitude_to = Double.parseDouble(matcherer
									.group(5));
							this.longitude_to = Double.parseDouble(matcherer
									.group(7));

						}

						// E.g. origin 1.5,2.0 and destination 3.0,4.0 give
						// "from:1.5,2.0&to:3.0,4.0".
						String coOrds = "from:" + latitude_from + "," + longitude_from + "&to:"
								+ latitude_to + "," + longitude_to;

						Element ele = doc.body();

						// Jsoup escapes the '&' in the data value, so each wrap is followed by
						// replacing "&amp;" back with "&".
						ele.select("img").get(i)
								.wrap("<a class=trip_map data= " + coOrds + "></a>");

						listOfElements = ele.html();

						listOfElements = listOfElements.replace("&amp;", "&");

						// create parse array
						listArrays = new JSONArray();
						ParseGeoPoint pgs = new ParseGeoPoint();
						pgs.setLatitude(latitude_from);
						pgs.setLongitude(longitude_from);

						ParseGeoPoint secPoint = new ParseGeoPoint();
						secPoint.setLatitude(latitude_to);
						secPoint.setLongitude(longitude_to);

						listArrays.put(pgs);
						listArrays.put(secPoint);

						listOfArrays.add(listArrays);

					} else if (!matcherer.find()) {
						// Takes the first "number,number" in the tag, which for a
						// DownloadStaticMap URL is center=lat,lng; e.g. center=51.5,-0.12 gives
						// latitude 51.5 and longitude -0.12.
						Pattern noImage1 = Pattern
								.compile("(\\-?\\d+(\\.\\d+)?),\\s*(\\-?\\d+(\\.\\d+)?)");

						matcherer = noImage1.matcher(doc.select("img").get(i)
								.toString());

						if (matcherer.find()) {

							for (int j = 0; j < matcherer.groupCount(); j++) {

								this.latitude = Double.parseDouble(matcherer
										.group(1));
								parseGeoPoint.setLatitude(latitude);
								this.longitude = Double.parseDouble(matcherer
										.group(3));
								parseGeoPoint.setLongitude(longitude);

							}
						}

						// If nothing matched, latitude and longitude keep their earlier values
						// (-10000 when no location map was added), and that point is still added
						// to the list.
						ParseGeoPoint tp = new ParseGeoPoint();
						tp.setLatitude(latitude);
						tp.setLongitude(longitude);

						listOfLocations.add(tp);

						String coOrds = "" + latitude + "," + longitude;

						Element ele = doc.body();

						ele.select("img").get(i)
								.wrap("<a class=location_map data=" + coOrds + "></a>");

						listOfElements = ele.html();

						listOfElements = listOfElements
								.replace("&amp;", "&");

					}

				} else {
					// Images that are not maps are wrapped with class image_normal.
					Log.e("Normal pic", "yeah");
					Element ele = doc.body();

					ele.select("img").get(i)
							.wrap("<a class=\"image_normal\"></a>");

					listOfElements = ele.html();

				}

			}

			listOfElements = RichWebStatic.stripHtmlBreaks(listOfElements);

			postObject.put("htmlContent", listOfElements);



		} else {

			Log.e("yeay_normal_img", "true");


			Document doc;

			if (!listOfElements.contentEquals("null")) {

				doc = Jsoup.parse(listOfElements);
			} else {

				doc = Jsoup.parse(webText);

			}

			for (int i = 0; i < doc.select("img").size(); i++) {

				// When the story has no maps, only images served from the app's Parse server are
				// wrapped as normal images.
				if (doc.select("img").get(i).toString()
						.contains(getString(R.string.parse_server_url))) {

					Element ele = doc.body();

					ele.select("img").get(i)
					.wrap("<a class=\"image_normal\"></a>");

					listOfElements = ele.html();
				}

			}
			listOfElements = RichWebStatic.stripHtmlBreaks(listOfElements);


			postObject.put("htmlContent", listOfElements);

		}

		mainEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();

				mainEditText.getWindowVisibleDisplayFrame(r);
			}
		});

		// Both fields are set by DownloadStaticMap and by the single-location branch above; trips
		// leave them untouched.
		if (latitude != -10000 && longitude != -10000) {

			postObject.put("location", parseGeoPoint);

		}

		postObject.put("type", Post.PostType.HTML.getPostVal());

		// Refers to the current user by object id alone, as a pointer to the user record.
		postObject.put("user",
				ParseObject.createWithoutData("_User", user.getObjectId()));

		// Html.toHtml writes dir="ltr" on each paragraph; it is stripped from both forms of the
		// HTML.
		listOfElements = listOfElements.replaceAll(" dir=\"ltr\"", "");
		webText = webText.replaceAll(" dir=\"ltr\"", "");

		// The intent carries the rewritten HTML, the raw HTML, the single location and the tagged
		// student ids.
		Intent i = new Intent(getApplicationContext(),
				WriteStoryAnimation.class);

		i.putExtra("listOfElements", listOfElements);
		i.putExtra("webText", webText);

		i.putExtra("latitude", latitude);
		i.putExtra("longitude", longitude);

		// remove duplicate student ids
		for (int q = 0; q < listOfTagsForNotification.size(); q++) {

			for (int j = q + 1; j < listOfTagsForNotification.size(); j++) {

				if (listOfTagsForNotification.get(q).equals(
						listOfTagsForNotification.get(j))) {
					listOfTagsForNotification.remove(j);
					// Stepping j back re-checks the element that slid into slot j, e.g. [a,b,a,a]
					// becomes [a,b].
					j--;
				}
			}
		}

		i.putExtra("listOfTagsForNotification", listOfTagsForNotification);
		if (mainEditText.length() > 0) {
			startActivity(i);
			Html.toHtml(mainEditText.getText());
		} else {
			Toast.makeText(getApplicationContext(), "Your story is empty",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void appendText() {
		mainEditText.append(System.getProperty("line.separator"));

	}
	public void appendDummyLine(){
		mainEditText.append("\n");

	}


	/**
	 * Clears the style toggles, then downloads the map off the main thread; the map span is only
	 * inserted when the task finishes.
	 */
	public void addLocation(double lng, double lat) {
		unselectToggleButtons();


		DownloadStaticMap task = new DownloadStaticMap(this, lng, lat);
		task.execute();


	}

	public void addBlankSpaces() {
		// a no-break space, which Html.toHtml writes as &#160;
		String noBreakSpace = "\u00a0";
		Spannable s = new SpannableString(noBreakSpace);

		int i;
		int j;

		i = Math.max(mainEditText.getSelectionStart(), 0);
		// As in afterTextChanged, j is the cursor clamped to zero and becomes the new cursorLoc.
		j = Math.max(Selection.getSelectionStart(mainEditText.getText()), 0);
		if (j < 0) {
			j = 0;
		}
		if (i > j || j > (cursorLoc + 1)) {
			i = (j - 1);
		}

		cursorLoc = j;
		// The bold span covers the space itself, which goes in at the cursor.
		s.setSpan(new StyleSpan(Typeface.BOLD),
				0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The insert runs the TextWatcher, which may spread checked styles over the new space.
		mainEditText.getText().insert(j, s);


	}

	/**
	 * Requires pf to hold the image bytes, since the posted runnable uploads it;
	 * saveImageFileToSpan sets pf before calling here.
	 */
	public void addImageToScreen(Drawable img, String imageName) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		int screenHeight = displaymetrics.heightPixels;
		ImageView iv = new ImageView(this);
		iv.setImageDrawable(img);


		Drawable d2 = iv.getDrawable();

		// Fits the image to the screen width with a 5px left and 40px right inset, e.g. 5 to 1040
		// on a 1080px screen; the height is left at the drawable's own size.
		d2.setBounds(5, 0, screenWidth-40, d2.getIntrinsicHeight());

		idStack++;
		imageChange = new ImageChange(d2, imageName,idStack);




		SpannableStringBuilder builder = new SpannableStringBuilder();

		String placeholder = "image";

		builder.append(mainEditText.getText());

			// a backwards selection has its start after its end
			int selStart = Math.min(mainEditText.getSelectionStart(), mainEditText.getSelectionEnd());
			// The "image" placeholder replaces the selection, and the ImageChange span sits over
			// those five characters.
			builder.replace(selStart,Math.max(mainEditText.getSelectionStart(), mainEditText.getSelectionEnd()), placeholder);


			 builder.setSpan(imageChange, selStart,  selStart + placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		mainEditText.append(builder);
		tempory = Html.toHtml(builder);
		mainEditText.setText(builder);



		// This runnable runs after the appendText call below, so the image is followed by two line
		// breaks, and the upload starts only once the span is in the editor.
		mainEditText.post(new Runnable() {
			@Override
			public void run() {

				mainEditText.setSelection(mainEditText.length());
				appendText();

				updateInBackground(pf, imageChange);

			}
		});

		appendText();


	}

	/**
	 * Finds the span with the same id among the editor's ImageChange spans and sets its source to
	 * the uploaded URL; getSpans returns the span objects themselves, so the editor's span changes
	 * and later HTML uses that URL as the image source. For example, when the fourth image's
	 * upload ends, the span with id 4 gets the file's URL.
	 */
	private void canIUpdateImageSpan(String updateUrl, ImageChange imageChange) {


		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(mainEditText.getText());
		ImageChange[] iSpan = builder.getSpans(0, builder.length(),
				ImageChange.class);
		if (iSpan.length != 0) {


		}

		for (ImageChange ic : iSpan) {
			if (ic.getId() == imageChange.getId()) {


				ic.setSource(updateUrl);

				builder.setSpan(ic, 0, builder.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}


		tempory = Html.toHtml(builder);
		// Clearing the wait here lets the post action and convertText proceed.
		finsihedBackgroundParse = true;
	}

	/**
	 * Same as canIUpdateImageSpan but for map spans, whose ids start at 1000 and whose source is
	 * the static map URL.
	 */
	private void updateMapSpan(String updateUrl, ImageChange imageChange) {


		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(mainEditText.getText());
		ImageChange[] iSpan = builder.getSpans(0, builder.length(),
				ImageChange.class);
		if (iSpan.length != 0) {


		}

		for (ImageChange ic : iSpan) {
			if (ic.getId() == imageChange.getId()) {


				ic.setSource(updateUrl);

				builder.setSpan(ic, 0, builder.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}


		tempory = Html.toHtml(builder);
		finsihedBackgroundParse = true;
	}

	public void updateInBackground(final ParseFile pf,
								   final ImageChange imageChange) {
		// posting is blocked until the file save has completed
		finsihedBackgroundParse = false;
		pf.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// The callback runs whether or not the save failed; a failed one is told to the user,
				// and the story then stops at posting, as its image has no URL.
				if (e != null) {
					PopUpDialogController.basicMessageDialog(WriteStory.this, "Can't save image", "Please try again later");
				}
				// After a successful save getUrl gives the stored file's address, which becomes
				// the image source.
				canIUpdateImageSpan(pf.getUrl(), imageChange);

			}
		});

	}

	/**
	 * Downloads source into a byte array sized by the response's Content-Length and wraps it in a
	 * ParseFile; read can return fewer bytes than asked, so it loops until the array is full.
	 */
	private ParseFile saveMapFileToParseFile(String source) {

		DefaultHttpClient client = new DefaultHttpClient();

		HttpGet request = new HttpGet(source);

		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		HttpEntity entity = response.getEntity();

		int imageLength = (int) entity.getContentLength();
		InputStream is = null;
		try {
			is = entity.getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] imageBlob = new byte[imageLength];

		int bytesRead = 0;
		while (bytesRead < imageLength) {

			int n = 0;
			int j = imageLength - bytesRead;
			try {
				n = is.read(imageBlob, bytesRead, j);
			} catch (IOException e) {
				e.printStackTrace();
			}
			bytesRead += n;
		}

		return new ParseFile(imageBlob);
	}

	public void saveImageFileToSpan(byte[] byteArray, Drawable drawable) {
		// Create the ParseFile
		unselectToggleButtons();

		// pf must be set before addImageToScreen, whose posted runnable uploads it.
		pf = new ParseFile(byteArray);

		addImageToScreen(drawable, "waitingForData");

	}
	public void unselectToggleButtons(){

		//unselect/uncheck all toggle button
		if(boldBtn != null) {
			boldBtn.setChecked(false);
		}
		if(underLineBtn != null){
			underLineBtn.setChecked(false);
		}
		if(italicBtn != null){
			italicBtn.setChecked(false);
		}


	}

	public void displayToastOfSpan() {
	}

	/**
	 * Sends the current text as HTML to ConvertScreenTextView; while an upload is pending it does
	 * nothing.
	 */
	public void convertText() {
		// pass in the spannable text of the mainEditText object
		Intent i = new Intent(getApplicationContext(),
				ConvertScreenTextView.class);
		Spannable s = mainEditText.getText();

		String webText = Html.toHtml(s);
		tempory.toString();

		i.putExtra("webText", webText);

		if (finsihedBackgroundParse) {
			startActivity(i);
		}

	}

	public void generateMapSearch() {

		SingleMapDialog singleMapDialog = new SingleMapDialog();
		FragmentManager fm = getFragmentManager();
		// A retained dialog fragment survives configuration changes such as rotation; both map
		// dialogs use the same fragment tag.
		singleMapDialog.setRetainInstance(true);
		singleMapDialog.show(fm, "fragment_dialog");


	}
	public void generateMultipleMapSearch(){
		MultipleMapDialog multiMapDialog = new MultipleMapDialog();
		FragmentManager fm = getFragmentManager();
		multiMapDialog.setRetainInstance(true);
		multiMapDialog.show(fm, "fragment_dialog");


	}


	/**
	 * Asks for confirmation instead of finishing at once.
	 */
	@Override
	public void onBackPressed() {
		PopUpDialogController.backButtonNoMessage(this, "Cancel", "Yes");

	}

	/**
	 * Clears the toggles and downloads a route map between the two points; the span is inserted
	 * when the task finishes.
	 */
	public void addLocationRoute(double latitude_from, double longitude_from, double latitude_to,
								 double longitude_to) {

		unselectToggleButtons();
		MapRoute task = new MapRoute(this, latitude_from, longitude_from, latitude_to, longitude_to);
		task.execute();

	}

	/**
	 * Posted so the selection is set after any pending text change on the editor has run.
	 */
	public void setIndexSelection(final int position) {
		mainEditText.post(new Runnable() {
			@Override
			public void run() {
				mainEditText.setSelection(position);
			}
		});
	}




	private class saveWrittenStory extends AsyncTask<Void, String, Void> {

		public saveWrittenStory() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;

		}

	}

	/**
	 * Downloads a static map for a trip: centered on the origin at zoom 2, with markers at both
	 * points and a red path between them, sized by ImageController.
	 */
	private class MapRoute extends AsyncTask<String, Void, Bitmap> {

		Bitmap bmp = null;
		InputStream in = null;

		String URL = "";
		Context mContext;

		double long_from;
		double lat_from;
		double lat_to;
		double long_to;

		int screenWidth;
		int screenHeight;



		public MapRoute(Context mContext, double lat_from, double long_from, double lat_to,
						double long_to) {
			this.mContext = mContext;

			this.lat_from = lat_from;
			this.long_from = long_from;

			this.lat_to = lat_to;
			this.long_to = long_to;

			int[] widthHeightArray = ImageController.getSizesForLatAndLong(mContext);
			screenWidth = widthHeightArray[0];
			screenHeight = widthHeightArray[1];
		}

		@Override
		protected void onPreExecute() {

			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			URL = "&path=color:0xff0000ff%7Cweight:5%7C50.8202008,-0.1324898%7C51.447341,-0.0761212";

			String URLStart = "http://maps.google.com/maps/api/staticmap?center=" + this.lat_from + "," + this.long_from + "&zoom=2&size=" + screenWidth + "x" + screenHeight + "&markers=";
			String from = this.lat_from + "," + this.long_from + "%7C" + this.lat_to + "," + this.long_to;

			try {
				String encoded = URLEncoder.encode(from, "UTF-8");

			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			String endPath = "&path=color:0xff0000ff%7Cweight:5%7C";

			try {
				String encoded = URLEncoder.encode(endPath, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			String sensorEnd = "&sensor=false";

			// E.g. 1.5,2.0 to 3.0,4.0 gives a URL with center=1.5,2.0, markers=1.5,2.0%7C3.0,4.0
			// and the same pair after the path style, followed by sensor=false.
			URL = URLStart + from + endPath + from + sensorEnd;

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(URL);

			try {
				in = httpclient.execute(request).getEntity().getContent();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// On success the map becomes an ImageChange span over the placeholder text at the
			// cursor, with the next map id; updateMapSpan then sets the URL as its source, so
			// createHtmlWeb finds the map host in the image source.
			if (result != null) {
				progressBar.setVisibility(View.INVISIBLE);

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);


				Drawable d = ImageController.BitmapToDrawable(result, getApplicationContext());
				d.setBounds(5,0,screenWidth-5,screenHeight);


				final ImageChange imageSpan = new ImageChange(mContext,d,
						URL);
				imageSpan.setId(mapStack);
				mapStack++;

				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(mainEditText.getText());
				String placeholder = "[123456789]";
				int selStart = mainEditText.getSelectionStart();
				builder.replace(mainEditText.getSelectionStart(),
						mainEditText.getSelectionEnd(), placeholder);
				builder.setSpan(imageSpan, selStart,
						selStart + placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mainEditText.append(builder);
				tempory = Html.toHtml(builder);
				mainEditText.setText(builder);



				mainEditText.post(new Runnable() {
					@Override
					public void run() {
						mainEditText.setSelection(mainEditText.length());
						appendText();

						updateMapSpan(URL, imageSpan);
					}
				});


			}

			// Runs whether or not the download worked, so a line break is always added.
			appendText();
		}

	}

	/**
	 * Downloads a static map for one place, centered on it at zoom 15 with a single blue marker,
	 * then inserts it as a span and records the place for createHtmlWeb.
	 */
	private class DownloadStaticMap extends AsyncTask<String, Void, Bitmap> {

		Bitmap bmp = null;
		InputStream in = null;
		String URL = "";
		Context mContext;
		double lati;
		double longt;
		int screenWidth;
		int screenHeight;


		public DownloadStaticMap(Context mContext, double longt, double lati) {
			this.mContext = mContext;

			this.lati = lati;
			this.longt = longt;
			int[] widthHeightArray = ImageController.getSizesForLatAndLong(mContext);
			screenWidth = widthHeightArray[0];
			screenHeight = widthHeightArray[1];
		}

		@Override
		protected void onPreExecute() {

			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Bitmap doInBackground(String... params) {

			URL = "http://maps.google.com/maps/api/staticmap?center=" + lati + "," + longt + "&zoom=15&size=" + screenWidth + "x" + screenHeight + "&sensor=false&markers=color:blue%7Clabel:!%7C" + lati + "," + longt;

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(URL);

			try {
				in = httpclient.execute(request).getEntity().getContent();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				progressBar.setVisibility(View.INVISIBLE);

				// The placeholder puts longitude first, e.g. longt -0.12 and lati 51.5 give
				// "[-0.12,51.5]", while the map URL puts latitude first.
				String longLat = "" + longt + "," + lati;
				// Setting these lets createHtmlWeb attach the place to the post as its location.
				WriteStory.this.longitude = longt;
				WriteStory.this.latitude = lati;

				Drawable d = ImageController.BitmapToDrawable(result, getApplicationContext());

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);

				//scale drawble
				d.setBounds(5,0,screenWidth-5,screenHeight);


				final ImageChange imageSpan = new ImageChange(mContext,d,
						URL);
				imageSpan.setId(mapStack);
				mapStack++;

				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(mainEditText.getText());
				String placeholder = "["+longLat+"]";
				int selStart = mainEditText.getSelectionStart();
				builder.replace(mainEditText.getSelectionStart(),
						mainEditText.getSelectionEnd(), placeholder);
				builder.setSpan(imageSpan, selStart,
						selStart + placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mainEditText.append(builder);
				tempory = Html.toHtml(builder);
				mainEditText.setText(builder);

					mainEditText.post(new Runnable() {
						@Override
						public void run() {
							mainEditText.setSelection(mainEditText.length());
							appendText();

							updateMapSpan(URL, imageSpan);
						}
					});

			}
			appendText();
		}
	}
}
