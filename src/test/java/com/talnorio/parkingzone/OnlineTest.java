/*
 * Checks the main screen's two online lookups against a local HTTP server. The server answers
 * every path with whatever the body and status fields hold when the request arrives, and records
 * each request URI. Each test changes the body, the status, the server or the network state
 * between steps. It waits with idleUntil, because the answers come from background work. The
 * server and the proxy properties are set up before each test and cleared after it, together with
 * any clock shift.
 */
package com.talnorio.parkingzone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.talnorio.parkingzone.TestSupport.app;
import static com.talnorio.parkingzone.TestSupport.bar;
import static com.talnorio.parkingzone.TestSupport.deviceOnForMinutes;
import static com.talnorio.parkingzone.TestSupport.feedLocation;
import static com.talnorio.parkingzone.TestSupport.idleUntil;
import static com.talnorio.parkingzone.TestSupport.shiftClockUntil;
import static com.talnorio.parkingzone.TestSupport.startWithPlate;
import static com.talnorio.parkingzone.TestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online services are reached, as in a run, through the JVM's proxy settings, here pointing
 * at a server the test starts on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * The URIs are kept in arrival order; through a proxy they are absolute, host included.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    /**
     * The body is read on each request, so changing it during a test changes the next answer.
     */
    private String body;
    private int status = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TestSupport.restoreClock();
    }

    private static String shortText(ViewGroup list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txt_short)).getText().toString();
    }

    @Test
    public void nearbyParkingsAreFetchedOnTheFirstFixAndAfterMovingOverOneKilometre() throws InterruptedException {
        body = "{\"parkings\":[{\"distance\":92.3,\"lat\":42.6985,\"lon\":23.3222,\"name\":\"Сердика\","
                + "\"addr\":\"бул. Мария Луиза 6\",\"type\":\"taxi\",\"facility\":\"street\",\"capacity\":\"8\"},"
                + "{\"distance\":751.1,\"lat\":42.6948,\"lon\":23.3302,\"name\":\"\",\"addr\":\"ул. Шипка 2\","
                + "\"type\":\"customers\",\"facility\":\"lot\",\"capacity\":\"0\"},"
                + "{\"distance\":980,\"lat\":42.6900,\"lon\":23.3200,\"name\":\"Гаража\",\"addr\":\"\",\"type\":\"paid\",\"facility\":\"garage\",\"capacity\":\"\"}]}";
        ParkingActivity activity = startWithPlate("CA1234BX").get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.layoutOnlineParkings);

        feedLocation(42.6977, 23.3219);
        // The first fix requests parkings within 1000 m of it.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals("http://www.wiki-parking.com/pro/api.php/Parkings?lat=42.6977&lon=23.3219&radius=1000", requests.get(0));
        // Each row joins the facility, the type, the places and the distance with one decimal; a
        // capacity of "0" is shown the same way as an empty one.
        assertEquals("на улицата, такси, места: 8, 92.3 m", shortText(list, 0));
        assertEquals("открит паркинг, за клиенти, места: неизвестно, 751.1 m", shortText(list, 1));
        assertEquals("гараж, платен, места: неизвестно, 980.0 m", shortText(list, 2));
        // An empty name is replaced by default_parking_name.
        assertEquals(app().getString(R.string.default_parking_name),
                ((TextView) list.getChildAt(1).findViewById(R.id.txt_name)).getText().toString());

        body = "{\"parkings\":[]}";
        // A move of under 200 m sends no request; the move to 42.71, about 1.4 km from the first
        // fix, sends the second one.
        feedLocation(42.6990, 23.3230);
        feedLocation(42.7100, 23.3219);
        idleUntil(() -> list.getChildCount() == 0);
        assertEquals(2, requests.size());
        // The latitude is printed as 42.71, without fixed decimals.
        assertTrue(requests.get(1), requests.get(1).contains("lat=42.71&"));
        // An empty answer shows the no-parkings message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_parkings).getVisibility());

        // With no active network, the next fix hides the list and empties it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        feedLocation(42.6977, 23.3219);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void theNearestZonesAndATapOnTheLabelShowFreePlacesAndAnErrorStatusOrNetworkErrorHidesIt() throws InterruptedException {
        // Here the answer is an object packed inside a JSON string, the same form that
        // GeoPointTest unwraps.
        body = "\"{\\\"parkingRes\\\":[{\\\"freePlaces\\\":\\\"12\\\",\\\"code\\\":\\\"A1\\\"},"
                + "{\\\"freePlaces\\\":\\\"FULL\\\",\\\"code\\\":\\\"A2\\\"},{\\\"freePlaces\\\":\\\"FREE\\\",\\\"code\\\":\\\"A3\\\"}]}\"";
        shiftClockUntil(() -> zone("ZONE_BLUE").isWorkTime(null));
        View blue = bar(startWithPlate("CA1234BX").get(), zone("ZONE_BLUE").getTitle());
        TextView label = (TextView) blue.findViewById(R.id.tvAvail);

        feedLocation(42.6977, 23.3219);
        // A count of 12 is shown by its area name; FULL counts as 0 places, and the FREE entry is
        // left off the label.
        idleUntil(() -> label.getText().toString().contains("12 – Център"));
        assertTrue(requests.contains("http://www.sofiatraffic.bg/parking/parkingDiv/"));
        assertTrue(label.getText().toString().contains("0 – Оборище"));
        assertFalse(label.getText().toString().contains("Триадица"));
        assertEquals(View.VISIBLE, blue.findViewById(R.id.availAge).getVisibility());

        body = body.replace("12", "7");
        // After three minutes of device time, a tap on the label fetches again and shows the new
        // count of 7.
        deviceOnForMinutes(3);
        label.performClick();
        idleUntil(() -> label.getText().toString().contains("7 – Център"));

        // An error status with a body still gives the network-error toast and hides the label.
        status = 500;
        deviceOnForMinutes(3);
        label.performClick();
        idleUntil(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, label.getVisibility());

        // The toast is reset first, so the earlier one cannot satisfy the wait; with the server
        // stopped, the failed connection gives the same toast.
        ShadowToast.reset();
        server.stop(0);
        deviceOnForMinutes(3);
        label.performClick();
        idleUntil(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
    }
}
