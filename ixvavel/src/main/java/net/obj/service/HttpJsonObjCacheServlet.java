/*
 * Abstract servlet base that builds a subclass's Cache once in init and then serves each request
 * through service. A log-in stores the resulting Session under the HTTP session attribute
 * jsSession and answers it as JSON; a later page request reads that attribute back in checkPage,
 * asks the responder for rights where it implements ICheckRights, and answers the page config.
 * Subclasses supply the cache, the responder and the authenticate overloads that login picks from
 * the request's parameters. The nested responder writes answers with Gson and runs each
 * Transaction on a fresh connection from the JNDI data source named by the init parameter
 * datasource-name. serviceXMLRequest is a separate entry for XML posts that authenticates through
 * the LoginInfo overload.
 */
package net.obj.service;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.ixvavel.common.beans.ICheckRights;
import net.ixvavel.common.beans.PageConfig;
import net.obj.transaction.Cache;
import net.obj.transaction.TransactException;
import net.obj.transaction.Transaction;
import net.obj.transaction.XMLData;
import net.rl.obj.json.transaction.Session;

import org.xml.sax.SAXException;

import com.google.gson.Gson;

/**
 * servlet that keeps a cache for its transactions, logs users in and answers them as JSON, and
 * takes XML requests
 */
public abstract class HttpJsonObjCacheServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * name of the HTTP session's attribute that holds the Session of the log-in
   */
  private static final String SESSION = "jsSession";

  /**
   * Set once by init and read through getCache; null until init has run.
   */
  private Cache cache;

  /**
   * Called only from init, and only while no cache is set; a TransactException here makes the
   * servlet fail to start.
   */
  protected abstract Cache createCache() throws TransactException;

  /**
   * Called anew for each answer; on a page request both checkPage and service call it, so one
   * response may get two responders.
   */
  public abstract AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response);

  protected abstract void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response) throws IOException;

  /**
   * create the cache once
   */
  @Override
  public void init() throws ServletException {
    if (this.cache == null) {
      try {
        this.cache = this.createCache();
      }
      catch (TransactException e) {
        throw new ServletException(e);
      }
    }
  }

  public Cache getCache() {
    return this.cache;
  }

  public String getProperty(String name) {
    return this.getInitParameter(name);
  }

  /**
   * A missing or blank parameter gives defaultValue, " 25 " gives 25, and text that is no integer
   * throws NumberFormatException.
   */
  public int getIntProperty(String name, int defaultValue) {
    String value = this.getProperty(name);
    if (value == null || value.trim().isEmpty()) return defaultValue;
    return Integer.parseInt(value.trim());
  }

  /**
   * @param name the data source's name in java:comp/env
   */
  public Connection getConnection(String name) throws SQLException, NamingException {
    // A new InitialContext is made on each call, so each call does its own lookup.
    DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/" + name);
    return ds.getConnection();
  }

  public void closeConnection(Connection c) {
    this.close(c);
  }

  /**
   * closes a result set or statement quietly; null is passed over
   */
  public void close(AutoCloseable a) {
    // Exceptions from close are swallowed, so closing never fails the caller.
    if (a != null) {
      try {
        a.close();
      }
      catch (Exception e) {}
    }
  }

  /**
   * The default null makes serviceXMLRequest send 401 until a subclass overrides this.
   */
  protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
    return null;
  }

  /**
   * These three defaults also return null, so service answers 401 to every log-in until a subclass
   * overrides the overload that login picks.
   */
  protected Session authenticate(String userName, String password) throws Exception {
    return null;
  }

  protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
    return null;
  }

  protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo) throws Exception {
    return null;
  }

  /**
   * serves a POST with an XML content type: the body is parsed, the caller authenticated from the
   * parameters userType, userName, password and computerName, then processXMLRequest runs
   * @return false where the request is no XML request
   */
  public boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String contentType = request.getContentType();
    // The method must be exactly POST, and the content type only has to contain xml in any case,
    // so both text/xml;charset=UTF-8 and application/xml pass.
    if (!"POST".equals(request.getMethod()) || contentType == null || !contentType.toLowerCase().contains("xml")) {
      return false;
    }
    XMLData xmlData = null;
    LoginInfo loginInfo = null;
    try {
      // The body is parsed before the caller is authenticated, so a malformed body gets 400
      // whatever the credentials.
      xmlData = new XMLData(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.getInputStream()));
      String userType = request.getParameter("userType");
      // A missing userType gives null; one that is no integer throws NumberFormatException, which
      // none of the catches below takes.
      loginInfo = this.authenticate(userType == null ? null : new Integer(userType), request.getParameter("userName"), request.getParameter("password"), request
          .getParameter("computerName"));
    }
    catch (SAXException e) {
      // True tells the caller that the response is already answered.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return true;
    }
    catch (ParserConfigurationException e) {
      throw new ServletException(e);
    }
    catch (TransactException e) {
      throw new ServletException(e);
    }
    if (loginInfo == null) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return true;
    }
    this.processXMLRequest(request, xmlData, response);
    return true;
  }

  /**
   * serves a log-in (userName and password; terminalCd and drawerNo; employeeNo and pin) and a
   * page check (page) of a logged-in session
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Credentials win: a request with userName, password and page is handled as a log-in.
    String userName = request.getParameter("userName");
    String password = request.getParameter("password");
    String pageName = request.getParameter("page");
    try {
      if (userName != null && password != null) {
        Session session = this.login(request, userName, password);
        if (session == null) {
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
        // getSession creates the HTTP session where none exists, and each successful log-in
        // replaces the stored Session.
        request.getSession().setAttribute(SESSION, session);
        this.getServletResponder(response).write(session);
      }
      else if (pageName != null) {
        // checkPage has already sent 401 or 403 when it returns null, so nothing more is written.
        PageConfig pageConfig = this.checkPage(request, response, pageName);
        if (pageConfig != null) {
          this.getServletResponder(response).write(pageConfig);
        }
      }
      else {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      }
    }
    catch (IOException e) {
      // IOException passes unchanged; every other exception, including a NumberFormatException
      // from login, becomes a ServletException.
      throw e;
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * checks that a session is logged in (else 401) and may open the page (else 403)
   * @return the page config, or null where an error was sent
   */
  protected PageConfig checkPage(HttpServletRequest request, HttpServletResponse response, String pageName) throws TransactException, IOException {
    // false keeps a page check from creating an HTTP session; no session means no log-in.
    HttpSession httpSession = request.getSession(false);
    Session session = httpSession == null ? null : (Session) httpSession.getAttribute(SESSION);
    if (session == null) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    AbstractHttpObjJsonServletResponder responder = this.getServletResponder(response);
    PageConfig pageConfig = new PageConfig();
    // A responder that doesn't implement ICheckRights lets every logged-in session open any page,
    // answered as a PageConfig whose pageName is null.
    if (responder instanceof ICheckRights) {
      pageConfig = ((ICheckRights) responder).checkRights(pageName, pageConfig, session);
    }
    if (pageConfig == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
    return pageConfig;
  }

  /**
   * Picks the overload by which parameters are present: without both terminalCd and drawerNo only
   * name and password count, even if employeeNo and pin are sent; with them but without both
   * employeeNo and pin the four-argument overload runs; with all four, the six-argument one. For
   * example, terminalCd, drawerNo 3 and no pin call authenticate(userName, password, terminalCd,
   * 3).
   */
  private Session login(HttpServletRequest request, String userName, String password) throws Exception {
    String terminalCd = request.getParameter("terminalCd");
    String drawerNo = request.getParameter("drawerNo");
    String employeeNo = request.getParameter("employeeNo");
    String pin = request.getParameter("pin");
    if (terminalCd == null || drawerNo == null) {
      return this.authenticate(userName, password);
    }
    if (employeeNo == null || pin == null) {
      return this.authenticate(userName, password, terminalCd, new Integer(drawerNo));
    }
    return this.authenticate(userName, password, new Integer(employeeNo), pin, terminalCd, new Integer(drawerNo));
  }

  /**
   * answers a request as JSON and runs the transactions of the servlet
   */
  public abstract static class AbstractHttpObjJsonServletResponder {
    private HttpJsonObjCacheServlet servlet;
    /**
     * The response this responder answers; a responder is bound to one response.
     */
    private HttpServletResponse response;

    public AbstractHttpObjJsonServletResponder(HttpJsonObjCacheServlet servlet, HttpServletResponse response) {
      this.servlet = servlet;
      this.response = response;
    }

    public void write(Object answer) throws IOException {
      // The content type with its charset is set before getWriter so that the writer encodes
      // UTF-8; the writer is neither flushed nor closed here.
      this.response.setContentType("application/json;charset=UTF-8");
      new Gson().toJson(answer, this.response.getWriter());
    }

    /**
     * runs the transaction on a connection of the data source that datasource-name names
     */
    public Object executeAgent(Transaction transaction) throws TransactException {
      // Stays null when the lookup or getConnection fails, which closeConnection passes over.
      Connection c = null;
      try {
        // One connection per transaction, closed in finally whether execute returns or throws; SQL
        // and naming failures come back as TransactException.
        c = this.servlet.getConnection(this.servlet.getProperty("datasource-name"));
        return transaction.execute(c);
      }
      catch (SQLException e) {
        throw new TransactException(e);
      }
      catch (NamingException e) {
        throw new TransactException(e);
      }
      finally {
        this.servlet.closeConnection(c);
      }
    }
  }
}
