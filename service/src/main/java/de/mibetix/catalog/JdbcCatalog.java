/*
 * Builds a Catalog from the connection's DatabaseMetaData. It first reads the names of the
 * schema's base tables and views, then reads each table's columns, primary key, indices and
 * imported foreign keys. The schema goes in the catalog argument of each metadata call, with null
 * for the schema pattern.
 */
package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

/**
 * reads the catalog of what a database holds now from its DatabaseMetaData
 */
public class JdbcCatalog {

  /**
   * @param dbType 2: MariaDB/MySQL, where the schema is the JDBC catalog
   */
  public Catalog load(Connection c, int dbType, String schema) throws SQLException {
    DatabaseMetaData md = c.getMetaData();
    Catalog catalog = new Catalog();
    // Tables are added in the order the driver returns them, which becomes the order of every
    // Catalog loop.
    try (ResultSet r = md.getTables(schema, null, "%", new String[] { "TABLE" })) {
      while (r.next()) {
        catalog.addTable(new Table(r.getString("TABLE_NAME")));
      }
    }
    try (ResultSet r = md.getTables(schema, null, "%", new String[] { "VIEW" })) {
      while (r.next()) {
        catalog.getViews().add(r.getString("TABLE_NAME"));
      }
    }
    for (Table t : catalog.getTables().values()) {
      try (ResultSet r = md.getColumns(schema, null, t.getName(), "%")) {
        while (r.next()) {
          SqlType type = new SqlType(r.getInt("DATA_TYPE"), r.getString("TYPE_NAME"));
          // Only columnNoNulls counts as NOT NULL, so columnNullableUnknown is taken as nullable;
          // TYPE_NAME is kept as the text that CREATE TABLE writes.
          t.addTableColumn(new TableColumn(r.getString("COLUMN_NAME"), type, r.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
        }
      }
      // Keyed by KEY_SEQ so the key columns come out in key order: rows (2, b) and (1, a) give [a,
      // b].
      TreeMap<Short, String> primaryKey = new TreeMap<Short, String>();
      try (ResultSet r = md.getPrimaryKeys(schema, null, t.getName())) {
        while (r.next()) {
          primaryKey.put(r.getShort("KEY_SEQ"), r.getString("COLUMN_NAME"));
        }
      }
      t.getPrimaryKey().addAll(primaryKey.values());
      try (ResultSet r = md.getIndexInfo(schema, null, t.getName(), false, false)) {
        while (r.next()) {
          String name = r.getString("INDEX_NAME");
          // Rows without an index name are statistic rows, and PRIMARY is the primary key already
          // read, so both are left out.
          if (name == null || name.equals("PRIMARY")) {
            continue;
          }
          // The index is created on its first row, and each further row with that name adds one
          // column, so a two-column index is one Index with two columns.
          if (!t.getIndices().containsKey(name)) {
            t.getIndices().put(name, new Index(name, !r.getBoolean("NON_UNIQUE")));
          }
          t.getIndices().get(name).getColumns().add(r.getString("COLUMN_NAME"));
        }
      }
      // Rows of one foreign key share FK_NAME; each row adds a local and a referenced column at
      // the same position.
      try (ResultSet r = md.getImportedKeys(schema, null, t.getName())) {
        while (r.next()) {
          String name = r.getString("FK_NAME");
          if (!t.getForeignKeys().containsKey(name)) {
            t.getForeignKeys().put(name, new ForeignKey(name, r.getString("PKTABLE_NAME")));
          }
          t.getForeignKeys().get(name).getColumns().add(r.getString("FKCOLUMN_NAME"));
          t.getForeignKeys().get(name).getRefColumns().add(r.getString("PKCOLUMN_NAME"));
        }
      }
    }
    return catalog;
  }
}
