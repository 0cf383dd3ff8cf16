/*
 * End-to-end sync against the server from ServerTest. After enrolling, the test stores an
 * observation with one main and one extra photo, two walk points and a coverage event, then syncs
 * through the home button. It checks the files the server wrote under the temporary folder, the
 * downloaded reference photo and the home status. A later archive event hides the unit and puts
 * its id into "archivedTargets". The second test stops the server and expects entries to stay
 * pending.
 */
package at.valvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServerTest {
    /** An observation of a new unit with a main and an extra photo, stored as MainActivity.save stores it. */
    JSONObject saveObservation(String unitId) throws Exception {
        String id = UUID.randomUUID().toString(), extraId = UUID.randomUUID().toString();
        File photos = new File(context.getFilesDir(), "photos");
        photos.mkdirs();
        Files.write(new File(photos, id + ".jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
        Files.write(new File(photos, extraId + ".jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 3});
        JSONObject observation = new JSONObject().put("id", id).put("observed_at", Instant.now().toString()).put("state", "in Nutzung").put("usage", "Büro").put("unit_id", unitId)
                .put("new_unit", new JSONObject().put("id", unitId).put("address", "Musterngasse 3, 1010 Wien").put("entrance", "links").put("name", "").put("lat", 48.2079).put("lon", 16.3705))
                .put("extra_photos", new JSONArray().put(new JSONObject().put("id", extraId).put("path", new File(photos, extraId + ".jpg").getPath())));
        try (Store store = new Store(context)) { store.save(observation, new File(photos, id + ".jpg").getPath()); }
        return observation;
    }

    /** Taps "Jetzt synchronisieren", waits until nothing is left unsynced, then lets home refresh. */
    String syncUntilDone() throws Exception {
        // "OK" closes the dialog the button opens. Polling lasts up to 60 × 0.25 s, then 4.1 s
        // covers one 4 s home refresh.
        app.run("tap Jetzt synchronisieren");
        app.run("tap OK");
        for (int i = 0; i < 60 && !allSynced(); i++) app.run("wait 0.25");
        return app.run("wait 4.1");
    }

    boolean allSynced() throws Exception {
        try (Store store = new Store(context)) {
            JSONArray events = store.events(false);
            for (int i = 0; i < events.length(); i++) if (!events.getJSONObject(i).getString("_status").equals("synced")) return false;
            // queue(true) holds the entries not yet synced; the check passes only when it is empty
            // and every event is synced.
            return store.queue(true).isEmpty();
        }
    }

    @Test public void recordedDataReachesServerAndHomeSaysSynced() throws Exception {
        enrol();
        String unitId = UUID.randomUUID().toString();
        String observation = saveObservation(unitId).getString("id");
        long now = System.currentTimeMillis();
        // The two fixes are 30 s apart with accuracy 6, which meets the walk recorder's rules for
        // keeping both points.
        WalkRecorder.sample(context, Start.location(48.2080, 16.3700, 6, now - 30000), "app");
        WalkRecorder.sample(context, Start.location(48.2081, 16.3702, 6, now), "app");
        app.run("tap Karte öffnen");
        app.run("page fieldEvent {\"kind\":\"coverage\",\"lat\":48.208,\"lon\":16.37,\"note\":\"Block erfasst\"}");
        app.run("back");

        String screen = syncUntilDone();
        assertTrue(screen, screen.contains("✓ Alle gespeicherten Aufnahmen synchronisiert") && screen.contains("Letzter Katalogabgleich: "));
        assertFalse(screen.contains("Server derzeit nicht erreichbar"));
        File data = folder.getRoot();
        assertTrue(new File(data, "observations/" + observation + ".json").isFile());
        // Two photo files: the main photo and the extra.
        assertEquals(2, new File(data, "photos").list().length);
        assertEquals(2, new File(data, "tracks").list().length);
        assertEquals(1, new File(data, "field-events").list().length);
        // The synced observation's photo is fetched back as a reference under its observation id.
        assertTrue(new File(context.getFilesDir(), "references/" + observation + ".jpg").isFile());
        try (Store store = new Store(context)) {
            assertEquals("synced", store.queue(false).get(0).getString("status"));
            assertEquals(observation, store.units().get(0).getJSONObject("latest").getString("id"));
        }

        app.run("tap Karte öffnen");
        app.run("page fieldEvent {\"kind\":\"archive\",\"target_type\":\"unit\",\"target_id\":\"" + unitId + "\"}");
        app.run("back");
        syncUntilDone();
        try (Store store = new Store(context)) {
            // Once the archive event is synced, the unit drops out of the list.
            assertTrue(store.units().isEmpty());
            JSONArray events = store.events(false);
            for (int i = 0; i < events.length(); i++) assertEquals("synced", events.getJSONObject(i).getString("_status"));
        }
        assertTrue(SyncWorker.prefs(context).getString("archivedTargets", "").contains(unitId));
    }

    @Test public void stoppedServerLeavesEntriesPending() throws Exception {
        enrol();
        saveObservation(UUID.randomUUID().toString());
        server.stop();
        app.run("tap Jetzt synchronisieren");
        app.run("tap OK");
        // With the server stopped, home shows the unreachable notice while the observation stays
        // pending.
        String screen = await("Server derzeit nicht erreichbar / Zugang prüfen. Erfassung bleibt möglich.");
        assertTrue(screen, screen.contains("Server derzeit nicht erreichbar / Zugang prüfen. Erfassung bleibt möglich."));
        assertTrue(screen.contains("1 Aufnahme(n) sicher auf diesem Gerät – Versand ausständig"));
        try (Store store = new Store(context)) { assertEquals("pending", store.queue(false).get(0).getString("status")); }
    }
}
