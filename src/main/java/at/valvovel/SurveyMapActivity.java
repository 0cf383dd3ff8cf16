/*
 * Hosts a local survey map page in a WebView and feeds it catalogue state, position fixes, compass
 * headings and nearby building outlines, while taking selections and field reports back through a
 * JavaScript bridge. Native code reaches the page only through js(), which posts to the main
 * thread and drops scripts until the page has finished loading; the page calls back through the
 * Bridge methods, most of which re-post to the main thread. initialize() rebuilds the whole page
 * state from Store and the sync preferences and is rerun after saves, tracking toggles and changes
 * to the sync status keys. Location and compass listeners run only between onResume and onPause,
 * and a confirmed capture ends the activity with the selection as its result.
 */
package at.valvovel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyMapActivity extends Activity implements SensorEventListener {
    private WebView web;
    private LocationManager locations;
    private LocationListener listener;
    private SensorManager sensors;
    /**
     * Latest accepted location, copied in acceptFix; onSensorChanged uses it for magnetic
     * declination and capture attaches it when it is at most 30 s old.
     */
    private Location fix;
    /**
     * Last computed heading in degrees east of north, in [0, 360); null until the first
     * rotation-vector event, and capture then sends it as JSON null.
     */
    private Double heading;
    private boolean headingReliable;
    private long lastHeadingPush;
    /**
     * Set once the page finishes loading; js() drops scripts before then and startPosition waits
     * for it.
     */
    private boolean ready;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause; gates startPosition and sensor handling.
     */
    private boolean active;
    /**
     * Keeps locate() from asking for permission again while a request is open; cleared in
     * onRequestPermissionsResult.
     */
    private boolean requestingPermission;
    /**
     * Last nearby() task, cancelled when a newer viewport is requested.
     */
    private Future<?> pendingMapRequest;
    /**
     * Page selection as JSON text, written by remember() on the bridge thread and read on the main
     * thread, hence volatile; saved across recreation under "selection".
     */
    private volatile String selected = "{}";
    /**
     * Reruns initialize on the main thread whenever the sync worker records a sync time or error,
     * so the page's sync status stays current.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener syncListener = (ignored, key) -> {
        if ("lastSync".equals(key) || "syncError".equals(key)) main.post(this::initialize);
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores the selection before the page loads so the first initialize() hands it back to
        // the page.
        if (saved != null) selected = saved.getString("selection", "{}");
        getWindow().setStatusBarColor(Color.rgb(23, 44, 42));
        getWindow().setNavigationBarColor(Color.rgb(23, 44, 42));
        web = new WebView(this);
        setContentView(web);
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        web.getSettings().setJavaScriptEnabled(true);
        // Local assets come through shouldInterceptRequest instead of file or content URLs.
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " Valvovel/0.2");
        // Exposes Bridge to the page as Android; its methods are called on a WebView thread, not
        // the main thread, which is why most of them post to main.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new WebViewClient() {
            // Only the valvovel.local host is answered locally: reference images by UUID file
            // name, plus a fixed list of asset names. HTTPS basemap paths go to the network, and
            // every other request gets an empty body.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("valvovel.local".equals(url.getHost())) try {
                    String name = url.getLastPathSegment();
                    if (url.getPath().startsWith("/reference/")) {
                        name = name.replace(".jpg", "");
                        // Throws for any name that is not a UUID, so the catch below turns it into
                        // an empty response and only UUID-shaped names become file paths.
                        UUID.fromString(name);
                        File file = new File(getFilesDir(), "references/" + name + ".jpg");
                        // Looks in references first and falls back to photos; a missing file
                        // throws from FileInputStream and also ends as an empty body.
                        if (!file.exists()) file = new File(getFilesDir(), "photos/" + name + ".jpg");
                        return new WebResourceResponse("image/jpeg", null, new FileInputStream(file));
                    }
                    List<String> pages = Arrays.asList("survey.html", "survey.js", "survey.css", "facade.js", "leaflet.js", "leaflet.css");
                    if (pages.contains(name)) return new WebResourceResponse(
                            name.endsWith("js") ? "text/javascript" : (name.endsWith("css") ? "text/css" : "text/html"),
                            "UTF-8", getAssets().open(name));
                } catch (Exception ignored) {}
                // Returning null lets the WebView load basemap tiles itself from the network.
                if ("https".equals(url.getScheme()) && "maps.wien.gv.at".equals(url.getHost()) && url.getPath().startsWith("/basemap/"))
                    return null;
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            // Blocks every navigation, so the WebView stays on the survey page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            // ready must be set before initialize, or js() would drop the init script;
            // startPosition here covers the case where onResume ran before the page loaded.
            @Override public void onPageFinished(WebView view, String url) { ready = true; initialize(); startPosition(); }
        });
        web.loadUrl("https://valvovel.local/survey.html");
    }

    /**
     * Any thread may call this; the script runs later on the main thread and is dropped if the
     * page is not ready or the activity is finishing or destroyed.
     */
    private void js(String script) { main.post(() -> { if (ready && !isFinishing() && !isDestroyed()) web.evaluateJavascript(script, null); }); }
    /**
     * JSONObject.quote yields a quoted JS string literal, so text with quotes or line breaks
     * cannot break the call.
     */
    private void status(String text) { js("Survey.status(" + JSONObject.quote(text) + ")"); }

    private void initialize() {
        try (Store store = new Store(this)) {
            JSONObject state = new JSONObject();
            JSONArray units = new JSONArray();
            // Each unit is copied through its JSON text so adding photo_id leaves Store's object
            // unchanged.
            for (JSONObject unit : store.units()) {
                JSONObject value = new JSONObject(unit.toString());
                JSONObject latest = unit.optJSONObject("latest");
                // With no latest photo, the first event in queue(false) order whose payload
                // unit_id matches supplies photo_id; a unit with neither gets none.
                if (latest == null) for (JSONObject event : store.queue(false)) {
                    if (unit.optString("id").equals(event.getJSONObject("payload").optString("unit_id")))
                        { value.put("photo_id", event.optString("id")); break; }
                } else value.put("photo_id", latest.optString("id"));
                units.put(value);
            }
            state.put("units", units).put("pending", store.queue(true).size());
            state.put("local_events", store.mapEvents());
            state.put("tracking", WalkRecorder.enabled(this));
            state.put("archived_targets", new JSONArray(SyncWorker.prefs(this).getString("archivedTargets", "[]")));
            state.put("lastSync", SyncWorker.prefs(this).getString("lastSync", ""));
            state.put("syncError", !SyncWorker.prefs(this).getString("syncError", "").isEmpty());
            // The map centre comes from the last valid viewport stored by nearby(), with fixed
            // defaults before there is one.
            state.put("lat", Double.parseDouble(SyncWorker.prefs(this).getString("mapLat", "48.2082")));
            state.put("lon", Double.parseDouble(SyncWorker.prefs(this).getString("mapLon", "16.3738")));
            state.put("selection", new JSONObject(selected));
            js("Survey.init(" + state + ")");
        } catch (Exception e) { status("Lokaler Katalog konnte nicht geladen werden."); }
    }

    @Override protected void onResume() {
        super.onResume(); active = true;
        SyncWorker.prefs(this).registerOnSharedPreferenceChangeListener(syncListener);
        SyncWorker.schedule(this);
        startPosition();
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation-vector sensor the page is told that no heading exists.
        if (compass != null) sensors.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
        else js("Survey.compass(null,false)");
    }
    /**
     * Unregisters everything onResume registered, so no location, sensor or sync callback reaches
     * a paused activity.
     */
    @Override protected void onPause() { active = false; SyncWorker.prefs(this).unregisterOnSharedPreferenceChangeListener(syncListener); stopPosition(); sensors.unregisterListener(this); super.onPause(); }
    /**
     * Posted scripts are removed before the WebView is destroyed; shutdownNow interrupts a running
     * nearby fetch.
     */
    @Override protected void onDestroy() { network.shutdownNow(); main.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("selection", selected); super.onSaveInstanceState(state); }

    /**
     * Clears listener even when removal fails, so startPosition can register a fresh one.
     */
    private void stopPosition() { if (listener != null) try { locations.removeUpdates(listener); } catch (SecurityException ignored) {} listener = null; }

    private void startPosition() {
        // Both onResume and onPageFinished call this; the guards let only the later call start
        // updates, and never twice.
        if (!active || !ready || listener != null) return;
        // Either permission is enough here; locate() is what asks for them.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            { status("Standort erlauben, um deinen Standort und die Genauigkeit zu sehen."); return; }
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { acceptFix(location); }
            @Override public void onStatusChanged(String provider, int state, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) { status("Standortdienst deaktiviert. Eingang kann weiterhin manuell gewählt werden."); }
        };
        boolean watching = false;
        // Registers with each enabled provider of GPS and network, every 500 ms and with no
        // minimum distance; a provider that throws is skipped.
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) try {
            if (locations.isProviderEnabled(provider)) {
                locations.requestLocationUpdates(provider, 500, 0, listener);
                Location last = locations.getLastKnownLocation(provider);
                // A cached location younger than 30 s is shown at once instead of waiting for the
                // first update.
                if (last != null && age(last) < 30000) acceptFix(last);
                watching = true;
            }
        } catch (SecurityException | IllegalArgumentException ignored) {}
        if (!watching) status("Standort am Handy einschalten. Kein aktuelles GPS-Signal verfügbar.");
    }

    /**
     * Age in milliseconds from the monotonic clock, clamped to zero: a reading taken 2,500,000,000
     * ns ago gives 2500.
     */
    static long age(Location location) { return Math.max(0, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000); }

    private void acceptFix(Location location) {
        // Rejects readings without accuracy, older than 30 s, or with non-positive accuracy.
        if (!location.hasAccuracy() || age(location) > 30000 || location.getAccuracy() <= 0) return;
        // A recent fix is replaced only by one not much worse: against a 10 m fix under 10 s old,
        // a 16 m reading is dropped (16 > 15) and a 14 m one accepted; once the old fix is 10 s
        // old any valid reading wins.
        if (fix != null && age(fix) < 10000 && location.getAccuracy() > fix.getAccuracy() * 1.5) return;
        // Copied so later changes to the provider's object cannot alter fix; every accepted
        // reading is also handed to WalkRecorder.
        fix = new Location(location); WalkRecorder.sample(this, location, "map");
        try {
            js("Survey.position(" + new JSONObject()
                    .put("lat", location.getLatitude()).put("lon", location.getLongitude())
                    .put("accuracy", location.getAccuracy()).put("age", age(location))
                    .put("measured_at", Instant.ofEpochMilli(location.getTime()).toString()) + ")");
        } catch (JSONException ignored) {}
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (!active || event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        float[] rotation = new float[9], remapped = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // The remap ties the heading to the screen's orientation: at ROTATION_90 the device Y axis
        // becomes the new X axis.
        int display = getWindowManager().getDefaultDisplay().getRotation();
        int x = SensorManager.AXIS_X, y = SensorManager.AXIS_Y;
        if (display == Surface.ROTATION_90) { x = SensorManager.AXIS_Y; y = SensorManager.AXIS_MINUS_X; }
        else if (display == Surface.ROTATION_180) { x = SensorManager.AXIS_MINUS_X; y = SensorManager.AXIS_MINUS_Y; }
        else if (display == Surface.ROTATION_270) { x = SensorManager.AXIS_MINUS_Y; y = SensorManager.AXIS_X; }
        SensorManager.remapCoordinateSystem(rotation, x, y, remapped);
        double declination = 0.0;
        // Declination turns a magnetic bearing into a true one; without a fix it stays 0.
        if (fix != null) declination = new GeomagneticField((float) fix.getLatitude(), (float) fix.getLongitude(), (float) fix.getAltitude(), System.currentTimeMillis()).getDeclination();
        heading = headingFromMatrix(remapped, declination);
        headingReliable = event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
        long now = SystemClock.elapsedRealtime();
        // Pushes to the page are throttled to one per 150 ms, while heading itself updates on
        // every event.
        if (now - lastHeadingPush > 150) {
            lastHeadingPush = now;
            js("Survey.compass(" + heading + "," + headingReliable + ")");
        }
    }

    /**
     * Takes atan2(east, north) of the chosen vector, adds declination and wraps into [0, 360):
     * east 1, north 0, declination 4 gives 94; east -1, north 0 gives -90, then 270. A vector such
     * as east 0.3, north 0.2 has length about 0.36, below 0.4, so the top-edge vector is used.
     */
    static double headingFromMatrix(float[] m, double declination) {
        double east = -m[2], north = -m[5];
        // Direction the back of the phone points, projected onto the ground; when the
        // phone lies nearly flat, the top edge of the device is used instead.
        if (Math.hypot(east, north) < 0.4) { east = m[1]; north = m[4]; }
        return (Math.toDegrees(Math.atan2(east, north)) + declination + 360) % 360;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { headingReliable = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM; }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        requestingPermission = false;
        // Request code 41 is the one locate() uses; the cleared flag lets a later locate() ask
        // again.
        if (code == 41) startPosition();
    }

    /**
     * Accepts only boxes inside a fixed latitude/longitude window with positive size of at most
     * 0.008 by 0.012 degrees: south 48.200, north 48.207, west 16.370, east 16.380 passes; east
     * 16.385 fails with width 0.015.
     */
    static boolean validBounds(double south, double west, double north, double east) {
        return south >= 48.10 && north <= 48.34 && west >= 16.16 && east <= 16.60
               && south < north && west < east && north - south <= 0.008 && east - west <= 0.012;
    }

    /**
     * Methods the page calls as Android.*; calls arrive on a WebView thread.
     */
    public class Bridge {
        @JavascriptInterface public void locate() { main.post(() -> {
            // Only a missing fine permission triggers the dialog, and not while one is pending;
            // otherwise location updates are restarted to pick up provider or permission changes.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && !requestingPermission) {
                requestingPermission = true;
                SurveyMapActivity.this.requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, 41);
            } else { stopPosition(); startPosition(); }
        }); }
        @JavascriptInterface public void remember(String json) {
            // Input of 20,000 characters or more, or invalid JSON, is ignored and the old
            // selection kept; accepted input is stored as reserialized by JSONObject.
            try { if (json.length() < 20000) { selected = new JSONObject(json).toString(); } } catch (Exception ignored) {}
        }
        /**
         * Runs directly on the bridge thread; status() still posts its script to main.
         */
        @JavascriptInterface public void sync() { SyncWorker.syncNow(SurveyMapActivity.this); status("Synchronisierung gestartet. Menü zeigt den aktuellen Syncstatus."); }
        @JavascriptInterface public void tracking() { main.post(() -> { WalkRecorder.toggle(SurveyMapActivity.this); initialize(); }); }
        @JavascriptInterface public void fieldEvent(String json) { main.post(() -> {
            try (Store store = new Store(SurveyMapActivity.this)) {
                JSONObject payload = new JSONObject(json);
                String kind = payload.getString("kind");
                // Only three event kinds are stored; anything else, or a missing kind, drops to
                // the catch and the user sees an error status.
                if (!(kind.equals("coverage") || kind.equals("environment") || kind.equals("archive"))) throw new Exception();
                // id and observed_at are set here, overwriting any the page sent.
                payload.put("id", UUID.randomUUID().toString()).put("observed_at", Instant.now().toString());
                store.saveEvent(payload);
                SyncWorker.schedule(SurveyMapActivity.this);
                // Both scripts are posted in order, so the page has the refreshed local_events
                // before eventSaved arrives.
                initialize(); js("Survey.eventSaved()");
            } catch (Exception ignored) { status("Meldung nicht gespeichert. Bitte Eingaben prüfen."); }
        }); }
        /**
         * id is echoed back in every reply so the page can tell which viewport a response or error
         * belongs to.
         */
        @JavascriptInterface public void nearby(int id, double south, double west, double north, double east) {
            if (!validBounds(south, west, north, east)) return;
            // Stores the box centre for the next initialize(), even if the fetch below never runs.
            SyncWorker.prefs(SurveyMapActivity.this).edit().putString("mapLat", Double.toString((south + north) / 2)).putString("mapLon", Double.toString((west + east) / 2)).apply();
            // submit on a shut-down executor would throw, so requests stop here after onDestroy.
            if (network.isShutdown()) return;
            // cancel(true) interrupts the older fetch; the executor is single-threaded, so fetches
            // run one at a time.
            if (pendingMapRequest != null) pendingMapRequest.cancel(true);
            pendingMapRequest = network.submit(() -> {
                File cacheDir = new File(getFilesDir(), "map-cache");
                cacheDir.mkdirs();
                // Cache names round to four decimals, so boxes differing by less than that share a
                // file: south 48.20012 gives 48.2001.
                String key = String.format(Locale.ROOT,
                        "%.4f_%.4f_%.4f_%.4f",
                        south, west, north, east);
                File cacheFile = new File(cacheDir, key + ".json");
                try {
                    String path = String.format(Locale.ROOT,
                            "/api/map/nearby?south=%.6f&west=%.6f&north=%.6f&east=%.6f",
                            south, west, north, east);
                    byte[] payload = SyncWorker.request(SurveyMapActivity.this, path, null);
                    // Parsed before writing, so a body that is not a JSON object throws and never
                    // reaches the cache.
                    JSONObject response = new JSONObject(
                            new String(payload, StandardCharsets.UTF_8));
                    // Written to a .tmp file and renamed so the .json file is never half-written;
                    // on a failed rename the temp is deleted and the old entry stays.
                    File temp = new File(cacheFile + ".tmp");
                    Files.write(temp.toPath(), payload);
                    if (!temp.renameTo(cacheFile)) temp.delete();
                    File[] entries = cacheDir.listFiles((ignored, name) -> name.endsWith(".json"));
                    // Keeps at most 40 cached responses, deleting the oldest by modification time:
                    // with 43 files the first 3 after sorting go.
                    if (entries != null && entries.length > 40) {
                        Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
                        for (int i = 0; i < entries.length - 40; i++) entries[i].delete();
                    }
                    js("Survey.buildings(" + id + "," + response + ")");
                } catch (Exception error) {
                    try {
                        // Without an exact-match file, any cached response whose bounds array
                        // [south, west, north, east] contains the requested box is used; the first
                        // match in listing order wins.
                        if (!cacheFile.isFile()) {
                            File[] entries = cacheDir.listFiles((ignored, name) -> name.endsWith(".json"));
                            if (entries != null) for (File entry : entries) {
                                try {
                                    JSONObject cached = new JSONObject(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
                                    JSONArray bounds = cached.optJSONArray("bounds");
                                    if (bounds != null && bounds.getDouble(0) <= south && bounds.getDouble(1) <= west
                                            && bounds.getDouble(2) >= north && bounds.getDouble(3) >= east) {
                                        // stale tells the page the outlines come from cache, not
                                        // from a live request.
                                        cached.put("stale", true);
                                        js("Survey.buildings(" + id + "," + cached + ")");
                                        return;
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                        if (cacheFile.isFile()) {
                            JSONObject cached = new JSONObject(new String(
                                    Files.readAllBytes(cacheFile.toPath()),
                                    StandardCharsets.UTF_8));
                            cached.put("stale", true);
                            js("Survey.buildings(" + id + "," + cached + ")");
                            return;
                        }
                    } catch (Exception ignored) {}
                    // Only when no usable cache exists does the page get an error, tagged with the
                    // same id.
                    js("Survey.buildingsError(" + id + "," + JSONObject.quote(
                            "Gebäude gerade nicht verfügbar. Geladene Umrisse bleiben; "
                            + "Eingang kann auch manuell gesetzt werden.") + ")");
                }
            });
        }
        /**
         * Finishes without setResult, so the caller gets the default cancelled result.
         */
        @JavascriptInterface public void menu() { main.post(SurveyMapActivity.this::finish); }
        @JavascriptInterface public void capture(String json) { main.post(() -> {
            try {
                JSONObject payload = new JSONObject(json);
                double lat = payload.getDouble("lat"), lon = payload.getDouble("lon");
                // The point must lie in the same window validBounds allows and be explicitly
                // confirmed; otherwise the catch shows the confirm prompt.
                if (lat < 48.1 || lat > 48.34 || lon < 16.16 || lon > 16.6) throw new Exception();
                if (!payload.optBoolean("confirmed")) throw new Exception();
                // Device location is attached only for a fix at most 30 s old; selection records
                // how the point was chosen: existing-unit if unit_id is present, manual-pin if
                // building_id is empty or missing, otherwise building-confirmed.
                if (fix != null && age(fix) <= 30000) payload.put("location", new JSONObject()
                        .put("lat", fix.getLatitude()).put("lon", fix.getLongitude())
                        .put("accuracy_m", fix.getAccuracy())
                        .put("measured_at", Instant.ofEpochMilli(fix.getTime()).toString())
                        .put("heading_deg", heading == null ? JSONObject.NULL : heading)
                        .put("heading_reliable", headingReliable)
                        .put("source", fix.getProvider()).put("selection", payload.has("unit_id") ? "existing-unit"
                        : (payload.optString("building_id").isEmpty() ? "manual-pin" : "building-confirmed")));
                // The payload goes back as JSON text under selection, and the activity closes.
                setResult(RESULT_OK, new Intent().putExtra("selection", payload.toString()));
                finish();
            } catch (Exception ignored) { status("Bitte zuerst Gebäude und Eingangspunkt bestätigen."); }
        }); }
    }
}
