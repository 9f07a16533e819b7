/*
 * Drives ParkingActivity and VehicleSelectionActivity together under Robolectric: adding,
 * rejecting, deleting and picking plates, then the options menu and the zone info dialog. The main
 * screen is started, the selection intent it launched is captured with
 * getNextStartedActivityForResult, the selection screen is built from that intent, and its result
 * goes back through TestSupport.returnResult. After each step the saved plate is read through
 * ParkingSession.getSavedPlate and compared with what the main screen shows.
 */
package com.talnorio.parkingzone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static com.talnorio.parkingzone.TestSupport.app;
import static com.talnorio.parkingzone.TestSupport.bar;
import static com.talnorio.parkingzone.TestSupport.returnResult;
import static com.talnorio.parkingzone.TestSupport.startWithPlate;
import static com.talnorio.parkingzone.TestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatesMenuInfoTest {
    /**
     * Checks that the captured intent targets VehicleSelectionActivity, then creates, starts and
     * resumes that activity with it, so any extras the main screen sent reach it.
     */
    private static VehicleSelectionActivity openSelection(Intent started) {
        assertEquals(VehicleSelectionActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VehicleSelectionActivity.class, started).setup().get();
    }

    /**
     * Types the plate and taps the add button beside the field.
     */
    private static void addPlate(VehicleSelectionActivity selection, String typed) {
        // The add button is taken as the second child of the field's parent, so this relies on the
        // layout placing the field first and the button right after it.
        EditText field = (EditText) selection.findViewById(R.id.editRegNum);
        field.setText(typed);
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
    }

    private static View plateRow(VehicleSelectionActivity selection, String plate) {
        ListView list = selection.getListView();
        // Robolectric does not lay out list rows by itself; populateItems turns the adapter's
        // items into child views that the loop can search.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (plate.equals(((TextView) row.findViewById(R.id.plateNumberItem)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + plate);
    }

    @Test
    public void addedPlateComesBackToTheMainScreenAndIsSaved() {
        // No plate is saved yet, so, as StartTest also expects, the main screen opens plate
        // selection for a result at once.
        ActivityController<ParkingActivity> main = Robolectric.buildActivity(ParkingActivity.class).setup();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        VehicleSelectionActivity selection = openSelection(started);

        // The text has spaces around it, lower-case letters and the Cyrillic lookalikes в and х,
        // yet CA1234BX is expected back, so adding trims, upper-cases and maps those letters to
        // Latin before checking.
        addPlate(selection, " ca1234вх ");
        // A valid plate finishes the selection screen at once, without a separate pick.
        assertTrue(selection.isFinishing());
        returnResult(main, started, selection);

        // The main screen stays open after a successful pick, shows the plate and has saved it as
        // current.
        assertFalse(main.get().isFinishing());
        assertEquals("CA1234BX", ((TextView) main.get().findViewById(R.id.tvPlateNumber)).getText().toString());
        assertEquals("CA1234BX", ParkingSession.getSavedPlate(app()));
    }

    @Test
    public void plateRulesInvalidPickAndDeleteOfTheCurrentPlate() {
        // apply updates the in-memory preferences at once, so the activities started next already
        // see both plates.
        app().getSharedPreferences("APP", Context.MODE_PRIVATE).edit()
                .putStringSet("PREF_PLATE_LIST", new HashSet<>(Arrays.asList("CA1234BX", "PB7777AA"))).apply();
        ActivityController<ParkingActivity> main = startWithPlate("CA1234BX");

        // Opens selection from the main screen directly, with a null view where a click would pass
        // one.
        main.get().invokeVehicleSelection(null);
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        VehicleSelectionActivity selection = openSelection(started);
        // Two characters fail the 4-to-9 rule: a toast with msg_invalid_reg_num appears and the
        // screen stays open.
        addPlate(selection, "AB");
        assertEquals(app().getString(R.string.msg_invalid_reg_num), ShadowToast.getTextOfLatestToast());
        assertFalse(selection.isFinishing());

        // The second child of the current plate's row is taken as its delete control; deleting the
        // current plate leaves one row and clears the saved plate to an empty string.
        View current = plateRow(selection, "CA1234BX");
        ((ViewGroup) current).getChildAt(1).performClick();
        assertEquals(1, selection.getListView().getAdapter().getCount());
        assertEquals("", ParkingSession.getSavedPlate(app()));

        // Tapping a plate's text picks it and finishes the screen; once the result is back the
        // main screen shows and saves PB7777AA.
        plateRow(selection, "PB7777AA").findViewById(R.id.plateNumberItem).performClick();
        assertTrue(selection.isFinishing());
        returnResult(main, started, selection);
        assertEquals("PB7777AA", ((TextView) main.get().findViewById(R.id.tvPlateNumber)).getText().toString());
        assertEquals("PB7777AA", ParkingSession.getSavedPlate(app()));
    }

    @Test
    public void menuOpensPlateSelectionAndTheDisclaimer() {
        Activity activity = startWithPlate("CA1234BX").get();
        // A PopupMenu anchored to the plate view supplies an empty Menu for onCreateOptionsMenu to
        // fill, so items can then be looked up by id.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.tvPlateNumber)).getMenu();
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_select_plate));
        assertEquals(VehicleSelectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The disclaimer item is expected to show an AlertDialog whose txtInfo view holds the
        // disclaimer string.
        menu.performIdentifierAction(R.id.action_disclaimer, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.disclaimer),
                ((TextView) dialog.findViewById(R.id.txtInfo)).getText().toString());
    }

    @Test
    public void infoButtonShowsTheZoneInfoPhonesAndWeb() {
        Activity activity = startWithPlate("CA1234BX").get();
        ParkingZone blue = zone("ZONE_BLUE");

        // The bar is found by the zone's title; its info button must open a dialog titled with the
        // zone and filled with its info, phone numbers and web text, with the phones view visible.
        bar(activity, blue.getTitle()).findViewById(R.id.info_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(blue.getTitle(), shadowOf(dialog).getTitle().toString());
        assertEquals(blue.getInfo(), ((TextView) dialog.findViewById(R.id.txtInfo)).getText().toString());
        TextView phones = (TextView) dialog.findViewById(R.id.txtPhones);
        assertEquals(View.VISIBLE, phones.getVisibility());
        assertEquals(blue.getPhones(), phones.getText().toString());
        assertEquals(blue.getWeb(), ((TextView) dialog.findViewById(R.id.txtWeb)).getText().toString());
    }
}
