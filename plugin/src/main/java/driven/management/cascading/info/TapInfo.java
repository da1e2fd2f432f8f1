/*
 * Describes one Tap for serialization. The role, parent, tags, name, application ID and config
 * come from a TapInfoParam at construction, while the ID, type names, URI, scheme and trace are
 * read from the tap on each call. The size, time, block and replication fields and the child and
 * part lists are protected, with defaults set here, and getTotalSize sums the parts when there are
 * any.
 */
package driven.management.cascading.info;

import cascading.scheme.Scheme;
import cascading.tap.Tap;

import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.URLUtil;

import java.util.Collections;
import java.util.List;

public class TapInfo<Config> extends Info
  {
  public static final String DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA = "cascading.management.document.service.serialize.tap.extra.enable";

  /**
   * Read once per instance from a JVM system property; Boolean.getBoolean is true only when that
   * property equals "true", ignoring case.
   */
  protected boolean enableExtendedInfo = Boolean.getBoolean( DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA );
  protected final Tap tap;

  protected final String name;
  protected TapKind kind;
  protected String parentId;
  protected ProcessType parentType;
  protected String appId;
  protected String tags;
  protected Long modifiedTime;
  protected Long size;
  protected Long blocksize;
  /**
   * Replication and block count default to 1, while size, modified time and block size stay null
   * unless set.
   */
  protected Integer replication = 1;
  protected Integer numBlocks = 1;
  /**
   * Both lists start as the shared immutable empty list.
   */
  protected List<TapInfo> children = Collections.EMPTY_LIST;
  protected List<TapInfo> parts = Collections.EMPTY_LIST;
  private Config config;

  public TapInfo( TapInfoParam<Config> tapInfoParam )
    {
    super( tapInfoParam.getInfoFactory() );

    this.config = tapInfoParam.getConfig();

    tap = tapInfoParam.getTap();
    kind = tapInfoParam.getKind();
    parentId = tapInfoParam.getParentId();
    parentType = tapInfoParam.getParentType();
    tags = tapInfoParam.getTags();
    name = tapInfoParam.getName();
    appId = tapInfoParam.getAppId();
    }

  public boolean isEnableExtendedInfo()
    {
    return enableExtendedInfo;
    }


  /**
   * Returns this instance unchanged; nothing is computed here.
   */
  public TapInfo<Config> build()
    {
    return this;
    }

  public Config getConfig()
    {
    return config;
    }

  @Override
  public String getID()
    {
    return Tap.id( tap );
    }

  @Override
  public String getDocumentParentID()
    {
    return parentId;
    }

  public TapKind getKind()
    {
    return kind;
    }

  public ProcessType getParentType()
    {
    return parentType;
    }

  public String getTapType()
    {
    return tap.getClass().getCanonicalName();
    }

  public String getSchemeType()
    {
    return tap.getScheme().getClass().getCanonicalName();
    }

  @Override
  public String getName()
    {
    return name;
    }

  public String getTags()
    {
    return tags;
    }

  public String getProtocol()
    {
    return URLUtil.getProtocol( getURI() );
    }

  public String getURI()
    {
    // Temporary taps report the literal "temp" without consulting the config, and getProtocol
    // derives its value from this same string.
    if( tap.isTemporary() )
      return "temp";

    return tap.getFullIdentifier( getConfig() );
    }

  public Scheme getScheme()
    {
    return tap.getScheme();
    }

  public String getTrace()
    {
    return tap.getTrace();
    }

  public List<TapInfo> getChildren()
    {
    return children;
    }

  public Long getModifiedTime()
    {
    return modifiedTime;
    }

  public Long getSize()
    {
    return size;
    }

  public Long getTotalSize()
    {
    // With no parts, the result is the tap's own size, which may be null. Otherwise the part sizes
    // are summed and the tap's own size is ignored; for example, parts of 100 and 250 give 350.
    if( getParts().size() == 0 )
      return getSize();

    long total = 0;

    for( TapInfo part : getParts() )
      total += part.getSize();

    return total;
    }

  public Integer getReplication()
    {
    return replication;
    }

  public Integer getNumBlocks()
    {
    return numBlocks;
    }

  public Long getBlockSize()
    {
    return blocksize;
    }

  public List<TapInfo> getParts()
    {
    return parts;
    }

  public String getAppId()
    {
    return appId;
    }

  public List<PropertyInstance> getPropertyInstances()
    {
    return AnnotationSerializerUtil.extractPropertyInstances( tap );
    }

  }
