/*
 * Starts the web application once per class in Jetty and calls it over HTTP against a local
 * MariaDB. Before each test a fresh cookie store is installed and the servlet rebuilds the tables;
 * seed rows are then inserted over JDBC. Tests log in with one call, reuse the session cookie in
 * later calls, and assert status codes and bodies. The database state is then checked over
 * separate JDBC connections.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.mibetix.pos.rating.PosRatingEngine;

/**
 * calls the servlet over HTTP, in Jetty with the real web.xml and jetty-env.xml, on MariaDB's
 * pos_db
 */
public class ServletTest {

  /**
   * Shared by all tests; context also gives access to the servlet's init parameters and is stopped
   * and restarted by the rating engine test.
   */
  private static Server server;
  private static WebAppContext context;
  /**
   * Ends in "/pos"; each query, starting with "?" or empty, is appended directly.
   */
  private static String url;
  /**
   * Set by call. JUnit makes a new instance for each test, so it never outlives one test.
   */
  private String body;

  @BeforeClass
  public static void startJetty() throws Exception {
    // Port 0 lets the OS pick a free port; it is read back once the server has started.
    server = new Server(0);
    context = new WebAppContext("src/main/webapp", "/");
    // Classes on the test classpath come from the parent loader, the same one the test uses, so
    // the casts to Servlet and PosRatingEngine below hold.
    context.setParentLoaderPriority(true);
    // EnvConfiguration applies WEB-INF/jetty-env.xml and PlusConfiguration handles its JNDI
    // entries; without them only web.xml would be used.
    context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(),
        new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
    server.setHandler(context);
    server.start();
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pos";
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    server.stop();
  }

  @Before
  public void createDatabase() throws Exception {
    // Installed for every HttpURLConnection in the JVM; a new store per test stops a login from an
    // earlier test carrying over.
    CookieHandler.setDefault(new CookieManager());
    assertEquals(200, this.call("?reset=create", null));
    // The employee name mixes &, <, >, quotes and a non-ASCII letter to test JSON escaping and the
    // backup round trip.
    sql("insert into users values ('anna', 'secret'), ('bob', 'pw')", "insert into employees values (7, '1234', 3, 'Eva & <Ö> \"E\"')",
        "insert into permissions values (1, 1, 'POS1', 'sales', 'anna'), (1, 1, 'POS1', 'backup', 'anna'), (1, 1, 'POS1', 'restore', 'anna')");
  }

  @Test
  public void createGivesTheTablesOfANewDatabase() throws Exception {
    // Dropped child tables first, since permissions reference users by foreign key.
    sql("drop table permissions", "drop table employees", "drop table users");
    assertEquals(200, this.call("?reset=create", null));
    // A DROP that fails for a missing table is reported but does not stop the run: the body still
    // ends in "done." and all three tables exist again.
    assertTrue(this.body, this.body.contains("failed: DROP TABLE users"));
    assertTrue(this.body, this.body.endsWith("done."));
    assertEquals("3", query("select count(*) from information_schema.tables where table_schema = 'pos_db'"));
  }

  @Test
  public void restoreBringsBackTheRowsOfTheBackup() throws Exception {
    // No login gives 401. Bob is logged in but lacks the restore permission, so 403.
    assertEquals(401, this.call("?reset=backup&name=test", null));
    this.call("?userName=bob&password=pw", null);
    assertEquals(403, this.call("?reset=restore&name=test", null));
    this.call("?userName=anna&password=secret", null);
    assertEquals(200, this.call("?reset=backup&name=test", null));
    assertTrue(this.body, this.body.endsWith("Backup done."));
    // Each table gets a change so that restore has something to undo.
    sql("update employees set employee_nm = 'changed'", "delete from permissions where page_nm = 'sales'", "delete from users where login_nm = 'bob'");

    assertEquals(200, this.call("?reset=restore&name=test", null));
    assertTrue(this.body, this.body.endsWith("done."));
    assertEquals("Eva & <Ö> \"E\"", query("select employee_nm from employees"));
    assertEquals("anna,bob", query("select group_concat(login_nm order by login_nm) from users"));
    assertEquals("backup,restore,sales", query("select group_concat(page_nm order by page_nm) from permissions where login_nm = 'anna'"));
    // Restore must also bring back the foreign key from permissions to users.
    try {
      sql("insert into permissions values (1, 1, 'POS1', 'sales', 'nobody')");
      fail("the foreign key to users is not in force");
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("foreign key constraint fails"));
    }
  }

  @Test
  public void aBackupNameOutsideTheBackupDirIsRefused() throws Exception {
    // Reads the backup-dir init parameter of the servlet named "pos".
    File dir = new File(context.getServletHandler().getServlet("pos").getInitParameter("backup-dir"));
    this.call("?userName=anna&password=secret", null);
    // "../pos-escape" would land beside the backup dir; no success text and no jar there show it
    // was rejected. The status is not checked.
    this.call("?reset=backup&name=../pos-escape", null);
    assertFalse(this.body, this.body.contains("Backup done."));
    assertFalse(new File(dir.getParentFile(), "pos-escape.jar").exists());
  }

  @Test
  public void usersAndEmployeesLogIn() throws Exception {
    assertEquals(200, this.call("?userName=anna&password=secret", null));
    assertEquals("{\"userId\":1,\"userNm\":\"anna\",\"loginNm\":\"anna\"}", this.body);
    assertEquals(401, this.call("?userName=anna&password=wrong", null));

    // terminalCd and drawerNo are echoed at the end of the JSON.
    assertEquals(200, this.call("?userName=bob&password=pw&terminalCd=T1&drawerNo=2", null));
    assertTrue(this.body, this.body.endsWith("\"terminalCd\":\"T1\",\"drawerNo\":2}"));
    assertEquals(401, this.call("?userName=bob&password=no&terminalCd=T1&drawerNo=2", null));

    assertEquals(200, this.call("?userName=bob&password=pw&terminalCd=T1&drawerNo=2&employeeNo=7&pin=1234", null));
    assertTrue(this.body, this.body.contains("\"employeeNo\":7,\"employeeNm\":\"Eva \\u0026 \\u003cÖ\\u003e \\\"E\\\"\",\"companyNo\":3"));
    assertEquals(401, this.call("?userName=bob&password=pw&terminalCd=T1&drawerNo=2&employeeNo=7&pin=9999", null));
  }

  @Test
  public void xmlRequestsNeedAUserAndWellFormedXml() throws Exception {
    // The XML is posted with status 200; wrong credentials give 401, and a document that is not
    // well formed gives 400.
    assertEquals(200, this.call("?userName=bob&password=pw", "<order/>"));
    assertEquals(401, this.call("?userName=bob&password=no", "<order/>"));
    assertEquals(400, this.call("?userName=bob&password=pw", "<order>"));
  }

  @Test
  public void pagesNeedALogInAndAPermission() throws Exception {
    assertEquals(401, this.call("?page=sales", null));
    // An empty query, with no parameters at all, gives 400.
    assertEquals(400, this.call("", null));
    this.call("?userName=anna&password=secret", null);
    assertEquals(200, this.call("?page=sales", null));
    assertEquals("{\"pageName\":\"sales\"}", this.body);
    // Anna has no "admin" permission on POS1.
    assertEquals(403, this.call("?page=admin", null));
  }

  @Test
  public void theRatingEngineRunsFromStartToStop() throws Exception {
    // The holder returns a Wrapper, and getWrapped yields the actual Servlet instance.
    Servlet servlet = (Servlet) ((ServletHolder.Wrapper) context.getServletHandler().getServlet("pos").getServlet()).getWrapped();
    PosRatingEngine engine = servlet.getRatingEngine();
    assertTrue(engine.isAlive());
    // The engine must be dead once stop returns, so it has to be stopped and joined during the
    // context's shutdown, not merely signalled.
    context.stop();
    try {
      assertFalse(engine.isAlive());
    }
    finally {
      // Restarts even when the assertion fails, so later tests still find the application running.
      context.start();
    }
  }

  /**
   * @return the status; the body, trimmed, is kept in this.body
   */
  private int call(String query, String xml) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
    // Setting doOutput makes HttpURLConnection send a POST; without XML the request is a GET.
    if (xml != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "text/xml");
      con.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
    }
    int status = con.getResponseCode();
    // For a status of 400 or more, getInputStream throws, so the error stream is read. It may be
    // null when there is no body, which gives "".
    InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
    // Lines are joined with "\n" and trimmed, so endsWith checks ignore trailing newlines.
    this.body = in == null ? "" : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n")).trim();
    return status;
  }

  private static Connection connect() throws SQLException {
    return DriverManager.getConnection("jdbc:mariadb://localhost:3306/pos_db", "pos", "pos");
  }

  /**
   * Runs the statements in order on one connection with JDBC's default auto-commit. The first
   * failure throws SQLException and skips the rest.
   */
  private static void sql(String... sql) throws SQLException {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      for (String statement : sql) {
        s.execute(statement);
      }
    }
  }

  private static String query(String sql) throws SQLException {
    try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
      // First column of the first row as text, for example count(*) as "3", or null when there are
      // no rows.
      return r.next() ? r.getString(1) : null;
    }
  }
}
