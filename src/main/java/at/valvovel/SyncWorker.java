/*
 * Uploads locally stored field events, queued observations with their photos, and walk track
 * points to the configured HTTPS server, then downloads the unit catalog, archived targets and
 * missing reference photos. schedule and syncNow enqueue one unique one-shot job plus a 15-minute
 * periodic job, both needing a network, and doWork runs sync under a static lock so runs within
 * the process never overlap. sync works in a fixed order: non-track events, then observations,
 * then track points in batches of up to 200, then the catalog. HTTP 400, 409 and 422 mark an item
 * blocked; other failures leave it pending and make the worker return retry.
 */
package at.valvovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncWorker extends Worker {
    /**
     * Carries the HTTP status so callers can tell permanent rejections from failures worth
     * retrying.
     */
    public static class HttpError extends IOException {
        public final int status;
        HttpError(int status,String message) { super(message); this.status=status; }
    }
    /**
     * Network seam that returns the raw response body; request is the default, and the static
     * field can be reassigned so sync runs against another implementation.
     */
    interface Transport { byte[] call(Context c,String path,JSONObject body) throws Exception; }

    /**
     * Shared by every worker instance in the process, so a one-shot and a periodic run never read
     * and update the store at the same time.
     */
    private static final Object LOCK=new Object();
    static Transport transport=SyncWorker::request;

    /**
     * The server, token, walk recording flag, archived targets, last sync time and sync error all
     * live in this private settings file.
     */
    public SyncWorker(Context context,WorkerParameters parameters){super(context,parameters);}    public static SharedPreferences prefs(Context c){return c.getSharedPreferences("settings",Context.MODE_PRIVATE);}
    /**
     * KEEP leaves an already queued or running one-shot sync untouched, so frequent callers such
     * as WalkRecorder don't restart it.
     */
    public static void schedule(Context c){ schedule(c,ExistingWorkPolicy.KEEP); }
    /**
     * REPLACE cancels a pending or running one-shot sync and enqueues a fresh one, forcing a new
     * run.
     */
    public static void syncNow(Context c){ schedule(c,ExistingWorkPolicy.REPLACE); }
    /**
     * The one-shot job backs off exponentially from 30 seconds when it returns retry; the periodic
     * job is enqueued with KEEP, so repeated calls never reset its 15-minute schedule.
     */
    private static void schedule(Context c,ExistingWorkPolicy policy){
        Constraints constraints=new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager wm=WorkManager.getInstance(c);
        wm.enqueueUniqueWork("sync",policy,new OneTimeWorkRequest.Builder(SyncWorker.class).setConstraints(constraints).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,30,TimeUnit.SECONDS).build());
        wm.enqueueUniquePeriodicWork("periodic-sync",ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(SyncWorker.class,15,TimeUnit.MINUTES).setConstraints(constraints).build());
    }

    /**
     * Joins the stored server address and path and sends the bearer token; a non-null body makes a
     * JSON POST, null a GET. A non-2xx response becomes an HttpError holding the server's error
     * body, or "HTTP <status>" when there is none, with a hint prefixed on 401.
     */
    public static byte[] request(Context c,String path,JSONObject body) throws Exception {
        ServerAddress.migrate(c);
        String server=prefs(c).getString("server",MainActivity.SERVER);
        URL url=new URL(server+path);
        // Anything other than https fails here, before a connection is opened or the token is
        // sent.
        if(!"https".equals(url.getProtocol())) throw new IOException("HTTPS-Serveradresse erforderlich");
        HttpURLConnection uc=(HttpURLConnection)url.openConnection();
        // Redirects are not followed, so a 3xx status falls into the non-2xx branch below and
        // fails.
        uc.setInstanceFollowRedirects(false); uc.setConnectTimeout(15000); uc.setReadTimeout(45000);
        uc.setRequestProperty("Authorization","Bearer "+prefs(c).getString("token",""));
        uc.setRequestProperty("User-Agent","Valvovel-Android/0.1");
        try{
            // Fixed-length streaming sends the exact UTF-8 byte count as Content-Length instead of
            // buffering or chunking the body.
            if(body!=null){uc.setRequestMethod("POST");uc.setDoOutput(true);uc.setRequestProperty("Content-Type","application/json");byte[] b=body.toString().getBytes(StandardCharsets.UTF_8);uc.setFixedLengthStreamingMode(b.length);try(OutputStream o=uc.getOutputStream()){o.write(b);}}
            int s=uc.getResponseCode();if(s<200||s>=300){String m;try(InputStream e=uc.getErrorStream()){m=e==null?("HTTP "+s):new String(read(e),StandardCharsets.UTF_8);}throw new HttpError(s,(s==401?"Gerätezugang prüfen. ":"")+m);}
            try(InputStream stream=uc.getInputStream()){return read(stream);}
        }finally{uc.disconnect();}
    }
    /**
     * Reads to end of stream in 8 KiB chunks; the stream is not closed here, callers close it with
     * try-with-resources.
     */
    static byte[] read(InputStream stream)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];for(int read;(read=stream.read(buffer))!=-1;)out.write(buffer,0,read);return out.toByteArray();}

    /**
     * The lock is held for the whole run, network calls included, so a second worker waits until
     * the first finishes.
     */
    @Override public Result doWork(){ synchronized(LOCK){return sync();}}
    private Result sync(){
        // With no token there is nothing to authenticate with, so the run ends as success and
        // WorkManager does not retry it.
        Context c=getApplicationContext(); if(prefs(c).getString("token","").isEmpty()) return Result.success();
        // Set by any failure worth retrying; it decides between retry and success at the end.
        boolean retry=false;
        try(Store store=new Store(c)){
            JSONArray events=store.events(true);
            for(int i=0;i<events.length();i++){
                // A stop returns retry so the remainder is handled later; items already
                // acknowledged keep their status.
                if(isStopped()) return Result.retry();
                JSONObject event=events.getJSONObject(i);
                // Track points are skipped here and sent in batches further down.
                if(event.optString("kind").equals("track")) continue;
                // The local bookkeeping fields are stripped before the event is sent.
                event.remove("_status");
                event.remove("_error");
                String id=event.getString("id");
                try{
                    // Archive events go to field-operations, all others to field-events; the reply
                    // must echo the event id.
                    JSONObject response=new JSONObject(new String(transport.call(c,event.optString("kind").equals("track")||event.optString("kind").equals("archive")?"/api/field-operations":"/api/field-events",event),StandardCharsets.UTF_8));
                    if(!id.equals(response.getString("id"))) throw new IOException("Unerwartete Empfangsbestätigung");
                    store.eventStatus(id,event.optString("kind").equals("archive")?"acknowledged":"synced","");
                }catch(HttpError error){
                    // 400, 409 and 422 block only this event and the loop goes on; any other
                    // status keeps it pending and stops the loop, e.g. a 503 leaves later events
                    // unsent until the retry. A non-HTTP failure also stops the loop but leaves
                    // the event's status unchanged.
                    boolean permanent=error.status==400||error.status==409||error.status==422;store.eventStatus(id,permanent?"blocked":"pending",error.getMessage());retry|=!permanent;if(!permanent)break;
                }catch(Exception exception){retry=true;break;}
            }
            // Rows marked blocked are skipped, so a rejected observation is not resent.
            for(JSONObject row:store.queue(true)){
                if(isStopped()) return Result.retry();
                String id=row.optString("id");
                if(row.optString("status").equals("blocked")) continue;
                // The payload is copied through its JSON text, so inlining Base64 photos leaves
                // the row's stored payload with file paths only.
                try{JSONObject payload=new JSONObject(row.getJSONObject("payload").toString());
                    String photo=row.getString("photo");
                    // A missing photo file throws a non-HTTP exception, which keeps the row
                    // pending with that message and stops the loop.
                    payload.put("photo",Base64.encodeToString(Files.readAllBytes(new File(photo).toPath()),Base64.NO_WRAP));
                    JSONArray extras=payload.optJSONArray("extra_photos");
                    // Each extra photo's path is replaced by its file content as unwrapped Base64.
                    if(extras!=null)for(int e=0;e<extras.length();e++){JSONObject item=extras.getJSONObject(e);File file=new File(item.getString("path"));item.put("photo",Base64.encodeToString(Files.readAllBytes(file.toPath()),Base64.NO_WRAP));item.remove("path");}
                    JSONObject response=new JSONObject(new String(transport.call(c,"/api/observations",payload),StandardCharsets.UTF_8));
                    if(!id.equals(response.getString("id")))throw new IOException("Unerwartete Empfangsbestätigung");
                    // With a matching id the store gets the unit id and the server's unit record,
                    // which may be null.
                    store.acknowledge(id,payload.optString("unit_id"),response.optJSONObject("unit"));
                }catch(HttpError error){
                    // Here 413 also counts as permanent, since resending the same photos would
                    // exceed the size again.
                    boolean permanent=error.status==400||error.status==409||error.status==422||error.status==413;
                    store.status(id,permanent?"blocked":"pending",error.getMessage());retry|=!permanent;
                    // Unlike the event loop, other statuses such as 500 move on to the next
                    // observation; only 401 and 403 stop it.
                    if(error.status==401)break;if(error.status==403)break;
                }catch(Exception exception){retry=true;String message=exception.getMessage();store.status(id,"pending",message==null?"Netzwerkfehler":message);break;}
            }
            // Track points are gathered in event order into batches of at most 200; e.g. 450 track
            // events go out as 200, 200, then 50 when the last event is reached.
            JSONArray batch=new JSONArray();
            for(int i=0;i<events.length();i++){
                JSONObject event=events.getJSONObject(i);
                if(event.optString("kind").equals("track")){event.remove("_status");event.remove("_error");batch.put(event);}
                // send a full batch, or the remainder after the last event
                if(batch.length()==200||(i==events.length()-1&&batch.length()>0)){
                    if(isStopped()) return Result.retry();
                    // The reply lists acknowledged ids; any batch id missing from it makes the
                    // whole batch count as failed.
                    try{JSONArray ids=new JSONObject(new String(transport.call(c,"/api/track-batch",new JSONObject().put("events",batch)),StandardCharsets.UTF_8)).getJSONArray("ids");Set<String> acknowledged=new HashSet<>();for(int e=0;e<ids.length();e++)acknowledged.add(ids.getString(e));
                        for(int e=0;e<batch.length();e++)if(!acknowledged.contains(batch.getJSONObject(e).getString("id")))throw new IOException("Unvollständige Wegpunktbestätigung");
                        // Points are marked synced only after every id in the batch is confirmed.
                        for(int e=0;e<batch.length();e++)store.eventStatus(batch.getJSONObject(e).getString("id"),"synced","");
                    }catch(HttpError error){boolean permanent=error.status==400||error.status==409||error.status==422;for(int e=0;e<batch.length();e++)store.eventStatus(batch.getJSONObject(e).getString("id"),permanent?"blocked":"pending",error.getMessage());retry|=!permanent;if(!permanent)break;}catch(Exception exception){retry=true;break;}
                    // A fresh array starts the next batch so acknowledged points are not sent
                    // again.
                    batch=new JSONArray();
                }
            }
            // The catalog step runs even after upload failures; its error message is saved under
            // syncError.
            try{
                JSONObject response=new JSONObject(new String(transport.call(c,"/api/catalog",null),StandardCharsets.UTF_8));
                store.catalog(response.getJSONArray("units"));
                JSONArray archivedTargets=response.optJSONArray("archived_targets");
                // commit writes the archived targets synchronously before finalizeArchives runs; a
                // failed write aborts the step.
                if(!prefs(c).edit().putString("archivedTargets",archivedTargets==null?"[]":archivedTargets.toString()).commit())throw new IOException("Archivstatus nicht gespeichert");
                store.finalizeArchives();
                // A reference photo is downloaded only when its file is missing, and not for a
                // latest that is still local: its photo is on the device under files/photos.
                for(JSONObject unit:store.units()){JSONObject latest=unit.optJSONObject("latest");if(latest==null||latest.optBoolean("local_pending"))continue;String id=latest.getString("id");File file=new File(c.getFilesDir(),"references/"+id+".jpg");if(file.exists())continue;file.getParentFile().mkdirs();byte[] photo=transport.call(c,"/api/photos/"+id,null);
                    // Writing to a .tmp file and renaming keeps a broken download from leaving a
                    // partial file that the exists check would accept.
                    File temporary=new File(file+".tmp");Files.write(temporary.toPath(),photo);if(!temporary.renameTo(file))throw new IOException("Vergleichsfoto konnte nicht gespeichert werden");}
                // lastSync is set and syncError cleared only when the catalog and every reference
                // photo succeeded.
                prefs(c).edit().putString("lastSync",Instant.now().toString()).putString("syncError","").apply();
            }catch(Exception exception){prefs(c).edit().putString("syncError",exception.getMessage()).apply();retry=true;}
        }catch(Exception exception){retry=true;}
        // Any exception opening or using the store also ends in retry.
        return retry?Result.retry():Result.success();
    }
}
