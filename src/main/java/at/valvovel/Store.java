/*
 * Keeps offline field data in a local SQLite database: an outbox of observations with their photo,
 * a catalog of units, and a log of field events, each outbox and event row carrying a status and
 * error text. Saving an observation can also upsert the unit it introduces, and acknowledging one
 * marks it synced and can swap in a returned unit. units() joins all three tables: catalog rows
 * get the newest outbox observation as "latest", and units hidden by pending or acknowledged
 * archive events are dropped. finalizeArchives turns acknowledged events into synced ones.
 */
package at.valvovel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
    public Store(Context context) {
        // Version 2; databases created at version 1 get the event table through onUpgrade.
        super(context, "valvovel.db", null, 2);
        setWriteAheadLoggingEnabled(true);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,payload TEXT NOT NULL,photo TEXT NOT NULL,status TEXT NOT NULL DEFAULT 'pending',error TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE units(id TEXT PRIMARY KEY,data TEXT NOT NULL)");
        eventSchema(db);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version-1 databases lack field_events, and the IF NOT EXISTS in eventSchema keeps a
        // repeated call from failing.
        if (oldVersion < 2) eventSchema(db);
    }
    private void eventSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS field_events(id TEXT PRIMARY KEY,payload TEXT NOT NULL,status TEXT NOT NULL DEFAULT 'pending',error TEXT NOT NULL DEFAULT '')");
    }
    /**
     * insertOrThrow throws on a duplicate id, and getString throws when the event has no id; the
     * row starts with status 'pending'.
     */
    public void saveEvent(JSONObject event) throws Exception {
        ContentValues value = new ContentValues();
        value.put("id", event.getString("id"));
        value.put("payload", event.toString());
        getWritableDatabase().insertOrThrow("field_events", null, value);
    }
    public boolean hasEvents() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "field_events") > 0;
    }
    public JSONArray mapEvents() throws Exception { return events(false, true); }
    /**
     * Matches the serialized JSON text, so it relies on toString writing "kind":"track" with no
     * spaces, as JSONObject does.
     */
    public long pendingTracks() {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT count(*) FROM field_events WHERE status!='synced' AND payload LIKE '%\"kind\":\"track\"%'", null);
    }
    public JSONArray events(boolean pending) throws Exception { return events(pending, false); }
    /**
     * pending takes precedence: true selects only 'pending' rows whatever mapOnly is; otherwise
     * mapOnly drops track events, and both false returns everything. Rows come newest first, each
     * payload extended with _status and _error.
     */
    private JSONArray events(boolean pending, boolean mapOnly) throws Exception {
        JSONArray output = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload,status,error FROM field_events" + (pending ? " WHERE status='pending'" : mapOnly ? " WHERE payload NOT LIKE '%\"kind\":\"track\"%'" : "") + " ORDER BY rowid DESC", null)) {
            while (cursor.moveToNext()) output.put(new JSONObject(cursor.getString(0)).put("_status", cursor.getString(1)).put("_error", cursor.getString(2)));
        }
        return output;
    }
    public void finalizeArchives() {
        // Pending events are untouched and still hide units in units() until they are acknowledged
        // and finalized here.
        getWritableDatabase().execSQL("UPDATE field_events SET status='synced' WHERE status='acknowledged'");
    }
    public void eventStatus(String id, String status, String message) {
        ContentValues value = new ContentValues(); value.put("status", status); value.put("error", message);
        getWritableDatabase().update("field_events", value, "id=?", new String[]{id});
    }
    /**
     * The outbox row and any new_unit are written in one transaction, so a duplicate id throws and
     * rolls back the unit as well.
     */
    public void save(JSONObject payload, String photo) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            ContentValues value = new ContentValues();
            value.put("id", payload.getString("id")); value.put("payload", payload.toString()); value.put("photo", photo);
            db.insertOrThrow("outbox", null, value);
            JSONObject unit = payload.optJSONObject("new_unit"); if (unit != null) putUnit(db, unit);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * CONFLICT_REPLACE overwrites the whole stored JSON for an existing id.
     */
    void putUnit(SQLiteDatabase db, JSONObject unit) throws Exception {
        ContentValues value = new ContentValues(); value.put("id", unit.getString("id")); value.put("data", unit.toString());
        db.insertWithOnConflict("units", null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }
    public void catalog(JSONArray units) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { for (int i = 0; i < units.length(); i++) putUnit(db, units.getJSONObject(i)); db.setTransactionSuccessful(); }
        finally { db.endTransaction(); }
    }
    public ArrayList<JSONObject> units() {
        ArrayList<JSONObject> output = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM units", null)) {
            while (cursor.moveToNext()) { try { output.add(new JSONObject(cursor.getString(0))); } catch (Exception ignored) {} }
        }
        // A unit is reachable by candidate_id and by every entry of candidate_ids; on a shared key
        // the unit read later wins.
        Map<String, JSONObject> byId = new HashMap<>();
        Map<String, JSONObject> byCandidate = new HashMap<>();
        for (JSONObject unit : output) {
            byId.put(unit.optString("id"), unit);
            if (!unit.optString("candidate_id").isEmpty()) byCandidate.put(unit.optString("candidate_id"), unit);
            JSONArray ids = unit.optJSONArray("candidate_ids");
            if (ids != null) for (int i = 0; i < ids.length(); i++) byCandidate.put(ids.optString(i), unit);
        }
        // Overlay newer local outbox observations onto the matching units
        for (JSONObject item : queue(false)) {
            try {
                JSONObject payload = item.getJSONObject("payload");
                String candidateId = payload.optString("candidate_id");
                // unit_id is tried before candidate_id; observations matching neither are ignored.
                // queue(false) is newest first, and only a strictly later observed_at replaces, so
                // among equal timestamps the newest row wins.
                JSONObject unit = byId.get(payload.optString("unit_id")); if (unit == null) unit = byCandidate.get(candidateId); if (unit == null) continue;
                JSONObject existing = unit.optJSONObject("latest"); String observedAt = payload.optString("observed_at");
                // Instant.parse needs ISO-8601 instants; a missing or malformed timestamp throws
                // and the catch skips that item. Example: existing 10:00Z, payload 10:05Z replaces
                // it; another 10:00Z does not.
                if (existing == null || Instant.parse(observedAt).isAfter(Instant.parse(existing.getString("observed_at")))) {
                    JSONObject latest = new JSONObject(payload.toString());
                    // The string round trip makes a separate copy, so removing keys leaves the
                    // queued payload intact; local_pending is true for any status but 'synced'.
                    latest.remove("new_unit"); latest.remove("extra_photos"); latest.put("local_pending", !item.optString("status").equals("synced"));
                    if (item.optString("status").equals("blocked")) latest.put("review", true);
                    unit.put("latest", latest);
                }
                // Runs even when latest was not replaced, so the unit still gains the candidate
                // id.
                if (!candidateId.isEmpty() && unit.optString("candidate_id").isEmpty()) unit.put("candidate_id", candidateId);
            } catch (Exception ignored) {}
        }
        Set<String> archived = new HashSet<>();
        // The LIKE is only a coarse prefilter; the exact kind and target_type checks follow.
        // Synced events are excluded, so after finalizeArchives only the unit's own archived flag
        // hides it.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM field_events WHERE status IN ('pending','acknowledged') AND payload LIKE '%archive%'", null)) {
            while (cursor.moveToNext()) try {
                JSONObject event = new JSONObject(cursor.getString(0));
                if (event.optString("kind").equals("archive") && event.optString("target_type").equals("unit")) archived.add(event.optString("target_id"));
            } catch (Exception ignored) {}
        }
        output.removeIf(unit -> unit.optBoolean("archived") || archived.contains(unit.optString("id")));
        // Missing address and entrance give the key " ", so such units sort before named ones.
        output.sort(Comparator.comparing(unit -> unit.optString("address") + " " + unit.optString("entrance")));
        return output;
    }
    public ArrayList<JSONObject> queue(boolean pending) {
        ArrayList<JSONObject> output = new ArrayList<>();
        // pending lists unsynced rows oldest first; otherwise all rows newest first.
        String sql = "SELECT id,payload,photo,status,error FROM outbox " + (pending ? "WHERE status!='synced' ORDER BY rowid" : "ORDER BY rowid DESC");
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            // Rows whose payload is not valid JSON are skipped.
            while (cursor.moveToNext()) try { output.add(new JSONObject().put("id", cursor.getString(0)).put("payload", new JSONObject(cursor.getString(1))).put("photo", cursor.getString(2)).put("status", cursor.getString(3)).put("error", cursor.getString(4))); } catch (Exception ignored) {}
        }
        return output;
    }
    public void acknowledge(String id, String oldUnitId, JSONObject unit) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            if (unit != null) {
                // When the returned unit has a different id, the old row is deleted so the unit is
                // not listed twice; an empty oldUnitId skips this.
                if (!oldUnitId.isEmpty() && !oldUnitId.equals(unit.getString("id"))) db.delete("units", "id=?", new String[]{oldUnitId});
                putUnit(db, unit);
            }
            // status uses getWritableDatabase, which returns this same open database, so the
            // update belongs to the transaction.
            status(id, "synced", ""); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * An unknown id updates no rows and raises no error.
     */
    public void status(String id, String status, String error) {
        ContentValues value = new ContentValues(); value.put("status", status); value.put("error", error);
        getWritableDatabase().update("outbox", value, "id=?", new String[]{id});
    }
}
