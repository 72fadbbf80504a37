package com.weltara.app.activity;

import android.os.Bundle;

import com.weltara.app.constant.TSLocaleString;

/**
 * Payment web screen (TSUtil.openPayCommonWeb, extras "url" and "pay"). It shows the page as
 * CommonWebActivity does, under the payment title.
 */
public class PayWebActivity extends CommonWebActivity {

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("pay", false)) {
            setTitleText(TSLocaleString.getPaymentViewTitle());
        }
    }
}
