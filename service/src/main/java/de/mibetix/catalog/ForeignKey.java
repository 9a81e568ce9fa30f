package de.mibetix.catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * foreign key from the columns of its table to the columns of the referenced table
 */
public class ForeignKey {
  private String name;
  private String refTable;
  private List<String> columns = new ArrayList<String>();
  private List<String> refColumns = new ArrayList<String>();

  public ForeignKey(String name, String refTable) {
    this.name = name;
    this.refTable = refTable;
  }

  public String getName() {
    return this.name;
  }

  public String getRefTable() {
    return this.refTable;
  }

  public List<String> getColumns() {
    return this.columns;
  }

  public List<String> getRefColumns() {
    return this.refColumns;
  }
}
