package com.mirabex.tunekast3;

import android.app.Application;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLoadsTheStationAndOpensTheMainScreen() throws Exception {
        AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.registerServices();
        host.launch();
        assertNotNull(host.waitFor("Recently Played", 60000));
        assertTrue(host.top() instanceof MainActivity);
    }
}
