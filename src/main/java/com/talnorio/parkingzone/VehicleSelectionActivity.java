/*
 * Lists the plates stored in the "APP" preferences set and lets the user add, pick or delete one.
 * The chosen plate goes back to the caller in the result intent under the plate extra and becomes
 * the saved plate. The in-memory list, its adapter and the stored set are kept in step, and every
 * change rewrites the whole set. Actions are sent to the analytics tracker.
 */
package com.talnorio.parkingzone;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Vehicle selection activity
 */
public class VehicleSelectionActivity extends ListActivity {
    /**
     * This list backs the adapter, so changing it and then calling notifyDataSetChanged refreshes
     * the rows.
     */
    private List<String> plates;
    private ArrayAdapter<String> plateAdapter;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ((ParkingZonesApplication) getApplication()).getTracker();

        setContentView(R.layout.activity_vehicle_selection);
        SharedPreferences settings = getSharedPreferences("APP", MODE_PRIVATE);
        Set<String> plateSet = settings.getStringSet("PREF_PLATE_LIST", new HashSet<String>());
        String defPlate = settings.getString("PREF_CAR_PLATE", "");
        // If no set is stored but one plate was saved earlier, the set is seeded with that plate.
        if (plateSet.size() == 0 && !defPlate.isEmpty()) {
            plateSet.add(defPlate);
            settings.edit().putStringSet("PREF_PLATE_LIST", plateSet).apply();
        }
        // The rows follow the set's iteration order, not the order in which plates were added.
        plates = new ArrayList<>(plateSet);
        plateAdapter =
                new ArrayAdapter<>(this, R.layout.vehicle_list_item, R.id.plateNumberItem, plates);

        setListAdapter(plateAdapter);

        EditText editor = (EditText) findViewById(R.id.editRegNum);
        editor.setActivated(true);

        // Cancelled is the default result, so leaving without a choice reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, new Intent());
    }


    /**
     * Adds entered registration number to the list, selects it and closes dialog
     *
     * @param view - tapped view
     */
    public void addPlate(View view) {
        final EditText editor = (EditText) findViewById(R.id.editRegNum);
        SharedPreferences settings = getSharedPreferences("APP", MODE_PRIVATE);
        try {
            // Trimming and upper-casing come first, so " ab123c " becomes "AB123C" before the
            // letter replacement and the check.
            String plate = editor.getText().toString().trim().toUpperCase();
            // Cyrillic letters looking like Latin ones are replaced by the Latin letters
            for (int i = 0; i < "\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0423\u0425".length(); i++) {
                plate = plate.replace("\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0423\u0425".charAt(i),
                        "ABEKMHOPCTYX".charAt(i));
            }
            if (!ParkingSession.isValidPlate(plate)) {
                Toast.makeText(getBaseContext(), getString(R.string.msg_invalid_reg_num), Toast.LENGTH_SHORT).show();
                editor.selectAll();
                return;
            } else if (plates.contains(plate)) {
                return;
            }
            plates.add(plate);
            // Makes the new plate the selected one and rewrites the stored set from the list.
            ParkingSession.savePlate(this, plate);
            settings.edit()
                    .putStringSet("PREF_PLATE_LIST", new HashSet<>(plates))
                    .apply();
            // The launching intent is reused as the result, with the plate extra added.
            Intent finish = getIntent();
            finish.putExtra("com.talnorio.parkingzone.plate", plate);
            setResult(RESULT_OK, finish);
            finish();
        } catch (NullPointerException e) {
            Toast.makeText(getBaseContext(), "Application exception. Try again.", Toast.LENGTH_SHORT).show();
        }
        // Still runs after finish() on success, and after the null-pointer toast, so the field is
        // cleared and the event is sent in both cases.
        editor.setText("");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Add Plate")
                .build());
    }

    /**
     * Saves selected vehicle (tapped on item) and closes dialog
     *
     * @param view - tapped item view
     */
    public void selectPlate(View view) {
        // Called with the row's label view, so its text is the plate; savePlate ignores an invalid
        // value.
        String newPlate = ((TextView) view).getText().toString();
        ParkingSession.savePlate(this, newPlate);
        Intent finish = getIntent();
        finish.putExtra("com.talnorio.parkingzone.plate", newPlate);
        setResult(RESULT_OK, finish);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Select Plate")
                .build());
        finish();
    }

    public void deletePlate(View view) {
        SharedPreferences settings = getSharedPreferences("APP", MODE_PRIVATE);
        // The delete button shares a parent with the plate label in the same row, so the label is
        // found through that parent.
        TextView plateLabel = (TextView) ((View) view.getParent()).findViewById(R.id.plateNumberItem);
        String delete = plateLabel.getText().toString();
        String selected = settings.getString("PREF_CAR_PLATE", "");
        SharedPreferences.Editor edit = settings.edit();
        if (plates.contains(delete)) {
            plates.remove(delete);
            plateAdapter.notifyDataSetChanged();
            edit.putStringSet("PREF_PLATE_LIST", new HashSet<>(plates));
        }
        // Deleting the selected plate also clears PREF_CAR_PLATE, so getSavedPlate then returns
        // "". Both edits are written by the single apply below.
        if (selected.equals(delete)) {
            edit.remove("PREF_CAR_PLATE");
        }
        edit.apply();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Delete Plate")
                .build());
    }
}
