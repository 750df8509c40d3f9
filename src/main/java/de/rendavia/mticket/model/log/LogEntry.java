/*
 * Holds one log message whose level and title are fixed when it is built, while message and
 * details start as null and are filled in only through their setters.
 */
package de.rendavia.mticket.model.log;

/**
 * A message of the library's own log: level, title, and optional message and details.
 */
public class LogEntry {

    public enum LogLevel {
        LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_CRITICAL
    }

    private final LogLevel level;
    private final String title;
    /**
     * Unlike level and title these stay mutable and null until set, so readers of getMessage and
     * getDetails must handle null.
     */
    private String message;
    private String details;

    public LogEntry(LogLevel level, String title) {
        this.level = level;
        this.title = title;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
