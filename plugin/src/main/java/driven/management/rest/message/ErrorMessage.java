/*
 * The constructor captures a failure: the time of construction and, when a throwable is given, its
 * class name, message and printed stack as text. With a null throwable all three throwable fields
 * stay null. Subclasses add their own fields.
 */
package driven.management.rest.message;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Report of a plug-in failure, written by Jackson through its getters into a
 * "DrivenPluginErrorMessage" item.
 */
public abstract class ErrorMessage
  {
  private final String pluginVersion;
  private final String appId;
  private final String text;
  private final long timestamp;
  private final String throwableClass;
  private final String throwableMessage;
  private final String throwableStack;

  protected ErrorMessage( String pluginVersion, String appId, String text, Throwable throwable )
    {
    this.pluginVersion = pluginVersion;
    this.appId = appId;
    this.text = text;
    // Stamped when the report is built, so this is the time of reporting, not the moment the
    // failure was thrown.
    this.timestamp = System.currentTimeMillis();

    if( throwable == null )
      {
      this.throwableClass = null;
      this.throwableMessage = null;
      this.throwableStack = null;
      }
    else
      {
      this.throwableClass = throwable.getClass().getName();
      // Throwable.getMessage may return null, and then this field stays null even though a
      // throwable was given.
      this.throwableMessage = throwable.getMessage();
      this.throwableStack = stackOf( throwable );
      }
    }

  private static String stackOf( Throwable throwable )
    {
    StringWriter writer = new StringWriter();

    // Closing the PrintWriter flushes it into the StringWriter before toString reads it; closing a
    // StringWriter has no effect.
    try( PrintWriter printWriter = new PrintWriter( writer ) )
      {
      // The printed trace includes any "Caused by" chain, so the text can be long.
      throwable.printStackTrace( printWriter );
      }

    return writer.toString();
    }

  /**
   * The kind of report, the simple name of the message class.
   */
  public String getMessageType()
    {
    return getClass().getSimpleName();
    }

  public String getPluginVersion()
    {
    return pluginVersion;
    }

  public String getAppId()
    {
    return appId;
    }

  public String getText()
    {
    return text;
    }

  public long getTimestamp()
    {
    return timestamp;
    }

  public String getThrowableClass()
    {
    return throwableClass;
    }

  public String getThrowableMessage()
    {
    return throwableMessage;
    }

  public String getThrowableStack()
    {
    return throwableStack;
    }
  }
