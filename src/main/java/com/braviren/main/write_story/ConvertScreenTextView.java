/*
 * Takes an HTML string passed to the activity in its launching intent under the key "webText" and
 * parses it with Jsoup. onCreate runs displayText and then seperateAllBlocks on the same parsed
 * Document, and each of them logs what it finds without changing the screen. The inner AsyncTask
 * downloads an image from a URL on a background thread and turns it into a Drawable with
 * ImageController. When it finishes, it puts its stored span into displayTextView.
 */
package com.braviren.main.write_story;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.braviren.controllers.ImageController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ConvertScreenTextView extends Activity {

	private TextView displayTextView;
	private String webText;
	
	LinearLayout linearTesting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_convert_screen_text_view);
		
		//initializing the textview 
		displayTextView = (TextView)findViewById(R.id.displayTextView);
		
		
		//extracting the bundle 
		Bundle extra = getIntent().getExtras();
		
		// Without extras nothing is parsed or logged, so the text view keeps whatever the layout
		// gives it.
		if(extra != null){
			webText = extra.getString("webText");
			
			Document doc = Jsoup.parse(webText);
			
			displayText(doc);
			seperateAllBlocks(doc);
		
		}

		
	}

	/**
	 * Logs the number of p elements, then logs the text, href and "img" attribute of every anchor
	 * in document order.
	 */
	private void displayText(Document doc) {
		
		//Normalize the html content
		doc.normalise();	    
	    
	    Elements seperateThis = doc.getElementsByTag("p");
	    int totalSize = seperateThis.size();
	    Log.d("## TOTAL SIZE ##" , " : " + totalSize);
	    
	    Elements links = doc.normalise().getElementsByTag("a");
        for (Element link : links) {

              String url = link.attr("href");
              String img = link.attr("img");
              String text = link.text();
              Log.d("Grabbing ID value from a href : ", " : " + text + " " + url + " " + img);
        }
	    

        
	}
	/**
	 * Logs the joined text of all p, img and a elements, one log line per tag kind.
	 */
	private void seperateAllBlocks(Document doc) {
		
		//Normalize the html content
		doc.normalise();	    
	    
		//get Paragraph tags
		Elements getParagraph = doc.getElementsByTag("p");
		
		//get Image Tags
		Elements getImage = doc.getElementsByTag("img");
		
		//get Anchor Tags
		Elements getAnchor = doc.getElementsByTag("a");
		
		Log.i("Paragraph Tag  :" , getParagraph.text());
		Log.i("Image tag: " , getImage.text());
		Log.i("Anchor tag: ", getAnchor.text());
		
		//Get Everything in document
		doc.getAllElements(); 
		
		
	}
	
	
	/**
	 * Holds the span to show, the image URL and the Context that ImageController needs for the
	 * Drawable conversion.
	 */
	class changeImages extends AsyncTask<Void, Void, Drawable>{

		Spanned span;
		String url;
		Context context;
		public changeImages(Spanned span, String source, Context context) {
			this.span = span;
			this.url = source;
			this.context = context;
		}

		/**
		 * Runs off the UI thread, so the blocking connect and read stay off the main thread.
		 */
		@Override
		protected Drawable doInBackground(Void... arg0) {
		   URL url;
		   HttpURLConnection httpCon = null;
		   
		   try {
			  url = new URL(this.url);
			  httpCon = (HttpURLConnection) url.openConnection();
			} catch (MalformedURLException e1) {
			  e1.printStackTrace();
			} catch (IOException e1) {
			  e1.printStackTrace();
			}
		   
		   try {
			  httpCon.connect();
			} catch (IOException e1) {
			  e1.printStackTrace();
			}
		   InputStream is = null;
		   try {
			  is = httpCon.getInputStream();
			} catch (IOException e1) {
			  e1.printStackTrace();
			}
		   
		   // Decodes the HTTP response stream straight into a Bitmap, with no scaling.
		   Bitmap bm = BitmapFactory.decodeStream(is);
		   return ImageController.BitmapToDrawable(bm , context);
		      
		}
		
		/**
		 * Runs on the main thread, which is why the view may be touched here.
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			
			//add the span 
			displayTextView.setText(span);

		}
	}


}
