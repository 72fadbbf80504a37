package com.weltara.app.activity;

/**
 * Web screen for pop-up pages such as the guide (TSUtil.openPopupWeb). It shows the "url" extra
 * exactly as CommonWebActivity does.
 */
public class PopupWebActivity extends CommonWebActivity {
}
