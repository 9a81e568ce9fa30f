package net.obj.transaction;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * a unit of work that a servlet responder runs on a connection of its data source
 */
public interface Transaction {

  Object execute(Connection c) throws SQLException;
}
