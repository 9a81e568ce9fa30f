/*
 * A table of a Catalog: its name, its columns, indices and foreign keys keyed by name in insertion
 * order, and the primary key's column names. Callers fill the collections through the getters, as
 * JdbcCatalog and PosCache do; backup reads the rows back through an IBackupWriter.
 */
package de.mibetix.catalog;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Table {
  private String name;
  /**
   * Column order here is the order of CREATE TABLE and of backup's SELECT.
   */
  private LinkedHashMap<String, TableColumn> tableColumns = new LinkedHashMap<String, TableColumn>();
  private List<String> primaryKey = new ArrayList<String>();
  private LinkedHashMap<String, Index> indices = new LinkedHashMap<String, Index>();
  private LinkedHashMap<String, ForeignKey> foreignKeys = new LinkedHashMap<String, ForeignKey>();

  public Table(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * @return the columns in their order, by name
   */
  public LinkedHashMap<String, TableColumn> getTableColumns() {
    return this.tableColumns;
  }

  public TableColumn getTableColumn(String name) {
    return this.tableColumns.get(name);
  }

  public void addTableColumn(TableColumn tc) {
    // A column with a name already present replaces the old one in its first position.
    this.tableColumns.put(tc.getName(), tc);
  }

  public List<String> getPrimaryKey() {
    return this.primaryKey;
  }

  public LinkedHashMap<String, Index> getIndices() {
    return this.indices;
  }

  public LinkedHashMap<String, ForeignKey> getForeignKeys() {
    return this.foreignKeys;
  }

  /**
   * selects the rows of the table and hands them to the backup writer
   * @param w takes the number of rows
   */
  public void backup(Connection c, IBackupWriter bw, PrintWriter w) throws SQLException, IOException {
    Statement s = c.createStatement();
    try {
      // The SELECT names the columns in map order, so each row reaches the writer in the order the
      // metadata describes; the result set closes with the statement in finally.
      ResultSet r = s.executeQuery("SELECT " + String.join(",", this.tableColumns.keySet()) + " FROM " + this.name);
      bw.writeMetadata(r.getMetaData());
      int rows = 0;
      while (r.next()) {
        bw.writeRow(r);
        rows++;
      }
      // Written only after every row has reached the writer; a failure before that leaves no
      // count.
      w.println(rows + " rows");
    }
    finally {
      s.close();
    }
  }
}
