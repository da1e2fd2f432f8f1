// Stand-in for Cascading's FlowListener: only the members the plug-in and the example call.
package cascading.flow;

/** Told of a flow's status changes; see Flow#addListener. */
public interface FlowListener
  {
  /** The flow started. */
  void onStarting( Flow flow );

  /** The flow is being stopped; onCompleted follows. */
  void onStopping( Flow flow );

  /** The flow ended: successful, failed, stopped or skipped. */
  void onCompleted( Flow flow );

  /** The flow failed with the throwable, before onCompleted; true if the listener handled it. */
  boolean onThrowable( Flow flow, Throwable throwable );
  }
