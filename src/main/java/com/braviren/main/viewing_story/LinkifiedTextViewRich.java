/*
 * Makes links inside this TextView's spannable text respond to touch by hand. A press highlights
 * the link under the finger. On release, either the link's own click runs, or the view loads a
 * Parse user record by the id at the end of the link's URL and opens ViewStoryFriend with a
 * Student built from that record. While the record loads, the host window ignores all touches, and
 * the fetch callback lifts that block before doing anything else. The view's Context must be an
 * Activity, because it is cast to one for the window, the intent and starting the new screen.
 */
package com.braviren.main.viewing_story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.braviren.objects.student.Student;

/**
 * TextView whose onTouchEvent finds the ClickableSpan under the touch point itself, rather than
 * relying on a movement method.
 */
public class LinkifiedTextViewRich extends TextView {

    /**
     * Set by the three-argument constructor, and overwritten on every profile-link release with
     * the id parsed from the URL; the fetch callback reads it again when it sets the "identical"
     * extra.
     */
    private String idOfStudent;
    /**
     * Points at this view; it is reassigned at the start of every touch and passed to span clicks.
     */
    private TextView widget;

    public LinkifiedTextViewRich(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same as the two-argument constructor, but it also seeds idOfStudent.
     */
    public LinkifiedTextViewRich(Context context, AttributeSet attrs, String idOfStudent) {
        super(context, attrs);
        this.idOfStudent = idOfStudent;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true only when a DOWN or UP lands on a ClickableSpan in spannable text; every
        // other event returns false without reaching TextView's own touch handling.
        widget = this;
        CharSequence text = widget.getText();
        if (text instanceof Spannable || text instanceof SpannableString) {
            Spannable buffer = (Spannable) text;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the view-relative point into layout coordinates by removing padding and
                // adding scroll, e.g. x=50 with 16 px total left padding and scrollX 0 gives x=34.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                // Picks the text line under y, then the character offset on that line closest to
                // x.
                int line = layout.getLineForVertical(y);
                // Looking up the empty range off..off returns the spans that cover that offset;
                // only the first match is used.
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    // The link acts on release only, so a press that never lifts does not trigger
                    // it.
                    if (action == MotionEvent.ACTION_UP) {
                        if (link[0] instanceof URLSpan) {
                            ((Activity) getContext()).getFragmentManager();
                            URLSpan ul = (URLSpan) link[0];
                            String srcUrl = ul.getURL();
                            if (srcUrl.startsWith("http") && !srcUrl.contains(",")) {
                                link[0].onClick(widget);
                            } else {

                                // block touches on the window while the linked profile loads
                                ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                // Everything after the last slash becomes the id, e.g.
                                // "user/abc123" gives "abc123"; with no slash, lastIndexOf is -1
                                // and substring(0) keeps the whole string.
                                int indexOfLast = srcUrl.lastIndexOf("/");
                                idOfStudent = srcUrl.substring(indexOfLast+1);
                                if (idOfStudent != null) {
                                    // Final copy so the anonymous callback can use it even if the
                                    // field changes before the fetch returns.
                                    final String studentId = idOfStudent;
                                    // Builds a pointer to the Parse user class holding only the
                                    // id; fetchInBackground then fills in the stored fields.
                                    final ParseObject user = ParseObject.createWithoutData("_User", studentId);
                                    // Runs asynchronously; the callback clears the
                                    // touch-blocking flag first, whatever the outcome, or the
                                    // window would stay unresponsive.
                                    user.fetchInBackground(new GetCallback<ParseObject>() {
                                        // Any fetch error, such as a deleted account, skips to the
                                        // toast; a missing signed-in user means nothing is opened.
                                        public void done(ParseObject object, ParseException e) {
                                            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            if (e == null) {
                                                if (!studentId.contentEquals("")) {
                                                    ParseUser currentUser = ParseUser.getCurrentUser();
                                                    if (currentUser != null) {
                                                        try {
                                                            // Tapping a link to the signed-in user's own id only
                                                            // lifts the touch block and opens nothing.
                                                            if (currentUser.getObjectId().equalsIgnoreCase(studentId)) {
                                                                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                                            } else {
                                                                // Copies the fetched profile fields into a Student
                                                                // so the next screen needs no second fetch.
                                                                Student s = new Student();
                                                                s.setStudentId(studentId);
                                                                s.setFirstName(object.getString("firstName"));
                                                                s.setLastName(object.getString("lastName"));
                                                                s.setCountryFrom(object.getString("countryFrom"));
                                                                s.setCollegeName(object.getString("collegeName"));
                                                                s.setFeaturedRating(object.getInt("featuredRating"));
                                                                s.setEmail(object.getString("email"));
                                                                // The "identical" extra records whether the opened
                                                                // profile matches the signed-in user, compared
                                                                // case-insensitively.
                                                                Intent i = new Intent((Activity) getContext(), ViewStoryFriend.class);
                                                                if (idOfStudent != null) {
                                                                    if (idOfStudent.equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                                                                        i.putExtra("identical", true);
                                                                    } else {
                                                                        i.putExtra("identical", false);
                                                                    }
                                                                }
                                                                // putExtra accepts the Student, so Student must be
                                                                // Serializable or Parcelable for this to compile.
                                                                i.putExtra("studentObject", s);
                                                                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                                ((Activity) getContext()).startActivity(i);
                                                            }
                                                        } catch (Exception ex) {
                                                            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                            // Any exception in the branch above ends here and
                                                            // opens the same profile screen, without the own-id
                                                            // check.
                                                            Student s = new Student();
                                                            s.setStudentId(studentId);
                                                            s.setFirstName(object.getString("firstName"));
                                                            s.setLastName(object.getString("lastName"));
                                                            s.setCountryFrom(object.getString("countryFrom"));
                                                            s.setCollegeName(object.getString("collegeName"));
                                                            s.setFeaturedRating(object.getInt("featuredRating"));
                                                            s.setEmail(object.getString("email"));
                                                            Intent i = new Intent((Activity) getContext(), ViewStoryFriend.class);
                                                            if (idOfStudent != null) {
                                                                if (idOfStudent.equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                                                                    i.putExtra("identical", true);
                                                                } else {
                                                                    i.putExtra("identical", false);
                                                                }
                                                            }

                                                            i.putExtra("studentObject", s);
                                                            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                            ((Activity) getContext()).startActivity(i);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Shown when the fetch fails for any reason, not
                                                // only when the record is gone.
                                                Toast.makeText(getContext(), "Account no longer exists", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }else{
                            // Other ClickableSpan types run their own click with no profile
                            // lookup.
                            link[0].onClick(widget);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Selecting the span's range on press highlights the whole link until
                        // release.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    // Consuming the DOWN is what makes the matching UP arrive at this view.
                    return true;
                }
            }
        }
        // Falls through for text that is not spannable, for other actions, or when no span is
        // under the touch.
        return false;
    }
}
