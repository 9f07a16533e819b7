package com.talnorio.parkingzone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Confirms a parking session in a zone: sends the plate by SMS to the zone's number and starts,
 * or extends by one unit, the zone's session
 */
public class ConfirmationActivity extends Activity {
    private static final int REQUEST_SMS_PERMISSION = 300;

    private String zoneName;
    private ParkingZone zone;
    private ParkingSession session;

    /**
     * The zone is built from the ZONE_* string whose name it carries. A plain tap outside work
     * time finishes at once with the zone's status as the message; a long press
     * (PREF_IGNORE_MESSAGES) opens the screen anyway.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        zoneName = intent.getStringExtra("com.talnorio.parkingzone.parking");
        zone = new ParkingZone(getString(getResources().getIdentifier(zoneName, "string", getPackageName())));
        session = new ParkingSession(this, intent.getStringExtra("com.talnorio.parkingzone.plate"), zoneName);

        if (!intent.getBooleanExtra("PREF_IGNORE_MESSAGES", false) && !zone.isWorkTime(null)) {
            finishWithMessage(RESULT_CANCELED, zone.describeStatus(this));
            return;
        }

        setContentView(R.layout.activity_confirmation);
        ((ImageView) findViewById(R.id.ivZoneIcon)).setImageBitmap(zone.getIcon(this));
        ((TextView) findViewById(R.id.tvZoneTitle)).setText(zone.getTitle());
        ((TextView) findViewById(R.id.tvPlate)).setText(session.getPrefsName());
        ((TextView) findViewById(R.id.tvZoneStatus)).setText(zone.describeStatus(this));
        final TextView tvParkingEnd = (TextView) findViewById(R.id.tvParkingEnd);
        if (session.isActive()) {
            tvParkingEnd.setText(String.format(getString(R.string.parking_end_format),
                    ParkingActivity.TIME_FORMAT.format(session.getEndCalendar().getTime())));
            tvParkingEnd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refuses when one more unit would pass the zone's maximum; otherwise sends, asking for the
     * SMS permission first when it is not granted.
     */
    public void confirmParking(View view) {
        if (session.isActive() && zone.isOverLimit(session.getDurationSeconds() * 1000L)) {
            finishWithMessage(RESULT_CANCELED, getString(R.string.msg_max_reached));
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                    REQUEST_SMS_PERMISSION);
        } else {
            sendParkingSms();
        }
    }

    public void cancelParking(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_SMS_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendParkingSms();
        }
    }

    /**
     * A zone that is closed now but opens later today starts the bought unit at its opening.
     */
    private void sendParkingSms() {
        SmsManager.getDefault().sendTextMessage(zone.getSms(), null, session.getPrefsName(), null, null);
        final long delay = !zone.isWorkTime(null) && zone.hasOpenWindow()
                ? zone.getCurrentWindowLeft() * 60L * 1000
                : 0;
        session.startParking(zoneName, zone.getUnitMillis(), delay).saveSession();
        finishWithMessage(RESULT_OK, String.format(getString(R.string.msg_sms_sent), zone.getSms()));
    }

    private void finishWithMessage(int resultCode, String message) {
        final Intent result = getIntent();
        result.putExtra("RESULT_MESSAGE", message);
        setResult(resultCode, result);
        finish();
    }
}
