/*
 * Tests SyncWorker's loops without network by replacing SyncWorker.transport with a lambda. The
 * lambda records each call as "path id", throws HttpError for any status listed in refuse, and
 * otherwise answers success; restore() puts SyncWorker.request back after each test. runSync
 * enqueues a sync and polls until the catalog call, the last step, appears. The helpers fill Store
 * with events and observations, and status() reads an entry's state from the queue or from the
 * events list.
 */
package at.valvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules SyncWorker's loops rest on, against answers given through SyncWorker.transport. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The transport appends here while runSync polls contains. The synchronized wrapper guards
     * these calls from two threads.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Status to answer for a path plus id; absent means success. */
    final Map<String, Integer> refuse = new ConcurrentHashMap<>();
    Start app;

    @Before public void start() throws Exception {
        SyncWorker.prefs(context).edit().putString("token", "t").commit();
        SyncWorker.transport = (c, path, body) -> {
            // A call without a body gets an empty id, so the catalog call is recorded as
            // "/api/catalog " with a trailing space. runSync looks for exactly that.
            String id = body == null ? "" : body.optString("id");
            calls.add(path + " " + id);
            Integer status = refuse.get(path + " " + id);
            if (status != null) throw new SyncWorker.HttpError(status, "abgelehnt " + status);
            // A track batch is answered with only its first event's id. Other paths echo the id
            // back.
            String answer = path.equals("/api/catalog") ? "{\"units\":[]}"
                    : path.equals("/api/track-batch") ? new JSONObject().put("ids", new JSONArray().put(body.getJSONArray("events").getJSONObject(0).getString("id"))).toString()
                    : new JSONObject().put("id", id).toString();
            return answer.getBytes(StandardCharsets.UTF_8);
        };
        app = new Start().launch();
        // The syncs started by the launch run during these 2 s; clearing calls afterwards leaves
        // only the test's own sync in the list.
        app.run("wait 2"); // the syncs the start schedules run first
        calls.clear();
    }

    @After public void restore() { SyncWorker.transport = SyncWorker::request; }

    /** Enqueues a sync as "Jetzt synchronisieren" does and waits until its last step, the catalog, is asked for. */
    void runSync() throws Exception {
        SyncWorker.syncNow(context);
        // Waits at most 100 × 0.1 s.
        for (int i = 0; i < 100 && !calls.contains("/api/catalog "); i++) app.run("wait 0.1");
        if (!calls.contains("/api/catalog ")) fail("sync did not run");
    }

    static JSONObject event(String id, String kind) throws Exception {
        return new JSONObject().put("id", id).put("kind", kind).put("observed_at", "2026-12-17T08:00:00Z");
    }

    void observation(Store store, String id) throws Exception {
        java.io.File photo = new java.io.File(context.getFilesDir(), id + ".jpg");
        // A one-byte photo file is enough for the observation upload path.
        java.nio.file.Files.write(photo.toPath(), new byte[] {1});
        store.save(new JSONObject().put("id", id).put("observed_at", "2026-12-17T08:00:00Z").put("unit_id", "u-" + id)
                .put("new_unit", new JSONObject().put("id", "u-" + id).put("address", "Musterngasse 3").put("entrance", "links")), photo.getPath());
    }

    /**
     * Checks the observation queue first, then the events' "_status"; returns null if the id is in
     * neither.
     */
    String status(Store store, String id) throws Exception {
        for (JSONObject row : store.queue(false)) if (row.getString("id").equals(id)) return row.getString("status");
        JSONArray events = store.events(false);
        for (int i = 0; i < events.length(); i++) if (events.getJSONObject(i).getString("id").equals(id)) return events.getJSONObject(i).getString("_status");
        return null;
    }

    @Test public void permanentStatusesBlockAndMoveOnTransientOnesStopTheEventLoop() throws Exception {
        try (Store store = new Store(context)) {
            // Events go newest first: b (422, blocked), then a (503, pending, loop stops), c is not sent.
            store.saveEvent(event("c", "coverage")); store.saveEvent(event("a", "coverage")); store.saveEvent(event("b", "environment"));
            refuse.put("/api/field-events b", 422); refuse.put("/api/field-events a", 503);
            // Observations: 413 blocks, 500 leaves pending and the next one is still tried.
            observation(store, "o1"); observation(store, "o2"); observation(store, "o3");
            refuse.put("/api/observations o1", 413); refuse.put("/api/observations o2", 500);
            runSync();
            assertEquals("blocked", status(store, "b"));
            assertEquals("pending", status(store, "a"));
            // c is never sent: the 503 for a stopped the event loop before it.
            assertFalse(calls.contains("/api/field-events c"));
            assertEquals("blocked", status(store, "o1"));
            assertEquals("pending", status(store, "o2"));
            assertEquals("synced", status(store, "o3"));
            // Rejections of single entries leave syncError empty. The default "x" makes a missing
            // key fail the check.
            assertTrue(SyncWorker.prefs(context).getString("syncError", "x").isEmpty());
        }
    }

    /**
     * A 401 ends the observation loop: o1 stays pending with the error stored, and o2 is never
     * tried.
     */
    @Test public void unauthorisedStopsTheObservationLoop() throws Exception {
        try (Store store = new Store(context)) {
            observation(store, "o1"); observation(store, "o2");
            refuse.put("/api/observations o1", 401);
            runSync();
            assertEquals("pending", status(store, "o1"));
            // The queue lists newest first, so o2, saved later, is at index 0 and o1 at index 1.
            assertTrue(store.queue(false).get(1).getString("error").startsWith("abgelehnt 401"));
            assertFalse(calls.contains("/api/observations o2"));
        }
    }

    /**
     * The batch answer names only t1, one of two ids. Neither event is marked synced, and both
     * still count as pending tracks.
     */
    @Test public void trackBatchWhoseReplyLacksAnIdStaysPending() throws Exception {
        try (Store store = new Store(context)) {
            store.saveEvent(event("t1", "track")); store.saveEvent(event("t2", "track"));
            runSync();
            assertEquals("pending", status(store, "t1"));
            assertEquals("pending", status(store, "t2"));
            assertEquals(2, store.pendingTracks());
        }
    }

    @Test public void blockedEntryIsShownAndRetriedByJetztSynchronisieren() throws Exception {
        try (Store store = new Store(context)) {
            observation(store, "o1");
            refuse.put("/api/observations o1", 422);
            runSync();
            // The blocked observation's photo is only on the device: no reference download is tried.
            assertFalse(calls.contains("/api/photos/o1 "));
            assertTrue(SyncWorker.prefs(context).getString("syncError", "x").isEmpty());
            app.run("back");
            // The queue list shows the blocked row with the rejection text as its reason.
            assertTrue(app.run("tap Aufnahmen & Syncstatus").contains("! Prüfung erforderlich – Versand abgelehnt\nabgelehnt 422"));
            app.run("tap ← Startseite");
            refuse.clear();
            // The button sends blocked entries again: with refuse cleared, o1 becomes synced
            // within 40 × 0.25 s.
            app.run("tap Jetzt synchronisieren");
            for (int i = 0; i < 40 && !"synced".equals(status(store, "o1")); i++) app.run("wait 0.25");
            assertEquals("synced", status(store, "o1"));
        }
    }
}
