package cn.lorbevio.locker.enums;

/**
 * Which of its pages a list screen shows: the list, the empty page or the error page.
 */
public enum PageState {
    SHOW_LIST_PAGE,
    SHOW_EMPTY_PAGE,
    SHOW_ERROR_PAGE
}
