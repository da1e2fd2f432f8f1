/*
 * Reads Cascading property annotations from an object and turns each annotated public method or
 * field into a PropertyInstance. The object's class chain is pushed onto a stack so the most
 * general superclass (just below Object) is handled first and the runtime class last, and the
 * shared PropertyCollection's replacement rules then decide which entry wins when names repeat. A
 * PropertyOrder annotation on any class in the chain replaces the collection's sorter, so the most
 * derived one seen wins. For each annotated member the value is read reflectively and turned into
 * strings, and description, sanitizer and configuration annotations fill in the builder. When the
 * Property annotation type cannot be loaded, process returns an empty list and reads nothing.
 */
package driven.management.cascading.info.annotation;

import cascading.CascadingException;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyConfigured;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;
import cascading.management.annotation.PropertyRegexSanitizer;
import cascading.management.annotation.PropertySanitizer;

import driven.DrivenException;
import driven.com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Property annotation processor.
 */
public class PropertyAnnotationProcessor {

    /**
     * Stays null when the annotation type is absent at runtime; every annotation check and the
     * support test go through this field.
     */
    static Class<Annotation> PROPERTY_INFO;

    static {
        PROPERTY_INFO = null;

        try {
            // Loading by name turns a missing type into a caught ClassNotFoundException instead of
            // a failure of the whole class.
            PROPERTY_INFO = (Class<Annotation>) Class
                    .forName( "cascading.management.annotation.Property" );
        } catch ( ClassNotFoundException exception ) {
            // not available in this release
        }
    }

    public static boolean cascadingVersionSupportsAnnotations() {
        return PROPERTY_INFO != null;
    }

    public List<PropertyInstance> process( Object object ) {
        // A null object or missing annotation support gives the immutable empty list, not null, so
        // callers can iterate without checks.
        if ( object == null || !cascadingVersionSupportsAnnotations() ) {
            return Collections.emptyList();
        }

        PropertyCollection collection = new PropertyCollection();

        // For C extends B extends A the stack pops A, then B, then C, so subclass properties are
        // added after, and may replace, those of their parents.
        Deque<Class> hierarchy = unrollClassHierarchy( object );

        while ( !hierarchy.isEmpty() ) {
            Class clazz = hierarchy.pop();

            if ( clazz.isAnnotationPresent( PropertyOrder.class ) ) {
                PropertyOrder order = (PropertyOrder) clazz.getAnnotation( PropertyOrder.class );
                // Runs per class in pop order, so a PropertyOrder on C overrides one on A.
                collection.setSorter( PropertySorter.sorterForOrder( order ) );
            }

            List<AnnotatedElement> annotatedElements = Lists.newArrayList();
            // getMethods and getFields also return inherited public members, so a parent's
            // annotated member is seen again at each subclass level; the collection keeps such
            // repeats from adding a second entry.
            annotatedElements.addAll( Arrays.asList( clazz.getMethods() ) );
            annotatedElements.addAll( Arrays.asList( clazz.getFields() ) );

            processMethodsAndFields( object, collection, annotatedElements );
        }

        return collection.getProperties();
    }

    private void processMethodsAndFields( Object object, PropertyCollection collection, List<AnnotatedElement> annotatedElements ) {
        for ( AnnotatedElement annotatedElement : annotatedElements ) {
            if ( annotatedElement.isAnnotationPresent( PROPERTY_INFO ) ) {
                PropertyInstanceBuilder instanceBuilder = new PropertyInstanceBuilder();

                Property annotation = annotatedElement.getAnnotation( Property.class );

                instanceBuilder.setName( annotation.name() )
                        .setVisibility( annotation.visibility() );

                // Reads the value before the optional annotations, so a member that fails to read
                // aborts the whole process call with a CascadingException.
                instanceBuilder.setValue( getValueFromObject( annotatedElement, object ) );

                if ( annotatedElement.isAnnotationPresent( PropertyDescription.class ) ) {
                    instanceBuilder.setDescription( getDescription( annotatedElement ) );
                }

                if ( annotatedElement.isAnnotationPresent( PropertySanitizer.class )
                        || annotatedElement.isAnnotationPresent( PropertyRegexSanitizer.class ) ) {
                    // When both sanitizer annotations are present, getSanitizer uses whichever is
                    // declared first.
                    instanceBuilder.setSanitizer( getSanitizer( annotatedElement ) );
                }

                if ( annotatedElement.isAnnotationPresent( PropertyConfigured.class ) ) {
                    PropertyConfigured propertyConfigured = annotatedElement
                            .getAnnotation( PropertyConfigured.class );
                    instanceBuilder.setConfigurationKey( propertyConfigured.value() );
                    // The configured default is wrapped into a list to match the list form of the
                    // value.
                    instanceBuilder.setDefaultValue( Lists.newArrayList( propertyConfigured.defaultValue() ) );
                }

                collection.addProperty( instanceBuilder.createPropertyInstance() );
            }
        }
    }

    /**
     * Walks only the directly declared annotations and returns on the first sanitizer found; a
     * class-named sanitizer is loaded with Class.forName and a missing class becomes a
     * DrivenException, while a regex goes through the constructor that rejects an empty pattern.
     * Returns null if neither kind is declared.
     */
    private PropertyValueSanitizer getSanitizer( AnnotatedElement annotatedElement ) {
        Annotation[] declaredAnnotations = annotatedElement.getDeclaredAnnotations();

        if ( declaredAnnotations != null ) {
            for ( int i = 0; i < declaredAnnotations.length; i++ ) {
                Annotation annotation = declaredAnnotations[ i ];

                if ( annotation instanceof PropertySanitizer ) {
                    PropertySanitizer propertySanitizer = annotatedElement.getAnnotation( PropertySanitizer.class );
                    try {
                        Class sanitizerClass = Class.forName( propertySanitizer.value() );
                        return new PropertyValueSanitizer( sanitizerClass );
                    } catch ( ClassNotFoundException exception ) {
                        throw new DrivenException( exception );
                    }
                } else if ( annotation instanceof PropertyRegexSanitizer ) {
                    PropertyRegexSanitizer regexSanitizer = annotatedElement.getAnnotation( PropertyRegexSanitizer.class );
                    return new PropertyValueSanitizer( regexSanitizer.value() );
                }
            }
        }

        return null;
    }

    private String getDescription( AnnotatedElement annotatedElement ) {
        PropertyDescription propertyDescription = annotatedElement.getAnnotation( PropertyDescription.class );
        return propertyDescription.value();
    }

    private List<String> getValueFromObject( AnnotatedElement annotatedElement, Object object ) {
        Object value = null;

        try {
            if ( annotatedElement instanceof Method ) {
                Method method = (Method) annotatedElement;
                // setAccessible lets members of non-public classes be read; the method is called
                // with no arguments.
                method.setAccessible( true );

                value = method.invoke( object );
            } else {
                Field field = (Field) annotatedElement;
                field.setAccessible( true );

                value = field.get( object );
            }
        } catch ( Throwable exception ) {
            // OutOfMemoryError is rethrown as is; every other failure, including exceptions thrown
            // by the invoked method, is wrapped with the object's string form.
            if ( exception instanceof OutOfMemoryError ) {
                throw (OutOfMemoryError) exception;
            }

            throw new CascadingException( String.format( "problem while fetching value from %s", object ), exception );
        }

        if ( value == null ) {
            // A null value gives a null list rather than an empty one, and the collection never
            // treats a null value as a change.
            return null;
        }

        List<String> strings = new ArrayList<String>();

        // Object arrays give one string per element, e.g. String[]{"a","b"} gives ["a","b"];
        // primitive arrays are not Object[] and become one String.valueOf string.
        if ( value instanceof Object[] ) {
            for ( Object obj : (Object[]) value ) {
                strings.add( valueFromObject( obj ) );
            }
        } else {
            strings.add( valueFromObject( value ) );
        }

        return strings;
    }

    private String valueFromObject( Object value ) {
        if ( value instanceof Class ) {
            // Classes are rendered by their fully qualified name instead of the "class x.Y" form
            // of String.valueOf.
            return ( (Class) value ).getName();
        }

        return String.valueOf( value );
    }

    /**
     * Pushes the runtime class first and then each superclass, stopping before Object, so the top
     * of the stack is the most general class; interfaces are not included.
     */
    private Deque<Class> unrollClassHierarchy( Object object ) {
        Deque<Class> deque = new ArrayDeque<Class>();
        Class current = object.getClass();

        while ( current != Object.class ) {
            deque.push( current );
            current = current.getSuperclass();
        }
        return deque;
    }

}
