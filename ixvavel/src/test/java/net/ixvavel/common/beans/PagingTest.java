/*
 * Checks how Paging.getResultPaging places a page within a result count: 50 rows a page by
 * default, the offset of the page's first row, the number of pages, and how a next or previous
 * direction moves the page.
 */
package net.ixvavel.common.beans;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PagingTest {

    /**
     * Starts from the default paging and sets only page and direction.
     */
    private static Paging paging(int page, Integer direction) {
        Paging paging = Paging.getDefaultPaging();
        paging.setPage(page);
        paging.setDirection(direction);
        return paging;
    }

    private static void assertPaging(int page, int offset, int totalPages, Paging paging) {
        assertEquals("page", page, paging.getPage().intValue());
        assertEquals("offset", offset, paging.getOffset().intValue());
        assertEquals("total pages", totalPages, paging.getTotalPages().intValue());
    }

    @Test
    public void defaultPagingStartsOnTheFirstPage() {
        // No paging in gives page 1; 120 rows at 50 a page make 3 pages, the third holding 20.
        Paging paging = Paging.getResultPaging(120, null);
        assertPaging(1, 0, 3, paging);
        assertEquals(50, paging.getDataPerPage().intValue());
        assertEquals(120, paging.getTotalResults().intValue());
    }

    @Test
    public void nextAndPreviousMoveOnePage() {
        // From page 2, next gives page 3 at offset (3 - 1) * 50 = 100; previous gives page 1, and
        // previous from page 1 stays there.
        assertPaging(3, 100, 3, Paging.getResultPaging(120, paging(2, Paging.DIRECTION_NEXT_PAGE)));
        assertPaging(1, 0, 3, Paging.getResultPaging(120, paging(2, Paging.DIRECTION_PREV_PAGE)));
        assertPaging(1, 0, 3, Paging.getResultPaging(120, paging(1, Paging.DIRECTION_PREV_PAGE)));
    }

    @Test
    public void aPageAtOrPastTheEndMovesToTheLastPage() {
        // 100 rows make exactly 2 pages, so next from 2 stays on 2 at offset 50; page 5 of 60 rows
        // falls back to the last page, 2.
        assertPaging(2, 50, 2, Paging.getResultPaging(100, paging(2, Paging.DIRECTION_NEXT_PAGE)));
        assertPaging(3, 100, 3, Paging.getResultPaging(120, paging(3, Paging.DIRECTION_NEXT_PAGE)));
        assertPaging(2, 50, 2, Paging.getResultPaging(60, paging(5, null)));
    }

    @Test
    public void noResultsGiveTheFirstPage() {
        // Zero rows give page 1, offset 0 and 0 total pages, with or without a paging.
        assertPaging(1, 0, 0, Paging.getResultPaging(0, paging(1, Paging.DIRECTION_NEXT_PAGE)));
        assertPaging(1, 0, 0, Paging.getResultPaging(0, null));
    }

    @Test
    public void ignorePagingGivesOnePageFromTheStart() {
        // The third argument true puts all rows on one page of 100000 and ignores the requested
        // page and direction.
        Paging paging = Paging.getResultPaging(120, paging(2, Paging.DIRECTION_NEXT_PAGE), true);
        assertPaging(1, 0, 1, paging);
        assertEquals(100000, paging.getDataPerPage().intValue());
    }
}
