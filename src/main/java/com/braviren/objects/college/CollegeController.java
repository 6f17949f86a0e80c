package com.braviren.objects.college;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CollegeController
 * <p/>
 * contains helper methods for retrieving data on the College Object
 */
public class CollegeController extends College {
    /**
     * Parse class name for colleges; the queries below repeat the literal instead of using it.
     */
    private static final String className = "Colleges";
    boolean check;
    public List<ParseObject> totalList;
    String collegename = "No colleges found";

    /**
     * constructor class for college controller
     */
    public CollegeController() {

    }

    /**
     * Keeps colleges whose "status" and "studentsStatus" are both true; a missing field counts as
     * false.
     */
    private void checkIfCollegeIsAllowed() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
        // queries all the colleges for the students
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if (e == null) {
                    // loop through all the collegs compare status (Which determines whether the college can be shown in admin)
                    List<ParseObject> newList = new ArrayList<ParseObject>();
                    // if college is not shown from admin then it will comit this item from list
                    for (int i = 0; i < objects.size(); i++) {
                        if (objects.get(i).getBoolean("status")) {
                            if (objects.get(i).getBoolean("studentsStatus")) {
                                // Both branches add the item, so studentsName does not affect the
                                // result.
                                if (getValue(objects.get(i), "studentsName") != null && getValue(objects.get(i), "studentsName") != "") {
                                    newList.add(objects.get(i));
                                } else {
                                    newList.add(objects.get(i));
                                }
                            }

                        }

                    }
                    // Set only after the background query completes; totalList is null until then.
                    totalList = newList;
                }
            }
        });
    }
    /**
     * Casts the field to String; a non-string value throws ClassCastException, a missing one
     * returns null.
     */
    public static String getValue(ParseObject user, String value) {
        return (String) user.get(value);
    }

    /**
     * getImage
     *
     * @param value [image]
     * @return ParseFile file
     */
    public static ParseFile getImage(ParseObject user, String value) {
        return user.getParseFile(value);
    }

    /**
     * getLocation
     *
     * @param value [location]
     * @return pars geo point point
     */
    public static ParseGeoPoint getLocation(ParseObject user, String value) {
        return user.getParseGeoPoint(value);
    }

    /**
     * getStatus
     *
     * @param value [status]
     * @return always true
     */
    public static boolean getStatus(ParseObject user, String value) {
        // Ignores both arguments and always returns true.
        return true;
    }

    /**
     * readCollegeProfile
     *
     * @param colObj college object
     * @return list containing the college
     */
    private List<College> readCollegeProfile(final ParseObject colObj) {
        // Always returns a one-element list built from colObj's fields.
        List<College> collegeList = new ArrayList<College>();
        College c = new College();
        colObj.getString("studentsName");

        final String studentsName = colObj.getString("studentsName");
        c.setStudentsNameForCollege(studentsName);
        final String name = colObj.getString("name");
        c.setNameForCollege(name);
        final String phone = colObj.getString("phone");
        c.setPhone(phone);
        final String address = colObj.getString("address");
        c.setAddressForCollege(address);
        final String website = colObj.getString("website");
        c.setWebSiteForCollege(website);
        final String email = colObj.getString("email");
        c.setEmail(email);
        final ParseFile img = colObj.getParseFile("imageFile");
        c.setImage(img);
        final ParseGeoPoint location = colObj.getParseGeoPoint("location");
        c.setLocation(location);
        collegeList.add(c);

        return collegeList;
    }
    private void callCloudCollegeProfile(){
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject po = null;
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // Synchronous fetch on the calling thread; on failure nothing is asked of the cloud.
            po = user.getParseObject("college").fetch();
        } catch (com.parse.ParseException e) {
            e.printStackTrace();
            return;
        }
        params.put("skip", 0);
        params.put("college", (po.getObjectId()));
        // Result is discarded; the callback does nothing.
        ParseCloud.callFunctionInBackground("collegeProfileStudents", params, new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
            }
        });
    }
    /**
     * checkIfUserHasCollege
     *
     * @param colOjb college object
     * @return the college name
     */
    private String checkIfUserHasCollege(final ParseObject colOjb) {

        // create a new college
        final College c = new College();

        // fetch the parse object for the college id
        colOjb.fetchInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                // Runs later than the return below, so this value only affects later reads of
                // collegename.
                if (e == null) {
                    collegename = object.getString("studentsName");
                }
            }

        });

        // Checked after colOjb was already dereferenced above, so a null argument throws before
        // reaching here.
        if (colOjb != null) {
            colOjb.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, com.parse.ParseException e) {
                    // fetch in background
                }

            });

            // if college Id isn't empty;
            if (colOjb.getObjectId().contentEquals("") == false) {
                // A missing studentsName or name is skipped like an empty one.
                final String studentsName = (String) colOjb.get("studentsName");
                c.setStudentsNameForCollege(studentsName);
                if (studentsName != null && studentsName.contentEquals("") == false) {
                    collegename = studentsName;
                }
                final String name = (String) colOjb.get("name");
                c.setNameForCollege(name);
                // A non-empty name overrides studentsName, so name wins when both are present.
                if (name != null && name.contentEquals("") == false) {
                    collegename = name;
                }


            } else {
                collegename = "No college found";
            }
        } else {
            collegename = "No college found";
        }
        // Returns the value computed synchronously from colOjb's current data, not the background
        // fetch results.
        return collegename;
    }

}
