/*
 * Serializable bean that carries one page's name, which a rights check fills and the servlet
 * answers as JSON.
 */
package net.ixvavel.common.beans;

import java.io.Serializable;

public class PageConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pageName;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
