/*
 * Parses an HTML string with Jsoup and returns true when its body has no img element, including
 * for empty input.
 */
package com.braviren.utilities;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class APIStaticCalls {

    public static boolean hasNoImagess(String contents) {

        Document doc = Jsoup.parse(contents);
        Elements elements = doc.body().select("img");

        return elements.isEmpty();

    }

}
