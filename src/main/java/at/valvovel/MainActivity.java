/*
 * Drives a field-survey app for one device: enrolment with a server, a home screen with sync
 * status, and a multi-screen flow that builds one observation of a street-level shop unit. Screens
 * are rebuilt from scratch by start() and helper methods that append to the current page. All work
 * in progress lives in one JSON draft that is written to shared preferences after nearly every
 * change. The usual path is map selection or a photo, then unit assignment, then state, usage and
 * size, then save(). save() turns the draft into an observation, hands it to the local store and
 * clears the draft. Activity results with codes 10, 11 and 30 link the camera and map activities
 * back into this flow.
 */
package at.valvovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds the current draft, the current page and the screen name in fields shared by every screen
 * method, so each screen must be built through start() before its helpers append views.
 */
public class MainActivity extends Activity {
  /**
   * Default server address, used when preferences hold none, both for the setup field and for the
   * server-change check.
   */
  public static final String SERVER = "https://sync.example";
  private final int GREEN = Color.rgb(23,94,72), INK = Color.rgb(23,44,42);
  /**
   * Index 0 is a placeholder, and save() rejects it. "wirkt leer" is the state that switches the
   * form to the previous-usage category.
   */
  private final String[] STATES = {"Bitte auswählen …","in Nutzung","wirkt leer","Umbau","unklar"};
  /**
   * Index 0 is the placeholder. The last entry, "nicht erkennbar", is the fallback that
   * adjustUses() and details() select when a unit looks empty, so it must stay last.
   */
  private final String[] USES = {"Bitte auswählen …","Geschäft","Gastronomie","Büro","Dienstleistung","Lager","Sonstiges","Nahversorgung","Sonstiger Einzelhandel","Persönliche Dienstleistung","Freizeit / Bildung","Kfz / Reparatur","Produktion / Handwerk","Verein / Soziales","nicht erkennbar"};
  /**
   * page is the vertical list that label/button/input/photo append to, and shell is the outer
   * column whose first child is the scroll view. screen names the visible screen ("setup", "home",
   * "choose", "new", "facade", "details", "queue") and steers back navigation and the periodic
   * refresh.
   */
  private Store store; private JSONObject draft = new JSONObject(); private LinearLayout page, shell; private EditText name, address, entrance, note, latField, lonField; private Spinner state, usage, previous; private boolean rebuilding = false; private String screen="home";
  /**
   * The walk-recording location listener is kept separate from the entrance-GPS listener further
   * down, so stopping one does not stop the other.
   */
  private LocationManager walkLocations; private LocationListener walkListener; private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Re-renders only the home screen, keeping its scroll position once the new screen is laid out,
   * but it reposts itself every 4 s until onPause removes it.
   */
  private final Runnable refreshStatus = new Runnable(){ public void run(){ if(screen.equals("home")){ int y=shell.getChildAt(0).getScrollY(); home(); View scroll=shell.getChildAt(0); scroll.post(()->scroll.scrollTo(0,y)); } handler.postDelayed(this,4000);} };
  /**
   * Loads the persisted draft, silently keeping an empty draft if the stored text is not valid
   * JSON.
   */
  @Override public void onCreate(Bundle saved){ super.onCreate(saved); ServerAddress.migrate(this); getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK); store=new Store(this); try{draft=new JSONObject(SyncWorker.prefs(this).getString("draft","{}"));}catch(Exception ignored){}
      // A draft whose id already appears in the local queue has already been handed to
      // store.save(), so it is dropped to avoid a duplicate observation.
      for(JSONObject queued: store.queue(false)) if(queued.optString("id").equals(draft.optString("id"))){draft=new JSONObject(); persist(); break;}
      // Without a token the device starts in setup. On a fresh launch with no draft, the map opens
      // directly; a restored instance (saved not null) does not.
      SyncWorker.schedule(this); if(SyncWorker.prefs(this).getString("token","").isEmpty()) setup(); else{ home(); if(saved==null && !draft.has("id")) launchSurvey(); }
  }
  /**
   * The refresh runnable starts here and is removed in onPause, so it only runs while the activity
   * is in the foreground.
   */
  @Override protected void onResume(){ super.onResume(); handler.postDelayed(refreshStatus,4000);
      walkLocations=(LocationManager)getSystemService(LOCATION_SERVICE);
      // Samples are recorded only once a token exists, so nothing is logged on a device that is
      // not enrolled.
      walkListener=new LocationListener(){ public void onLocationChanged(Location l){ if(!SyncWorker.prefs(MainActivity.this).getString("token","").isEmpty()) WalkRecorder.sample(MainActivity.this,l,"app"); } public void onStatusChanged(String p,int s,Bundle e){} public void onProviderEnabled(String p){} public void onProviderDisabled(String p){} };
      // Asks both providers for updates every 5 s and 2 m. A missing permission or an absent
      // provider is swallowed per provider, so the other one can still deliver.
      for(String provider: new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}) try{walkLocations.requestLocationUpdates(provider,5_000,2,walkListener);}catch(SecurityException|IllegalArgumentException ignored){}
  }
  /**
   * Persists the draft before anything else, so edits survive if the process is killed in the
   * background. It also stops walk sampling, any pending entrance-GPS fix and the home refresh.
   */
  @Override protected void onPause(){ persist(); if(walkLocations!=null && walkListener!=null) walkLocations.removeUpdates(walkListener); stopGps(); handler.removeCallbacks(refreshStatus); super.onPause(); }
  /**
   * Clears every pending callback, including the 25 s GPS timeout, before the store is closed.
   */
  @Override protected void onDestroy(){ handler.removeCallbacksAndMessages(null); store.close(); super.onDestroy(); }

  /**
   * Wraps the checked JSONException so lambdas and listeners can write to the draft without try
   * blocks. A null key or a non-finite number would surface as IllegalStateException.
   */
  private void put(String key, Object value){ try{draft.put(key,value);}catch(Exception e){throw new IllegalStateException(e);} }
  /**
   * Uses commit(), a synchronous write, so the draft is on disk before the next step such as
   * launching the camera.
   */
  private void persist(){ SyncWorker.prefs(this).edit().putString("draft",draft.toString()).commit(); }
  /**
   * Converts density-independent pixels to pixels with rounding. For example, at density 2.75,
   * dp(22) is 60.5, which rounds to 61.
   */
  private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
  /**
   * Replaces the whole content view: a fresh shell column holds a weighted scroll view, and page
   * inside it receives all later views. rebuilding is true only while the frame and headings are
   * built. Since start() adds no inputs, draft writes from text watchers are suppressed during
   * that time only.
   */
  private void start(String title,String hint){ rebuilding=true; ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(22),dp(22),dp(22),dp(36)); page.setBackgroundColor(Color.rgb(245,246,238)); scroll.addView(page); shell=new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(Color.rgb(245,246,238)); shell.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); setContentView(shell); Ui.safeInsets(shell,0); label("● VALVOVEL  /  WIEN",14,true); label(title,29,true); if(!hint.isEmpty()) label(hint,15,false); rebuilding=false; }
  /**
   * Appends to whatever page currently points at. choose() temporarily points page at its results
   * list to reuse this.
   */
  private TextView label(String value,int size,boolean strong){ TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(INK); view.setPadding(0,dp(7),0,dp(9)); if(strong)view.setTypeface(null,Typeface.BOLD); page.addView(view); return view; }
  /**
   * The returned button lets callers replace the click listener or tag it, as setup() and
   * details() do.
   */
  private Button button(String value, Runnable action){ Button button=Ui.button(this,value,true); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.setMargins(0,dp(7),0,dp(3)); page.addView(button,params); button.setOnClickListener(view->action.run()); return button; }
  /**
   * An empty key means the field is not bound to the draft. Otherwise every keystroke writes the
   * text under that key and persists. The text is set before the watcher is attached, so filling
   * in the stored value does not write back. "note" is multi-line and capped at 2000 chars,
   * "address" at 300, anything else at 200.
   */
  private EditText input(String labelText,String value,String key){ label(labelText,14,true); EditText edit=new EditText(this); edit.setTextSize(16); edit.setText(value); edit.setSingleLine(!key.equals("note")); int maxChars=key.equals("note")?2000:key.equals("address")?300:200; edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)}); edit.setPadding(dp(10),dp(9),dp(10),dp(9)); edit.setBackgroundTintList(ColorStateList.valueOf(GREEN)); page.addView(edit,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); if(!key.isEmpty()) edit.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ if(!rebuilding){put(key,s.toString());persist();}} public void afterTextChanged(Editable s){} }); return edit; }
  /**
   * Despite its name, shows a modal dialog with an OK button rather than a transient toast.
   */
  private void toast(String value){ new AlertDialog.Builder(this).setMessage(value).setPositiveButton("OK",null).show(); }

  private void setup(){
      // Enrolment screen. It runs on first launch without a token and is also reachable from home.
      screen="setup"; start("Gerät einrichten","Einmal online anmelden. Danach funktionieren Fotos und Erfassung auch ohne Server.");
      EditText server=input("Serveradresse (HTTPS)",SyncWorker.prefs(this).getString("server",SERVER),"");
      EditText code=input("Einrichtungscode aus der Adminübersicht","","");
      EditText device=input("Gerätename, z. B. Team 1",SyncWorker.prefs(this).getString("deviceName","Team 1"),"");
      Button confirm=button("Gerät anmelden",()->{});
      confirm.setOnClickListener(view->{
          // ServerAddress.normalize throws for anything it rejects. The message shown asks for an
          // HTTPS address without a path.
          String normalizedServer; try{normalizedServer=ServerAddress.normalize(server.getText().toString());}catch(Exception e){toast("Bitte eine HTTPS-Serveradresse ohne Pfad eingeben.");return;}
          if(device.getText().toString().trim().isEmpty()){toast("Gerätename fehlt.");return;}
          String currentServer=SyncWorker.prefs(this).getString("server",SERVER);
          // Blocks switching to a different server while any queued observation or stored event
          // exists, so queued data is never sent to a server other than the one it was recorded
          // for.
          if(!currentServer.equals(normalizedServer)&&(!store.queue(false).isEmpty()||store.hasEvents())){toast("Dieses Gerät enthält Erhebungen. Serverwechsel ist zum Schutz der Warteschlange gesperrt.");return;}
          // Trimmed and upper-cased with Locale.ROOT, so the same code typed in lower case counts
          // as the same submission for nonce reuse.
          String enrollCode=code.getText().toString().trim().toUpperCase(Locale.ROOT);
          // Reuse the nonce when the same code is submitted again, so a retried enrollment stays idempotent
          String enrollNonce=SyncWorker.prefs(this).getString("enrollCode","").equals(enrollCode)
              ? SyncWorker.prefs(this).getString("enrollNonce",UUID.randomUUID().toString()) : UUID.randomUUID().toString();
          // Server, code and nonce are committed before the request, so a failed attempt leaves
          // them stored for the next try. The button is disabled to stop double submission while
          // the thread runs.
          SyncWorker.prefs(this).edit().putString("server",normalizedServer).putString("enrollCode",enrollCode)
              .putString("enrollNonce",enrollNonce).commit(); confirm.setEnabled(false);
          String name=device.getText().toString();
          // Network work runs on a plain background thread. Only the token and device name are
          // stored on success, and the UI switch goes through runOnUiThread.
          new Thread(()->{try{JSONObject body=new JSONObject().put("code",enrollCode).put("nonce",enrollNonce).put("name",name);
              JSONObject result=new JSONObject(new String(SyncWorker.request(this,"/api/enroll",body),StandardCharsets.UTF_8));
              SyncWorker.prefs(this).edit().putString("token",result.getString("token")).putString("deviceName",name).commit();
              // Triggers an immediate sync right after enrolment so the catalog can be fetched
              // while online.
              SyncWorker.syncNow(this); runOnUiThread(this::home);
          }catch(Exception e){runOnUiThread(()->{confirm.setEnabled(true);toast("Anmeldung fehlgeschlagen: "+e.getMessage());});}}).start();
      });
      // Lets the user leave setup without enrolling. The home screen still works offline.
      button("Zur Erfassung",this::home);
      label("Der einmalige Code gilt 15 Minuten. Internet und Büroserver müssen bei der Anmeldung erreichbar sein. Am Handy ist kein VPN erforderlich.",13,false);
  }
  /**
   * Home screen. It is rebuilt every 4 s by refreshStatus while visible, so everything here is
   * recomputed from the store and preferences each time.
   */
  private void home(){ screen="home"; start("Valvovel vor Ort","Gebäude wählen → Eingang markieren → Foto aufnehmen.");
      button("Karte öffnen · Gebäude auswählen",this::launchSurvey);
      // Rebuilds home after toggling so the button text reflects the new recording state.
      button(WalkRecorder.enabled(this)?"● Weg aktiv · pausieren":"○ Weg pausiert · starten",()->{WalkRecorder.toggle(this);home();});
      // Counts queue entries whose status is anything other than "synced", so pending and blocked
      // both count as unfinished.
      ArrayList<JSONObject> queued=store.queue(false); long unfinished=queued.stream().filter(q->!q.optString("status").equals("synced")).count();
      label(unfinished==0?"✓ Alle gespeicherten Aufnahmen synchronisiert":unfinished+" Aufnahme(n) sicher auf diesem Gerät – Versand ausständig",18,true);
      // Counts map events not yet synced and shows each blocked event's error on its own line. Any
      // JSON failure just omits these lines.
      String last=SyncWorker.prefs(this).getString("lastSync",""); try{JSONArray pending=store.mapEvents(); if(store.pendingTracks()>0)label(store.pendingTracks()+" Wegpunkte warten auf Abgleich",14,false); int events=0; for(int i=0;i<pending.length();i++){JSONObject event=pending.getJSONObject(i); if(!event.optString("_status").equals("synced"))events++; if(event.optString("_status").equals("blocked"))label("Vor-Ort-Meldung abgelehnt: "+event.optString("_error"),14,true);} if(events>0)label(events+" Vor-Ort-Meldung(en) lokal gespeichert · Versand ausständig",16,true);}catch(Exception ignored){}
      label(last.isEmpty()?"Katalog noch nicht geladen.":"Letzter Katalogabgleich: "+displayTime(last),13,false);
      if(!SyncWorker.prefs(this).getString("syncError","").isEmpty()) label("Server derzeit nicht erreichbar / Zugang prüfen. Erfassung bleibt möglich.",14,false);
      // A draft whose photo file is present and non-empty resumes at assignment. Otherwise the
      // camera is opened again for the same draft id.
      if(draft.has("id")) button("Entwurf fortsetzen",()->{if(photoReady())resumePhoto();else capture();});
      // Only one draft can exist. Discarding deletes its files first, so capture() then starts a
      // new id.
      button("Foto aufnehmen",()->{if(draft.has("id"))new AlertDialog.Builder(this).setMessage("Es gibt bereits einen Entwurf. Diesen zuerst fortsetzen oder verwerfen.")
          .setPositiveButton("Fortsetzen",(d,w)->{if(photoReady())resumePhoto();else capture();})
          .setNegativeButton("Verwerfen",(d,w)->{discard();capture();}).show(); else capture();});
      // Manual sync resets every blocked event and blocked queue entry to pending before asking
      // the worker, so rejected items are retried.
      button("Jetzt synchronisieren",()->{
          try{JSONArray events=store.events(false);
            for(int i=0;i<events.length();i++){JSONObject event=events.getJSONObject(i); if(event.optString("_status").equals("blocked"))store.eventStatus(event.getString("id"),"pending","");}
          }catch(Exception ignored){}
          for(JSONObject queuedEntry: store.queue(true)) if(queuedEntry.optString("status").equals("blocked")) store.status(queuedEntry.optString("id"),"pending",""); SyncWorker.syncNow(this);
          toast("Synchronisierung vorgemerkt. Bei fehlendem Netz wird automatisch erneut versucht. Die App muss dazu nicht geöffnet bleiben.");});
      // Shows the total queue size, synced entries included.
      button("Aufnahmen & Syncstatus ("+queued.size()+")",this::queue); button("Geräteeinrichtung",this::setup);
      label("Foto → Lokal → Zustand & Nutzung → Speichern\n\nKeine Aussage über Mietverträge. Personen möglichst nicht aufnehmen. Keine Namen von Bewohnern erfassen.",14,false);
  }
  /**
   * Opens the survey map with request code 30 unless a draft exists. After "Verwerfen" the
   * recursive call finds no id and opens the map. displayTime renders an ISO instant as day.month
   * hour:minute in the device time zone and returns the input unchanged if it cannot be parsed.
   */
  private void launchSurvey(){ if(draft.has("id")){new AlertDialog.Builder(this).setMessage("Dein Fotoentwurf bleibt gespeichert. Zuerst fertigstellen oder bewusst verwerfen.").setPositiveButton("Entwurf fortsetzen",(d,w)->{if(photoReady())resumePhoto();else capture();}).setNegativeButton("Verwerfen & Karte",(d,w)->{discard();launchSurvey();}).show();return;} startActivityForResult(new Intent(this,SurveyMapActivity.class),30);}    private String displayTime(String iso){try{return ZonedDateTime.ofInstant(Instant.parse(iso),ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"));}catch(Exception e){return iso;}}
  /**
   * Only a regular, non-empty file counts as a usable photo. A draft without a photo key checks a
   * relative path named "missing".
   */
  private boolean photoReady(){ File file=new File(draft.optString("photo","missing")); return file.isFile()&&file.length()>0; }
  /**
   * The main photo is deleted only when it sits directly in the app's photos directory. Extra
   * photos and a pending extra photo are deleted by path. The draft is then emptied and persisted.
   */
  private void discard(){ String path=draft.optString("photo",""); if(!path.isEmpty()){File file=new File(path); if(file.getParentFile().equals(new File(getFilesDir(),"photos")))file.delete();} JSONArray extraPhotos=draft.optJSONArray("extra_photos"); if(extraPhotos!=null) for(int i=0;i<extraPhotos.length();i++) new File(extraPhotos.optJSONObject(i).optString("path")).delete(); if(draft.has("pending_photo")) new File(draft.optString("pending_photo")).delete(); draft=new JSONObject(); persist(); }

  /**
   * A new draft gets its id, a provisional timestamp and the target path photos/<id>.jpg. These
   * are persisted before the camera starts (request 10), so the path is known even if the activity
   * is recreated.
   */
  private void capture(){ if(!draft.has("id")){ String id=UUID.randomUUID().toString(); put("id",id); put("observed_at",Instant.now().toString()); new File(getFilesDir(),"photos").mkdirs(); put("photo",new File(getFilesDir(),"photos/"+id+".jpg").getAbsolutePath()); persist(); } startActivityForResult(new Intent(this,CameraActivity.class),10); }
  @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data);
    // Map selection (request 30). A snapshot of the draft is restored if any step throws, so a
    // half-applied selection never remains. A selection arriving while a draft exists is refused.
    if(request==30&&result==RESULT_OK&&data!=null){String before=draft.toString(); try{JSONObject selected=new JSONObject(data.getStringExtra("selection")); if(draft.has("id")){toast("Bitte vorhandenen Entwurf zuerst speichern.");return;} put("mapFirst",true); if(selected.has("facade"))put("facade",selected.getJSONObject("facade")); put("lat",selected.getDouble("lat")); put("lon",selected.getDouble("lon")); put("pointSet",true); put("entrance",selected.optString("entrance","Auf der Karte markierter Eingang"));
      // A suggested usage is taken over only when it is a real entry of USES and not the
      // placeholder. It is then set as both current and previous usage.
      if(selected.has("candidate_id")){put("candidate_id",selected.getString("candidate_id")); put("name",selected.optString("name")); String suggested=selected.optString("suggested_usage"); put("suggested_usage",suggested); if(Arrays.asList(USES).contains(suggested)&&!suggested.equals(USES[0])){put("usage",suggested); put("previous_usage",suggested);}}
      if(selected.has("location")) put("location",selected.getJSONObject("location"));
      // The unit must still be in the local catalog, or the whole selection is rejected. The
      // candidate_id comes from the selection first, then from the unit's candidate_id, then from
      // the first of its candidate_ids. For a new unit with a candidate, the id is a name-based
      // UUID of "valvovel:" plus the candidate id, so choosing the same candidate again gives
      // the same unit id.
      if(selected.has("unit_id")){JSONObject unit=null; for(JSONObject candidate: store.units()) if(candidate.optString("id").equals(selected.getString("unit_id"))){unit=candidate;break;} if(unit==null)throw new Exception("Lokal nicht mehr im Katalog"); put("mode","existing"); put("selectedUnit",unit); if(!draft.has("candidate_id")&&!unit.optString("candidate_id").isEmpty())put("candidate_id",unit.optString("candidate_id")); if(!draft.has("candidate_id")&&unit.optJSONArray("candidate_ids")!=null&&unit.optJSONArray("candidate_ids").length()>0)put("candidate_id",unit.optJSONArray("candidate_ids").optString(0));}
      else{put("mode","new"); put("newId",selected.has("candidate_id")?UUID.nameUUIDFromBytes(("valvovel:"+selected.getString("candidate_id")).getBytes(StandardCharsets.UTF_8)).toString():UUID.randomUUID().toString()); put("address",selected.optString("address")); put("building_id",selected.optString("building_id"));}
      // Selection applied: the draft is persisted and the camera is opened for the first photo.
      persist(); capture(); }catch(Exception error){try{draft=new JSONObject(before);}catch(Exception ignored){} toast("Kartenauswahl konnte nicht übernommen werden: "+error.getMessage());}return;}
    // Extra-photo return (request 11), whatever the result. The stored draft replaces the
    // in-memory one when the ids match, picking up what was written to preferences meanwhile. Any
    // leftover pending file and pending keys are then removed before the details screen is
    // rebuilt.
    if(request==11){try{JSONObject saved=new JSONObject(SyncWorker.prefs(this).getString("draft","{}")); if(saved.optString("id").equals(draft.optString("id")))draft=saved; String pending=draft.optString("pending_photo"); if(!pending.isEmpty())new File(pending).delete(); draft.remove("pending_photo"); draft.remove("pending_photo_id"); persist();}catch(Exception ignored){} details(); return;}
    // Any other request code is ignored here.
    if(request!=10)return;
    // On success with a usable photo, camera metadata stored for this draft is adopted and its
    // requested_at becomes the observation time. Without it, the current time is used.
    if(result==RESULT_OK&&photoReady()){try{JSONObject saved=new JSONObject(SyncWorker.prefs(this).getString("draft","{}")); if(saved.optString("id").equals(draft.optString("id"))&&saved.has("camera")){put("camera",saved.getJSONObject("camera")); put("observed_at",saved.getJSONObject("camera").getString("requested_at"));}else put("observed_at",Instant.now().toString());}catch(Exception ignored){} persist(); resumePhoto();}
    else home();
  }
  /**
   * Thumbnail loader. It doubles inSampleSize until the long side fits 960 px, then scales down to
   * at most 480 px. For 4000x3000, 4000, 2000 and 1000 are too large, so the sample is 8, the
   * decode is 500x375, and the scale is 0.96, giving 480x360. A missing or undecodable file adds
   * nothing, which details() relies on when it looks for the last child.
   */
  private void photo(String path,int height){ if(!new File(path).exists())return; BitmapFactory.Options probe=new BitmapFactory.Options(); probe.inJustDecodeBounds=true; BitmapFactory.decodeFile(path,probe); probe.inSampleSize=1; while(Math.max(probe.outWidth,probe.outHeight)/probe.inSampleSize>960)probe.inSampleSize*=2; probe.inJustDecodeBounds=false; Bitmap bitmap=BitmapFactory.decodeFile(path,probe); if(bitmap==null)return; try{bitmap=orient(bitmap,path);}catch(Exception ignored){} float scale=Math.min(1f,480f/Math.max(bitmap.getWidth(),bitmap.getHeight())); if(scale<1)bitmap=Bitmap.createScaledBitmap(bitmap,Math.round(bitmap.getWidth()*scale),Math.round(bitmap.getHeight()*scale),true); ImageView view=new ImageView(this); view.setImageBitmap(bitmap); view.setScaleType(ImageView.ScaleType.CENTER_CROP); view.setContentDescription("Foto – antippen zum Vergrößern"); view.setOnClickListener(item->preview(path)); page.addView(view,new LinearLayout.LayoutParams(MATCH_PARENT,dp(height))); }
  /**
   * Stops only the entrance-GPS listener and forgets it. The walk listener is untouched.
   */
  private void stopGps(){ if(activeLocationManager!=null&&activeLocationListener!=null)try{activeLocationManager.removeUpdates(activeLocationListener);}catch(SecurityException ignored){} activeLocationManager=null; activeLocationListener=null; }
  /**
   * Full-view dialog that decodes at most about 1800 px on the long side. A 4000 px side gives
   * sample 4 (1000 px), because sample 2 still leaves 2000.
   */
  private void preview(String path){ BitmapFactory.Options probe=new BitmapFactory.Options(); probe.inJustDecodeBounds=true; BitmapFactory.decodeFile(path,probe); probe.inSampleSize=1; while(Math.max(probe.outWidth,probe.outHeight)/probe.inSampleSize>1800)probe.inSampleSize*=2; probe.inJustDecodeBounds=false; Bitmap photoBitmap=BitmapFactory.decodeFile(path,probe); if(photoBitmap==null)return; try{photoBitmap=orient(photoBitmap,path);}catch(Exception ignored){} ImageView view=new ImageView(this); view.setImageBitmap(photoBitmap); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER); new AlertDialog.Builder(this).setTitle("Foto vergleichen").setView(view).setPositiveButton("Schließen",null).show(); }
  /**
   * Applies the EXIF orientation as a rotation and/or mirror. Normal orientation yields an
   * identity matrix, so the result is then a plain copy.
   */
  private static Bitmap orient(Bitmap bitmap,String path) throws Exception{
    int value=new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    Matrix matrix=new Matrix();
    if(value==ExifInterface.ORIENTATION_ROTATE_180)matrix.postRotate(180);if(value==ExifInterface.ORIENTATION_ROTATE_90)matrix.postRotate(90);
    if(value==ExifInterface.ORIENTATION_ROTATE_270)matrix.postRotate(270);if(value==ExifInterface.ORIENTATION_FLIP_HORIZONTAL)matrix.postScale(-1,1);
    if(value==ExifInterface.ORIENTATION_FLIP_VERTICAL){matrix.postRotate(180);matrix.postScale(-1,1);}if(value==ExifInterface.ORIENTATION_TRANSPOSE){matrix.postRotate(90);matrix.postScale(-1,1);}
    if(value==ExifInterface.ORIENTATION_TRANSVERSE){matrix.postRotate(270);matrix.postScale(-1,1);}
    return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
  }

  private void choose(){
    // Manual assignment screen, used when the flow did not start from the map.
    screen="choose"; start("Welches Lokal?","1 / 3 · Vergleiche Eingang und Foto. Mehrere Lokale können dieselbe Hausadresse haben.");
    photo(draft.optString("photo"),180);
    // An existing newId is kept, so returning here and choosing "new" again keeps the same unit
    // id.
    button("+ Neues Lokal anlegen",()->{put("mode","new"); if(!draft.has("newId"))put("newId",UUID.randomUUID().toString()); persist(); newUnit();});
    // Review mode sends the observation without a unit. save() then sets unit_id to null and
    // location selection to "unassigned".
    button("Zuordnung unklar → zur Prüfung",()->{put("mode","review"); persist(); details();});
    EditText search=input("Bestehende Lokale suchen","","");
    label("Maximal 20 Treffer. Mit Adresse oder Eingang eingrenzen; Foto zum Vergrößern antippen.",13,false);
    LinearLayout results=new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); page.addView(results);
    // Filters by a lower-cased substring of address, entrance and name joined by spaces. An empty
    // query matches every unit.
    Runnable render=()->{ results.removeAllViews(); String query=search.getText().toString().toLowerCase(Locale.ROOT); int shown=0;
      // The 21st match breaks the loop, so at most 20 units are listed. page is swapped to the
      // results list so the shared helpers append there, then restored. The comparison photo is
      // references/<latest id>.jpg, or else the photo of the first queued entry whose payload
      // points at this unit.
      for(JSONObject unit:store.units()){ if(!(unit.optString("address")+" "+unit.optString("entrance")+" "+unit.optString("name")).toLowerCase(Locale.ROOT).contains(query))continue; if(++shown>20)break; LinearLayout oldPage=page; page=results; label(unit.optString("address")+" · "+unit.optString("entrance"),18,true); if(!unit.optString("name").isEmpty())label(unit.optString("name"),15,false); JSONObject latest=unit.optJSONObject("latest"); String reference=latest==null?"":new File(getFilesDir(),"references/"+latest.optString("id")+".jpg").getAbsolutePath(); if(!new File(reference).isFile()){ String pending=""; for(JSONObject queuedEntry:store.queue(false)){JSONObject queuedPayload=queuedEntry.optJSONObject("payload"); if(queuedPayload!=null&&unit.optString("id").equals(queuedPayload.optString("unit_id"))){pending=queuedEntry.optString("photo"); break;}} reference=pending;} if(new File(reference).isFile())photo(reference,150);else label("Vergleichsfoto noch nicht verfügbar – bei Zweifel zur Prüfung speichern.",13,false); button("Dieses Lokal auswählen",()->{put("mode","existing"); put("selectedUnit",unit); persist(); details();}); page=oldPage; }
      if(shown==0){TextView empty=new TextView(this); empty.setText("Keine passenden lokalen Einträge. Nach dem Synchronisieren erscheinen hier vorhandene Lokale."); results.addView(empty);} };
    // Re-renders the whole result list on every keystroke.
    search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}public void onTextChanged(CharSequence s,int i,int b,int c){render.run();}public void afterTextChanged(Editable s){}}); render.run();
    button("Zur Startseite (Entwurf bleibt)",this::home);
  }

  /**
   * New-unit screen. The address and entrance fields are bound to the draft keys of the same
   * names.
   */
  private void newUnit(){ screen="new"; start("Neues Lokal","2 / 3 · Adresse und eigener Eingangspunkt. Bei fehlendem Kartenmaterial kannst du den Punkt per GPS ermitteln oder die Zuordnung offen lassen.");
    address=input("Adresse mit Hausnummer, PLZ und Wien",draft.optString("address"),"address"); entrance=input("Eingang / Lage, z. B. links neben Haustor",draft.optString("entrance"),"entrance");
    // Setting the text fires the bound watcher, so a quick choice is stored in the draft like
    // typed text.
    quickChoices(new String[]{"Links vom Haustor","Rechts vom Haustor","Ecklokal","Eigener Straßeneingang"},v->entrance.setText(v));
    label(draft.optBoolean("pointSet")?"Eingangspunkt: "+draft.optDouble("lat")+", "+draft.optDouble("lon"):"Noch kein Eingangspunkt bestätigt",15,true);
    button("Eingang auf Karte wählen",this::map); button("GPS-Position am Eingang verwenden",this::gps); button("Koordinaten manuell eingeben",this::manualPoint);
    // Needs at least 3 non-blank address characters, a non-blank entrance and a confirmed point
    // before moving on.
    button("Weiter: Zustand & Nutzung",()->{ if(address.getText().toString().trim().length()<3||entrance.getText().toString().trim().isEmpty()){toast("Bitte Adresse und Eingang angeben.");return;} if(!draft.optBoolean("pointSet")){toast("Bitte den Eingangspunkt wählen oder die Zuordnung zur Prüfung speichern.");return;} details(); });
    // Review mode prefixes the note with what is known so far, so the address and entrance still
    // reach the server without a unit.
    button("Punkt unklar → zur Prüfung speichern",()->{ put("mode","review"); String summary="Adresse: "+draft.optString("address")+"; Eingang: "+draft.optString("entrance")+"; Name: "+draft.optString("name"); put("note",summary+"\n"+draft.optString("note")); persist(); details(); });
    button("← Zur Lokalauswahl",this::choose);
  }
  /**
   * Clears building_id, so a point set by hand, map or GPS is reported as "manual-pin" in save().
   */
  private void setPoint(double lat,double lon){put("building_id","");put("lat",lat);put("lon",lon);put("pointSet",true);persist();}
  /**
   * Accepts a comma as decimal separator, for example "48,21" becomes 48.21. The positive button's
   * listener is replaced once the dialog shows, so invalid input keeps the dialog open.
   */
  private void manualPoint(){ LinearLayout box=new LinearLayout(this); box.setPadding(dp(22),0,dp(22),0); box.setOrientation(LinearLayout.VERTICAL); EditText lat=new EditText(this), lon=new EditText(this); lat.setHint("Breitengrad (48…)"); lon.setHint("Längengrad (16…)"); lat.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); lon.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); if(draft.optBoolean("pointSet")){lat.setText(""+draft.optDouble("lat"));lon.setText(""+draft.optDouble("lon"));} box.addView(lat); box.addView(lon); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Eingangspunkt in Wien").setView(box).setPositiveButton("Übernehmen",null).setNegativeButton("Abbrechen",null).create(); dialog.setOnShowListener(unused->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{try{double latitude=Double.parseDouble(lat.getText().toString().replace(',','.')),longitude=Double.parseDouble(lon.getText().toString().replace(',','.')); if(!validPoint(latitude,longitude))throw new Exception(); setPoint(latitude,longitude); dialog.dismiss(); newUnit();}catch(Exception e){toast("Bitte gültige Koordinaten innerhalb Wiens eingeben.");}})); dialog.show(); }
  /**
   * In-dialog map with JavaScript enabled but file and content access off. Assets are served
   * through the request interceptor below.
   */
  private void map(){ WebView map=new WebView(this); map.getSettings().setJavaScriptEnabled(true); map.getSettings().setAllowFileAccess(false); map.getSettings().setAllowContentAccess(false); map.getSettings().setUserAgentString(map.getSettings().getUserAgentString()+" Valvovel/0.1");
    // One-element arrays let the JavaScript bridge and the dialog share mutable state. Without a
    // point the map starts at 48.2082, 16.3738 with nothing selected.
    final double[] point={draft.optDouble("lat",48.2082),draft.optDouble("lon",16.3738)}; final boolean[] selected={draft.optBoolean("pointSet")};
    // Exposed to the page as "Android". Points outside the accepted box are silently ignored.
    map.addJavascriptInterface(new Object(){@JavascriptInterface public void point(double latitude,double longitude){if(validPoint(latitude,longitude)){point[0]=latitude;point[1]=longitude;selected[0]=true;}}},"Android");
    // Serves the bundled map assets under a virtual host, lets only the city's tile server through and blocks everything else
    map.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){Uri uri=request.getUrl(); if("valvovel.local".equals(uri.getHost())){String name=uri.getLastPathSegment(); if(Arrays.asList("map.html","leaflet.js","leaflet.css").contains(name))try{String type=name.endsWith("js")?"text/javascript":name.endsWith("css")?"text/css":"text/html";return new WebResourceResponse(type,"UTF-8",getAssets().open(name));}catch(Exception ignored){}} if("maps.wien.gv.at".equals(uri.getHost())&&"https".equals(uri.getScheme()))return null; return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}
      // Every navigation is refused, so the WebView stays on the map page.
      @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}});
    // The page gets the start point and a 1/0 flag for whether a point is already set.
    map.loadUrl("https://valvovel.local/map.html?lat="+point[0]+"&lon="+point[1]+"&set="+(selected[0]?1:0));
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Eingang wählen").setView(map).setPositiveButton("Punkt übernehmen",null).setNegativeButton("Abbrechen",null).create();
    // The WebView height is set only after the dialog shows. Confirming without a tapped point
    // keeps the dialog open.
    dialog.setOnShowListener(unused->{map.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT,dp(440)));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{if(!selected[0]){toast("Bitte auf den Eingang tippen. Bei fehlendem Kartenmaterial GPS oder Prüfung verwenden.");return;} setPoint(point[0],point[1]); dialog.dismiss(); newUnit();});});
    // Destroys the WebView however the dialog closes.
    dialog.setOnDismissListener(unused->map.destroy()); dialog.show(); }
  private LocationManager activeLocationManager; private LocationListener activeLocationListener;
  /**
   * Without fine-location permission it only requests it (code 20), and the result handler calls
   * gps() again. Only the first fix counts: done blocks later callbacks, and the listener removes
   * itself. A 25 s timeout removes it too and adds a hint only if the new-unit screen is still
   * shown.
   */
  private void gps(){ if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION},20);return;} LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE); stopGps(); label("GPS wird ermittelt (max. 25 Sekunden). Bitte am Eingang stehen bleiben.",14,false); LocationListener listener=new LocationListener(){boolean done=false; public void onLocationChanged(Location location){ if(done)return; done=true; lm.removeUpdates(this); runOnUiThread(()->{ if(!validPoint(location.getLatitude(),location.getLongitude())){toast("Position außerhalb Wiens. Bitte Kartenpunkt prüfen.");return;} new AlertDialog.Builder(MainActivity.this).setTitle("GPS-Position prüfen").setMessage("Genauigkeit ca. "+Math.round(location.getAccuracy())+" m. GPS kann neben dem Eingang liegen. Auf der Karte anschließend genauer setzen.").setPositiveButton("Verwenden",(d,w)->{setPoint(location.getLatitude(),location.getLongitude());newUnit();}).setNegativeButton("Abbrechen",null).show();});} public void onStatusChanged(String p,int s,Bundle e){} public void onProviderEnabled(String p){} public void onProviderDisabled(String p){}}; try{activeLocationManager=lm; activeLocationListener=listener; lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,listener); handler.postDelayed(()->{lm.removeUpdates(listener); if(screen.equals("new"))label("GPS-Abfrage beendet. Falls kein Punkt gefunden wurde: Standort aktivieren oder Karte / Prüfung verwenden.",13,false);},25000);}catch(SecurityException|IllegalArgumentException e){toast("GPS nicht verfügbar. Bitte Standort aktivieren oder Karte verwenden.");}}
  /**
   * Retries gps() only when the first requested permission was granted.
   */
  @Override public void onRequestPermissionsResult(int code,String[] names,int[] results){super.onRequestPermissionsResult(code,names,results); if(code==20&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)gps();}

  /**
   * Preselects the entry that equals the stored value. Spinners also report their initial
   * selection after layout, so the key is written with whatever is preselected, the placeholder
   * when nothing matched. adjustUses runs only once both category spinners exist.
   */
  private Spinner spinner(String labelText,String[] choices,String key){ if(!labelText.isEmpty())label(labelText,14,true); Spinner spinner=new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,choices)); String current=draft.optString(key); for(int i=0;i<choices.length;i++) if(choices[i].equals(current))spinner.setSelection(i); page.addView(spinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> parent,View view,int position,long id){ put(key,choices[position]); persist(); if(key.equals("state")&&usage!=null&&previous!=null)adjustUses(); } public void onNothingSelected(AdapterView<?> parent){} }); return spinner; }
  /**
   * An empty-looking unit forces usage to the last entry ("nicht erkennbar") and disables it,
   * while enabling the previous-usage spinner.
   */
  private void adjustUses(){ boolean empty="wirkt leer".equals(state.getSelectedItem()); usage.setEnabled(!empty); if(empty)usage.setSelection(USES.length-1); previous.setEnabled(empty); }
  // Lays out the options two per row; an option is highlighted when it matches the current state or category
  private void quickChoices(String[] options,Consumer<String> onPick){ for(int first=0;first<options.length;first+=2){ LinearLayout row=new LinearLayout(this); for(int i=first;i<Math.min(first+2,options.length);i++){ String option=options[i]; Button choice=Ui.button(this,option,false); String value=option.equals("In Betrieb")?"in Nutzung":option.equals("Leerstehend")?"wirkt leer":option.equals("Unbekannt")?"unklar":option; boolean active=value.equals(draft.optString("state"))||value.equals(draft.optString(draft.optString("state").equals("wirkt leer")?"previous_usage":"usage")); choice.setTextColor(active?Color.WHITE:INK); choice.setBackgroundTintList(ColorStateList.valueOf(active?GREEN:Color.rgb(226,234,222))); choice.setTag("choice:"+value); choice.setOnClickListener(view->onPick.accept(option)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); params.setMargins(dp(3),dp(4),dp(3),dp(4)); row.addView(choice,params); } page.addView(row); } }
  /**
   * Leaves the selection unchanged when no item equals the value.
   */
  private void selectValue(Spinner spinner,String value){ for(int i=0;i<spinner.getCount();i++) if(value.equals(spinner.getItemAtPosition(i))){spinner.setSelection(i);return;} }
  /**
   * Map-first drafts skip assignment: an existing unit, or a new one with at least 3 address
   * characters, goes straight to details, and other map-first drafts go to the new-unit form. All
   * others start at choose().
   */
  private void resumePhoto(){ if(draft.optBoolean("mapFirst")&&(draft.optString("mode").equals("existing")||draft.optString("address").trim().length()>=3)){details();return;} if(draft.optBoolean("mapFirst")){newUnit();return;} choose(); }
  /**
   * Also sets the hidden spinner, because save() reads usage and previous usage from the spinners,
   * not from the draft. Repainting in place avoids rebuilding the screen.
   */
  private void chooseCategory(String key,String value){ put(key,value); selectValue(key.equals("previous_usage")?previous:usage,value); persist(); repaintCategory(page,value); }
  /**
   * Walks the view tree by tag. "choice:" is 7 characters, so substring(7) is the value. Only
   * values found in USES are recoloured, which leaves the state buttons alone.
   */
  private void repaintCategory(View view,String value){ if(view instanceof Button&&view.getTag() instanceof String){ String tag=(String)view.getTag(); Button target=(Button)view; if(tag.equals("category-label"))target.setText("Kategorie: "+value+" · ändern"); else if(tag.startsWith("choice:")&&Arrays.asList(USES).contains(tag.substring(7))){ boolean active=tag.substring(7).equals(value); target.setTextColor(active?Color.WHITE:INK); target.setBackgroundTintList(ColorStateList.valueOf(active?GREEN:Color.rgb(226,234,222))); } } if(view instanceof ViewGroup){ ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++)repaintCategory(group.getChildAt(i),value); } }
  /**
   * Rebuilds the details screen and restores the scroll offset after the new layout pass.
   */
  private void refreshDetailsInPlace(){ int scrollY=((ScrollView)page.getParent()).getScrollY(); details(); ScrollView scroll=(ScrollView)page.getParent(); scroll.post(()->scroll.scrollTo(0,scrollY)); }
  /**
   * Four extras plus the main photo give the limit of five. The target path and id are persisted
   * before the camera starts with request code 11.
   */
  private void additionalPhoto(){ JSONArray extraPhotos=draft.optJSONArray("extra_photos"); if(extraPhotos!=null&&extraPhotos.length()>=4){toast("Bis zu fünf Fotos pro Beobachtung. Weitere Aufnahmen bitte als neue Beobachtung speichern.");return;} String id=UUID.randomUUID().toString(); put("pending_photo",new File(getFilesDir(),"photos/"+id+".jpg").getAbsolutePath()); put("pending_photo_id",id); persist(); startActivityForResult(new Intent(this,CameraActivity.class).putExtra("additional",true),11); }

  private void markFacade(){
    try{
      // Decodes at most about 1400 px on the long side and orients it. An unreadable photo makes
      // orient() throw and lands in the catch. The marks array is the draft's own object, so
      // appending to it changes the draft directly.
      String path=draft.getString("photo"); BitmapFactory.Options probe=new BitmapFactory.Options(); probe.inJustDecodeBounds=true; BitmapFactory.decodeFile(path,probe); probe.inSampleSize=1; while(Math.max(probe.outWidth,probe.outHeight)/probe.inSampleSize>1400)probe.inSampleSize*=2; probe.inJustDecodeBounds=false; Bitmap bitmap=orient(BitmapFactory.decodeFile(path,probe),path); if(!draft.has("facade_marks"))put("facade_marks",new JSONArray()); JSONArray marks=draft.getJSONArray("facade_marks");
      screen="facade"; start("Lokale auf der Fassade","Tippe auf jeden sichtbaren Geschäftseingang. Markierungen sind noch keine bestätigten Lokal-Datensätze.");
      // Fits the bitmap inside the view and stores marks as 0–1 fractions of the drawn image. For
      // a 1000x990 view and a 1400x1050 bitmap, scale = min(0.714, 0.943) = 0.714, the image is
      // 1000x750 at top 120, and mark (0.5, 0.5) is drawn at (500, 495).
      View canvas=new View(this){ final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); final RectF target=new RectF(); @Override protected void onDraw(Canvas cv){ float scale=Math.min(getWidth()/(float)bitmap.getWidth(),getHeight()/(float)bitmap.getHeight()); float width=bitmap.getWidth()*scale,height=bitmap.getHeight()*scale; target.set((getWidth()-width)/2,(getHeight()-height)/2,(getWidth()+width)/2,(getHeight()+height)/2); cv.drawBitmap(bitmap,null,target,paint); for(int i=0;i<marks.length();i++){JSONObject mark=marks.optJSONObject(i); float x=target.left+(float)mark.optDouble("x")*width,y=target.top+(float)mark.optDouble("y")*height;paint.setColor(Color.rgb(245,174,49));cv.drawCircle(x,y,dp(15),paint);paint.setColor(INK);paint.setTextSize(dp(15));paint.setTextAlign(Paint.Align.CENTER);cv.drawText(""+(i+1),x,y+dp(5),paint);} }
        // Reacts only to finger-up inside the image and stops at 30 marks. An empty label becomes
        // "Lokal n", where n is the next mark number.
        @Override public boolean onTouchEvent(MotionEvent event){if(event.getAction()!=MotionEvent.ACTION_UP)return true; if(target.contains(event.getX(),event.getY())&&marks.length()<30){float x=(event.getX()-target.left)/target.width();float y=(event.getY()-target.top)/target.height();EditText label=new EditText(MainActivity.this);label.setHint("z. B. Bäckerei links");label.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});new AlertDialog.Builder(MainActivity.this).setTitle("Lokal "+(marks.length()+1)).setView(label).setPositiveButton("Markieren",(d,w)->{try{marks.put(new JSONObject().put("x",x).put("y",y).put("label",label.getText().toString().trim().isEmpty()?"Lokal "+(marks.length()+1):label.getText().toString().trim()));persist();invalidate();}catch(Exception ignored){}}).setNegativeButton("Abbrechen",null).show();} return true; } };
      // Removing or adding a mark persists the draft and redraws without rebuilding the screen.
      canvas.setContentDescription("Fassadenfoto. Eingänge antippen, um Lokale zu markieren."); page.addView(canvas,new LinearLayout.LayoutParams(MATCH_PARENT,dp(360))); button("Letzte Markierung entfernen",()->{if(marks.length()>0){marks.remove(marks.length()-1);persist();canvas.invalidate();}}); button("Markierungen übernehmen",this::details);
    }catch(Exception e){toast("Foto konnte nicht geöffnet werden.");}
  }

  private void details(){
      // usage and previous are cleared before the state spinner is built, so its initial selection
      // event does not call adjustUses on views from an earlier screen.
      screen="details"; usage=null; previous=null; start("Lokal festhalten","Zustand, Nutzung und geschätzte Größe – direkt vor Ort."); photo(draft.optString("photo"),220);
      // If the main photo was shown, it is the last child. It is moved into a frame with a "+"
      // button for another photo. When the photo file is missing, no overlay or button appears.
      View mainPhotoCard=page.getChildAt(page.getChildCount()-1); if(mainPhotoCard instanceof ImageView){page.removeView(mainPhotoCard); FrameLayout overlay=new FrameLayout(this); overlay.addView(mainPhotoCard,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); Button addPhoto=Ui.button(this,"+",true); addPhoto.setTextSize(26); addPhoto.setMinWidth(0); addPhoto.setMinimumWidth(0); addPhoto.setPadding(0,0,0,0); addPhoto.setContentDescription("Weiteres Foto aufnehmen"); FrameLayout.LayoutParams position=new FrameLayout.LayoutParams(dp(56),dp(56),Gravity.BOTTOM|Gravity.RIGHT); position.setMargins(dp(10),dp(10),dp(10),dp(10)); overlay.addView(addPhoto,position); addPhoto.setOnClickListener(view->additionalPhoto()); page.addView(overlay,new LinearLayout.LayoutParams(MATCH_PARENT,dp(220)));}
      // Removal takes the entry out of the draft's array, persists, deletes the file and rebuilds.
      // The index is captured per button, so it refers to the order at the time of this build.
      JSONArray extraPhotos=draft.optJSONArray("extra_photos"); label((1+(extraPhotos==null?0:extraPhotos.length()))+" / 5 Fotos · + für Schild oder weitere Ansicht",13,false); if(extraPhotos!=null)for(int i=0;i<extraPhotos.length();i++){int index=i;photo(extraPhotos.optJSONObject(i).optString("path"),100);button("Zusatzfoto "+(i+1)+" entfernen",()->new AlertDialog.Builder(this).setMessage("Dieses Zusatzfoto aus dem Entwurf entfernen?").setNegativeButton("Behalten",null).setPositiveButton("Entfernen",(d,w)->{JSONObject extra=extraPhotos.optJSONObject(index);extraPhotos.remove(index);persist();new File(extra.optString("path")).delete();refreshDetailsInPlace();}).show());}
      // An existing unit supplies the suggested name. Otherwise the name comes from the draft, for
      // example from the map selection.
      JSONObject unit=draft.optString("mode").equals("existing")?draft.optJSONObject("selectedUnit"):null; String suggestedName=(unit==null?draft:unit).optString("name");
      // Page focus takes focus away from the name field when the screen opens.
      EditText name=input("Lokalname · optional",draft.has("observed_name")?draft.optString("observed_name"):suggestedName,"observed_name"); if(!suggestedName.isEmpty())label("Vorhandener Name · bei Bedarf korrigieren",12,false); name.setHint("Name vom Schild, falls bekannt"); name.setImeOptions(EditorInfo.IME_ACTION_DONE); page.setFocusableInTouchMode(true); page.requestFocus();
      label(unit==null?draft.optString("address","Zuordnung offen"):unit.optString("address"),16,true); if(draft.optString("mode").equals("new"))button("Adresse / Eingang bearbeiten",this::newUnit);
      // The hidden spinners hold the selections that save() validates and reads. The visible quick
      // buttons write to the draft instead.
      state=spinner("Zustand vor Ort",STATES,"state"); state.setVisibility(Spinner.GONE);
      // Maps the button labels to STATES values, then rebuilds so the category section matches the
      // new state.
      quickChoices(new String[]{"In Betrieb","Leerstehend","Umbau","Unbekannt"},v->{put("state",v.equals("In Betrieb")?"in Nutzung":v.equals("Leerstehend")?"wirkt leer":v.equals("Unbekannt")?"unklar":"Umbau"); persist(); refreshDetailsInPlace();});
      // A previous usage always exists, defaulting to "nicht erkennbar".
      if(draft.optString("previous_usage").isEmpty())put("previous_usage","nicht erkennbar");
      JSONObject newestObservation=unit==null?null:unit.optJSONObject("latest");
      // An empty usage is prefilled from the unit's latest known observation.
      if(draft.optString("usage").isEmpty()&&newestObservation!=null&&!newestObservation.optString("usage").isEmpty())put("usage",newestObservation.optString("usage"));
      if(!draft.optString("suggested_usage").isEmpty())label("Kategorie aus Quelle: "+draft.optString("suggested_usage")+" · bitte prüfen oder ändern",13,false);
      boolean closed=draft.optString("state").equals("wirkt leer");
      usage=spinner(closed?"Kategorie: frühere Nutzung (falls erkennbar)":"Kategorie",USES,"usage"); usage.setVisibility(Spinner.GONE);
      previous=spinner("",USES,"previous_usage"); previous.setVisibility(Spinner.GONE);
      // An empty-looking unit always records usage as "nicht erkennbar". Its category choice goes
      // to previous_usage.
      if(closed){usage.setSelection(USES.length-1); put("usage","nicht erkennbar");}
      String categoryKey=closed?"previous_usage":"usage";
      quickChoices(new String[]{"Gastronomie","Nahversorgung","Sonstiger Einzelhandel","Persönliche Dienstleistung","Büro","nicht erkennbar"},v->chooseCategory(categoryKey,v));
      // The list omits the placeholder, so list index w corresponds to USES[w + 1].
      Button categoryDialog=button("Weitere Kategorien",()->{new AlertDialog.Builder(this).setTitle("Kategorie").setItems(Arrays.copyOfRange(USES,1,USES.length),(d,w)->chooseCategory(categoryKey,USES[w+1])).setNegativeButton("Zurück",null).show();});
      // The tag lets repaintCategory find this button and rewrite its text after a choice.
      categoryDialog.setTag("category-label"); String currentCategory=draft.optString(categoryKey); if(!currentCategory.isEmpty()&&!currentCategory.equals(USES[0]))categoryDialog.setText("Kategorie: "+currentCategory+" · ändern");
      // Offers the source's suggestion as a one-tap choice only while no category is set and the
      // unit is not empty.
      if(!closed&&currentCategory.isEmpty()&&!draft.optString("suggested_usage").isEmpty())button("Vorschlag: "+draft.optString("suggested_usage"),()->chooseCategory("usage",draft.optString("suggested_usage")));
      // Size choices are laid out two per row. A tap stores the code, for example "30_70", and
      // restyles all six buttons in place, so only the chosen one shows a check mark.
      label("Lokalgröße · geschätzt",18,true); label("Optional. Keine gemessene Fläche.",13,false); String[] sizeValues={"lt30","30_70","70_120","120_200","gt200","unknown"}, sizeLabels={"Unter 30 m²","30–70 m²","70–120 m²","120–200 m²","Über 200 m²","Nicht einschätzbar"}; LinearLayout sizeBox=new LinearLayout(this); sizeBox.setOrientation(LinearLayout.VERTICAL); List<Button> sizeButtons=new ArrayList<>(); LinearLayout row=null; for(int i=0;i<sizeValues.length;i++){String value=sizeValues[i]; Button option=Ui.button(this,(value.equals(draft.optString("size_estimate"))?"✓  ":"")+sizeLabels[i],value.equals(draft.optString("size_estimate"))); if(i%2==0){row=new LinearLayout(this); sizeBox.addView(row);} LinearLayout.LayoutParams sizeParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); sizeParams.setMargins(dp(3),dp(4),dp(3),dp(4)); row.addView(option,sizeParams); sizeButtons.add(option); option.setOnClickListener(v->{put("size_estimate",value);persist();for(int j=0;j<sizeButtons.size();j++){Button item=sizeButtons.get(j); boolean selected=sizeValues[j].equals(value); item.setText((selected?"✓  ":"")+sizeLabels[j]); item.setTextColor(selected?Color.WHITE:INK); item.setBackgroundTintList(ColorStateList.valueOf(selected?GREEN:Color.rgb(231,241,235)));}}); } page.addView(sizeBox);

      // The save bar is added to the shell below the scroll view, so it stays visible while the
      // form scrolls.
      LinearLayout actions=new LinearLayout(this); actions.setPadding(dp(16),dp(10),dp(16),dp(10)); actions.setBackgroundColor(Color.WHITE); Button save=Ui.button(this,"Speichern & weiter  →",true); save.setOnClickListener(v->save()); actions.addView(save,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); shell.addView(actions,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
      // This sub-screen replaces the whole shell, which also removes the save bar. Both of its
      // buttons lead back to details().
      button("Notiz oder Fassade ergänzen",()->{ start("Ergänzungen","Nur wenn du etwas ergänzen möchtest."); note=input("Notiz",draft.optString("note"),"note"); button("Lokale im Foto markieren",this::markFacade); button("Zurück zum Foto",this::details); });
      button("Zuordnung korrigieren",this::choose);
      label("Sichtbare Nutzung – keine Aussage über Mietverträge.",12,false); }
  /**
   * Builds the observation from the draft and hands it to the store. On any failure the draft is
   * kept and the message is shown.
   */
  private void save(){
      String stateText=String.valueOf(state.getSelectedItem()), usageText=String.valueOf(usage.getSelectedItem()), previousText=String.valueOf(previous.getSelectedItem());
      // Rejects placeholder state or usage, and for an empty-looking unit also a placeholder
      // previous usage.
      if(state.getSelectedItemPosition()==0||usage.getSelectedItemPosition()==0||(stateText.equals("wirkt leer")&&previous.getSelectedItemPosition()==0)){toast("Bitte Zustand und Nutzung auswählen. Wenn nichts erkennbar ist, „nicht erkennbar“ verwenden.");return;}
      // previous_usage is sent only for an empty-looking unit and is JSON null otherwise. review
      // is true only in review mode.
      try{ String id=draft.getString("id"); JSONObject observation=new JSONObject().put("id",id).put("observed_at",draft.getString("observed_at")).put("state",stateText).put("usage",usageText).put("previous_usage",stateText.equals("wirkt leer")?previousText:JSONObject.NULL).put("note",draft.optString("note")).put("review",draft.optString("mode").equals("review"));
        // Copies the location and labels how it was chosen: "unassigned" for review,
        // "existing-unit", "manual-pin" when no building id remains, otherwise
        // "building-confirmed".
        if(draft.has("location")){JSONObject location=new JSONObject(draft.getJSONObject("location").toString()); location.put("selection",draft.optString("mode").equals("review")?"unassigned":draft.optString("mode").equals("existing")?"existing-unit":draft.optString("building_id").isEmpty()?"manual-pin":"building-confirmed"); observation.put("location",location);}
        if(draft.has("size_estimate"))observation.put("size_estimate",draft.getString("size_estimate"));
        if(draft.has("facade"))observation.put("facade",draft.getJSONObject("facade"));
        if(draft.has("camera"))observation.put("camera",draft.getJSONObject("camera"));
        if(draft.has("candidate_id"))observation.put("candidate_id",draft.getString("candidate_id"));
        if(draft.has("facade_marks"))observation.put("facade_marks",draft.getJSONArray("facade_marks"));
          // A new unit is built from the draft's address, entrance, name and point. getString and
          // getDouble throw if any is missing, which aborts the save. An existing unit is the
          // stored catalog object.
          JSONObject unit=null; if(draft.optString("mode").equals("new"))unit=new JSONObject().put("id",draft.getString("newId")).put("address",draft.getString("address").trim()).put("entrance",draft.getString("entrance").trim()).put("name",draft.optString("name").trim()).put("lat",draft.getDouble("lat")).put("lon",draft.getDouble("lon")); if(draft.optString("mode").equals("new")&&!draft.optString("building_id").isEmpty())unit.put("building_id",draft.optString("building_id")); else if(draft.optString("mode").equals("existing"))unit=draft.getJSONObject("selectedUnit");
          // new_unit is sent for existing units too, carrying the same fields plus candidate and
          // building ids when known.
          observation.put("unit_id",unit==null?JSONObject.NULL:unit.getString("id")); if(unit!=null)observation.put("new_unit",new JSONObject().put("id",unit.getString("id")).put("address",unit.getString("address")).put("entrance",unit.getString("entrance")).put("name",unit.optString("name")).put("lat",unit.getDouble("lat")).put("lon",unit.getDouble("lon"))); if(unit!=null&&draft.has("candidate_id"))observation.getJSONObject("new_unit").put("candidate_id",draft.getString("candidate_id")); if(unit!=null&&unit.has("building_id")&&!unit.isNull("building_id"))observation.getJSONObject("new_unit").put("building_id",unit.getString("building_id"));
          // Photos are normalized before their sizes are summed, and over 12,000,000 bytes in
          // total aborts the save. Only after store.save succeeds is the draft cleared and the
          // sync scheduled. A map-first survey then reopens the map for the next unit.
          String photo=draft.getString("photo"); normalizePhoto(photo); String observedName=draft.optString("observed_name").trim(); if(draft.has("observed_name")){if(!observedName.isEmpty())observation.put("observed_name",observedName); if(draft.optString("mode").equals("new"))observation.getJSONObject("new_unit").put("name",observedName);} long mediaBytes=new File(photo).length(); JSONArray extraPhotos=draft.optJSONArray("extra_photos"); if(extraPhotos!=null&&extraPhotos.length()>0){for(int i=0;i<extraPhotos.length();i++){String path=extraPhotos.getJSONObject(i).getString("path");normalizePhoto(path);mediaBytes+=new File(path).length();}observation.put("extra_photos",new JSONArray(extraPhotos.toString()));} if(mediaBytes>12_000_000)throw new IOException("Fotos zusammen zu groß. Bitte ein Zusatzfoto entfernen."); store.save(observation,photo); boolean mapAfter=draft.optBoolean("mapFirst"); draft=new JSONObject(); persist(); SyncWorker.schedule(this); home(); if(mapAfter)launchSurvey(); Toast.makeText(this,"Auf diesem Gerät gespeichert ✓",Toast.LENGTH_LONG).show();
      }catch(Exception e){toast("Noch nicht gespeichert. Entwurf bleibt erhalten: "+e.getMessage());}
  }
  // Re-encodes the photo upright and at most 1800 px on the long side, replacing the file via a temporary copy
  private void normalizePhoto(String path)throws Exception{BitmapFactory.Options probe=new BitmapFactory.Options();probe.inJustDecodeBounds=true;BitmapFactory.decodeFile(path,probe);probe.inSampleSize=Math.max(1,Math.max(probe.outWidth,probe.outHeight)/1800);probe.inJustDecodeBounds=false;Bitmap photoBitmap=BitmapFactory.decodeFile(path,probe);if(photoBitmap==null)throw new IOException("Foto ist nicht lesbar");photoBitmap=orient(photoBitmap,path);float scale=Math.min(1f,1800f/Math.max(photoBitmap.getWidth(),photoBitmap.getHeight()));if(scale<1f)photoBitmap=Bitmap.createScaledBitmap(photoBitmap,Math.round(photoBitmap.getWidth()*scale),Math.round(photoBitmap.getHeight()*scale),true);File rewritten=new File(path+".tmp");try(FileOutputStream output=new FileOutputStream(rewritten)){if(!photoBitmap.compress(Bitmap.CompressFormat.JPEG,86,output))throw new IOException("Foto konnte nicht gespeichert werden");output.getFD().sync();}if(!rewritten.renameTo(new File(path)))throw new IOException("Foto konnte nicht ersetzt werden");photoBitmap.recycle();}
  /**
   * Pages of 20, newest first as returned by the store. With 45 entries at offset 40 the header
   * reads "41–45 von 45" and no "older" button appears.
   */
  private void queue(){queue(0);} private void queue(int offset){screen="queue";start("Aufnahmen & Syncstatus","Alle Einträge bleiben auf diesem Gerät erhalten. „Synchronisiert“ erscheint erst nach bestätigtem Empfang.");button("← Startseite",this::home);ArrayList<JSONObject> queued=store.queue(false);label("Aufnahmen "+(queued.isEmpty()?0:offset+1)+"–"+Math.min(queued.size(),offset+20)+" von "+queued.size(),13,false);if(offset>0)button("← Neuere Aufnahmen",()->queue(Math.max(0,offset-20)));for(JSONObject entry: queued.subList(Math.min(offset,queued.size()),Math.min(offset+20,queued.size()))){JSONObject payload=entry.optJSONObject("payload");label(displayTime(payload.optString("observed_at"))+" · "+payload.optString("state"),17,true);String sync=entry.optString("status");label(sync.equals("synced")?"✓ Synchronisiert":sync.equals("blocked")?"! Prüfung erforderlich – Versand abgelehnt":"◷ Wartet auf Synchronisierung",15,true);if(!entry.optString("error").isEmpty())label(entry.optString("error"),13,false);photo(entry.optString("photo"),160);if(!payload.optString("observed_name").isEmpty())label("Lokalname: "+payload.optString("observed_name"),15,true);JSONArray extraImages=payload.optJSONArray("extra_photos");if(extraImages!=null)for(int i=0;i<extraImages.length();i++)photo(extraImages.optJSONObject(i).optString("path"),100);label("ID: "+entry.optString("id"),12,false);}if(offset+20<queued.size())button("Ältere Aufnahmen →",()->queue(offset+20));if(queued.isEmpty())label("Noch keine gespeicherten Aufnahmen.",16,false);}
  /**
   * Back leaves the app only from home. Every other screen returns home, and the draft is kept.
   */
  @Override public void onBackPressed(){ if(screen.equals("home")) super.onBackPressed(); else home(); }
  // Rough bounding box around Vienna
  private boolean validPoint(double lat,double lon){ return lat>=48.10&&lat<=48.34&&lon>=16.16&&lon<=16.60; }
}
