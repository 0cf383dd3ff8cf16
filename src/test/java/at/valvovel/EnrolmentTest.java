package at.valvovel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import surveyserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SurveyServer server;
    Start app;

    @Before public void start() throws Exception {
        server = SurveyServer.start(0, folder.getRoot().toPath(), Paths.get("target/stub-server.p12"), Paths.get("stubs/server/buildings.json"));
        app = new Start().launch();
        app.run("type 1 localhost:" + server.port());
    }

    @After public void stop() { server.stop(); }

    /** Waits up to 10 s of real time for the text to show. */
    static String await(Start app, String text) throws Exception {
        String screen = app.screen();
        for (int i = 0; i < 40 && !screen.contains(text); i++) screen = app.run("wait 0.25");
        return screen;
    }

    @Test public void codeFromServerEnrolsAndLeadsHome() throws Exception {
        app.run("type 2 " + server.newCode().toLowerCase());
        app.run("tap Gerät anmelden");
        assertTrue(await(app, "Valvovel vor Ort").contains("Valvovel vor Ort"));
        assertFalse(SyncWorker.prefs(RuntimeEnvironment.getApplication()).getString("token", "").isEmpty());
    }

    @Test public void refusedCodeAndMissingNameAreShown() throws Exception {
        app.run("type 2 WRONG123");
        app.run("tap Gerät anmelden");
        String screen = await(app, "Anmeldung fehlgeschlagen");
        assertTrue(screen, screen.contains("Anmeldung fehlgeschlagen: Gerätezugang prüfen."));
        app.run("tap OK");
        assertTrue(app.screen().contains("[Gerät anmelden]\n"));
        app.run("type 3  ");
        assertTrue(app.run("tap Gerät anmelden").contains("Gerätename fehlt."));
    }
}
