package driven.management.protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The messaging protocol spoken with the document server: its version and the names of its
 * settings.
 */
public class MessagingProtocol
  {
  /** Version of the messaging protocol, sent with every exchange. */
  public static final String VERSION = "1.0";

  public static final String SLICE_SUPPRESS = "driven.protocol.slice.suppress";
  public static final String COMMAND_SUPPRESS = "driven.protocol.command.suppress";
  public static final String TAGS = "driven.protocol.tags";
  public static final String SLICE_STATE_CHANGE_ONLY = "driven.protocol.slice.state_change_only";

  /** The settings a user may give, as properties or through the environment. */
  public static final List<String> CONFIGURABLE_PROPERTIES = Collections.unmodifiableList( Arrays.asList( SLICE_SUPPRESS, COMMAND_SUPPRESS, TAGS, SLICE_STATE_CHANGE_ONLY ) );

  /**
   * Set from the server's answers, not by the user: the server's verdict on this plug-in's
   * protocol version, one of the TOLERANCE_* values.
   */
  public static final String TOLERANCE = "driven.protocol.tolerance";

  public static final String TOLERANCE_ACCEPTED = "accepted";
  public static final String TOLERANCE_TOLERATED = "tolerated";
  public static final String TOLERANCE_REJECTED = "rejected";
  }
