/*
 * Turns objects handed to put into serialized PutItem records and queues them in a BufferedWriter,
 * whose contents a BulkUploadClient sends to the configured hosts. Static configure writes class
 * names, hosts and api key into a property map. setProperties loads that map into the shared
 * static DrivenConfig, the protocol config and the buffer's retry rules, and must run before
 * startService, which reads the same map. Starting creates the serialization and client, starts
 * the buffer, checks connectivity and may register a shutdown hook; that hook runs doStopService
 * to flush, stop the buffer and shut down the client. Every constructed instance joins a static
 * list that blockTillFlushEmpty flushes through its first entry.
 */
package driven.management.rest;

import cascading.management.DocumentService;
import cascading.property.AppProps;
import cascading.property.PropertyUtil;
import cascading.util.ShutdownUtil;
import cascading.util.Version;

import driven.DrivenException;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.management.json.JsonSerialization;
import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.rest.message.ErrorMessage;
import driven.management.rest.message.ProcessingErrorMessage;
import driven.management.rest.message.PutItemErrorMessage;
import driven.management.state.StateChangeManager;
import driven.management.util.ReflectUtil;
import driven.management.util.TimeUtil;
import driven.management.util.VersionUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the JSON serialization; the put path, buffering, shutdown and listener
 * fan-out all live in this class.
 */
public abstract class DrivenDocumentService implements DocumentService, ProtocolPluginActionHandler {

  private static final Logger LOG = LoggerFactory.getLogger(DrivenDocumentService.class);

  public static final String DOCUMENT_PROPERTY_PREFIX = "cascading.management.document.service.";
  /**
   * Milliseconds doStopService waits for the buffer to drain, parsed in doStartService with a
   * default of 3000; a value of -1 skips the shutdown hook, and 0 or less makes stopping do one
   * flush attempt.
   */
  public static final String DOCUMENT_SERVICE_SLEEP_DELAY = DOCUMENT_PROPERTY_PREFIX + "completion.timeout";
  /**
   * When this property holds the string true, startService returns before creating any client, so
   * the service stays disabled.
   */
  public static final String DOCUMENT_SERVICE_DISABLED_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "disabled";
  public static final String DOCUMENT_SERVICE_HOSTS_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "hosts";
  public static final String DOCUMENT_SERVICE_APIKEY_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "apikey";
  public static final String DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "archive.dir";
  public static final String DOCUMENT_SERVICE_APP_LINK = "driven.status.url";
  public static final String DOCUMENT_SERVICE_APP_LINK_FILE = "driven.appid.file";

  /**
   * Keeps the hook registered in registerShutdownHook; each registration overwrites this
   * reference.
   */
  private static ShutdownUtil.Hook shutdownHook;
  /**
   * Every constructed instance is appended here and this class never removes one, so the list only
   * grows.
   */
  protected static List<DrivenDocumentService> instances = new LinkedList<DrivenDocumentService>();

  /**
   * Null whenever no listener is registered: created on the first add and reset to null when the
   * last one is removed, which lets fireListeners return at once.
   */
  protected static List<ServiceListener> listeners;
  /**
   * Static, so setProperties on any instance changes the hosts, api key and protocol settings that
   * every other instance reads.
   */
  protected final static DrivenConfig drivenConfig;
  protected ProtocolConfigProvider protocolConfigProvider = new ProtocolConfigProvider();
  /**
   * Built on the same provider as the field above, so the protocol config set in setProperties
   * reaches the state change manager too.
   */
  protected StateChangeManager stateChangeManager = new StateChangeManager(protocolConfigProvider);
  protected ObjectMapper objectMapper = new ObjectMapper();


  static {
    drivenConfig = new DrivenConfig();
  }

  /**
   * Tries the cascading2 implementation first and falls back to the cascading3 one only when the
   * first attempt yields null; returns null if both do.
   */
  public static DrivenDocumentService newInstance() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    DrivenDocumentService documentService = (DrivenDocumentService)
        ReflectUtil.newInstance( classLoader, "driven.management.cascading2.rest.DrivenDocumentService");

    if(documentService == null)
      documentService = (DrivenDocumentService)
          ReflectUtil.newInstance( classLoader, "driven.management.cascading3.rest.DrivenDocumentService");

    return documentService;
  }

  /**
   * Set by setProperties; startService, getUploadClient and getPutItemForError read it without a
   * null check, so setProperties must run first.
   */
  protected Map<Object, Object> properties;
  protected JsonSerialization serialization;
  protected BulkUploadClient client;
  /**
   * Exists from construction on, before any configuration; setProperties later replaces its retry
   * rules.
   */
  protected BufferedWriter buffer;
  /**
   * Set true only at the end of a successful doStartService; put and the three-argument put drop
   * every item while it is false.
   */
  private boolean enabled = false;
  /**
   * Stays 0 unless doStartService reaches the parsing step, and 0 makes doStopService do a single
   * flush instead of a timed retry.
   */
  private int timeout;

  protected abstract JsonSerialization createSerialization();

  public DrivenDocumentService() {
    this(new RetryRules());
  }

  /**
   * Adding to instances here means an instance that is never configured or started still counts
   * for blockTillFlushEmpty.
   */
  public DrivenDocumentService(RetryRules retryRules)
  {
    this.buffer = new BufferedWriter(this,retryRules);

    instances.add(this);
  }

    public static void configure(Map<Object, Object> properties, String hosts) {
        configure(properties, hosts, null);
    }

    /**
     * Stores the cascading2 and cascading3 implementation names under separate keys beside hosts
     * and api key; the two-argument overload passes null as apiKey.
     */
    public static void configure( Map<Object, Object> properties, String hosts, String apiKey )
  {
        PropertyUtil.setProperty( properties, "cascading.management.document.service.classname", "driven.management.cascading2.rest.DrivenDocumentService" );
        PropertyUtil.setProperty( properties, "cascading3.management.document.service.classname", "driven.management.cascading3.rest.DrivenDocumentService" );

    PropertyUtil.setProperty( properties, DOCUMENT_SERVICE_HOSTS_PROPERTY, hosts );
        PropertyUtil.setProperty( properties, DOCUMENT_SERVICE_APIKEY_PROPERTY, apiKey );
  }

  public Map<Object, Object> getProperties()
  {
    return properties;
  }

  /**
   * The map must be non-null: the null test guards only the log line, and the later reads and puts
   * use it directly. Two version entries are written back into the caller's map. Only keys from
   * MessagingProtocol.CONFIGURABLE_PROPERTIES that have a value override drivenConfig, after which
   * the default protocol config is pushed into the shared provider.
   */
  public void setProperties(Map<Object, Object> properties)
  {
    // mask the api key so it does not end up in the logs
    Map<Object, Object> loggedProperties = properties;
    if( properties != null && properties.containsKey( DOCUMENT_SERVICE_APIKEY_PROPERTY ) )
    {
      // A copy, so masking changes only what is logged and not the map stored below.
      loggedProperties = new HashMap<Object, Object>( properties );
      loggedProperties.put( DOCUMENT_SERVICE_APIKEY_PROPERTY, "*****" );
    }
    logDebug("configuring service with: {}", loggedProperties );
    this.properties = properties;

        drivenConfig.setHosts( PropertyUtil.getProperty(properties, DOCUMENT_SERVICE_HOSTS_PROPERTY) );
        drivenConfig.setApiKey( PropertyUtil.getProperty(properties, DOCUMENT_SERVICE_APIKEY_PROPERTY) );
        drivenConfig.setArchiveDir(PropertyUtil.getProperty(properties, DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY));


        properties.put(DOCUMENT_PROPERTY_PREFIX + "messaging.protocol.version",drivenConfig.getMessagingProtocolVersion());
        properties.put(DOCUMENT_PROPERTY_PREFIX + "plugin.version",drivenConfig.getPluginVersion());

        String value;
        for (String key : MessagingProtocol.CONFIGURABLE_PROPERTIES) {
            value = PropertyUtil.getProperty(properties, key);
            if (value != null) {
                drivenConfig.setProperty(key, value);
            }
        }
        protocolConfigProvider.set(drivenConfig.getDefaultProtocolConfig());

        // Rebuilt from this same map, replacing the rules passed to the constructor.
        RetryRules retryRules = new RetryRules(properties);
        buffer.setRetryRules(retryRules);
      }

  public DrivenConfig getDrivenConfig() {
    return drivenConfig;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * A Throwable from doStartService is logged, not rethrown, so a failed first start leaves the
   * service disabled and put ignoring items.
   */
  public synchronized void startService()
  {
    // A non-String value under the disabled key would fail this cast before the try block is
    // reached.
    if(Boolean.parseBoolean( (String) properties.get( DOCUMENT_SERVICE_DISABLED_PROPERTY ) ))
    {
      enabled = false;
      return;
    }

    try
    {
      doStartService();
    }
    catch(Throwable exception)
    {
      logError("could not start service so it will be disabled.", exception);
    }

  }
  /**
   * Logs a warning when the maximum heap is below a fixed byte threshold; startup continues either
   * way.
   */
  protected void doPreStartServiceChecks() {
    long maxMemory = Runtime.getRuntime().maxMemory();
    if (maxMemory < 954728448L) {
      LOG.warn("Your client maximum memory is under 1G. Many client applications require more memory in order to gather statistics");
    }
  }

  /**
   * Runs only while client is null. Because client is assigned before testConnectivity, a
   * connectivity failure leaves client set, and a later call then skips the whole start, leaving
   * enabled false.
   */
  public void doStartService() throws DrivenException {

    if (client == null) {
      doPreStartServiceChecks();

      serialization = createSerialization();

      try
      {

        client = getUploadClient();

        // The buffer is started only when stopped, so a buffer already running keeps going
        // untouched.
        if( buffer.isStopped() )
        {
          logInfo("starting service for Cascading {}. sending telemetry to {} from plugin {}", Version.getReleaseFull(), drivenConfig.getHosts(), getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
          buffer.start();
        }

        client.testConnectivity();

        // A non-numeric value makes Integer.valueOf throw, which becomes a DrivenException before
        // enabled is set.
        timeout =  Integer.valueOf(PropertyUtil.getProperty(properties, DOCUMENT_SERVICE_SLEEP_DELAY, "3000"));
        // This test guards only the hook registration; enabled becomes true whenever parsing
        // succeeds, whatever the timeout.
        if( timeout != -1 )
        registerShutdownHook();
              enabled = true;
      }

      catch( Exception exception )
      {
        throw new DrivenException(exception);
      }
    }
  }

  public synchronized void stopService()
  {
  }

  /**
   * Flush before stopping the buffer, and stop the buffer before destroying the client, so queued
   * items can still be sent. With a timeout above 0 the flush is retried until the buffer is empty
   * or the timeout passes. Items left after that are only counted in the log.
   */
  public void doStopService()
  {
    logDebug("stop document service requested");
    if ( !buffer.isStopped() ) {
      logDebug("flushing buffer to server");
      // With the default 3000 ms the flush is retried every 500 ms through blockTillFlushEmpty,
      // which flushes the first registered instance; a timeout of 0 or -1 makes one direct flush
      // attempt.
      boolean allFlushed = timeout > 0 ? blockTillFlushEmpty(500, timeout) : buffer.flush();
      if( !allFlushed )
        logInfo("ending with {} items in buffer", buffer.buffered());

      // Stopping the buffer only after the flush attempt lets queued items be sent before
      // shutdown.
      buffer.stop();
    }
    if( this.client != null )
    {
      destroyClient();
      logInfo("stopped document service");
    }
  }

  /**
   * client and enabled are cleared only when shutdown returns normally; if it throws, both keep
   * their values and the error is only logged.
   */
  protected void destroyClient()
  {
    try
    {
      client.shutdown();
      client = null;
      enabled = false;
    }
    catch( Throwable throwable )
    {
      logError( throwable.getMessage(), throwable );
    }
  }

  protected BulkUploadClient getUploadClient() throws Exception
  {
    // Uses the application ID from properties and passes this service, which is also the
    // ProtocolPluginActionHandler, into the client.
    return new BulkUploadClient( new FailoverHosts( drivenConfig.getHosts() ), new FailoverHttpClient(), AppProps.getApplicationID( properties ), drivenConfig, protocolConfigProvider,this );
  }

  public boolean supportsFind()
  {
    return false;
  }

  /**
   * A fail action ends the JVM with exit status 1. An upgrade action only logs.
   */
  public void handleProtocolAction(ProtocolPluginAction action) {
    // A null action is ignored, and actions other than fail and upgrade are only logged.
    if( action != null ) {
      logInfo("plugin protocol action: '{}'",action);
      if ( action.equals(ProtocolPluginAction.fail) ) {
        logError("========================================");
        logError("Directed to fail job by Driven server due to incompatibility");
        logError("Plugin version {} is incompatible with Driven server at {}", VersionUtil.getPluginVersion(), getDrivenConfig().getHosts());
        logError("Good bye!");
        logError("========================================");
        System.exit(1);
      }
      if ( action.equals(ProtocolPluginAction.upgrade) ) {
        logInfo("=======================================");
        logInfo("PLEASE UPGRADE PLUGIN TO NEWEST VERSION");
        logInfo("=======================================");
      }
    }
  }

  /**
   * Looks up the document type and delegates to the three-argument put. If the lookup fails, an
   * error item with null type, name and object is queued and the throwable rethrown to the outer
   * catch, which logs it as the suppressor allows, so the caller never sees it.
   */
  public void put( String name, Object object )
  {
    if(!isEnabled())
      return;

    String cascadingDocumentType = null;

    try
    {
      try
      {
        cascadingDocumentType = serialization.getDocumentType(object);
        put(cascadingDocumentType, name, object);
      }
      catch( Throwable throwable )
      {
        buffer.put(getPutItemForError(null, null, null, "unable to get serialization document type for " + object.getClass(), throwable));
        throw throwable;
      }
    }
    catch( Throwable throwable )
    {
      if(!messageSuppressor.isSuppressed(throwable.getClass().getName())) {
        logError("{} : {}", throwable.getClass().getName(), throwable.getMessage());
      }
      logDebug("",throwable);
    }
  }

  /**
   * Decides whether a repeated exception class name still gets an error log; the two arguments are
   * interpreted by MessageSuppressor.
   */
  final MessageSuppressor messageSuppressor = new MessageSuppressor(3,10);

  /**
   * Listeners see the raw object before serialization, so they run even when building the item
   * later fails. On any failure the error is logged, subject to suppression, and an error item
   * describing type, name and object is queued instead; a failure to build or queue that is logged
   * too, and nothing is rethrown.
   */
  public void put( String cascadingDocumentType, String name, Object object ) {
    if( !isEnabled() )
      return;

    try
    {
      // A client cleared by destroyClient means puts arriving during or after stopping are dropped
      // here rather than queued.
      if( client == null )
      {
        if( isEnabled() )
          logWarn( "driven document service prematurely shutdown" );

        return;
      }

      fireListeners( cascadingDocumentType, name, object );

      buffer.put( getPutItem(cascadingDocumentType,name,object) );
    }
    catch( Throwable throwable )
    {
      if(!messageSuppressor.isSuppressed(throwable.getClass().getName())) {
        logError("{} : {}", throwable.getClass().getName(), throwable.getMessage());
      }
      logDebug("",throwable);
      try {
        buffer.put(getPutItemForError(cascadingDocumentType, name, object, null, throwable));
      } catch (Throwable reportThrowable) {
        if(!messageSuppressor.isSuppressed(reportThrowable.getClass().getName())) {
          logError("unable to send exception to server for {}",name);
        }
      }
    }
  }



  /**
   * Version fields are stamped on PluginAware objects before serializing so the JSON carries them.
   * The parent ID defaults to the name unless the object is a PuttableItem. For an anonymous
   * subclass of a class X, the scope type is X's name, which keeps PutItem.isApp matching such
   * objects.
   */
  protected PutItem getPutItem(String cascadingDocumentType, String name, Object object) {
    if(object instanceof PluginAware  ) {
      ((PluginAware) object).setMessagingProtocolVersion(drivenConfig.getMessagingProtocolVersion());
      ((PluginAware) object).setPluginVersion(drivenConfig.getPluginVersion());
    }

    String parentId = name;
    if( object instanceof PuttableItem )
      parentId = ((PuttableItem) object).getDocumentParentID();

    String scopeType;
    if(object.getClass().isAnonymousClass())
      scopeType = object.getClass().getSuperclass().getName();
    else
      scopeType = object.getClass().getName();

    if( LOG.isDebugEnabled() ) {
      logDebug("beginning serialization: {} {}, during shutdown: {}", cascadingDocumentType, scopeType, System.getProperty("cascading.jvm.shutdown.executing", "false"));
    }

    long start = System.currentTimeMillis();

    String json = serialization.write(object);

    if( LOG.isDebugEnabled() ) {
      logDebug("ending serialization: {} {} in: {}", cascadingDocumentType, scopeType, TimeUtil.formatDurationFromMillis(System.currentTimeMillis() - start));
    }

    // nanoTime is a relative clock, so these timestamps order items within one JVM but are not
    // wall-clock times.
    long currentNanoTime = System.nanoTime();

    String pluginVersion = drivenConfig.getPluginVersion();
    String messagingProtocolVersion = drivenConfig.getMessagingProtocolVersion();
    String apiKey = drivenConfig.getApiKey();

    return PutItem.create(pluginVersion, messagingProtocolVersion, currentNanoTime, cascadingDocumentType, name, parentId, scopeType, apiKey, json);
  }

  /**
   * With type, name and object all null, a ProcessingErrorMessage carrying messageText is built;
   * otherwise a PutItemErrorMessage describes the failed put and messageText is unused. The app id
   * comes from cascading.app.id when present. The item gets the fixed type and scope
   * DrivenPluginErrorMessage, a random UUID key so each error item gets its own map key, and a
   * null parent.
   */
  public PutItem getPutItemForError(String cascadingDocumentType, String name, Object object, String messageText, Throwable throwable) throws Exception
  {
    String appId = null;
    if (properties.containsKey("cascading.app.id")) {
      appId = String.valueOf(properties.get("cascading.app.id"));
    }
    ErrorMessage errorMessage;
    if( cascadingDocumentType == null && name == null && object == null)
      errorMessage = new ProcessingErrorMessage(drivenConfig.getPluginVersion(), appId, messageText, throwable);
    else
      errorMessage = PutItemErrorMessage.build( drivenConfig.getPluginVersion(),
          name, cascadingDocumentType, object, appId, throwable);

    String json = objectMapper.writeValueAsString(errorMessage);
    long currentNanoTime = System.nanoTime();

    return PutItem.create(drivenConfig.getPluginVersion(), drivenConfig.getMessagingProtocolVersion(), currentNanoTime, "DrivenPluginErrorMessage", UUID.randomUUID().toString(), null, "DrivenPluginErrorMessage", drivenConfig.getApiKey(), json);
  }

  protected void registerShutdownHook()
  {
    // Registered with Priority.LAST; at JVM shutdown it calls doStopService to flush, stop the
    // buffer and close the client.
    shutdownHook = new ShutdownUtil.Hook()
    {
      public Priority priority()
      {
        return Priority.LAST;
      }

      public void execute()
      {
        logInfo("running DrivenDocumentService shutdown hook");
        doStopService();
      }
    };
    ShutdownUtil.addHook( shutdownHook );
  }


  public Map get( String name, String key )
  {
    throw new DrivenException( "Document Service find is not supported" );
  }

  /**
   * Returns the buffer's own flush result; blockTillFlushEmpty keeps calling this until it returns
   * true.
   */
  public boolean flush() {
    logDebug("flushing buffer with size: {}",buffer.buffered());
    return buffer.flush();
  }

  public BulkUploadClient getClient() {
    return client;
  }

  public List<Map<String, Object>> find( String name, String[]keys )
  {
    throw new DrivenException( "Document Service find is not supported" );
  }

  protected static void logDebug(String format, Object... arguments) {
    LOG.debug(format, arguments );
  }
  protected static void logDebug(String format, Throwable t) {
    LOG.debug(format,t);
  }
  protected static void logInfo(String format, Object... arguments) {
    LOG.info(format, arguments );
  }
  protected static void logWarn(String format, Object... arguments) {
    LOG.warn(format, arguments );
  }
  protected static void logError(String format, Object... arguments) {
    LOG.error(format, arguments );
  }
  protected static void logError(String format, Throwable t) {
    LOG.error(format,t);
  }

  public interface ServiceListener
  {
    void onPut( String cascadingDocumentType, String name, Object object );
  }

  /**
   * The listener list is static, so a listener added here fires for puts on every instance.
   */
  public static synchronized void addServiceListener( ServiceListener serviceListener )
  {
    if( listeners == null )
      listeners = new LinkedList<ServiceListener>();

    listeners.add( serviceListener );
  }

  public static synchronized void removeServiceListener( ServiceListener serviceListener )
  {
    if( listeners == null )
      return;

    listeners.remove( serviceListener );

    if( listeners.isEmpty() )
      listeners = null;
  }

  /**
   * Synchronized on the class like add and remove, so the list cannot change while it is walked; a
   * throwing listener is logged and the remaining listeners still run.
   */
  private static synchronized void fireListeners( String cascadingDocumentType, String key, Object object )
  {
    if( listeners == null )
      return;

    for( ServiceListener listener : listeners )
    {
      try
      {
        listener.onPut( cascadingDocumentType, key, object );
      }
      catch( Throwable throwable )
      {
        logWarn( "debug listener threw throwable", throwable );
      }
    }
  }

  /**
   * Returns true at once when no instance exists. Otherwise it retries flush on a worker thread
   * until flush reports success. For example, with sleepMS 500 and timeoutMS 3000 it makes about
   * six attempts before returning false. Interruption or an exception from flush also returns
   * false. The worker stops retrying, and ends, when this returns.
   */
  public static boolean blockTillFlushEmpty( final int sleepMS, final long timeoutMS )
  {
    if( instances.size() == 0 )
      return true;

    if( instances.size() > 1 )
      logWarn( "duplicate document services have been created, num: {} ", instances.size() );

    final DrivenDocumentService service = instances.get( 0 );
    // A fresh single-thread executor per call; shutdownNow in the finally block both ends the loop
    // through isShutdown and interrupts a sleeping worker.
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    FutureTask<Boolean> future = new FutureTask<Boolean>(
        new Callable<Boolean>()
        {
          @Override
          public Boolean call() throws Exception
          {
            // Exits when flush succeeds or once the caller's finally block has shut the executor
            // down.
            while( !executor.isShutdown() && !service.flush() )
            {
              logInfo( "flush incomplete, sleeping: {}", sleepMS );
              safeSleep( sleepMS );
            }

            return true;
          }
        } );

    executor.execute( future );

    try
    {
      // Only a completed task gives true; a timeout, interruption or exception from the task each
      // give false.
      return future.get( timeoutMS, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException exception )
    {
      return false;
    }
    catch( ExecutionException exception )
    {
      return false;
    }
    catch( TimeoutException exception )
    {
      return false;
    }
    finally
    {
      executor.shutdownNow();
    }
  }

  /**
   * Interruption ends the sleep early and is not rethrown; the retry loop then checks
   * executor.isShutdown to decide whether to stop.
   */
  private static void safeSleep(long durationMillis)
  {
    try
    {
      Thread.sleep( durationMillis );
    }
    catch( InterruptedException exception )
    {
      // do nothing
    }
  }

}
