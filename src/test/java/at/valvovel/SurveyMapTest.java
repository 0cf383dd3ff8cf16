/*
 * Drives the map activity against the running server. Each "page" command stands for a message
 * from the web page, and page() reads the last JavaScript evaluated in the activity's WebView,
 * which is the reply to the latest message. Covered are nearby-building requests with their file
 * cache and the fallback when the server is stopped, saving field events, starting a capture from
 * a selection, and compass headings turned from magnetic to true north.
 */
package at.valvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyMapTest extends ServerTest {
    /**
     * Start.web finds the WebView under the decor view, and Robolectric's shadow gives the last
     * script it was asked to evaluate.
     */
    String page() { return shadowOf(Start.web(app.top().getWindow().getDecorView())).getLastEvaluatedJavascript(); }

    @Test public void nearbyIsAnsweredAndCachedEventsStoredAndCaptureReturnsTheSelection() throws Exception {
        enrol();
        app.run("tap Karte öffnen");
        assertTrue(app.top() instanceof SurveyMapActivity);
        app.run("page tracking");
        assertTrue(page(), page().startsWith("Survey.init(") && page().contains("\"tracking\":false"));
        app.run("page nearby 1 48.2070 16.3690 48.2110 16.3760");
        // The answer arrives asynchronously, so the test polls for up to 40 × 0.1 s until the
        // reply carries request number 1.
        for (int i = 0; i < 40 && !page().startsWith("Survey.buildings(1,"); i++) app.run("wait 0.1");
        assertTrue(page(), page().contains("Musterngasse 3, 1010 Wien") && page().contains("Bäckerei Kornfeld"));
        // The first answer leaves exactly one file in map-cache.
        assertEquals(1, new File(context.getFilesDir(), "map-cache").list().length);

        server.stop();
        // With the server stopped, a box overlapping the first one is answered from the cache and
        // flagged stale.
        app.run("page nearby 2 48.2075 16.3695 48.2105 16.3755");
        for (int i = 0; i < 40 && !page().startsWith("Survey.buildings(2,"); i++) app.run("wait 0.1");
        assertTrue(page(), page().contains("\"stale\":true") && page().contains("Musterngasse 3"));
        // A box far from anything cached gets buildingsError for request 3.
        app.run("page nearby 3 48.3000 16.3000 48.3050 16.3050");
        for (int i = 0; i < 40 && !page().startsWith("Survey.buildingsError(3,"); i++) app.run("wait 0.1");
        assertTrue(page(), page().contains("Gebäude gerade nicht verfügbar"));

        app.run("page fieldEvent {\"kind\":\"coverage\",\"lat\":48.2079,\"lon\":16.3705,\"note\":\"Block erfasst\"}");
        assertEquals("Survey.eventSaved()", page());
        try (Store store = new Store(context)) { assertEquals("coverage", store.events(true).getJSONObject(0).getString("kind")); }

        // The capture copies candidate_id and address into the draft, and suggested_usage becomes
        // its usage.
        app.run("page remember {\"kind\":\"building\",\"building_id\":\"b-1010-01\"}");
        app.run("page capture {\"lat\":48.2079,\"lon\":16.3705,\"confirmed\":true,\"building_id\":\"b-1010-01\",\"address\":\"Musterngasse 3, 1010 Wien\","
                + "\"candidate_id\":\"c-101\",\"name\":\"Bäckerei Kornfeld\",\"suggested_usage\":\"Nahversorgung\"}");
        assertTrue(app.top() instanceof CameraActivity);
        JSONObject draft = new JSONObject(SyncWorker.prefs(context).getString("draft", "{}"));
        assertEquals("c-101", draft.getString("candidate_id"));
        assertEquals("Nahversorgung", draft.getString("usage"));
        assertEquals("Musterngasse 3, 1010 Wien", draft.getString("address"));
    }

    /** Vienna's declination is about 5° east, so magnetic 90° is about 95° true. */
    @Test public void compassReachesThePageAndTheCapturesCarryTheHeading() throws Exception {
        enrol();
        app.run("tap Karte öffnen");
        app.run("page locate");
        app.run("allow");
        app.run("gps 48.2080 16.3705 6");
        app.run("compass 90");
        // Magnetic 90 reaches the page as 93–97 with true as the reliability flag. The extra
        // argument 1 turns that flag to false.
        assertTrue(page(), page().matches("Survey\\.compass\\(9[3-7]\\.\\d+,true\\)"));
        app.run("compass 90 1");
        assertTrue(page(), page().matches("Survey\\.compass\\(9[3-7]\\.\\d+,false\\)"));
        app.run("page capture {\"lat\":48.2079,\"lon\":16.3705,\"confirmed\":true,\"building_id\":\"b-1010-01\",\"address\":\"Musterngasse 3, 1010 Wien\"}");
        // The heading at the moment of the map capture is stored in the draft's location: 90 + 5 ≈
        // 95.
        JSONObject location = new JSONObject(SyncWorker.prefs(context).getString("draft", "{}")).getJSONObject("location");
        assertEquals(95, location.getDouble("heading_deg"), 2);
        app.run("allow");
        // The camera screen also listens to the compass. 200 magnetic gives 205 true in the shot's
        // location, marked reliable.
        String camera = app.run("compass 200");
        assertTrue(camera, camera.contains("Blickrichtung aktiv"));
        app.run("tap ●  Foto aufnehmen");
        location = new JSONObject(SyncWorker.prefs(context).getString("draft", "{}")).getJSONObject("camera").getJSONObject("location");
        assertEquals(205, location.getDouble("heading_deg"), 2);
        assertTrue(location.getBoolean("heading_reliable"));
    }
}
