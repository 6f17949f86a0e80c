/*
 * A Robolectric test of WriteStory's trip dialog using TwoPlacesGeocoder. A student signs up,
 * types a story and opens the dialog; pick() chooses places by name and map() reads each
 * MapFragment's markers. A known name must drop one marker at its first match and move the camera
 * there. An unknown name must show the maps error and add no marker. Last, the activity is
 * recreated and the typed story must come back.
 */
package com.braviren.utilities.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.write_story.WriteStory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** WriteStory's trip dialog: places picked by name, and the screen turned while it is open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripDialogTest.TwoPlacesGeocoder.class)
public class TripDialogTest {

    /** The device's geocoder: "Ås" matches a town in Norway first and one in Sweden second; nothing else is found. */
    @Implements(Geocoder.class)
    public static class TwoPlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (locationName.equals("Ås")) {
                found.add(address(59.6633, 10.7925));
                found.add(address(63.2500, 14.5500));
            }
            // Math.min keeps subList in range: an unknown name gives an empty list, and maxResults
            // 1 gives only the first match.
            return found.subList(0, Math.min(maxResults, found.size()));
        }

        private static Address address(double latitude, double longitude) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }
    }

    @Test
    public void placesGoToTheirBestMatchAnUnknownOneNowhereAndTheScreenTurns() throws Exception {
        AppTesting.signUpStudent("Tor", "Tripper", "Norway", 3, 25, "secret12");
        ActivityController<WriteStory> controller = Robolectric.buildActivity(WriteStory.class, new Intent()).setup();
        WriteStory ws = controller.get();
        // The story text is set before the dialog opens, and the recreation check expects it back.
        ws.mainEditText.setText("Off to Ås");
        ws.findViewById(R.id.arrowRight).performClick();
        ws.findViewById(R.id.tripBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog trip = ShadowDialog.getLatestDialog();

        pick(trip, R.id.search_map_from, "Ås");
        final GoogleMap from = map(ws, R.id.map_from);
        AppTesting.waitFor("the place on the map", () -> from.getMarkers().size() == 1);
        assertEquals(59.6633, from.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The camera target matching the marker's latitude shows the map moved to the first of the
        // two matches.
        assertEquals(59.6633, from.getCameraPosition().target.latitude, 1e-9);

        pick(trip, R.id.search_map_to, "Ål");
        // Excluding trip stops the dialog that is already open from satisfying the wait.
        AppTesting.waitFor("the maps message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != trip);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Issues connecting to maps!", ((TextView) message.findViewById(R.id.message)).getText().toString());
        assertEquals(0, map(ws, R.id.map_to).getMarkers().size());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the screen turned while the dialog is open: the editor comes back with the story
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Off to Ås", controller.get().mainEditText.getText().toString());
    }

    /** Types the place's name and picks it, as a suggestion under the field is picked. */
    private static void pick(Dialog trip, int field, String place) {
        AutoCompleteTextView search = (AutoCompleteTextView) trip.findViewById(field);
        search.setText(place);
        // Calls the field's item-click listener directly at position 0 with a null parent, the
        // path a picked suggestion takes.
        search.getOnItemClickListener().onItemClick(null, search, 0, 0);
    }

    private static GoogleMap map(WriteStory ws, int id) {
        return ((MapFragment) ws.getFragmentManager().findFragmentById(id)).getMap();
    }
}
