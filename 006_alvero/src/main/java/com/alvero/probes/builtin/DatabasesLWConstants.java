/*
 * Holds two shared title strings for SQL statement telemetry.
 */
package com.alvero.probes.builtin;

public class DatabasesLWConstants {
  public static final String TITLE_STATEMENTS = "SQL Statements";
  public static final String TITLE_PREPARED_STATEMENTS = "SQL PreparedStatements";
}
