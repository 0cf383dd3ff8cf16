package at.valvovel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void withoutTokenShowsSetupElseHome() throws Exception {
        assertTrue(new Start().launch().screen().contains("Gerät einrichten"));
        SyncWorker.prefs(RuntimeEnvironment.getApplication()).edit().putString("token", "t").commit();
        Start enrolled = new Start().launch();
        assertTrue(enrolled.top() instanceof SurveyMapActivity);
        assertTrue(enrolled.run("back").contains("Valvovel vor Ort"));
    }
}
