/*
 * A column's name, type and whether it allows NULL; Catalog turns it into one column definition of
 * CREATE TABLE.
 */
package de.mibetix.catalog;

public class TableColumn {
  private String name;
  private SqlType sqlType;
  /**
   * False adds NOT NULL.
   */
  private boolean nullable;

  public TableColumn(String name, SqlType sqlType, boolean nullable) {
    this.name = name;
    this.sqlType = sqlType;
    this.nullable = nullable;
  }

  public String getName() {
    return this.name;
  }

  public SqlType getSqlType() {
    return this.sqlType;
  }

  public boolean isNullable() {
    return this.nullable;
  }
}
