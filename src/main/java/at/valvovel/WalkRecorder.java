/*
 * Turns location fixes into track events in the local store while walk recording is on, thinning
 * them by time and distance and grouping them into sessions. The state is held in static fields
 * guarded by the class lock, and toggle flips the setting and clears it. Each saved point asks for
 * a sync at most once per 60 seconds of fix time.
 */
package at.valvovel;

import android.content.Context;
import android.location.Location;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

public final class WalkRecorder {
    /**
     * Last accepted fix, its time and the current session id; lastScheduled is the fix time of the
     * last sync request.
     */
    private static Location previous; private static String session; private static long lastAccepted; private static long lastScheduled;
    /**
     * Recording defaults to on; clearing the state makes the next accepted fix after a toggle
     * start a new session.
     */
    public static boolean enabled(Context c){return SyncWorker.prefs(c).getBoolean("walkRecording",true);}    public static synchronized void toggle(Context c){SyncWorker.prefs(c).edit().putBoolean("walkRecording",!enabled(c)).commit();previous=null;session=null;lastAccepted=0;lastScheduled=0;}
    public static synchronized void sample(Context c,Location l,String phase){
        // Fixes without accuracy, with accuracy above 50 m, or whose age is above 10000 are
        // dropped.
        if(!enabled(c)||!l.hasAccuracy()||l.getAccuracy()<=0||l.getAccuracy()>50||SurveyMapActivity.age(l)>10000)return;
        long now=l.getTime();
        if(previous!=null){
            long dt=now-lastAccepted;
            if(dt<5000)return;
            // E.g. a fix 12 s after the last one and 2 m away is dropped, one after 20 s is kept
            // even without movement, and 100 m in 10 s (10 m/s, above 5) starts a new session.
            float d=l.distanceTo(previous);
            if(dt<20000&&d<3)return;
            // a long gap or an implausible jump starts a new session
            if(dt>90000||d/(dt/1000.0)>5)session=null;
        }
        if(session==null)session=UUID.randomUUID().toString();
        // previous and lastAccepted advance only after the save succeeds; on any exception the
        // point is not stored and nothing changes.
        try(Store s=new Store(c)){s.saveEvent(new JSONObject().put("id",UUID.randomUUID().toString()).put("kind","track").put("observed_at",Instant.ofEpochMilli(now).toString()).put("lat",l.getLatitude()).put("lon",l.getLongitude()).put("accuracy_m",l.getAccuracy()).put("session_id",session).put("phase",phase));previous=new Location(l);lastAccepted=now;if(lastScheduled==0||now-lastScheduled>=60000){SyncWorker.schedule(c);lastScheduled=now;}}catch(Exception ignore){}
    }
}
