package at.valvovel;

import android.content.Context;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import surveyserver.SurveyServer;

/** The survey server stand-in on a free port, and the app started with its address typed in. */
abstract class ServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SurveyServer server;
    Start app;
    final Context context = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        server = SurveyServer.start(0, folder.getRoot().toPath(), Paths.get("target/stub-server.p12"), Paths.get("stubs/server/buildings.json"));
        app = new Start().launch();
        app.run("type 1 localhost:" + server.port());
    }

    @After public void stop() { server.stop(); }

    /** Enrols with a fresh code from the server and waits for home. */
    String enrol() throws Exception {
        app.run("type 2 " + server.newCode());
        app.run("tap Gerät anmelden");
        return await("Valvovel vor Ort");
    }

    /** Lets time pass, up to 10 s of real time, until the screen shows the text. */
    String await(String text) throws Exception {
        String screen = app.screen();
        for (int i = 0; i < 40 && !screen.contains(text); i++) screen = app.run("wait 0.25");
        return screen;
    }
}
