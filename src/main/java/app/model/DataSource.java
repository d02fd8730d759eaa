/*
 * Three constants naming where data comes from: UNDEFINED, DB or SERVER.
 */
package app.model;

public enum DataSource {
    UNDEFINED,
    DB,
    SERVER
}
