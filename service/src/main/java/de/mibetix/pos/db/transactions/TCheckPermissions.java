/*
 * Transaction that looks for the permissions row matching tenant, company, POS code, page name and
 * the session's login name. Every setter has to run before execute: setInt unboxes the two Integer
 * fields, and the session is asked for its login name. On a match it fills and returns the
 * PageConfig it was given; otherwise it returns null.
 */
package de.mibetix.pos.db.transactions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.ixvavel.common.beans.PageConfig;
import net.obj.transaction.Transaction;
import net.rl.obj.json.transaction.Session;

/**
 * reads whether the session's user may open the page at the POS of the tenant and company
 */
public class TCheckPermissions implements Transaction {
  private Session jsSession;
  private PageConfig pageConfig;
  private String pageName;
  private Integer tenantNo;
  private Integer companyNo;
  private String posCd;

  /**
   * @return the page config where permissions holds a row, else null
   */
  public Object execute(Connection c) throws SQLException {
    // The five parameters follow the order of the where clause; every column of the primary key is
    // compared, so at most one row can match.
    try (PreparedStatement ps = c.prepareStatement("select page_nm from permissions where tenant_no=? and company_no=? and pos_cd=? and page_nm=? and login_nm=?")) {
      // A null tenantNo or companyNo throws NullPointerException here when it is unboxed.
      ps.setInt(1, this.tenantNo);
      ps.setInt(2, this.companyNo);
      ps.setString(3, this.posCd);
      ps.setString(4, this.pageName);
      ps.setString(5, this.jsSession.getLoginNm());
      try (ResultSet r = ps.executeQuery()) {
        if (r.next()) {
          // The object passed to setPageConfig is filled and returned, so the caller's config
          // changes too.
          this.pageConfig.setPageName(r.getString(1));
          return this.pageConfig;
        }
        // No row, for instance for another login or page, gives null.
        return null;
      }
    }
  }

  public void setJsSession(Session jsSession) {
    this.jsSession = jsSession;
  }

  public void setPageConfig(PageConfig pageConfig) {
    this.pageConfig = pageConfig;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public void setCompanyNo(Integer companyNo) {
    this.companyNo = companyNo;
  }

  public void setPosCd(String posCd) {
    this.posCd = posCd;
  }
}
