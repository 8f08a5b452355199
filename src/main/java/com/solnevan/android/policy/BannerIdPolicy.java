package com.solnevan.android.policy;

/**
 * Each constant is the location prefix before the hyphen in a banner id, such as A-001.
 */
public class BannerIdPolicy {

    /**
     * 廣告 id 原則
     * 只使用英數字 和 一個-
     * -前面表示廣告地點
     * -後面表示廣告序號
     * 範例: 主頁的廣告 - 001
     */

    /**
     * 主頁, 上方廣告
     */
    public static final String MAIN_PAGE_VIEW = "A";
    /**
     * 工作類別列表頁
     */
    public static final String JOB_CATEGORY_VIEW = "B";
    /**
     * 撈文章列表頁
     */
    public static final String ARTICLE_LISTING_VIEW = "C";

    /**
     * 走在街上的廣告
     */
    public static final String CRAZY_BANNER = "Z";

}
