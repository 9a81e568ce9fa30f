package de.mibetix.catalog;

/**
 * type of a column: its java.sql.Types value and the type as CREATE TABLE writes it
 */
public class SqlType {
  private int type;
  private String name;

  public SqlType(int type, String name) {
    this.type = type;
    this.name = name;
  }

  public int getType() {
    return this.type;
  }

  public String getName() {
    return this.name;
  }
}
