/*
 * The first test drives the whole app through AppHost. It starts the test sequence from
 * AutoTestActivity, runs the host until the AdSyncDataTester ends, checks that the app kept the
 * parsed id, and checks that the tester's row shows the result. The second test runs a
 * TestingSequence directly. It checks that a mismatched result fails that tester while the next
 * one still starts.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AutoTestActivity;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TestingSequence;
import com.mirabex.tunekast3.utils.ads.AdSyncController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(NewProcessTestRunner.class)
public class AdSyncDataTesterTest {

    @Test
    public void theTesterRunsAgainstTheAppAndItsRowEndsWithTheResult() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        host.registerServices();
        // registerServices runs before launch, so the activity starts with the host's services in
        // place.
        host.launch("AutoTestActivity");
        ListView rows = (ListView) host.top().findViewById(R.id.results_list);
        // Row 0 of the results list must be the AdSyncDataTester; the later steps watch that
        // object's status.
        Tester tester = (Tester) rows.getItemAtPosition(0);
        assertTrue(tester instanceof AdSyncDataTester);

        host.click("Start tests");
        host.click("Start app");
        long end = System.currentTimeMillis() + 20000;
        // The host runs in 100 ms steps until the tester reaches a final status or 20 s pass; a
        // timeout fails on the next assertion, with the tester's result as its message.
        while (Tester.TesterStatus.canContinue(tester.getStatus()) && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertEquals(tester.getResult(), Tester.TesterStatus.SUCCESSFUL, tester.getStatus());
        // The app went on with the id it parsed.
        AdSyncController adSync = RoboGuice.getInjector(app).getInstance(AdSyncController.class);
        // The id reaches AdSyncController after the tester is done, so the test waits up to 5 s
        // before asserting it.
        host.waitUntil(() -> "manm1234".equals(adSync.getAdSync()), 5000);
        assertEquals("manm1234", adSync.getAdSync());

        host.back();
        assertTrue(host.top() instanceof AutoTestActivity);
        // Clicking the row's background opens a dialog whose message must carry the result.
        host.click("testing_item_background");
        assertNotNull(host.dialog());
        TextView message = (TextView) host.dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Result: successful"));
    }

    @Test
    public void aTesterThatFailedStaysFailedWhenItsSequenceMovesOn() {
        TestingHelper helper = new TestingHelper();
        TestingSequence sequence = new TestingSequence(helper);
        AdSyncDataTester adSync = new AdSyncDataTester(helper, AdSyncDataTester.DataType.SIMPLE_CORRECT);
        SimpleTester next = new SimpleTester(helper);
        sequence.appendTest(adSync);
        sequence.appendTest(next);
        sequence.startTest();

        // The app parsed the served payload into another id.
        AdSyncData parsed = new AdSyncData();
        parsed.setAdSyncId("ak=other");
        // The served data for SIMPLE_CORRECT does not give this id, so the first tester must fail.
        sequence.executeTest(2000, parsed);

        assertEquals(Tester.TesterStatus.FAIL, adSync.getStatus());
        // The failure does not stop the sequence: the next tester is running while the failed one
        // keeps FAIL.
        assertEquals(Tester.TesterStatus.EXECUTE, next.getStatus());
    }
}
