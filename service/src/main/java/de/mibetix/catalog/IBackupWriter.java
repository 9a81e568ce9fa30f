package de.mibetix.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * takes the rows of a table that Table.backup selects
 */
public interface IBackupWriter {

  void writeMetadata(ResultSetMetaData r) throws SQLException, IOException;

  void writeRow(ResultSet r) throws SQLException, IOException;

  void closeEntry() throws IOException;
}
