/*
 * Supplies the source and sink taps of a Cascading 2 step to FlowStepInfo. Its two tap getters are
 * final and only forward to getSources and getSinks, so a subclass changes where taps come from by
 * overriding those two, and the base class's callers are unaffected.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;

import java.util.Collection;

/**
 * Step info for Cascading 2: source and sink taps come from getSources()/getSinks(), which
 * platform subclasses may override.
 */
public class Cascading2FlowStepInfo extends FlowStepInfo {

    public Cascading2FlowStepInfo(InfoFactory infoFactory, String appId, FlowStep flowStep) {
        super(infoFactory, appId, flowStep);
    }

    @Override
    protected final Collection<Tap> getSourceTaps() {
        // Final, so every subclass keeps this path and overrides getSources instead.
        return getSources();
    }

    @Override
    protected final Collection<Tap> getSinkTaps() {
        return getSinks();
    }

    protected Collection<Tap> getSources() {
        // The default reads the taps straight from the step.
        return flowStep.getSources();
    }

    protected Collection<Tap> getSinks() {
        return flowStep.getSinks();
    }
}
