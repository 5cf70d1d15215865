package com.valnozo.core.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.location.GpsLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks one run of the service in at its first location and out at its end: the run's id, the
 * event and the last location go as JSON by POST to the address set in the global preference
 * PREF_CHECKIN_URL. With no address set nothing is sent.
 */
public class CheckinUploader {
    private static final String TAG = "CheckinUploader";

    private final Context context;
    private final String id;
    private final GpsLocation lastLocation = new GpsLocation("gps");
    private boolean checkedIn = false;

    public CheckinUploader(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public void updateLocation(GpsLocation location) {
        lastLocation.copyFrom(location);
        if (!checkedIn) {
            checkedIn = true;
            send("checkin");
        }
    }

    /** Waits up to 3 s for the check-out, since the service's process ends right after it. */
    public void sendCheckout() {
        Thread sender = send("checkout");
        if (sender != null) {
            try {
                sender.join(3000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private Thread send(String event) {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(context);
        final String address = preferences != null ? preferences.getString("PREF_CHECKIN_URL", "") : "";
        if (address.length() == 0) return null;
        final String body;
        try {
            body = new JSONObject().put("id", id).put("event", event).put("time", System.currentTimeMillis())
                    .put("lat", lastLocation.getLatitude()).put("lon", lastLocation.getLongitude()).toString();
        } catch (JSONException e) {
            return null;
        }
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    Log.d(TAG, "sent, response " + connection.getResponseCode());
                } catch (Exception e) {
                    Log.e(TAG, "send failed: " + e.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
        sender.start();
        return sender;
    }
}
