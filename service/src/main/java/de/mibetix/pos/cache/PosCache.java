/*
 * Cache subclass whose constructor builds the fixed Catalog of the POS database: users, employees
 * and permissions, in that order. Permissions ties each grant to a user through a foreign key and
 * an index on login_nm. getCatalog hands out the catalog itself, so changes made through it are
 * seen by every later use of this cache.
 */
package de.mibetix.pos.cache;

import java.sql.Types;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.ForeignKey;
import de.mibetix.catalog.Index;
import de.mibetix.catalog.SqlType;
import de.mibetix.catalog.Table;
import de.mibetix.catalog.TableColumn;
import net.obj.transaction.Cache;

/**
 * cache of the POS servlet: the catalog of the POS database, which the servlet creates, backs up
 * and restores
 */
public class PosCache extends Cache {

  private Catalog catalog = new Catalog();

  public PosCache() {
    // These two SqlType objects are shared by several columns; login_nm has the same type in users
    // and permissions, which the foreign key between them compares.
    SqlType number = new SqlType(Types.INTEGER, "INT");
    SqlType loginNm = new SqlType(Types.VARCHAR, "VARCHAR(40)");

    Table users = new Table("users");
    users.addTableColumn(new TableColumn("login_nm", loginNm, false));
    users.addTableColumn(new TableColumn("password", new SqlType(Types.VARCHAR, "VARCHAR(64)"), false));
    users.getPrimaryKey().add("login_nm");
    this.catalog.addTable(users);

    Table employees = new Table("employees");
    employees.addTableColumn(new TableColumn("employee_no", number, false));
    employees.addTableColumn(new TableColumn("pincode", new SqlType(Types.VARCHAR, "VARCHAR(16)"), false));
    employees.addTableColumn(new TableColumn("company_no", number, false));
    employees.addTableColumn(new TableColumn("employee_nm", new SqlType(Types.VARCHAR, "VARCHAR(80)"), true));
    employees.getPrimaryKey().add("employee_no");
    this.catalog.addTable(employees);

    // a row lets the user open the page at the POS of the tenant and company
    Table permissions = new Table("permissions");
    permissions.addTableColumn(new TableColumn("tenant_no", number, false));
    permissions.addTableColumn(new TableColumn("company_no", number, false));
    permissions.addTableColumn(new TableColumn("pos_cd", new SqlType(Types.VARCHAR, "VARCHAR(20)"), false));
    permissions.addTableColumn(new TableColumn("page_nm", new SqlType(Types.VARCHAR, "VARCHAR(64)"), false));
    permissions.addTableColumn(new TableColumn("login_nm", loginNm, false));
    // All five columns, in the order added, form the key, so one row is one grant and a duplicate
    // grant is refused.
    permissions.getPrimaryKey().addAll(permissions.getTableColumns().keySet());
    // Non-unique index on login_nm alone, the column the foreign key below uses.
    Index index = new Index("permissions_login_nm", false);
    index.getColumns().add("login_nm");
    permissions.getIndices().put(index.getName(), index);
    // Each permissions.login_nm must be a users.login_nm; createForeignKeys adds this after
    // createTables.
    ForeignKey fk = new ForeignKey("permissions_users", "users");
    fk.getColumns().add("login_nm");
    fk.getRefColumns().add("login_nm");
    permissions.getForeignKeys().put(fk.getName(), fk);
    this.catalog.addTable(permissions);
  }

  public Catalog getCatalog() {
    return this.catalog;
  }
}
