package driven.management.protocol;

import java.util.Collections;

/**
 * Holds the current protocol settings, shared by the service, its serializers and its client.
 * Until set, every setting is off.
 */
public class ProtocolConfigProvider
  {
  private volatile ProtocolConfig config = new ProtocolConfig( Collections.<String, String>emptyMap() );

  public ProtocolConfig get()
    {
    return config;
    }

  public void set( ProtocolConfig config )
    {
    if( config == null )
      config = new ProtocolConfig( Collections.<String, String>emptyMap() );

    this.config = config;
    }
  }
