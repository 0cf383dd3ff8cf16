/*
 * Enrolment against the server started by ServerTest. A fresh code leads home and stores a
 * non-empty token. A wrong code shows the failure message and returns to the form. A name of blank
 * spaces is refused with "Gerätename fehlt.".
 */
package at.valvovel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest extends ServerTest {
    @Test public void codeFromServerEnrolsAndLeadsHome() throws Exception {
        assertTrue(enrol().contains("Valvovel vor Ort"));
        assertFalse(SyncWorker.prefs(context).getString("token", "").isEmpty());
    }

    @Test public void refusedCodeAndMissingNameAreShown() throws Exception {
        app.run("type 2 WRONG123");
        app.run("tap Gerät anmelden");
        String screen = await("Anmeldung fehlgeschlagen");
        assertTrue(screen, screen.contains("Anmeldung fehlgeschlagen: Gerätezugang prüfen."));
        app.run("tap OK");
        assertTrue(app.screen().contains("[Gerät anmelden]\n"));
        app.run("type 3  ");
        assertTrue(app.run("tap Gerät anmelden").contains("Gerätename fehlt."));
    }
}
