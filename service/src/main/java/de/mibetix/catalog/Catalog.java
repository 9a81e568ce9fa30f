/*
 * Holds tables by name in insertion order, plus view names, and turns them into DDL. Each create
 * and drop method walks the tables in that order, builds one statement per table, index or foreign
 * key, and passes it to execute. Tables come from JdbcCatalog.load or PosCache. Indices and
 * foreign keys name tables and columns, so createTables runs before createIndices and
 * createForeignKeys, and dropForeignKeys runs before dropTables.
 */
package de.mibetix.catalog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * tables and views of a database, and the SQL that creates and drops them. The dbType of each
 * method is the database's type: 2 is MariaDB/MySQL, the only one written here. Where print is
 * true, each statement is written to w before it runs; a statement that fails is reported to w
 * and the rest go on.
 */
public class Catalog {
  private LinkedHashMap<String, Table> tables = new LinkedHashMap<String, Table>();
  private List<String> views = new ArrayList<String>();

  /**
   * @return the tables in their order, by name
   */
  public LinkedHashMap<String, Table> getTables() {
    return this.tables;
  }

  public void addTable(Table t) {
    // Putting a table whose name is already present replaces it but keeps its first position.
    this.tables.put(t.getName(), t);
  }

  public List<String> getViews() {
    return this.views;
  }

  public void createTables(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      StringBuilder sql = new StringBuilder("CREATE TABLE " + t.getName() + " (");
      String sep = "";
      for (TableColumn tc : t.getTableColumns().values()) {
        // Nullable columns get no NULL keyword. For PosCache's users this builds CREATE TABLE
        // users (login_nm VARCHAR(40) NOT NULL, password VARCHAR(64) NOT NULL, PRIMARY KEY
        // (login_nm)).
        sql.append(sep + tc.getName() + " " + tc.getSqlType().getName() + (tc.isNullable() ? "" : " NOT NULL"));
        sep = ", ";
      }
      // An empty key list leaves the PRIMARY KEY clause out.
      if (!t.getPrimaryKey().isEmpty()) {
        sql.append(", PRIMARY KEY (" + String.join(", ", t.getPrimaryKey()) + ")");
      }
      this.execute(c, sql + ")", print, w);
    }
  }

  public void createIndices(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      for (Index i : t.getIndices().values()) {
        // For example, CREATE INDEX permissions_login_nm ON permissions (login_nm).
        this.execute(c, "CREATE " + (i.isUnique() ? "UNIQUE " : "") + "INDEX " + i.getName() + " ON " + t.getName() + " (" + String.join(", ", i.getColumns()) + ")", print, w);
      }
    }
  }

  public void createForeignKeys(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      for (ForeignKey fk : t.getForeignKeys().values()) {
        // Columns and refColumns are joined in list order, so their positions pair up.
        this.execute(c, "ALTER TABLE " + t.getName() + " ADD CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.getColumns()) + ") REFERENCES "
            + fk.getRefTable() + " (" + String.join(", ", fk.getRefColumns()) + ")", print, w);
      }
    }
  }

  public void dropViews(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (String v : this.views) {
      // Views are only dropped; nothing here creates them.
      this.execute(c, "DROP VIEW " + v, print, w);
    }
  }

  public void dropIndices(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      for (Index i : t.getIndices().values()) {
        this.execute(c, "DROP INDEX " + i.getName() + " ON " + t.getName(), print, w);
      }
    }
  }

  public void dropForeignKeys(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      for (ForeignKey fk : t.getForeignKeys().values()) {
        this.execute(c, "ALTER TABLE " + t.getName() + " DROP FOREIGN KEY " + fk.getName(), print, w);
      }
    }
  }

  public void dropTables(Connection c, int dbType, boolean print, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      this.execute(c, "DROP TABLE " + t.getName(), print, w);
    }
  }

  /**
   * A failed statement is written to w even when print is false and is not thrown, so the loops go
   * on; only createStatement or close can throw.
   */
  private void execute(Connection c, String sql, boolean print, PrintWriter w) throws SQLException {
    if (print) {
      w.println(sql);
    }
    Statement s = c.createStatement();
    try {
      s.execute(sql);
    }
    catch (SQLException e) {
      w.println("failed: " + sql + ": " + e.getMessage());
    }
    finally {
      s.close();
      // Flushing after each statement puts output and failures in w as they happen.
      w.flush();
    }
  }
}
