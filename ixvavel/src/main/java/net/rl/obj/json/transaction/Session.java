package net.rl.obj.json.transaction;

import java.io.Serializable;

/**
 * the log-in of a user, or of an employee under a user, as it is kept in the HTTP session and
 * answered as JSON; password and pin are transient, so they are not answered
 */
public class Session implements Serializable {
  private static final long serialVersionUID = 1L;
  private Integer userId;
  private String userNm;
  private String loginNm;
  private transient String password;
  private Integer employeeNo;
  private transient String pin;
  private String employeeNm;
  private Integer companyNo;
  private String terminalCd;
  private Integer drawerNo;

  public Session(Integer userId, String userNm, String loginNm, String password) {
    this.userId = userId;
    this.userNm = userNm;
    this.loginNm = loginNm;
    this.password = password;
  }

  public Session(Integer userId, String userNm, String loginNm, String password, Integer employeeNo, String pin) {
    this(userId, userNm, loginNm, password);
    this.employeeNo = employeeNo;
    this.pin = pin;
  }

  public String getLoginNm() {
    return this.loginNm;
  }

  public void setEmployeeNm(String employeeNm) {
    this.employeeNm = employeeNm;
  }

  public void setCompanyNo(Integer companyNo) {
    this.companyNo = companyNo;
  }

  public void setTerminalCd(String terminalCd) {
    this.terminalCd = terminalCd;
  }

  public void setDrawerNo(Integer drawerNo) {
    this.drawerNo = drawerNo;
  }
}
