package net.ixvavel.common.beans;

import net.obj.transaction.TransactException;
import net.rl.obj.json.transaction.Session;

public interface ICheckRights {

    /**
     * returns the page config where the session may open the page, else null
     */
    PageConfig checkRights(String pageName, PageConfig pageConfig, Session jsSession) throws TransactException;
}
