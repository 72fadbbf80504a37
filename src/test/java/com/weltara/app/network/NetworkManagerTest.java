/*
 * Exercises NetworkManager.requestUrl against the local server that WebHost runs, from a
 * CommonWebActivity opened on /notice. Each request is sent while the progress indicator is
 * already showing. That lets the tests check that a failure both shows an alert and hides the
 * indicator. The callbacks record their results into arrays or lists that the lambdas capture.
 * host.runUntil waits, up to the given limit, for those results to appear.
 */
package com.weltara.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowManager;

import com.weltara.app.WebHost;
import com.weltara.app.activity.BaseActivity;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.constant.TSLocaleString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private WebHost host;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        activity = host.launch(CommonWebActivity.class, new Intent().putExtra("url", "/notice"));
        assertTrue(host.runUntil(() -> !host.pages.isEmpty(), 5000));
        // Every test starts with the indicator up, so a later false from progressShown() proves
        // that the failure path hid it.
        activity.showProgress();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Returns the latest alert only while it is still showing, so a dismissed alert reads as null,
     * as after dismiss() in the second test.
     */
    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The indicator is detected by FLAG_NOT_TOUCHABLE on the activity window, which showIndicator
     * sets and the failure path must clear.
     */
    private boolean progressShown() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void code200GoesToSuccessOtherCodesToFailureWithServerMessage() throws Exception {
        // The server is set to report 7 points, so a successful loginInfo response must carry 7 in
        // data.point.
        host.server.point = 7;
        JSONObject[] got = new JSONObject[1];
        NetworkManager.getInstance().requestUrl(activity, "/app/v1/loginInfo", null, response -> got[0] = response);
        assertTrue(host.runUntil(() -> got[0] != null, 5000));
        assertEquals(7, got[0].getJSONObject("data").getInt("point"));
        assertNull(alert());

        // The server answers this file query with code 201. Only 200 counts as success, so the
        // success lambda must never run, and the server's message is shown in an alert instead.
        NetworkManager.getInstance().requestUrl(activity, "/app/v1/downloadFileInfo?fileSeq=99", null,
                response -> fail("success on code 201"));
        assertTrue(host.runUntil(() -> alert() != null, 5000));
        assertEquals("No such file", shadowOf(alert()).getMessage());
        assertFalse(progressShown());
    }

    @Test
    public void bodyThatIsNotJsonOrNoServerShowsAlert() {
        List<Object> calls = new ArrayList<>();
        // This overload also takes a failure callback, given the response and a handled flag. When
        // the body fails to parse as JSON, neither callback may run and only the alert appears.
        NetworkManager.getInstance().requestUrl(activity, "/event/list", null, calls::add,
                (response, handled) -> calls.add(handled));
        assertTrue(host.runUntil(() -> alert() != null, 5000));
        // The alert shows org.json's own exception text, so this check depends on that library's
        // wording.
        assertTrue(shadowOf(alert()).getMessage().toString().contains("cannot be converted to JSONObject"));
        assertFalse(progressShown());
        assertTrue(calls.isEmpty());

        alert().dismiss();
        // With the server stopped the request cannot connect. The failure callback must then get a
        // null response with handled true, and the alert shows the generic network error string.
        host.server.stop();
        NetworkManager.getInstance().requestUrl(activity, "/app/v1/loginInfo", null, calls::add,
                (response, handled) -> calls.add(response == null && handled));
        assertTrue(host.runUntil(() -> !calls.isEmpty(), 5000));
        assertEquals(List.of(true), calls);
        assertEquals(TSLocaleString.getNetworkError(), shadowOf(alert()).getMessage());
    }
}
