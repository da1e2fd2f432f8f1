package driven.management.json;

import driven.DrivenException;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.SerializationFeature;
import driven.com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Writes the plug-in's documents as JSON with the serializers a platform subclass registers in its
 * constructor. The mapper is built on first use, once every serializer is registered.
 */
public abstract class JsonSerialization
  {
  private final boolean prettyPrint;
  private final Map<Class<?>, CascadingSerializer<?>> serializers = new LinkedHashMap<Class<?>, CascadingSerializer<?>>();
  private ObjectMapper mapper;

  /**
   * @param prettyPrint when true the JSON text is indented
   */
  protected JsonSerialization( boolean prettyPrint )
    {
    this.prettyPrint = prettyPrint;
    }

  protected synchronized void register( CascadingSerializer<?> serializer )
    {
    if( mapper != null )
      throw new IllegalStateException( "serializers must be registered before the first use" );

    serializers.put( serializer.handledType(), serializer );
    }

  /**
   * The document type of the serializer that writes the object.
   *
   * @throws DrivenException when no serializer handles the object's class
   */
  public String getDocumentType( Object object )
    {
    if( object == null )
      throw new DrivenException( "no document type for null" );

    CascadingSerializer<?> serializer = findSerializer( object.getClass() );

    if( serializer == null )
      throw new DrivenException( "no serializer registered for " + object.getClass().getName() );

    return serializer.getDocumentType();
    }

  /**
   * The JSON text of the object.
   *
   * @throws DrivenException when the object cannot be written; unchecked, as the document service
   *                         builds its items without handling IOException
   */
  public String write( Object object )
    {
    try
      {
      return getMapper().writeValueAsString( object );
      }
    catch( IOException exception )
      {
      throw new DrivenException( exception );
      }
    }

  protected synchronized ObjectMapper getMapper()
    {
    if( mapper == null )
      mapper = createMapper();

    return mapper;
    }

  private ObjectMapper createMapper()
    {
    SimpleModule module = new SimpleModule( getClass().getSimpleName() );

    for( CascadingSerializer<?> serializer : serializers.values() )
      module.addSerializer( serializer );

    ObjectMapper objectMapper = new ObjectMapper();

    objectMapper.registerModule( module );
    // host objects written as plain beans may have no properties
    objectMapper.disable( SerializationFeature.FAIL_ON_EMPTY_BEANS );

    if( prettyPrint )
      objectMapper.enable( SerializationFeature.INDENT_OUTPUT );

    return objectMapper;
    }

  /**
   * Looks the way Jackson does: the class and its superclasses first, then the interfaces of each,
   * nearest first.
   */
  protected synchronized CascadingSerializer<?> findSerializer( Class<?> type )
    {
    CascadingSerializer<?> serializer = null;

    for( Class<?> current = type; current != null && serializer == null; current = current.getSuperclass() )
      serializer = serializers.get( current );

    for( Class<?> current = type; current != null && serializer == null; current = current.getSuperclass() )
      serializer = findInterfaceSerializer( current );

    return serializer;
    }

  private CascadingSerializer<?> findInterfaceSerializer( Class<?> type )
    {
    LinkedList<Class<?>> queue = new LinkedList<Class<?>>();

    for( Class<?> next : type.getInterfaces() )
      queue.add( next );

    while( !queue.isEmpty() )
      {
      Class<?> next = queue.removeFirst();
      CascadingSerializer<?> serializer = serializers.get( next );

      if( serializer != null )
        return serializer;

      for( Class<?> parent : next.getInterfaces() )
        queue.add( parent );
      }

    return null;
    }
  }
