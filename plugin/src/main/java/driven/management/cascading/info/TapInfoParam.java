/*
 * Holds the nine values a tap's info is built from: factory, configuration of type Config, tap,
 * kind, parent id and parent process type, tags, name and app id. All are set once by the
 * constructor and never changed. Nothing is checked or defaulted, so any of them may be null, and
 * the getters return exactly what was passed in.
 */
package driven.management.cascading.info;

import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

/**
 * The values a TapInfo is built from, bundled so TapInfo subclasses can be created by name with a
 * single argument.
 */
public class TapInfoParam<Config>
  {
  private final InfoFactory infoFactory;
  private final Config config;
  private final Tap tap;
  private final TapKind kind;
  /**
   * Id of the parent the tap belongs to; parentType tells which kind of process that id names.
   */
  private final String parentId;
  private final ProcessType parentType;
  private final String tags;
  private final String name;
  private final String appId;

  /**
   * This parameter order differs from InfoFactory.createTapInfo as TapsInfo calls it, where the
   * app id and name come first. A positional mix-up among the String arguments still compiles.
   */
  public TapInfoParam( InfoFactory infoFactory, Config config, Tap tap, TapKind kind, String parentId, ProcessType parentType, String tags, String name, String appId )
    {
    this.infoFactory = infoFactory;
    this.config = config;
    this.tap = tap;
    this.kind = kind;
    this.parentId = parentId;
    this.parentType = parentType;
    this.tags = tags;
    this.name = name;
    this.appId = appId;
    }

  public InfoFactory getInfoFactory()
    {
    return infoFactory;
    }

  public Config getConfig()
    {
    return config;
    }

  public Tap getTap()
    {
    return tap;
    }

  public TapKind getKind()
    {
    return kind;
    }

  public String getParentId()
    {
    return parentId;
    }

  public ProcessType getParentType()
    {
    return parentType;
    }

  public String getTags()
    {
    return tags;
    }

  public String getName()
    {
    return name;
    }

  public String getAppId()
    {
    return appId;
    }
  }
