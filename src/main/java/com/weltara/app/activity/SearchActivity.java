package com.weltara.app.activity;

/**
 * Web screen for pages of the SEARCH type in the page routing list (TSUtil.openPageOfType). It
 * shows the "url" extra as CommonWebActivity does; further SEARCH pages load in place here.
 */
public class SearchActivity extends CommonWebActivity {
}
