/*
 * An ImageSpan that also keeps its drawable or bitmap, source string, numeric id, context and a
 * link URL in public fields, so code that walks spans in text can read back which image each span
 * stands for. Only the first constructor stores source and id. The other two leave them null and 0
 * until setSource or setId is called.
 */
package com.braviren.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class ImageChange extends ImageSpan{

    public Drawable d;
    public int id;
    public Context context;
    public Bitmap b;
    public String source;
    public String linkUrl;
    public String completeSourceForParse;

    public ImageChange(Drawable d, String source, int id) {
        super(d, source);
        this.source = source;
        this.d = d;
        this.id = id;

    }

    public ImageChange(Context context, Bitmap b, String source) {
        super(context, b);
        this.context = context;
        this.b = b;
    }

    public ImageChange(Context context, Drawable d, String source) {
        super(d, source);
        this.context = context;
        this.d = d;
    }

    public void setSource(String source){this.source = source;}
    public String getSource(){return this.source;}
    public int getId(){return this.id;}
    public String getLinkUrl(){return this.linkUrl;}
    public void setLinkUrl(String linkURL){this.linkUrl = linkURL;}
    public void setId(int id){this.id = id;}
}
