package at.valvovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, on Robolectric: creates the manifest's content provider,
 * launches MainActivity and prints the texts its screen shows. Lines from standard input act as
 * the user (see README); activities the app starts are started, and their results delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void app() throws Exception {
        launch();
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) {
            try { System.out.println("> " + line + "\n" + run(line)); } catch (Exception e) { System.out.println("! " + e); }
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();
    private CharSequence lastToast;
    private final Set<WebView> loaded = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * A device with working internet (Robolectric's network lacks the validated capability that
     * WorkManager waits for) and a compass (a rotation-vector sensor); creates the content provider
     * as Android does at process start, then opens MainActivity. Each launch is a new process:
     * singletons of an earlier launch in this JVM (tests launch several) are dropped.
     */
    public Start launch() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        if (sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Robolectric.setupContentProvider(InitializationProvider.class, "at.valvovel.androidx-startup");
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) SyncWorker.prefs(RuntimeEnvironment.getApplication()).edit().putString("server", server).commit();
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return this;
    }

    public Activity top() { return stack.peek().get(); }

    /** Runs one user command and answers what the screen then shows. */
    public String run(String line) throws Exception {
        String[] word = line.trim().split(" ", 2);
        String rest = word.length > 1 ? word[1] : "";
        switch (word[0]) {
            case "tap": tap(rest); break;
            case "type": { String[] a = rest.split(" ", 2); inputs(root()).get(Integer.parseInt(a[0]) - 1).setText(a.length > 1 ? a[1] : ""); break; }
            case "back": { Dialog d = dialog(); if (d != null) d.dismiss(); else top().onBackPressed(); break; }
            case "wait": pass((long) (Double.parseDouble(rest) * 1000)); break;
            case "allow": case "deny": answerPermissions(word[0].equals("allow")); break;
            case "gps": { String[] a = rest.split(" "); fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Float.parseFloat(a[2]) : 8); break; }
            case "compass": { String[] a = rest.split(" "); compass(Double.parseDouble(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : SensorManager.SENSOR_STATUS_ACCURACY_HIGH); break; }
            case "page": page(rest); break;
            case "touch": { String[] a = rest.split(" "); touch(String.join(" ", Arrays.copyOf(a, a.length - 2)), Float.parseFloat(a[a.length - 2]), Float.parseFloat(a[a.length - 1])); break; }
            default: return "Befehle: tap TEXT | type N TEXT | touch TEXT X Y | back | wait SEKUNDEN | allow | deny | gps LAT LON [GENAUIGKEIT] | compass GRAD [GENAUIGKEIT 0-3] | page METHODE ARGUMENTE";
        }
        settle();
        return screen();
    }

    /** Lets that much time pass on the main thread's clock while background threads run in real time. */
    void pass(long millis) throws InterruptedException {
        long start = System.currentTimeMillis(), passed = 0;
        while (passed < millis) {
            Thread.sleep(25);
            long now = Math.min(millis, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
    }

    /**
     * Loads a WebView's page as the WebView would: its client serves the URL, then hears that the
     * page finished. Robolectric renders no page; the page's script is what "page" stands in for.
     */
    void load(WebView web) {
        if (web == null || web.getUrl() == null || !loaded.add(web)) return;
        Uri url = Uri.parse(web.getUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        try {
            if (page != null && page.getData().read() >= 0) client.onPageFinished(web, web.getUrl());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Lets queued work on the main thread run, then starts activities asked for and returns results of finished ones. */
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, so views are laid out
            load(web(root()));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            // An intent without a component is the system's permission request: allow or deny answers it.
            if (next != null && next.intent.getComponent() != null) try {
                @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                stack.peek().pause();
                requests.push(next.requestCode);
                stack.push(Robolectric.buildActivity(type, next.intent).setup());
                continue;
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            Activity top = top();
            if (top.isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    result.invoke(top(), requests.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                stack.peek().resume();
                continue;
            }
            return;
        }
    }

    /** The texts the screen shows: an open dialog first, then the activity below it. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) out.append("(Hinweis) ").append(toast).append('\n');
        lastToast = toast;
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("┌ Dialog\n");
            // The list of an item dialog is not laid out here, so its items are read from the dialog.
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null)
                for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) out.append("• ").append(item).append('\n');
            texts(dialog.getWindow().getDecorView(), out);
            out.append("└\n");
        }
        texts(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The dialog in front: the newest one still showing. */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }
    View root() { Dialog d = dialog(); return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(); }

    /** The visible views under view, each before its children, as a reader meets them. */
    static List<View> shown(View view) {
        List<View> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(shown(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static void texts(View root, StringBuilder out) {
        int field = 0;
        for (View view : shown(root)) {
            if (view instanceof EditText) out.append("[").append(++field).append(": ").append(((EditText) view).getText()).append("]  ").append(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint()).append('\n');
            else if (view instanceof Button) out.append("[").append(((Button) view).getText()).append(view.isEnabled() ? "]" : "] (gesperrt)").append('\n');
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
            else if (view instanceof ImageView && view.getContentDescription() != null) out.append("[Bild: ").append(view.getContentDescription()).append("]\n");
            else if (view instanceof WebView) out.append("[Webseite ").append(((WebView) view).getUrl()).append("] ").append(shorten(shadowOf((WebView) view).getLastEvaluatedJavascript())).append('\n');
        }
    }

    static String shorten(String script) { return script == null ? "" : script.length() > 600 ? script.substring(0, 600) + "…" : script; }

    static List<EditText> inputs(View root) {
        List<EditText> out = new ArrayList<>();
        for (View view : shown(root)) if (view instanceof EditText) out.add((EditText) view);
        return out;
    }

    /** Taps an item of an open item dialog, else the first visible view showing exactly that text, else the first one containing it. */
    void tap(String text) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
            for (int i = 0; i < items.length; i++) if (items[i].toString().equals(text)) { ((AlertDialog) dialog).getListView().performItemClick(null, i, i); return; }
        }
        View found = find(root(), text, true, true);
        if (found == null) found = find(root(), text, false, true);
        if (found == null) throw new IllegalArgumentException("Nichts zum Antippen: " + text);
        if (!found.isEnabled()) throw new IllegalStateException("Gesperrt, das Antippen bewirkt nichts: " + text);
        found.performClick();
    }

    static View find(View root, String text, boolean exact, boolean clickable) {
        for (View view : shown(root)) {
            String label = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText().toString()
                    : view.getContentDescription() == null ? null : view.getContentDescription().toString();
            if ((view.isClickable() || !clickable) && label != null && (exact ? label.equals(text) : label.contains(text))) return view;
        }
        return null;
    }

    /** Touches the view showing TEXT (or described so) at X, Y as fractions of its size. */
    void touch(String text, float x, float y) {
        View view = find(root(), text, false, false);
        if (view == null) throw new IllegalArgumentException("Nichts zum Berühren: " + text);
        // Drawn first, as on a screen: Robolectric draws nothing by itself.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked == null) throw new IllegalStateException("Keine Berechtigungsanfrage offen");
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions[i]);
        }
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** A GPS fix taken just now on the device's clock, stamped with the given time. */
    static Location location(double lat, double lon, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lon); location.setAccuracy(accuracy);
        location.setTime(time); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A fresh location fix from GPS, as the device's receiver would report it. */
    void fix(double lat, double lon, float accuracy) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(lat, lon, accuracy, System.currentTimeMillis()));
    }

    /**
     * The compass of a phone lying flat whose top edge points that many degrees clockwise from
     * magnetic north: its rotation vector turns about the vertical. The sensor reports it at its UI
     * rate (every 60 ms) for a second to the listeners registered now, as a phone held still would.
     */
    void compass(double degrees, int accuracy) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        double half = Math.toRadians(degrees) / 2;
        for (int i = 0; i < 17; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setAccuracy(accuracy)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] {0, 0, (float) -Math.sin(half), (float) Math.cos(half)}).build(), sensor);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
    }

    /** Calls the open page's Android bridge as its script would: page METHOD ARG… (a JSON text is one argument). */
    void page(String call) throws Exception {
        WebView web = web(root());
        if (web == null) throw new IllegalArgumentException("Keine Webseite offen");
        String[] part = call.split(" ", 2);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) if (method.getName().equals(part[0])) {
            Class<?>[] types = method.getParameterTypes();
            String[] given = types.length == 1 ? new String[] {part[1]} : part.length > 1 ? part[1].split(" ") : new String[0];
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) args[i] = types[i] == int.class ? Integer.parseInt(given[i]) : types[i] == double.class ? Double.parseDouble(given[i]) : given[i];
            method.setAccessible(true);
            method.invoke(bridge, args);
            return;
        }
        throw new IllegalArgumentException("Die Seite kennt " + part[0] + " nicht");
    }

    static WebView web(View root) {
        for (View view : shown(root)) if (view instanceof WebView) return (WebView) view;
        return null;
    }
}
