/*
 * Static helpers that parse post HTML with Jsoup and return it re-serialized. Each call parses its
 * input into a fresh document and shares no state with the others. Some helpers return the body's
 * inner HTML and others return the whole body element including its body tag, so results from
 * different helpers are not interchangeable. One helper wraps images in centered full-width
 * blocks, another removes line breaks, and a check reports whether a post has any images.
 */
package com.braviren.main.viewing_story;

import android.app.Activity;
import android.content.Context;

import com.braviren.controllers.ImageController;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RichWebStatic {

    /**
     * Whatever the loop finds, the result is the body's inner HTML after the text has been
     * reparsed and normalized by Jsoup.
     */
    public static String stripEmptyTags(String htmlData){
        Document doc= Jsoup.parse(htmlData);
        Elements titles = doc.select("b");

        for (Element title : titles) {
            if (title.hasText() == false) {
                if (title.isBlock()) {
                }
            }
        }
        return ""+doc.body().html();
    }

    /**
     * Removes every br element in the body. If there are none, the input string comes back
     * untouched rather than reparsed.
     */
    public static String stripHtmlBreaks(String htmlData){
        Document doc= Jsoup.parse(htmlData);
        Elements elements = doc.body().select("br");
        if( !elements.isEmpty() ) {
            // Removing an element changes the document but not the Elements list already
            // collected, so indexing by i still reaches each br.
            for(int  i = 0; i < elements.size(); i++){
                if(elements != null){
                    elements.get(i).remove();
                }
            }
            htmlData = ""+doc.body().html();
            return htmlData;
        }
        return htmlData;
    }

    /**
     * Wraps each img in a full-width white div with centered text, so images sit centered on their
     * own line.
     */
    public static String insertDiv(String htmlData){
        Document doc= Jsoup.parse(htmlData);

        Element elem = doc.body();
        Elements elements = elem.select("img");
        if( !elements.isEmpty() ) {
            for(int  i = 0; i < elements.size(); i++){
                // Wrapping keeps the number and order of img elements the same, so re-selecting
                // inside the loop still finds the i-th image.
                elem.select("img").get(i).wrap("<div style=\"width:100%; background-color:#FFF; text-align:center;\"></div>");
            }
        }

        // Concatenating the body Element calls its toString, which yields outer HTML including the
        // body tag itself.
        return ""+doc.body();
    }

    public static String stripLtrFromP(String htmlData){

        String tempCut = "";

        return tempCut;
    }

    public static String replaceTheImgSoruce(String nHtmlCode){
        return "";
    }

    /**
     * True when the parsed body contains no img element at all.
     */
    public static boolean hasNoImagess(String nHtmlCode){
        Document doc= Jsoup.parse(nHtmlCode);
        Elements elements = doc.body().select("img");
        if( elements.isEmpty() ) {
            return true;
        }
        return false;
    }

    /**
     * Always returns the body's outer HTML; the image case computes sizes from display metrics
     * first.
     */
    public static String workOutIfImage(String nHtmlCode, Activity act, Context context){
        Document doc= Jsoup.parse(nHtmlCode);
        Elements elements = doc.body().select("img");
        if( elements.isEmpty() ) {
            elements.attr("style","height:10");
            return ""+doc.body();
        }
        float t = act.getBaseContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 × 1.5 gives 15.5,
        // which becomes 15.
        int pixels = (int) (ImageController.denPixel(context) * t + 0.5f);
        // Divides before multiplying, so for a 1920-pixel height this gives 1920/16 = 120, then
        // 120 × 9 = 1080.
        int screenHeightXSixteen = (ImageController.screenHeightPixels(context) / 16) * 9;
        int screenWidthXSixteen  = (ImageController.screenWidthPixels(context)  / 16) * 9;
        int combined = (screenWidthXSixteen / pixels);

        return ""+doc.body();
    }

}
