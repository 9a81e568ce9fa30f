/*
 * Holds the paging state for one result list: a 1-based page number, the page size, a zero-based
 * row offset, and the total results and pages. getResultPaging reads the caller's current paging,
 * including an optional step direction, and returns a new Paging fitted to a given result count.
 * getDefaultPaging supplies the starting state when the caller passes none.
 */
package net.ixvavel.common.beans;

import java.io.Serializable;

public class Paging implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * getResultPaging compares direction against these two values. Any other non-null value leaves
     * the page unchanged.
     */
    public static final int DIRECTION_PREV_PAGE = 1;
    public static final int DIRECTION_NEXT_PAGE = 2;
    private Integer page;
    private Integer dataPerPage;
    private Integer totalResults;
    private Integer totalPages;
    /**
     * Zero-based index of the first row on the page, always (page - 1) * dataPerPage in results
     * built here.
     */
    private Integer offset;
    private Integer direction;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getDataPerPage() {
        return dataPerPage;
    }

    public void setDataPerPage(Integer dataPerPage) {
        this.dataPerPage = dataPerPage;
    }

    public Integer getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(Integer totalResults) {
        this.totalResults = totalResults;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }


    /**
     * Starts at page 1 of one page with 50 rows per page, offset 0 and no results.
     */
    public static Paging getDefaultPaging() {
        Paging newPaging = new Paging();
        newPaging.setDataPerPage(50);
        newPaging.setOffset(0);
        newPaging.setPage(1);
        newPaging.setTotalPages(1);
        newPaging.setTotalResults(0);
        return newPaging;
    }

    public static Paging getResultPaging(Integer numResults, Paging currentPaging) {
        return getResultPaging(numResults, currentPaging, false);
    }

    /**
     * Reads currentPaging without changing it. With ignorePaging, the caller's page and direction
     * are dropped and page 1 of 100000 rows is used, so usually everything fits on one page.
     */
    public static Paging getResultPaging(Integer numResults, Paging currentPaging, boolean ignorePaging) {
        Paging newPaging = new Paging();
        if (currentPaging == null) {
            currentPaging = Paging.getDefaultPaging();
        }
        if(ignorePaging){
            currentPaging = Paging.getDefaultPaging();
            currentPaging.setDataPerPage(100000);
        }
        int pageSize = currentPaging.getDataPerPage();
        // The division is done in float so the ceiling counts a partial page: 101 results at 50
        // per page gives ceil(2.02) = 3, and 0 results gives 0 pages.
        int totalPages = (int) Math.ceil((float) numResults / pageSize);
        // Converts to a zero-based index. A null page or numResults throws NullPointerException on
        // unboxing.
        int page = currentPaging.getPage()-1;

        if (currentPaging.getDirection() != null) {
            if (currentPaging.getDirection() == DIRECTION_NEXT_PAGE) {
                page += 1;
            } else if(currentPaging.getDirection() == DIRECTION_PREV_PAGE) {
                page -= 1;
            }
        }
        // A page at or past the end of the results moves to the last page. With 100 results at 50
        // per page, going forward from page 2 gives index 2 and offset 100, so index 1 and offset 50
        // are used instead. With 0 results there is no last page: index -1, clamped below.
        if (page * pageSize >= numResults) {
            page = totalPages -1;
        }
        // Also covers stepping back from the first page.
        if (page < 0) {
            page =0;
        }
        int offset = page * pageSize;

        // The result is stored back as 1-based.
        newPaging.setPage(page+1);
        newPaging.setOffset(offset);
        newPaging.setDataPerPage(pageSize);
        newPaging.setTotalPages(totalPages);
        newPaging.setTotalResults(numResults);
        return newPaging;
    }
}
