/*
 * Keeps the on/off state of each testing feature in a BitSet indexed by the feature's number.
 * hasFeature reads that state and switchFeature changes it. The constructor switches auto testing
 * on, and every other bit starts off.
 */
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

import java.util.BitSet;

/**
 * The "Testing" module: holds which testing features (TestingHelper.FEATURE_*) are switched on for
 * this process. A build that carries it is a testing build, so auto testing starts on and
 * AutoTestActivity builds its testers; the other features stay off until a tester switches them.
 */
@Module
public class TestingModule extends ApplicationModule implements TestingHelper.TestingExtention {

    /**
     * The size is only an initial capacity; BitSet grows, so a feature number past it is still
     * stored.
     */
    private final BitSet features = new BitSet(TestingHelper.getTotalFeatures());

    public TestingModule() {
        // The feature's number is the pair's second element.
        features.set(TestingHelper.FEATURE_AUTO_TESTING.second);
    }

    @Override
    public String getName() {
        return MODULE_TESTING;
    }

    @Override
    public boolean hasFeature(int feature) {
        // Negative numbers are rejected first because BitSet.get throws for them; a number beyond
        // the highest set bit reads false.
        return feature >= 0 && features.get(feature);
    }

    @Override
    public void switchFeature(int feature, boolean switchTo) {
        // Negative numbers are ignored for the same reason, since BitSet.set would throw.
        if (feature < 0) {
            return;
        }
        LogFactory.get().i(TestingModule.class, "feature " + feature + " -> " + switchTo);
        features.set(feature, switchTo);
    }

    /**
     * The module carries no model data of its own; the current Tester (TestingHelper.prepareTestData)
     * is what replaces models, so the data goes back as it came.
     */
    @Override
    public <T> T prepareModelData(T data, Object... parameters) {
        return data;
    }

    @Override
    public <T> T prepareModelDataByName(String parsableName, T data, Object... parameters) {
        return data;
    }
}
