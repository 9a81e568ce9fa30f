/*
 * Holds a user's id and name; a non-null LoginInfo from authenticate is what lets an XML request
 * reach processXMLRequest.
 */
package net.obj.service;

public class LoginInfo {
  private Integer userId;
  private String userNm;

  public Integer getUserId() {
    return this.userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public String getUserNm() {
    return this.userNm;
  }

  public void setUserNm(String userNm) {
    this.userNm = userNm;
  }
}
