/*
 * Turns user input into a canonical HTTPS server origin and moves the legacy stored server setting
 * to the public address.
 */
package at.valvovel;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.Locale;

final class ServerAddress {
    static final String PUBLIC = "https://survey-server.example";

    static String normalize(String v) throws Exception {
        // Stripping trailing slashes first lets "a.example/" pass the empty-path check.
        String t = v.trim().replaceAll("/+$", "");
        if (!t.contains("://")) t = "https://" + t;
        URI u = new URI(t);
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                || u.getRawUserInfo() != null || u.getRawQuery() != null
                || u.getRawFragment() != null || !u.getPath().isEmpty())
            throw new IllegalArgumentException("HTTPS-Serveradresse ohne Pfad erforderlich");
        int port = u.getPort();
        String normalizedPort = port == -1 || port == 443 ? "" : ":" + port;
        return "https://" + u.getHost().toLowerCase(Locale.ROOT) + normalizedPort;
    }

    /** Moves a stored or defaulted legacy server address to the public one. */
    static final String LEGACY = "https://old-server.example:10093";

    /**
     * commit writes before returning, so callers read the migrated value right after this call.
     */
    static void migrate(Context context) {
        SharedPreferences p = SyncWorker.prefs(context);
        if (LEGACY.equals(p.getString("server", LEGACY))) {
            p.edit().putString("server", PUBLIC).commit();
        }
    }
}
