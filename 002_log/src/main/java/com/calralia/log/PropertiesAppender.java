package com.calralia.log;

import java.util.Set;
import com.calralia.log.LogProperties.Name;
import com.calralia.log.LogPropertyName.LogLevel;

/**
 * Defines properties for logging events.
 */
public interface PropertiesAppender {

    /**
     * Appends certain log properties to the given event, as defined for the supplied log level.
     *
     * @param event The logging event to append the properties to
     * @param logLevel The log level to gather the logging properties for
     * @return The logging event with the properties added
     */
    Object appendProperties(Object event, LogLevel logLevel);

    /**
     * Gets all properties defined for the supplied log level.
     *
     * @param logLevel The log level to get the logging properties for
     * @return The property names defined for the log level
     */
    Set<Name> getPropertiesFor(LogLevel logLevel);

}
