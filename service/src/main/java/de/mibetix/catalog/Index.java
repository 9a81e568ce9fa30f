/*
 * Named index of a table with its column names in key order; Catalog writes it as CREATE INDEX,
 * with UNIQUE where set.
 */
package de.mibetix.catalog;

import java.util.ArrayList;
import java.util.List;

public class Index {
  private String name;
  private boolean unique;
  private List<String> columns = new ArrayList<String>();

  public Index(String name, boolean unique) {
    this.name = name;
    this.unique = unique;
  }

  public String getName() {
    return this.name;
  }

  public boolean isUnique() {
    return this.unique;
  }

  public List<String> getColumns() {
    return this.columns;
  }
}
