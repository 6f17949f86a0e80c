package com.braviren;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Google's static map host, which cannot be reached from here, as the app's HTTP client meets it: a
 * PNG for every request to maps.google.com. Every other host is asked for real. Every test has it
 * (robolectric.properties), so no map waits on the outside network, where it would hold up the
 * app's other AsyncTasks behind it.
 */
@Implements(DefaultRequestDirector.class)
public class StaticMapHost {

    /**
     * The director being shadowed; it is needed to call the real execute.
     */
    @RealObject
    private DefaultRequestDirector realDirector;

    @Implementation
    protected HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws HttpException, IOException {
        // A null target or any other host goes to the real execute through the reflector; calling
        // realDirector.execute directly would land in this shadow again.
        if (target == null || !"maps.google.com".equals(target.getHostName())) {
            return reflector(DirectorReflector.class, realDirector).execute(target, request, context);
        }
        // A plain 64x36 PNG, enough for the app to decode as the map image.
        Bitmap map = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        map.eraseColor(0xFFE8F0E0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        map.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 200 answer whose body is the PNG bytes; no headers are set.
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new ByteArrayEntity(png.toByteArray()));
        return response;
    }

    @ForType(DefaultRequestDirector.class)
    interface DirectorReflector {
        @Direct
        HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
                throws HttpException, IOException;
    }
}
