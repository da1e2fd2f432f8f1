/*
 * Sanitizes a property's raw values in one of two ways, set by the constructor used: a regex whose
 * matches become the replacement text, or a Sanitizer class that is instantiated and applied to
 * each value. apply reads the raw list from the given instance and returns a new list of the same
 * length, or null when there are no values. A Sanitizer receives the visibility level, so its
 * output can differ per level; the regex result is the same for every level.
 */
package driven.management.cascading.info.annotation;

import cascading.CascadingException;
import cascading.management.annotation.Sanitizer;
import cascading.management.annotation.Visibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents one of two property value sanitizer implementations.
 * <p> If the regular expression string value is used, matches are replaced with a single '*' string.
 */
class PropertyValueSanitizer {

    /**
     * Each separate regex match becomes this text, e.g. pattern "\\d" turns "a12" into "a**".
     */
    public static String DEFAULT_REPLACEMENT = "*";

    private String regex;
    private Class<? extends Sanitizer> sanitizer;

    public PropertyValueSanitizer( String regex ) {
        // An empty pattern is refused because it matches between every character, e.g.
        // "ab".replaceAll("", "*") yields "*a*b*".
        if ( regex.equals( "" ) ) {
            throw new CascadingException( "regex cannot be null or empty" );
        }
        this.regex = regex;
        this.sanitizer = null;
    }

    public PropertyValueSanitizer( Class<? extends Sanitizer> sanitizer ) {
        this.regex = null;
        this.sanitizer = sanitizer;
    }

    public List<String> apply( PropertyInstance propertyInstance, Visibility visibility ) {
        List<String> values = propertyInstance.getValueRaw();

        // Null raw values give null, matching what the instance holds without a sanitizer.
        if ( values == null ) {
            return null;
        }

        List<String> newValues = new ArrayList<String>();

        for ( String value : values ) {
            if ( sanitizer != null ) {
                Sanitizer sanitizerInstance;

                try {
                    // A new instance is made for every value, through the public no-arg
                    // constructor that getConstructor requires.
                    sanitizerInstance = sanitizer.getConstructor().newInstance();
                } catch ( Throwable exception ) {
                    if ( exception instanceof OutOfMemoryError ) {
                        throw (OutOfMemoryError) exception;
                    }

                    String message = String.format( "failed to instantiate %s. Sanitize implementations require a default no-arg ctor.", sanitizer );
                    throw new CascadingException( message, exception );
                }

                try {
                    // Failures inside the Sanitizer are wrapped in a CascadingException naming the
                    // class, except OutOfMemoryError, which is rethrown.
                    newValues.add( sanitizerInstance.apply( visibility, value ) );
                } catch ( Throwable exception ) {
                    if ( exception instanceof OutOfMemoryError ) {
                        throw (OutOfMemoryError) exception;
                    }

                    String message = String.format( "failed to apply %s.", sanitizer );
                    throw new CascadingException( message, exception );
                }
            } else {
                // e.g. pattern "secret" on "key=secret" gives "key=*".
                newValues.add( value.replaceAll( regex, DEFAULT_REPLACEMENT ) );
            }
        }

        return newValues;
    }

    @Override
    public String toString() {
        return "PropertyValueSanitizer{" +
                "regex='" + regex + '\'' +
                ", sanitize=" + sanitizer +
                '}';
    }
}
