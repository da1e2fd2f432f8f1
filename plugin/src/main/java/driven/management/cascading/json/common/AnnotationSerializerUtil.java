package driven.management.cascading.json.common;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.annotation.PropertyAnnotationProcessor;
import driven.management.cascading.info.annotation.PropertyInstance;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utility methods for serializing object annotations
 */
public class AnnotationSerializerUtil
  {
  private static final Logger LOG = LoggerFactory.getLogger( AnnotationSerializerUtil.class );

  /**
   * Field name of the array written by serializePropertyInstances; every annotated document uses
   * this key.
   */
  public static final String PROPS = "properties";

  /**
   * A generic method for serializing the property annotations of one Object
   *
   * @param jsonGenerator the jsonGenerator to write the properties to
   * @param obj           the object to serialize the meta data of
   * @throws IOException when something goes wrong
   */
  public static void serializeAnnotationsFromObject( JsonGenerator jsonGenerator, Object obj ) throws IOException
    {
    List<PropertyInstance> props = extractPropertyInstances( obj );
    serializePropertyInstances( jsonGenerator, props );
    }

  /**
   * Generic method for use in serializing annotations
   *
   * @param jsonGenerator the jsonGenerator to write the properties to
   * @param propInstances the property instances to write
   */
  public static void serializePropertyInstances( JsonGenerator jsonGenerator, List<PropertyInstance> propInstances ) throws IOException
    {
    // Starts a named field, so the generator must already be inside an open object. An empty list
    // still writes an empty array.
    jsonGenerator.writeArrayFieldStart( PROPS );
    for( PropertyInstance next : propInstances )
      {
      jsonGenerator.writeObject( next );
      }
    jsonGenerator.writeEndArray();
    }

  /**
   * Utility method for extracting annotations from objects
   *
   * @param object the annotated object, may be null
   * @return the property instances found, or an empty list if none or on failure
   */
  public static List<PropertyInstance> extractPropertyInstances( Object object )
    {
    // A null object gives an empty list, so callers still emit an empty "properties" array.
    if( object == null )
      {
      return Collections.EMPTY_LIST;
      }

    PropertyAnnotationProcessor processor = new PropertyAnnotationProcessor();

    try
      {
      return processor.process( object );
      }
    catch( Throwable throwable )
      {
      LOG.error( "problem processing @Property annotations for {}", object.getClass().getName(), throwable );
      return Collections.EMPTY_LIST;
      }
    }
  }
