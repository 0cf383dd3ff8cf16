/*
 * Checks Store, WalkRecorder and ServerAddress directly, without screens. It covers how the unit
 * list merges the catalog with local observations and archive events, which GPS fixes the walk
 * recorder keeps and when it starts a new session, and how server addresses are normalised and
 * migrated.
 */
package at.valvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the capture and sync jobs rest on that the job tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Of four catalog units, u3 is archived in the catalog and u4 is hidden by an unsynced archive
     * event, so two remain. They are sorted by address, which puts u2 (A-Gasse) before u1
     * (B-Gasse).
     */
    @Test public void unitsTakeANewerLocalObservationAndDropArchivedOnes() throws Exception {
        try (Store store = new Store(context)) {
            store.catalog(new JSONArray()
                    .put(new JSONObject().put("id", "u1").put("address", "B-Gasse 1").put("candidate_ids", new JSONArray().put("c9"))
                            .put("latest", new JSONObject().put("id", "old").put("observed_at", "2026-12-01T08:00:00Z")))
                    .put(new JSONObject().put("id", "u2").put("address", "A-Gasse 2").put("latest", new JSONObject().put("id", "server").put("observed_at", "2026-12-10T08:00:00Z")))
                    .put(new JSONObject().put("id", "u3").put("address", "C-Gasse 3").put("archived", true))
                    .put(new JSONObject().put("id", "u4").put("address", "D-Gasse 4")));
            // Matched by candidate id, newer: replaces latest, pending locally, gives the unit its candidate_id.
            store.save(new JSONObject().put("id", "local").put("candidate_id", "c9").put("observed_at", "2026-12-05T08:00:00Z").put("extra_photos", new JSONArray()), "p");
            // Matched by unit id, older than the server's latest: left out.
            store.save(new JSONObject().put("id", "older").put("unit_id", "u2").put("observed_at", "2026-12-02T08:00:00Z"), "p");
            // Marking the local observation blocked keeps it as u1's latest, where it then shows
            // review true.
            store.status("local", "blocked", "abgelehnt");
            store.saveEvent(new JSONObject().put("id", "e1").put("kind", "archive").put("target_type", "unit").put("target_id", "u4"));
            List<JSONObject> units = store.units();
            assertEquals(2, units.size());
            assertEquals("u2", units.get(0).getString("id")); // sorted by address
            assertEquals("server", units.get(0).getJSONObject("latest").getString("id"));
            JSONObject latest = units.get(1).getJSONObject("latest");
            assertEquals("local", latest.getString("id"));
            assertTrue(latest.getBoolean("local_pending") && latest.getBoolean("review"));
            // The unit's latest entry drops extra_photos.
            assertFalse(latest.has("extra_photos"));
            assertEquals("c9", units.get(1).getString("candidate_id"));
            store.eventStatus("e1", "synced", "");
            // Once e1 is synced, u4 returns: u1, u2 and u4 make 3. u3 stays hidden by its own
            // archived flag.
            assertEquals(3, store.units().size()); // a synced archive no longer hides a unit the catalog still lists
        }
    }

    /**
     * Kept: the fix at t (first point), the fix at t+12 s, 0.0001° or about 11 m north, and the
     * fix at t+30 s, 0.01° or about 1.1 km further. That last jump in 18 s is about 61 m/s and
     * opens a new session. events(true) lists newest first, so index 0 is the new session and
     * indexes 1 and 2 share the first one.
     */
    @Test public void walkRecorderKeepsOnlyUsefulFixesAndStartsNewSessions() throws Exception {
        long t = 1_800_000_000_000L;
        WalkRecorder.sample(context, Start.location(48.2, 16.37, 60, t), "app");          // too inaccurate
        WalkRecorder.sample(context, Start.location(48.2, 16.37, 8, t), "app");           // first point
        WalkRecorder.sample(context, Start.location(48.2001, 16.37, 8, t + 4000), "app");  // under 5 s
        WalkRecorder.sample(context, Start.location(48.20001, 16.37, 8, t + 10000), "app"); // under 20 s and 1 m away
        WalkRecorder.sample(context, Start.location(48.2001, 16.37, 8, t + 12000), "app");  // 11 m in 12 s: kept
        WalkRecorder.sample(context, Start.location(48.2101, 16.37, 8, t + 30000), "app");  // 1.1 km in 18 s: new session
        try (Store store = new Store(context)) {
            JSONArray points = store.events(true);
            assertEquals(3, points.length());
            assertEquals(points.getJSONObject(1).getString("session_id"), points.getJSONObject(2).getString("session_id"));
            assertFalse(points.getJSONObject(0).getString("session_id").equals(points.getJSONObject(1).getString("session_id")));
            // Recording starts enabled, so one toggle turns it off, and a later sample adds no
            // point: 3 stay pending.
            WalkRecorder.toggle(context);
            assertFalse(WalkRecorder.enabled(context));
            WalkRecorder.sample(context, Start.location(48.22, 16.37, 8, t + 60000), "app");
            assertEquals(3, store.pendingTracks());
        }
    }

    @Test public void serverAddressIsNormalisedAndTheLegacyOneMigrated() throws Exception {
        // Whitespace and the trailing slash are removed, the host is lower-cased and https is
        // added. A non-default port is kept, while :443 is dropped.
        assertEquals("https://survey.example", ServerAddress.normalize(" Survey.Example/ "));
        assertEquals("https://localhost:8443", ServerAddress.normalize("https://localhost:8443"));
        assertEquals("https://host.example", ServerAddress.normalize("https://host.example:443"));
        // http, a path, user info or a query each raise IllegalArgumentException.
        for (String refused : new String[] {"http://host.example", "https://host.example/api", "https://user@host.example", "https://host.example?x=1"})
            try { ServerAddress.normalize(refused); fail(refused); } catch (IllegalArgumentException expected) {}
        // migrate sets PUBLIC when no server is stored, replaces LEGACY with PUBLIC, and leaves
        // any other address as it is.
        ServerAddress.migrate(context);
        assertEquals(ServerAddress.PUBLIC, SyncWorker.prefs(context).getString("server", ""));
        SyncWorker.prefs(context).edit().putString("server", ServerAddress.LEGACY).commit();
        ServerAddress.migrate(context);
        assertEquals(ServerAddress.PUBLIC, SyncWorker.prefs(context).getString("server", ""));
        SyncWorker.prefs(context).edit().putString("server", "https://localhost:8443").commit();
        ServerAddress.migrate(context);
        assertEquals("https://localhost:8443", SyncWorker.prefs(context).getString("server", ""));
    }
}
