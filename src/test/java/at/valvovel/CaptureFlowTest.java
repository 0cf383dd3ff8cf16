/*
 * Drives the capture screens through Start's text commands and checks two things: the screen text
 * each command returns, and the draft JSON kept under "draft" in SyncWorker's preferences. Before
 * each test a two-unit catalog is written into Store, the app is launched, and "Zur Erfassung" is
 * tapped. Each test therefore begins on the capture start with those units to choose from. photo()
 * leads past the camera permission to the unit choice, and draft() reads back what the steps
 * stored. Saved observations are checked through Store's queue once the draft is stored.
 */
package at.valvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs from a photo to a saved observation, run through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFlowTest {
    final Context context = RuntimeEnvironment.getApplication();
    Start app;

    @Before public void start() throws Exception {
        // The Store is closed by try-with-resources before the app is launched. u1 carries a name
        // and u2 does not; the unit search test relies on u1's name.
        try (Store store = new Store(context)) {
            store.catalog(new JSONArray()
                    .put(new JSONObject().put("id", "u1").put("address", "Probestraße 12, 1070 Wien").put("entrance", "rechts").put("name", "Papierwaren Probe").put("lat", 48.1996).put("lon", 16.3503))
                    .put(new JSONObject().put("id", "u2").put("address", "Musterngasse 5, 1010 Wien").put("entrance", "Mitte").put("lat", 48.2079).put("lon", 16.3716)));
        }
        // start() runs before every test, so a test that needs another starting point, such as a
        // stored token, launches again and replaces app.
        app = new Start().launch();
        app.run("tap Zur Erfassung");
    }

    /**
     * Falls back to "{}", so a missing draft reads as an empty object rather than failing to
     * parse.
     */
    JSONObject draft() throws Exception { return new JSONObject(SyncWorker.prefs(context).getString("draft", "{}")); }

    /** "Foto aufnehmen" on home, the camera allowed, the shutter pressed: the unit choice shows. */
    String photo() throws Exception {
        app.run("tap Foto aufnehmen");
        app.run("allow");
        return app.run("tap ●  Foto aufnehmen");
    }

    /**
     * With a token stored, the relaunch starts on the map, so "Zur Erfassung" from start() is
     * bypassed. The page's capture message names u2 as confirmed. The shot then goes straight to
     * the details with u2's address and skips the unit choice.
     */
    @Test public void mapSelectionMakesADraftAndTheShotLeadsToDetails() throws Exception {
        SyncWorker.prefs(context).edit().putString("token", "t").commit();
        app = new Start().launch();
        app.run("page capture {\"lat\":48.2079,\"lon\":16.3716,\"confirmed\":true,\"unit_id\":\"u2\"}");
        assertTrue(app.top() instanceof CameraActivity);
        app.run("allow");
        String details = app.run("tap ●  Foto aufnehmen");
        assertTrue(details, details.contains("Lokal festhalten") && details.contains("Musterngasse 5, 1010 Wien"));
        JSONObject draft = draft();
        assertEquals("existing", draft.getString("mode"));
        // The observation time is the moment the camera was requested, not the moment of the shot.
        assertEquals(draft.getJSONObject("camera").getString("requested_at"), draft.getString("observed_at"));
        assertTrue(new File(draft.getString("photo")).length() > 0);
    }

    /**
     * Counting: the main photo plus four extras gives "5 / 5 Fotos", and a fifth "+" is refused.
     * Removing extra 2 leaves 1 + 3 = 4 on screen and 3 entries in extra_photos, so the counter
     * includes the main photo while the array holds extras only.
     */
    @Test public void refusedCameraAsksAgainAndExtraPhotosStopAtFour() throws Exception {
        app.run("tap Foto aufnehmen");
        assertTrue(app.run("deny").contains("Kamerazugriff fehlt. Du kannst ihn erneut erlauben oder zurückgehen.\n[Kamera erlauben]"));
        app.run("tap Kamera erlauben");
        app.run("allow");
        app.run("tap ●  Foto aufnehmen");
        app.run("tap Zuordnung unklar → zur Prüfung");
        // Each round of "+" then the shutter adds one extra photo.
        for (int i = 0; i < 4; i++) { app.run("tap +"); app.run("tap ●  Foto aufnehmen"); }
        assertTrue(app.screen().contains("5 / 5 Fotos"));
        assertTrue(app.run("tap +").contains("Bis zu fünf Fotos pro Beobachtung."));
        app.run("tap OK");
        app.run("tap Zusatzfoto 2 entfernen");
        assertTrue(app.run("tap Entfernen").contains("4 / 5 Fotos"));
        assertEquals(3, draft().getJSONArray("extra_photos").length());
    }

    /**
     * The search term "papier" appears in neither address, only in u1's name "Papierwaren Probe".
     * So the search matches names without regard to case, and it lists hits as address · entrance.
     */
    @Test public void unitChoiceSearchesPicksOrLeadsOn() throws Exception {
        String choice = photo();
        assertTrue(choice.contains("Probestraße 12") && choice.contains("Musterngasse 5"));
        String found = app.run("type 1 papier");
        assertTrue(found.contains("Probestraße 12, 1070 Wien · rechts") && !found.contains("Musterngasse 5"));
        assertTrue(app.run("tap Dieses Lokal auswählen").contains("Probestraße 12, 1070 Wien"));
        assertEquals("u1", draft().getJSONObject("selectedUnit").getString("id"));
        app.run("tap Zuordnung korrigieren");
        assertTrue(app.run("tap + Neues Lokal anlegen").contains("Neues Lokal"));
        // Coordinates are typed with decimal commas. The details afterwards show only the new
        // unit, so creating a unit drops the unit picked before, together with its name.
        app.run("type 1 Musterngasse 3, 1010 Wien");
        app.run("tap Ecklokal");
        app.run("tap Koordinaten manuell eingeben");
        app.run("type 1 48,2");
        app.run("type 2 16,37");
        app.run("tap Übernehmen");
        String details = app.run("tap Weiter: Zustand & Nutzung");
        assertTrue(details, details.contains("Musterngasse 3, 1010 Wien") && !details.contains("Probestraße 12") && !details.contains("Papierwaren Probe"));
        app.run("tap Zuordnung korrigieren");
        // "Zuordnung unklar" leads to the same details screen but sets mode to "review" instead of
        // "existing".
        assertTrue(app.run("tap Zuordnung unklar → zur Prüfung").contains("Lokal festhalten"));
        assertEquals("review", draft().getString("mode"));
    }

    /**
     * The checks come one at a time in this order: address and entrance, then the entrance point,
     * then a point inside Vienna.
     */
    @Test public void newUnitTakesAddressEntranceAndAPointTypedOrByGps() throws Exception {
        photo();
        app.run("tap + Neues Lokal anlegen");
        assertTrue(app.run("tap Weiter: Zustand & Nutzung").contains("Bitte Adresse und Eingang angeben."));
        app.run("tap OK");
        app.run("type 1 Musterngasse 3, 1010 Wien");
        app.run("tap Ecklokal");
        assertTrue(app.run("tap Weiter: Zustand & Nutzung").contains("Bitte den Eingangspunkt wählen"));
        app.run("tap OK");
        app.run("tap Koordinaten manuell eingeben");
        // A latitude of 49,2 is refused as outside Vienna; 48,2 is accepted and shown with a dot
        // as "48.2, 16.37".
        app.run("type 1 49,2");
        app.run("type 2 16,37");
        assertTrue(app.run("tap Übernehmen").contains("Bitte gültige Koordinaten innerhalb Wiens eingeben."));
        app.run("tap OK");
        app.run("type 1 48,2");
        assertTrue(app.run("tap Übernehmen").contains("Eingangspunkt: 48.2, 16.37"));
        // A GPS fix replaces the point typed earlier.
        app.run("tap GPS-Position am Eingang verwenden");
        app.run("allow");
        app.run("gps 48.2085 16.3712 7");
        assertTrue(app.run("tap Verwenden").contains("Eingangspunkt: 48.2085, 16.3712"));
        assertEquals("Ecklokal", draft().getString("entrance"));
        assertTrue(app.run("tap Weiter: Zustand & Nutzung").contains("Lokal festhalten"));
    }

    /**
     * Confirming the map picker with no point tapped is refused. The point arrives as a page
     * message, and only after it does the draft hold pointSet true.
     */
    @Test public void entrancePointIsTakenFromTheMapPage() throws Exception {
        photo();
        app.run("tap + Neues Lokal anlegen");
        String picker = app.run("tap Eingang auf Karte wählen");
        assertTrue(picker, picker.contains("[Webseite https://valvovel.local/map.html?lat=48.2082&lon=16.3738&set=0]"));
        assertTrue(app.run("tap Punkt übernehmen").contains("Bitte auf den Eingang tippen."));
        app.run("tap OK");
        app.run("page point 48.2081 16.3702");
        assertTrue(app.run("tap Punkt übernehmen").contains("Eingangspunkt: 48.2081, 16.3702"));
        assertTrue(draft().getBoolean("pointSet"));
    }

    @Test public void detailsAreCheckedThenSavedToTheQueue() throws Exception {
        photo();
        app.run("tap Zuordnung unklar → zur Prüfung");
        // Saving is refused until both state and usage are chosen.
        assertTrue(app.run("tap Speichern & weiter  →").contains("Bitte Zustand und Nutzung auswählen."));
        app.run("tap OK");
        // "Leerstehend" alone fills both state ("wirkt leer") and usage ("nicht erkennbar") in the
        // payload. It also brings up the category for an earlier use, stored as previous_usage.
        app.run("tap Leerstehend");
        assertTrue(app.screen().contains("Kategorie: frühere Nutzung (falls erkennbar)"));
        app.run("tap · ändern");
        assertTrue(app.run("tap Lager").contains("[Kategorie: Lager · ändern]"));
        // The size button "30–70 m²" is stored as "30_70".
        app.run("tap 30–70 m²");
        app.run("tap Notiz oder Fassade ergänzen");
        app.run("type 1 Schild verdeckt");
        app.run("tap Lokale im Foto markieren");
        // The facade mark is placed at the centre of the photo.
        app.run("touch Fassadenfoto 0.5 0.5");
        app.run("type 1 Bäckerei links");
        app.run("tap Markieren");
        app.run("tap Markierungen übernehmen");
        String home = app.run("tap Speichern & weiter  →");
        assertTrue(home, home.contains("(Hinweis) Auf diesem Gerät gespeichert ✓") && home.contains("1 Aufnahme(n) sicher auf diesem Gerät"));
        // After saving, the draft no longer has an id.
        assertFalse(draft().has("id"));
        try (Store store = new Store(context)) {
            JSONObject saved = store.queue(false).get(0).getJSONObject("payload");
            assertEquals("wirkt leer", saved.getString("state"));
            assertEquals("nicht erkennbar", saved.getString("usage"));
            assertEquals("Lager", saved.getString("previous_usage"));
            assertEquals("30_70", saved.getString("size_estimate"));
            assertEquals("Schild verdeckt", saved.getString("note"));
            assertTrue(saved.getBoolean("review"));
            assertEquals("Bäckerei links", saved.getJSONArray("facade_marks").getJSONObject(0).getString("label"));
            String photo = store.queue(false).get(0).getString("photo");
            // No ".tmp" file is left beside the saved photo, and the saved photo decodes to 640
            // pixels wide.
            assertFalse(new File(photo + ".tmp").exists());
            assertEquals(640, BitmapFactory.decodeFile(photo).getWidth());
        }
    }

    /**
     * 45 rows make three pages of 20: 1–20, 21–40, 41–45. o44, saved last and blocked, appears on
     * the first page with its state, the rejected notice and the reason. Rows without a status
     * show as waiting.
     */
    @Test public void queuePagesTwentyAndEnlargesAPhoto() throws Exception {
        photo();
        app.run("tap Zuordnung unklar → zur Prüfung");
        String photo = draft().getString("photo");
        try (Store store = new Store(context)) {
            // All rows reuse the draft's photo file, so the queue list has an image to enlarge.
            for (int i = 0; i < 45; i++) store.save(new JSONObject().put("id", "o" + i).put("observed_at", "2026-12-17T08:00:00Z").put("state", i == 44 ? "Umbau" : "in Nutzung"), photo);
            store.status("o44", "blocked", "Zustand fehlt");
        }
        app.run("back");
        String first = app.run("tap Aufnahmen & Syncstatus (45)");
        assertTrue(first.contains("Aufnahmen 1–20 von 45") && first.contains("Umbau\n! Prüfung erforderlich – Versand abgelehnt\nZustand fehlt"));
        assertTrue(first.contains("◷ Wartet auf Synchronisierung"));
        assertTrue(app.run("tap Ältere Aufnahmen →").contains("Aufnahmen 21–40 von 45"));
        assertTrue(app.run("tap Foto – antippen zum Vergrößern").contains("Foto vergleichen"));
    }

    /**
     * Leaving for home keeps the draft, and continuing it resumes at the unit choice. Starting a
     * new photo while a draft exists asks first. Discarding deletes the old photo file and opens
     * the camera on a fresh draft, which already holds a different photo path.
     */
    @Test public void openDraftIsContinuedOrDiscarded() throws Exception {
        photo();
        String home = app.run("tap Zur Startseite (Entwurf bleibt)");
        assertTrue(home.contains("[Entwurf fortsetzen]"));
        assertTrue(app.run("tap Entwurf fortsetzen").contains("Welches Lokal?"));
        app.run("tap Zur Startseite (Entwurf bleibt)");
        assertTrue(app.run("tap Foto aufnehmen").contains("Es gibt bereits einen Entwurf."));
        String photo = draft().getString("photo");
        app.run("tap Verwerfen");
        assertTrue(app.top() instanceof CameraActivity);
        assertFalse(new File(photo).exists());
        assertFalse(draft().getString("photo").equals(photo));
    }
}
