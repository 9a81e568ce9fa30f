/*
 * Runs the point-of-sale service: it serves JSON and object-cache requests through its superclass,
 * keeps a PosCache as the cache, and starts a PosRatingEngine from configured tenant, company,
 * department and business-unit numbers on init and stops it on destroy. The service method
 * intercepts a reset request parameter for three maintenance jobs: create rebuilds the schema from
 * the cached catalog, backup writes every catalog table as one XML entry into a jar file through
 * BackupTable, and restore drops the live schema, creates bare tables, replays each entry through
 * RestoreHandler as row-by-row inserts and only then creates indices and foreign keys. Backup and
 * restore share the per-thread timestamp format, and the XML layout BackupTable writes is the one
 * RestoreHandler reads. The authenticate overloads match credentials against the users or
 * employees table and return a LoginInfo or Session, or null when nothing matches.
 */
package net.mibetix.pos.satellite.service;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.IBackupWriter;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.catalog.Table;
import de.mibetix.catalog.TableColumn;
import de.mibetix.pos.cache.PosCache;
import de.mibetix.pos.db.transactions.TCheckPermissions;
import de.mibetix.pos.rating.IRatingEngineProvider;
import de.mibetix.pos.rating.IServletProvider;
import de.mibetix.pos.rating.PosRatingEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.obj.service.HttpJsonObjCacheServlet;
import net.obj.service.LoginInfo;
import net.obj.transaction.Cache;
import net.obj.transaction.TransactException;
import net.obj.transaction.XMLData;
import net.rl.obj.json.transaction.Session;
import net.ixvavel.common.beans.ICheckRights;
import net.ixvavel.common.beans.PageConfig;
import net.ixvavel.tools.XMLPrintWriter;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes itself as the first argument of the PosRatingEngine constructor in init, as the
 * IServletProvider the engine is given.
 */
public class Servlet extends HttpJsonObjCacheServlet implements IServletProvider {

  public static final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  private static final long serialVersionUID = 1L;

  /**
   * Set and started in init(ServletConfig), shut down and reset to null in destroy;
   * getRatingEngine and the responder return it, so it is null before init and after destroy.
   */
  private PosRatingEngine ratingEngine;

  /**
   * create caché object
   */
  protected Cache createCache() throws TransactException {
    // Every helper below casts getCache() to PosCache to reach the catalog, so the cache created
    // here must stay a PosCache.
    return new PosCache();
  }

  /**
   * start the rating engine
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Tenant, company, department and business-unit numbers default to 0 when the property is
    // absent; pos-cd is passed as read, without a default.
    this.ratingEngine = new PosRatingEngine(this, new Integer(this.getIntProperty("tenant-no", 0)), this.getProperty("pos-cd"), new Integer(this.getIntProperty("company-no", 0)), new Integer(this
        .getIntProperty("department-no", 0)), new Integer(this.getIntProperty("businessunit-no", 0)));
    // The engine is started only after the field is assigned, so destroy can always reach a
    // started engine through this field.
    this.ratingEngine.start();
  }

  /**
   * create database objects
   * @param c
   * @param w
   */
  private void createDatabase(Connection c, PrintWriter w) {
    // Full rebuild from the cached catalog: indices and foreign keys are dropped before the tables
    // and recreated after them, so no constraint refers to a table that is missing at that moment.
    // An SQLException is only printed, the remaining steps are skipped and the caller gets no
    // error.
    Catalog catalog = ((PosCache) this.getCache()).getCatalog();
    try {
      catalog.dropIndices(c, 2, false, w);
      catalog.dropForeignKeys(c, 2, true, w);
      catalog.dropTables(c, 2, false, w);
      catalog.createTables(c, 2, true, w);
      catalog.createIndices(c, 2, true, w);
      catalog.createForeignKeys(c, 2, true, w);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * only create tables
   * @param c
   * @param w
   */
  private void createTables(Connection c, PrintWriter w) {
    // Creates tables without indices or foreign keys; restore uses it so rows can be inserted
    // first and createKeys adds the keys afterwards.
    Catalog catalog = ((PosCache) this.getCache()).getCatalog();
    try {
      catalog.createTables(c, 2, false, w);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * only create indices and foreign keys
   * @param c
   * @param w
   */
  private void createKeys(Connection c, PrintWriter w) {
    Catalog catalog = ((PosCache) this.getCache()).getCatalog();
    try {
      // Indices come before foreign keys, mirroring the order used in createDatabase.
      catalog.createIndices(c, 2, false, w);
      catalog.createForeignKeys(c, 2, false, w);

    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * drop database objects
   * @param c
   * @param w
   */
  private void dropDatabase(Connection c, PrintWriter w) {
    // Unlike the other helpers, it loads the catalog from the live database for the schema pos_db
    // instead of using the cached one, so it drops what actually exists, views included. Any
    // exception is printed and swallowed, so restore carries on to table creation even if dropping
    // failed.
    JdbcCatalog jdbcCatalog = new JdbcCatalog();
    try {
      Catalog catalog = jdbcCatalog.load(c, 2, "pos_db");
      catalog.dropViews(c, 2, false, w);
      catalog.dropIndices(c, 2, false, w);
      catalog.dropForeignKeys(c, 2, false, w);
      catalog.dropTables(c, 2, false, w);
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Backup formats and
   * restore parses timestamps with this one pattern; text that does not parse with it makes
   * restore store null for that column.
   */
  private ThreadLocal<SimpleDateFormat> sdfTs = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS"));

  /**
   * Writer for one table's jar entry: the constructor opens the entry, writeMetadata and writeRow
   * are the IBackupWriter callbacks used while the table backs itself up, and closeEntry must run
   * before the next BackupTable is built, since a JarOutputStream has only one open entry at a
   * time.
   */
  private class BackupTable implements IBackupWriter {
    private String name;
    private JarOutputStream target;
    private XMLPrintWriter xw;
    private PrintWriter w;

    public BackupTable(String name, XMLPrintWriter xw, JarOutputStream target, PrintWriter w) throws IOException {
      super();
      this.name = name;
      this.target = target;
      this.xw = xw;
      this.w = w;

      // The entry is named after the table plus .xml, the same name restoreDatabase later looks
      // up.
      JarEntry entry = new JarEntry(name + ".xml");
      entry.setTime(new java.util.Date().getTime());
      target.putNextEntry(entry);
    }

    public void writeMetadata(ResultSetMetaData r) throws SQLException, IOException {
      
      // Opens the table element and lists each column with its 1-based position p and name n, e.g.
      // <m><d p="1" n="item_no"/></m>; restore maps positions to catalog columns from this list.
      this.xw.print("<t");
      this.xw.printAttribute("n", this.name);
      this.xw.println(">");
      this.xw.println("<m>");
      // JDBC columns are 1-based, hence i + 1 for both the lookup and the written position.
      for (int i = 0; i < r.getColumnCount(); i++) {
        this.xw.print("<d");
        this.xw.printAttribute("p", i + 1);
        this.xw.printAttribute("n", r.getColumnName(i + 1));
        this.xw.println("/>");
      }
      this.xw.println("</m>");
    }

    public void writeRow(ResultSet r) throws SQLException, IOException {
      ResultSetMetaData rmd = r.getMetaData();

      // Null values emit no c element, so restore reads a missing position as null; a row (5,
      // null, x) becomes <r><c p="1" v="5"/><c p="3" v="x"/></r>.
      this.xw.print("<r>");
      for (int i = 0; i < rmd.getColumnCount(); i++) {
        // Timestamps go through sdfTs instead of getString so their text has the fixed pattern
        // that RestoreHandler parses.
        if (rmd.getColumnType(i + 1) == java.sql.Types.TIMESTAMP) {
          Timestamp v = r.getTimestamp(i + 1);
          if (v != null) {
            this.xw.print("<c");
            this.xw.printAttribute("p", i + 1);
            this.xw.printAttribute("v", Servlet.this.sdfTs.get().format(new Date(v.getTime())));
            this.xw.println("/>");
          }
        }
        else {
          String v = r.getString(i + 1);
          if (v != null) {
            this.xw.print("<c");
            this.xw.printAttribute("p", i + 1);
            this.xw.printAttribute("v", v);
            this.xw.println("/>");
          }
        }
      }
      this.xw.println("</r>");
    }

    public void closeEntry() throws IOException {
      // Flushes the XML writer before closing the jar entry so its buffered text lands in this
      // entry and not in the next one.
      this.xw.print("</t>");
      this.xw.flush();
      this.target.closeEntry();
    }

  }

  private boolean isInsideDir(File dir, File f) throws IOException {
    // Canonical paths resolve dot-dot segments, so a name such as ../x resolves outside dir and
    // fails the check.
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      // The trailing separator keeps a sibling like /data/backup2 from passing as inside
      // /data/backup.
      base = base + File.separator;
    }
    return f.getCanonicalPath().startsWith(base);
  }

  /**
   * Writes every table of the cached catalog into backupDir/fileName.jar and reports progress on
   * w; every failure is printed to the server log only, so the client sees "Backup done." only
   * after a run that raised no IOException.
   */
  private void backupDatabase(Connection c, String backupDir, String fileName, PrintWriter w) {
    Catalog catalog = ((PosCache) this.getCache()).getCatalog();
    try {
      w.flush();
      JarOutputStream target = null;
      XMLPrintWriter xw = null;
      try {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

        File dir = new File(backupDir);
        // The .jar suffix is appended here; restoreDatabase builds the same file name from the
        // same parameter.
        File bf = new File(dir, fileName + ".jar");
        if (!this.isInsideDir(dir, bf)) {
          throw new IOException("invalid backup name: " + fileName);
        }
        // Directories are created only after the name has passed the inside-directory check.
        dir.mkdirs();
        w.println("Backup to " + bf.getAbsolutePath());
        w.flush();
        target = new JarOutputStream(new FileOutputStream(bf), manifest);
        // One UTF-8 writer spans the whole jar; entry boundaries come from each BackupTable
        // opening and closing its entry on the shared target.
        xw = new XMLPrintWriter(new PrintWriter(new OutputStreamWriter(target, "UTF-8")));
        BackupTable bu = null;

        // Tables are visited in the catalog's key order, the same order restoreDatabase uses.
        for (String tn : catalog.getTables().keySet()) {
          Table t = catalog.getTables().get(tn);
          bu = new BackupTable(t.getName(), xw, target, w);

          try {
            w.println("Exporting " + t.getName());

            t.backup(c, bu, w);
          }
          catch (SQLException ex) {
            // A failing table is only printed; the loop goes on to the next table.
            ex.printStackTrace();
          }

          // Runs even after an SQLException so the entry is closed before the next table opens its
          // own.
          bu.closeEntry();

        }
      }
      finally {
        if (xw != null) {
          // The XML writer is flushed and closed before the jar stream so its buffer reaches the
          // stream while it is still open.
          xw.flush();
          xw.close();
        }
        if (target != null) {
          target.close();
        }
      }
      w.println("Backup done.");
      w.flush();
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * SAX handler for one table's entry. The constructor prepares one INSERT over all catalog
   * columns; d elements record position-to-name pairs, the end of m resolves them to catalog
   * columns, c elements collect values, and the end of each r binds them, executes and commits.
   */
  private class RestoreHandler extends DefaultHandler {
    private Table t;
    private Connection c = null;
    private PreparedStatement ps = null;
    /**
     * Backup position to lower-cased column name, filled from d elements.
     */
    private LinkedHashMap<Integer, String> columnNames = new LinkedHashMap<Integer, String>();
    /**
     * Backup position to raw text value for the current row, cleared at the start of each r.
     */
    private LinkedHashMap<Integer, Object> columnValues = new LinkedHashMap<Integer, Object>();
    /**
     * Catalog column name to backup position, filled at the end of m; backup columns unknown to
     * the catalog never get an entry.
     */
    private LinkedHashMap<String, Integer> columnPositions = new LinkedHashMap<String, Integer>();
    private String sql;
    private PrintWriter w;

    /**
     * create prepared statement
     * @param t
     * @param c
     * @throws SQLException
     */
    public RestoreHandler(Table t, Connection c, PrintWriter w) throws SQLException {
      this.t = t;
      this.w = w;

      StringBuffer buf = new StringBuffer();

      StringBuffer cols = new StringBuffer();
      StringBuffer vars = new StringBuffer();
      String sep = "";
      // Columns follow the catalog's key order, e.g. columns a and b give INSERT INTO t (a,b)
      // VALUES (?,?); endElement binds parameters in that same order.
      buf.append("INSERT INTO " + t.getName() + " (");
      for (String tcn : t.getTableColumns().keySet()) {
        TableColumn tc = t.getTableColumns().get(tcn);
        cols.append(sep + tc.getName());
        vars.append(sep + "?");
        sep = ",";
      }
      buf.append(cols);
      buf.append(") VALUES (");
      buf.append(vars);
      buf.append(")");

      this.c = c;
      this.sql = buf.toString();

      w.println(this.sql);
      w.flush();

      this.ps = c.prepareStatement(this.sql);

    }

    @Override
    public void endElement(String uri, String localname, String qname) throws SAXException {

      // Walks the catalog columns in the INSERT's order so p always matches the placeholder for
      // column tc.
      if (qname.equals("r")) {
        int p = 1;
        for (String tcn : this.t.getTableColumns().keySet()) {
          TableColumn tc = this.t.getTableColumns().get(tcn);
          // A catalog column absent from the backup's metadata, or with no c element in this row,
          // is bound as null.
          Integer pos = this.columnPositions.get(tc.getName());
          Object value = null;
          if (pos != null) {
            value = this.columnValues.get(pos);
          }
          try {
            this.w.print("SET " + p + ": " + tc.getName() + "=" + value + "; ");

            if (value == null) {
              // A null contact_nm is stored as "." instead of null.
              if (tc.getName().equals("contact_nm")) {
                this.ps.setString(p++, ".");
              }
              else {
                this.ps.setString(p++, null);
              }
            }
            else if (tc.getSqlType().getType() == java.sql.Types.BOOLEAN) {

              // Boolean text true becomes 1 and false becomes 0; any other text is bound
              // unchanged.
              if (value.equals("true")) {
                value = "1";
              }
              else if (value.equals("false")) {
                value = "0";
              }

              this.ps.setString(p++, value.toString());
            }
            else if (tc.getSqlType().getType() == java.sql.Types.TIMESTAMP) {
              try {
                // p is advanced in both branches, so a timestamp that fails to parse still
                // consumes its placeholder and the row is inserted with null there.
                this.ps.setTimestamp(p, new Timestamp(Servlet.this.sdfTs.get().parse(value.toString()).getTime()));
                p++;
              }
              catch (ParseException e) {
                this.ps.setString(p, null);
                p++;
                e.printStackTrace();
              }
            }
            else {
              this.ps.setString(p++, value.toString());
            }
          }
          catch (SQLException e) {
            // Logs the failing column and aborts the parse; parse turns the SAXException into an
            // IOException.
            this.w.print(p + ": " + tc.getName() + "=" + value + "; ");
            throw new SAXException(e);
          }
        }
        try {
          this.w.println();
          this.w.flush();
          // Each row is executed and committed on its own, so rows inserted before a failure stay
          // stored.
          this.ps.execute();
          this.c.commit();
        }
        catch (SQLException e) {
          System.err.println(this.sql);
          throw new SAXException(e);
        }
      }
      else if (qname.equals("m")) {
        // Runs at the end of m, after every d element is known; names the catalog does not know
        // are skipped.
        for (Integer p : this.columnNames.keySet()) {
          TableColumn tc = this.t.getTableColumn(this.columnNames.get(p));
          if (tc != null) {
            this.columnPositions.put(tc.getName(), p);
          }
        }
      }
    }

    @Override
    public void startElement(String uri, String localname, String qname, org.xml.sax.Attributes attributes) throws SAXException {
      if (qname.equals("r")) {
        this.columnValues.clear();
      }
      else if (qname.equals("d")) {
        // Names are lower-cased before getTableColumn looks them up. A non-numeric p throws
        // NumberFormatException, which parse catches in its general handler and only prints.
        this.columnNames.put(new Integer(attributes.getValue("p")), attributes.getValue("n").toLowerCase());
      }
      else if (qname.equals("c")) {
        // Values stay text here; type conversion happens when the row ends.
        this.columnValues.put(new Integer(attributes.getValue("p")), attributes.getValue("v"));
      }
    }

    public void close() {
      // Closing errors are ignored; parse calls this in its finally block.
      if (this.ps != null) {
        try {
          this.ps.close();
        }
        catch (SQLException e) {}
      }
    }
  }

  /**
   * Uses a new SAX parser and handler for each table. Parse, parser-configuration and I/O failures
   * are rethrown as IOException; any other exception is printed to the log and to w and swallowed.
   * The prepared statement is closed in every case once the handler exists.
   */
  public void parse(InputStream in, Table t, Connection c, PrintWriter w) throws IOException {
    RestoreHandler handler = null;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser saxParser = factory.newSAXParser();
      handler = new RestoreHandler(t, c, w);

      InputSource inputSource = new InputSource(in);
      saxParser.parse(inputSource, handler);
    }
    catch (SAXParseException e) {
      e.printStackTrace();
      throw new IOException(e.getMessage() + "");
    }
    catch (ParserConfigurationException e) {
      e.printStackTrace();
      throw new IOException(e.getMessage() + "");
    }
    catch (SAXException e) {
      e.printStackTrace();
      throw new IOException(e.getMessage() + "");
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    catch (Exception e) {
      e.printStackTrace();
      e.printStackTrace(w);
    }
    finally {
      if (handler != null) {
        handler.close();
      }
    }

  }

  /**
   * filters 0x1e bytes out of the wrapped stream
   */
  public class MonitorInputStream extends FilterInputStream {

    public MonitorInputStream(InputStream in) {
      super(in);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Reads into a scratch buffer at the same offset and moves the kept bytes to the front of
      // b's range; reading 41 1E 42 stores 41 and 42 at off and off+1 and returns 2. When every
      // byte read is 0x1e the result is 0, not -1.
      byte[] fbuf = new byte[b.length];
      int bytes = super.read(fbuf, off, len);
      if (bytes == -1) {
        return -1;
      }
      int wbytes = 0;
      for (int i = 0; i < bytes; i++) {
        if (fbuf[i + off] != 0x1e) {
          b[wbytes + off] = fbuf[i + off];
          wbytes++;
        }
        else {
          System.err.println("2 Skipped 0x1e");
        }
      }
      return wbytes;
    }

    @Override
    public int read(byte[] b) throws IOException {
      // Same filtering as the offset variant, starting at index 0.
      byte[] fbuf = new byte[b.length];
      int bytes = super.read(fbuf);
      if (bytes == -1) {
        return -1;
      }
      int wbytes = 0;
      for (int i = 0; i < bytes; i++) {
        if (fbuf[i] != 0x1e) {
          b[wbytes] = fbuf[i];
          wbytes++;
        }
        else {
          System.err.println("2 Skipped 0x1e");
        }
      }
      return wbytes;
    }

    @Override
    public int read() throws IOException {
      // Loops past each 0x1e byte; end of stream returns -1, which never equals 0x1e.
      while (true) {
        int b = super.read();

        if (b != 0x1e) {
          return b;
        }
        else {
          System.err.println("3 Skipped 0x1e");
        }
      }
    }
  }

  /**
   * Restores every catalog table from backupDir/fileName.jar, using the same path check as backup.
   * A failure in one table, including a missing entry, which fails in getInputStream, is printed
   * to the log and to w and the loop moves on to the next table.
   */
  private void restoreDatabase(Connection c, String backupDir, String fileName, PrintWriter w) {
    Catalog catalog = ((PosCache) this.getCache()).getCatalog();
    JarFile source = null;

    try {
      File dir = new File(backupDir);
      File f = new File(dir, fileName + ".jar");
      if (!this.isInsideDir(dir, f)) {
        throw new IOException("invalid backup name: " + fileName);
      }
      w.println("restore database from " + f);
      source = new JarFile(f.getAbsolutePath());

      for (String tn : catalog.getTables().keySet()) {
        Table t = catalog.getTables().get(tn);

        w.println("restore table " + t.getName());
        w.flush();

        JarEntry entry = source.getJarEntry(t.getName() + ".xml");

        InputStream jin = null;
        try {
          jin = source.getInputStream(entry);
          // The filter keeps 0x1e bytes, which XML 1.0 does not allow, away from the SAX parser.
          this.parse(new MonitorInputStream(jin), t, c, w);
        }
        catch (Exception ex) {
          ex.printStackTrace();
          ex.printStackTrace(w);
        }
        finally {
          if (jin != null) {
            // An IOException from this close escapes the loop and ends the restore of the
            // remaining tables.
            jin.close();
          }
        }
      }
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      if (source != null) {
        try {
          source.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Looks up a users row matching both login name and password; on a hit it returns a LoginInfo
   * with user id fixed at 1 and the stored login name, otherwise null. The result set, statement
   * and connection are closed in finally, in reverse order of opening.
   */
  protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;

    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      r = ps.executeQuery();

      if (r.next()) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(new Integer(1));
        loginInfo.setUserNm(r.getString(1));
        return loginInfo;
      }
      return null;
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      this.close(r);
      this.close(ps);
      this.closeConnection(c);
    }
  }

  protected LoginInfo Xauthenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
    LoginInfo loginInfo = new LoginInfo();
    loginInfo.setUserId(new Integer(1));
    loginInfo.setUserNm("DEV");
    System.err.println(">> LOGIN");
    return loginInfo;
  }

  /**
   * Prints the statement to stderr before running it; the Statement is closed even when execution
   * fails.
   */
  protected void execSQL(Connection c, String sql) throws SQLException {
    Statement s = null;
    try {
      s = c.createStatement();
      System.err.println(sql);
      s.execute(sql);
    }
    finally {
      this.close(s);
    }
  }

  protected void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response) throws IOException {
  }

  private Boolean getBoolean(String string) {
    if (string != null) {
      if (string.equals("1")) return new Boolean(true);
      if (string.equals("true")) return new Boolean(true);
    }
    return null;
  }

  private Integer getInteger(String string) {
    if (string != null) return new Integer(string);
    return null;
  }

  private Double getDouble(String string) {
    if (string != null) return new Double(string);
    return null;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // Only backup and restore go through checkPage; a null result ends the request without writing
    // anything here.
    String rc = request.getParameter("reset");
    if ("backup".equals(rc) || "restore".equals(rc)) {
      try {
        if (this.checkPage(request, response, rc) == null) {
          return;
        }
      }
      catch (TransactException e) {
        throw new ServletException(e);
      }
    }
    if (rc != null) {
      if (rc.equals("backup")) {
        String fn = request.getParameter("name");
        // A backup without a name parameter returns with an empty body.
        if (fn != null) {
          Connection c = null;
          try {
            c = this.getConnection(this.getProperty("datasource-name"));
            // Gets the response writer so progress lines stream to the client as the backup runs.
            this.backupDatabase(c, this.getProperty("backup-dir"), fn, response.getWriter());
          }
          catch (SQLException e) {
            e.printStackTrace();
          }
          catch (NamingException e) {
            e.printStackTrace();
          }
          finally {
            this.closeConnection(c);
          }
          return;
        }
        return;
      }
      else if (rc.equals("restore")) {
        String fn = request.getParameter("name");
        // A restore without a name parameter matches no branch that returns and falls through to
        // the XML and superclass handling below.
        if (fn != null) {
          PrintWriter w = response.getWriter();
          Connection c = null;
          try {
            w.println("connect");
            c = this.getConnection(this.getProperty("datasource-name"));

            // Drop, then bare tables, then data, then keys: indices and foreign keys exist only
            // after all rows are in, so no foreign key can reject rows while tables are filled in
            // catalog order.
            w.println("*** DROP DATABASE");
            w.flush();
            this.dropDatabase(c, response.getWriter());

            w.println("*** CREATE DATABASE");
            w.flush();
            this.createTables(c, response.getWriter());

            w.println("*** IMPORT DATA");
            w.flush();
            this.restoreDatabase(c, this.getProperty("backup-dir"), fn, w);

            w.println("*** IMPORT CREATE KEYS");
            w.flush();
            this.createKeys(c, response.getWriter());

          }
          catch (SQLException e) {
            w.println(e);
            e.printStackTrace();
          }
          catch (NamingException e) {
            w.println(e);
            e.printStackTrace();
          }
          finally {
            // Printed and the connection closed even when connecting or a step failed.
            w.println("disconnect");
            this.closeConnection(c);
          }
          w.println("done.");
          w.flush();
          return;
        }
      }
      else if (rc.equals("create")) {
        // Rebuilds the schema from the cached catalog, dropping existing objects first through
        // createDatabase.
        PrintWriter w = response.getWriter();
        Connection c = null;
        try {
          w.println("connect");
          c = this.getConnection(this.getProperty("datasource-name"));

          w.println("*** CREATE DATABASE");
          w.flush();
          this.createDatabase(c, w);
        }
        catch (SQLException e) {
          w.println(e);
          e.printStackTrace();
        }
        catch (NamingException e) {
          w.println(e);
          e.printStackTrace();
        }
        finally {
          w.println("disconnect");
          this.closeConnection(c);
        }
        w.println("done.");
        w.flush();
        return;
      }
    }

    // Requests with no matching reset value reach here; if serviceXMLRequest reports the request
    // as handled, the superclass is skipped.
    if (this.serviceXMLRequest(request, response)) {
      return;
    }

    super.service(request, response);
  }

  /**
   * stop the rating engine
   */
  @Override
  public void destroy() {

    // The null check covers a servlet whose init never created the engine; clearing the field
    // makes getRatingEngine return null afterwards.
    if (this.ratingEngine != null) {
      this.ratingEngine.shutDown();
      this.ratingEngine = null;
    }

    super.destroy();
  }

  /**
   * init servlet
   */
  @Override
  public void init() throws ServletException {
    super.init();
  }

  @Override
  public AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response) {
    // A new responder is made for each response and works against this servlet's shared cache and
    // rating engine.
    return new HttpObjJsonServletResponder(response);
  }

  /**
   * Gives request handlers access to the outer servlet's cache, rating engine and permission
   * check.
   */
  protected class HttpObjJsonServletResponder extends AbstractHttpObjJsonServletResponder implements IRatingEngineProvider, ICheckRights {

    public HttpObjJsonServletResponder(HttpServletResponse response) {
      super(Servlet.this, response);
    }

    public Cache getCache() {
      return Servlet.this.getCache();
    }

    public PosRatingEngine getRatingEngine() {
      return Servlet.this.getRatingEngine();
    }

    public PageConfig checkRights(String pageName, PageConfig pageConfig, Session jsSession) throws TransactException {
      // Runs the permission check as a TCheckPermissions agent, given the page, the session and
      // the configured tenant number, company number and pos-cd, and returns the agent's result
      // cast to PageConfig.
      TCheckPermissions tCheckPermissions = new TCheckPermissions();
      tCheckPermissions.setJsSession(jsSession);
      tCheckPermissions.setPageConfig(pageConfig);
      tCheckPermissions.setPageName(pageName);
      tCheckPermissions.setTenantNo(getIntProperty("tenant-no", 0));
      tCheckPermissions.setCompanyNo(getIntProperty("company-no", 0));
      tCheckPermissions.setPosCd(getProperty("pos-cd"));

      return (PageConfig) executeAgent(tCheckPermissions);
    }

  }

  /**
   * Returns a Session with id 1, the stored login name in both name slots and the stored password,
   * or null when no users row matches; the user name is logged to stderr on every attempt.
   */
  protected Session authenticate(String userName, String password) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;

    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      System.err.println("username: " + userName);
      r = ps.executeQuery();

      if (r.next()) {
        System.err.println("found username: " + userName);
        Session session = new Session(new Integer(1), r.getString(1), r.getString(1), r.getString(2));
        return session;
      }
      return null;
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      this.close(r);
      this.close(ps);
      this.closeConnection(c);
    }
  }

  public PosRatingEngine getRatingEngine() {
    return this.ratingEngine;
  }

  /**
   * Same lookup as the two-argument overload, then stores the given terminal code and drawer
   * number on the session.
   */
  protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;

    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      System.err.println("username: " + userName);
      r = ps.executeQuery();

      if (r.next()) {
        System.err.println("found username: " + userName);
        Session session = new Session(new Integer(1), r.getString(1), r.getString(1), r.getString(2));
        session.setTerminalCd(terminalCd);
        session.setDrawerNo(drawerNo);
        return session;
      }
      return null;
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      this.close(r);
      this.close(ps);
      this.closeConnection(c);
    }
  }

  /**
   * Matches employee number and PIN in employees; user name and password come from the caller, not
   * the database, while employee number, PIN, company number and employee name come from the
   * matched row. id must not be null, since unboxing it for setInt throws NullPointerException.
   */
  protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;

    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select employee_no, pincode, company_no, employee_nm from employees where employee_no=? and pincode=? ");
      ps.setInt(1, id);
      ps.setString(2, pin);
      r = ps.executeQuery();

      if (r.next()) {
        Session session = new Session(new Integer(1), userName, userName, password, new Integer(r.getInt(1)), r.getString(2));
        session.setCompanyNo(new Integer(r.getInt(3)));
        session.setEmployeeNm(r.getString(4));
        session.setTerminalCd(terminalCd);
        session.setDrawerNo(drawerNo);
        return session;
      }
      return null;
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      this.close(r);
      this.close(ps);
      this.closeConnection(c);
    }
  }

}
