package com.braviren.controllers;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;

/**
 * ParseCloudCallController
 * <p/>
 * Cloud calls made when a student's story is viewed.
 */
public class ParseCloudCallController {

    /**
     * Counts one read of the viewed student's story; the result is not used.
     *
     * @param viewedUser the _User whose story is shown
     */
    public static void callCloudAddCount(ParseObject viewedUser) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The function name and the "userid" key must match the cloud function's own names.
        params.put("userid", viewedUser.getObjectId());
        ParseCloud.callFunctionInBackground("addingReadToViewCount", params, new FunctionCallback<Object>() {
            // Errors are dropped, so a failed count is lost without notice.
            @Override
            public void done(Object result, ParseException e) {
                //nothing goes here
            }
        });
    }

    /**
     * The same count for a viewer who may not be logged in.
     */
    public static void callCloudAddCountNoUser(ParseObject viewedUser) {
        // This makes the very same call, and nothing in it reads the logged-in user.
        callCloudAddCount(viewedUser);
    }
}
