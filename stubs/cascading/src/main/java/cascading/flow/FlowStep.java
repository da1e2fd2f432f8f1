// Stand-in for Cascading's FlowStep: only the members the plug-in and the example call.
package cascading.flow;

import cascading.flow.planner.process.FlowNodeGraph;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import java.util.Map;
import java.util.Set;

/** A unit of a flow run as one job (see BaseFlowStep). */
public interface FlowStep<Config>
  {
  String getID();

  String getName();

  Flow<Config> getFlow();

  String getFlowID();

  Config getConfig();

  FlowStepStats getFlowStepStats();

  FlowNodeGraph getFlowNodeGraph();

  /** The taps the step reads. */
  Set<Tap> getSources();

  /** The taps the step writes. */
  Set<Tap> getSinks();

  Set<Tap> getSourceTaps();

  Set<Tap> getSinkTaps();

  Set<Tap> getTraps();

  Map<String, String> getProcessAnnotations();
  }
