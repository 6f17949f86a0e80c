/*
 * Formatting toolbar fragment for the WriteStory editor. The bold, italic and underline toggles
 * each read the editor selection, put its ends in order, and then act on the text from returnText.
 * If matching spans already lie in the selection they are removed; otherwise a new span is added
 * and the text goes back through setIndexSelection and updateSpannable. The link icon opens a
 * dialog for a URL, and Save replaces the selection with that URL as a coloured link; the arrow
 * asks WriteStory to move one page on. Every handler casts getActivity() to WriteStory, so only
 * that activity can host this fragment.
 */
package com.braviren.main.write_story;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.zentalia.braviren.R;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.utilities.QustomDialogBuilder;

public class TabOneButtons extends Fragment implements AdapterView.OnItemSelectedListener{
	
	private View myView;
	private Context mContext;
	private ToggleButton boldBtn;
	private ToggleButton italicBtn;
	private ToggleButton underLineBtn;
	private ImageView linkBtn;
	private ImageView arrowRight;
	int idValueImage;
	/**
	 * Keeps the link dialog built in addLink so the Save button handler can dismiss it.
	 */
	private AlertDialog dialog = null;
	int notificationImageId;
	Long idLong; 
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		myView = inflater.inflate(R.layout.fragment_tab_one_button, container, false);

		mContext = myView.getContext();

		linkBtn = (ImageView) myView.findViewById(R.id.linkBtn);
		boldBtn = (ToggleButton) myView.findViewById(R.id.boldBtn);
		italicBtn = (ToggleButton) myView.findViewById(R.id.italicBtn);
		underLineBtn = (ToggleButton) myView.findViewById(R.id.underLineBtn);
		arrowRight = (ImageView) myView.findViewById(R.id.arrowRight);

		boldBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// EditText reports -1 when there is no selection, so the start is clamped to 0.
				int start = Math.max(((WriteStory)getActivity()).mainEditText.getSelectionStart(), 0);
				
				((WriteStory)getActivity()).styleStart = start; 
				
				// The end is clamped as well; styleStart has already been set from the unswapped
				// start.
				int end = Math.max(((WriteStory)getActivity()).mainEditText.getSelectionEnd(), 0);
				// a backwards selection has its start after its end
				if (start > end) {
					int tmpStart = start;
					start = end;
					end = tmpStart;
				}
				
				// A bare cursor (start equals end) does nothing.
				if (end > start) {
					Spannable str = ((WriteStory) getActivity())
							.returnText();
					boolean exists = false;
					StyleSpan[] ss = str.getSpans(start, end,
							StyleSpan.class);

					// Removes every bold span that overlaps the selection, even beyond its edges;
					// for example, with text bold over 0..20 and a selection of 5..10, the whole
					// 0..20 span is dropped.
					for (int i = 0; i < ss.length; i++) {
						if (ss[i].getStyle() == Typeface.BOLD) {
							str.removeSpan(ss[i]);
							exists = true;
						}
					}

					// A new span is added only when nothing was removed, which makes the button a
					// toggle. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge unstyled, and
					// styleStart is then moved to the end of the text.
					if (!exists) {
						str.setSpan(new StyleSpan(Typeface.BOLD), start,
								end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						((WriteStory)getActivity()).setIndexSelection(end);
						
						((WriteStory)getActivity()).styleStart = ((WriteStory) getActivity()).mainEditText.getText().length();
						((WriteStory) getActivity())
								.updateSpannable(str);
						
					}
				}

				
			}
		});
		
		
		// Works the same way as bold, but with Typeface.ITALIC.
		italicBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				int start = Math.max(((WriteStory)getActivity()).mainEditText.getSelectionStart(), 0);
				
				((WriteStory)getActivity()).styleStart = start; 
				
				int end = Math.max(((WriteStory)getActivity()).mainEditText.getSelectionEnd(), 0);
				// a backwards selection has its start after its end
				if (start > end) {
					int tmpStart = start;
					start = end;
					end = tmpStart;
				}
				
				if (end > start) {
					Spannable str = ((WriteStory) getActivity())
							.returnText();
					boolean exists = false;
					StyleSpan[] ss = str.getSpans(start, end,
							StyleSpan.class);

					for (int i = 0; i < ss.length; i++) {
						// Only spans whose style is exactly ITALIC match, so a BOLD_ITALIC span is
						// neither removed nor counted.
						if (ss[i].getStyle() == Typeface.ITALIC) {
							str.removeSpan(ss[i]);
							exists = true;
						}
					}

					if (!exists) {
						str.setSpan(new StyleSpan(Typeface.ITALIC), start,
								end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						((WriteStory)getActivity()).setIndexSelection(end);
						((WriteStory)getActivity()).styleStart = ((WriteStory) getActivity()).mainEditText.getText().length();
						((WriteStory) getActivity())
								.updateSpannable(str);
						
					}
				}

				
			}
		});
		
		
		
		// Underline toggle with the same selection handling as bold.
		underLineBtn.setOnClickListener(new View.OnClickListener() {


			public void onClick(View view) {
				int start = Math.max(((WriteStory)getActivity()).mainEditText.getSelectionStart(), 0);
				
				((WriteStory)getActivity()).styleStart = start; 
				
				int end = Math.max(((WriteStory)getActivity()).mainEditText.getSelectionEnd(), 0);
				// a backwards selection has its start after its end
				if (start > end) {
					int tmpStart = start;
					start = end;
					end = tmpStart;
				}
				
				if (end > start) {
					Spannable str = ((WriteStory) getActivity())
							.returnText();
					boolean exists = false;
					UnderlineSpan[] ss = str.getSpans(start, end,
							UnderlineSpan.class);

					// Every UnderlineSpan in range is removed with no further check, because
					// UnderlineSpan has no style value.
					for (int i = 0; i < ss.length; i++) {
						str.removeSpan(ss[i]);
						exists = true;
					}

					if (!exists) {
						str.setSpan(new UnderlineSpan(), start,
								end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						((WriteStory)getActivity()).setIndexSelection(end);
						((WriteStory)getActivity()).styleStart = ((WriteStory) getActivity()).mainEditText.getText().length();
						((WriteStory) getActivity())
								.updateSpannable(str);
						
					}
				}

				
			}
		});
		
		
		linkBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				addLink();

			}
		});


		// *** Go to next page click listener
		arrowRight.setOnClickListener(new View.OnClickListener() {

			// Passes 1 to updatePageView to request the next page.
			@Override
			public void onClick(View v) {
				
				((WriteStory) getActivity()).updatePageView(1);
			}
			
			
		});

		return myView;
	}

	/**
	 * Empty bodies that the OnItemSelectedListener interface requires.
	 */
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {

	}

	public void onNothingSelected(AdapterView<?> arg0) {

	}

	
	
	/**
	 * Builds and shows the link dialog. The custom view's Save button applies the link, and the
	 * builder's positive button, labelled Cancel, only closes the dialog.
	 */
	public void addLink() {
		final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(
				mContext);
		qustomDialogBuilder.setTitle("Add Link");
		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
		qustomDialogBuilder.setMessage("Type in hyperlink");

		View v = qustomDialogBuilder.setCustomView(R.layout.dialog_link_layout,
				mContext);

		final EditText edt = (EditText) v.findViewById(R.id.dialog_edit_Text);

		final Button btn = (Button) v.findViewById(R.id.dialog_button);
		
		
		
		btn.setTypeface(TypeFaceController.titleFace(mContext));
		edt.setTypeface(TypeFaceController.generalTextFace(mContext));
		

		btn.setText("Save");
		edt.setText("http://");
		edt.setSelection(7);

		qustomDialogBuilder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
								
					}
				});

		// A button in the custom view does not close the dialog on its own, so the dialog is
		// dismissed here before the span is made.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dialog != null) {
					dialog.dismiss();
				}


				String hyperlink = edt.getText().toString();
				generateURLLinkSpan(hyperlink);

			}
		});
		
		
		// The dialog is stored before it is shown, so the Save handler finds it non-null.
		dialog = qustomDialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				
				// AlertDialog buttons exist only once the dialog is shown, so the Cancel button is
				// styled in onShow.
				Button b = ((AlertDialog)arg0).getButton(DialogInterface.BUTTON_POSITIVE);
			    b.setTextSize(17);
			    b.setTypeface(TypeFaceController.titleFace(mContext));
				
			}
		});
		
		dialog.show();
	}
	
	//HYPER LINK
	private void generateURLLinkSpan(String str) {


		// Copies the editor text into a new builder. For a selection of 4..8 and a 10-character
		// URL, characters 4..8 become the URL, and the link and colour spans cover 4..14.
		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(((WriteStory)getActivity()).mainEditText.getText());

		// Unlike the style toggles, these ends are not clamped to 0.
		int start = ((WriteStory)getActivity()).mainEditText.getSelectionStart();
		int end = ((WriteStory)getActivity()).mainEditText.getSelectionEnd();
		// a backwards selection has its start after its end
		if (start > end) {
			int tmpStart = start;
			start = end;
			end = tmpStart;
		}

		builder.replace(start, end, str);

		builder.setSpan(new URLSpan(str),
				start,
				(start + str.length()),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Colours the link text with a fixed blue.
		builder.setSpan(new ForegroundColorSpan(Color.parseColor("#0033CC")),
				start,
				(start + str.length()),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		((WriteStory)getActivity()).appendBuilder(builder);

	}

	
	
}
