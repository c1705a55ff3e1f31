/*
 * Runs the app's first start on the JVM under Robolectric: the splash screen shows its loading
 * text and starts BaseActivity, and once the splash is finishing the catalogue holds four items;
 * BaseActivity, built from that same intent, then shows the books button selected and the search
 * button visible.
 */
package com.garrorel.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.SplashActivity;
import com.garrorel.bookreader.catalog.Catalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.lorlelor.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so no test begins from Host state that an earlier test left
        // behind.
        Host.reset();
    }

    /** The splash loads the bundled catalogue and hands over to the main screen. */
    @Test
    public void splashLoadsCatalogueAndOpensMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Loading books…", ((TextView) splash.findViewById(R.id.tvLoading)).getText().toString());
        Intent main = Host.nextStarted(splash);
        assertEquals(BaseActivity.class.getName(), main.getComponent().getClassName());
        // Catalog is read only after the splash is finishing, because the next screen's intent can
        // be started before the load has ended.
        Host.waitFor(splash::isFinishing);
        assertEquals(4, Catalog.getInstance().items.size());

        BaseActivity base = Host.main(main);
        assertEquals("My books", ((TextView) base.findViewById(R.id.btnBooks)).getText().toString());
        assertTrue(base.findViewById(R.id.btnBooks).isSelected());
        assertEquals(View.VISIBLE, base.findViewById(R.id.btnSearch).getVisibility());
    }
}
