/*
 * Launch routing: without a token the device setup shows, and with one the map opens with home
 * behind it. Home also keeps its scroll position through its periodic refresh.
 */
package at.valvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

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
        // Scrolled down on a small display, home keeps its place through the 4 s refresh.
        homeScroll(enrolled).scrollTo(0, 150);
        // Five seconds spans at least one 4 s refresh.
        enrolled.run("wait 5");
        assertEquals(150, homeScroll(enrolled).getScrollY());
    }

    /**
     * Assumes the scrolling view is the first child of the first child of the content frame; a
     * different home layout makes the casts fail.
     */
    static ViewGroup homeScroll(Start start) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) start.top().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }
}
