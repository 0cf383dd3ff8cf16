/*
 * Takes one photo for the draft stored as JSON under "draft" in SyncWorker.prefs and writes it to
 * the draft's "photo" path, or to its "pending_photo" path when the intent extra "additional" is
 * set. That path must lie directly in files/photos. Between onResume and onPause it collects
 * location fixes and rotation-vector headings, and a status line is refreshed every second.
 * Pressing the shutter builds a shot record at once and saves the image, then re-reads the draft,
 * merges the shot into it through recordShot, commits it and returns the shot as the "camera"
 * result. While saving is true, the back button, the shutter and status refreshes are all blocked.
 */
package at.valvovel;

import android.Manifest;
import android.content.Intent;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class CameraActivity extends ComponentActivity implements SensorEventListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreviewView preview;
    private ImageCapture capture;
    private JSONObject draft;
    private boolean additional;
    private String targetPath;
    /**
     * fix holds a copy of the last accepted location, so later changes to the provider's object
     * cannot alter it.
     */
    private LocationManager locations; private LocationListener listener; private Location fix;
    /**
     * headingAt is the elapsedRealtime of the last heading; readers drop any heading older than
     * 2000 ms.
     */
    private SensorManager sensors; private Double heading; private long headingAt; private boolean reliable;
    /**
     * saving is true from a shutter press until the image and draft are stored or one of them
     * fails.
     */
    private TextView status; private Button shutter; private boolean saving;
    /**
     * Reposts itself every 1000 ms; onResume starts it and onPause removes it.
     */
    private final Runnable refresh = new Runnable() { public void run(){ showStatus(); handler.postDelayed(this,1000);} };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // A missing draft parses as an empty object, so the getString below throws and the
            // activity finishes.
            draft=new JSONObject(SyncWorker.prefs(this).getString("draft","{}"));
            additional=getIntent().getBooleanExtra("additional",false);
            targetPath=draft.getString(additional?"pending_photo":"photo");
            // Comparing canonical parents resolves ".." segments before the check, so any path
            // that does not land directly in files/photos ends the activity before any UI is
            // built.
            if(!new File(targetPath).getCanonicalFile().getParentFile().equals(new File(getFilesDir(),"photos").getCanonicalFile())) throw new Exception();
        } catch(Exception e) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK); getWindow().setNavigationBarColor(Color.BLACK);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        Button back=Ui.button(this,additional?"‹  Zurück zur Beobachtung":"‹  Zur Karte · Eingang bleibt gewählt",false);
        back.setOnClickListener(v->{if(!saving)finish();}); root.addView(back,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        TextView title=new TextView(this);
        JSONObject u=draft.optJSONObject("selectedUnit");
        // The address of the selected unit wins; otherwise the draft's own address or a
        // placeholder is shown.
        title.setText("FOTO ZUM GEWÄHLTEN EINGANG\n"+(u==null?draft.optString("address","Eingang auf der Karte"):u.optString("address")));
        title.setTextColor(Color.WHITE); title.setTextSize(16); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(20,20,20,14);
        // Height 0 with weight 1 lets the preview take whatever space the title, status and
        // shutter leave.
        root.addView(title); preview=new PreviewView(this); root.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        status=new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(14); status.setPadding(20,14,20,14); root.addView(status);
        // Stays disabled until startCamera has bound the camera.
        shutter=Ui.button(this,"●  Foto aufnehmen",true); shutter.setEnabled(false); shutter.setOnClickListener(v->takePhoto());
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); sp.setMargins(0,Ui.dp(this,8),0,Ui.dp(this,8)); shutter.setMinHeight(Ui.dp(this,72)); root.addView(shutter,sp);
        setContentView(root); Ui.safeInsets(root,Ui.dp(this,14));
        locations=(LocationManager)getSystemService(LOCATION_SERVICE); sensors=(SensorManager)getSystemService(SENSOR_SERVICE);
        // Request code 50 is matched in onRequestPermissionsResult.
        if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) startCamera(); else requestPermissions(new String[]{Manifest.permission.CAMERA},50);
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> f=ProcessCameraProvider.getInstance(this); f.addListener(()->{try{
            // The provider arrives asynchronously on the main executor, so the activity may
            // already be closing by then. Binding to this lifecycle lets CameraX stop the camera
            // with the activity.
            if(isFinishing()||isDestroyed()){return;} ProcessCameraProvider provider=f.get(); Preview p=new Preview.Builder().build(); p.setSurfaceProvider(preview.getSurfaceProvider()); capture=new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build(); provider.bindToLifecycle(this,CameraSelector.DEFAULT_BACK_CAMERA,p,capture);
            // Restores the listener and label in case the permission-denied branch had turned the
            // shutter into a permission button.
            shutter.setOnClickListener(v->takePhoto()); shutter.setText("●  Foto aufnehmen"); shutter.setEnabled(true);
        }catch(Exception e){status.setText("Kamera nicht verfügbar. Zurückgehen und erneut versuchen.");}},ContextCompat.getMainExecutor(this));
    }

    /**
     * Returns null unless the fix has a positive accuracy and is at most 10000 ms old by
     * SurveyMapActivity.age. heading_reliable is true only when a heading is present and the
     * sensor was reliable. Example: a 12 m fix that is 3 s old with a null heading gives
     * heading_deg null and heading_reliable false.
     */
    static JSONObject evidence(Location fix,Double heading,boolean reliable,String selection) throws JSONException{
        if(fix==null||!fix.hasAccuracy()||fix.getAccuracy()<=0||SurveyMapActivity.age(fix)>10000)return null;
        return new JSONObject().put("lat",fix.getLatitude()).put("lon",fix.getLongitude()).put("accuracy_m",fix.getAccuracy())
            .put("measured_at",Instant.ofEpochMilli(fix.getTime()).toString()).put("heading_deg",heading==null?JSONObject.NULL:heading)
            .put("heading_reliable",heading!=null&&reliable).put("source",fix.getProvider()).put("selection",selection);
    }

    private void takePhoto() {
        // Ignores presses before the camera is bound and repeat presses during a save.
        if(capture==null||saving)return;
        saving=true; shutter.setEnabled(false);
        final JSONObject shot;
        // The timestamp is taken at the press, not when the file is written, and time_basis
        // records that choice.
        try{shot=new JSONObject().put("requested_at",Instant.now().toString()).put("time_basis","shutter_request");
            // "existing" mode maps to existing-unit. Otherwise an empty building_id gives
            // manual-pin, and any other value gives building-confirmed.
            String selection=draft.optString("mode").equals("existing")?"existing-unit":draft.optString("building_id").isEmpty()?"manual-pin":"building-confirmed";
            // Example: if the last sensor event was 2500 ms ago, the shot carries no heading.
            Double h=heading!=null&&SystemClock.elapsedRealtime()-headingAt<=2000?heading:null;
            JSONObject ev=evidence(fix,h,reliable,selection); shot.put("location",ev==null?JSONObject.NULL:ev);
        } catch(Exception e){saving=false;shutter.setEnabled(true);return;}
        // Matching the display rotation makes the saved image follow the current device
        // orientation.
        capture.setTargetRotation(preview.getDisplay().getRotation());
        capture.takePicture(new ImageCapture.OutputFileOptions.Builder(new File(targetPath)).build(),ContextCompat.getMainExecutor(this),new ImageCapture.OnImageSavedCallback(){
            @Override public void onImageSaved(ImageCapture.OutputFileResults r){try{
                // The stored draft may have changed while the camera was open. If its id differs,
                // the error branch runs and nothing is written.
                JSONObject d=new JSONObject(SyncWorker.prefs(CameraActivity.this).getString("draft","{}")); if(!d.optString("id").equals(draft.optString("id"))) throw new Exception();
                recordShot(d,draft,shot,additional,targetPath);
                // commit writes synchronously and reports failure, so the result is set and the
                // activity closes only after the draft is stored.
                if(!SyncWorker.prefs(CameraActivity.this).edit().putString("draft",d.toString()).commit()) throw new Exception(); setResult(RESULT_OK,new Intent().putExtra("camera",shot.toString())); finish();
            }catch(Exception e){saving=false;shutter.setEnabled(true);status.setText("Fotodaten nicht gespeichert. Bitte erneut aufnehmen.");}}
            @Override public void onError(ImageCaptureException e){saving=false;shutter.setEnabled(true);status.setText("Foto nicht gespeichert. Bitte erneut versuchen.");}});
    }

    /**
     * Mutates fresh in place; origin is used only for the pending photo id. For an additional
     * photo, the pending id must be unchanged and at most four extra photos are allowed: with four
     * already stored, a fifth throws. The pending keys are then cleared. Otherwise the shot
     * becomes "camera" and its request time becomes observed_at. Any exception reaches the catch
     * in onImageSaved.
     */
    static void recordShot(JSONObject fresh,JSONObject origin,JSONObject shot,boolean additional,String path)throws JSONException{
        if(additional){if(!fresh.optString("pending_photo_id").equals(origin.getString("pending_photo_id")))throw new JSONException("Entwurf geändert");JSONArray list=fresh.optJSONArray("extra_photos");if(list==null)list=new JSONArray();if(list.length()>=4)throw new JSONException("Fotolimit erreicht");list.put(new JSONObject().put("id",origin.getString("pending_photo_id")).put("path",path).put("camera",shot));fresh.put("extra_photos",list);fresh.remove("pending_photo");fresh.remove("pending_photo_id");}
        else fresh.put("camera",shot).put("observed_at",shot.getString("requested_at"));
    }

    /**
     * Stays silent while saving or before the camera is ready, so error and permission messages
     * are not overwritten.
     */
    private void showStatus() {
        if(status==null||saving||capture==null)return;
        status.setText((WalkRecorder.enabled(this)?"Begehung aktiv · ":"Begehung pausiert · ")+(fix!=null&&SurveyMapActivity.age(fix)<=10000?"Kamerastandort ±"+Math.round(fix.getAccuracy())+" m · "+(heading!=null&&SystemClock.elapsedRealtime()-headingAt<=2000?(reliable?"Blickrichtung aktiv":"Kompass ungenau"):"Blickrichtung fehlt"):"Kein frischer Standort · Eingang bleibt wie gewählt"));
    }

    /**
     * Exits early when onCreate ended the activity before locations was set. GPS and network
     * updates are requested every 500 ms, and each provider's last known fix goes through the same
     * filter. A fix is taken when its accuracy is positive, it is at most 10000 ms old, and either
     * no fix exists, the current one is at least 3000 ms old, or the new accuracy is not worse
     * than 1.5 times the old. Example: a current 10 m fix 1 s old rejects a 20 m reading, but
     * accepts it after 3 s.
     */
    @Override protected void onResume(){super.onResume();if(locations==null)return;listener=new LocationListener(){public void onLocationChanged(Location l){if(l.hasAccuracy()&&!(l.getAccuracy()<=0)&&SurveyMapActivity.age(l)<=10000&&(fix==null||SurveyMapActivity.age(fix)>=3000||!(l.getAccuracy()>fix.getAccuracy()*1.5))){fix=new Location(l);WalkRecorder.sample(CameraActivity.this,l,"camera");showStatus();}}public void onProviderEnabled(String p){}public void onProviderDisabled(String p){}public void onStatusChanged(String p,int s,Bundle e){}};for(String p:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER})try{locations.requestLocationUpdates(p,500,0,listener);Location last=locations.getLastKnownLocation(p);if(last!=null)listener.onLocationChanged(last);}catch(SecurityException|IllegalArgumentException ignored){}Sensor s=sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);if(s!=null)sensors.registerListener(this,s,SensorManager.SENSOR_DELAY_UI);handler.post(refresh);}
    @Override public void onBackPressed(){if(!saving)super.onBackPressed();}
    /**
     * Removes every registration that onResume made, so nothing updates while paused.
     */
    @Override protected void onPause(){if(locations!=null&&listener!=null)locations.removeUpdates(listener);if(sensors!=null)sensors.unregisterListener(this);handler.removeCallbacks(refresh);super.onPause();}
    /**
     * Without a fix the declination is 0, so the heading stays magnetic.
     */
    @Override public void onSensorChanged(SensorEvent e){float[]m=new float[9];SensorManager.getRotationMatrixFromVector(m,e.values);double dec=fix==null?0:new GeomagneticField((float)fix.getLatitude(),(float)fix.getLongitude(),(float)fix.getAltitude(),System.currentTimeMillis()).getDeclination();heading=SurveyMapActivity.headingFromMatrix(m,dec);reliable=e.accuracy>=SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;headingAt=SystemClock.elapsedRealtime();}
    /**
     * Updates reliability without a new reading; the stored heading and its age are left
     * unchanged.
     */
    @Override public void onAccuracyChanged(Sensor sensor,int accuracy){reliable=accuracy>=SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;}
    /**
     * On denial the shutter becomes a button that asks again; a later grant runs startCamera,
     * which restores the shutter.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r);if(c==50&&r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)startCamera();else if(c==50){status.setText("Kamerazugriff fehlt. Du kannst ihn erneut erlauben oder zurückgehen.");shutter.setText("Kamera erlauben");shutter.setEnabled(true);shutter.setOnClickListener(v->requestPermissions(new String[]{Manifest.permission.CAMERA},50));}}
}
