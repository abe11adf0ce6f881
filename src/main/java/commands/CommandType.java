/*
 * Kinds of command; UNKNOWN comes first, so its ordinal is zero.
 */
package commands;

public enum CommandType {
    UNKNOWN,
    SCAN_COMMAND,
    ON_MEDIA_START_COMMAND,
    DATASOURCE_GENERATION_COMMAND
}
