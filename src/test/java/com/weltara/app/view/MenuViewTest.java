/*
 * Drives MainActivity's slide-out MenuView against WebHost's local server. openMenu starts the
 * shop, taps the menu button and answers the page script that asks for the latest recent goods,
 * then waits for nine menu rows; both tests begin with it. loads clicks something and waits until
 * the main WebView has loaded the given server path and the menu has closed. setUp clears the
 * static page list and cookies before each test.
 */
package com.weltara.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltara.app.WebHost;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.activity.MainActivity;
import com.weltara.app.activity.PopupWebActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {
    private WebHost host;
    private String server;
    private MainActivity main;
    private MenuView menu;

    @Before
    public void setUp() throws Exception {
        TSConstant.pages = new ArrayList<>();
        TSConstant.cookies = "";
        host = new WebHost();
        server = host.server.url();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void openMenu() {
        main = host.startShop();
        menu = main.findViewById(R.id.layout_menu);
        main.findViewById(R.id.button_menu).performClick();
        // The menu asks the page for its latest recent goods through JavaScript. This supplies
        // {"goodsSeq":5} as the answer, which the first test reads back from recentInfo.
        assertTrue(WebHost.answerScript("weltara.util.recentGoods.getLatest()", "{\"goodsSeq\":5}",
                main.findViewById(R.id.webview)));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The menu must have nine rows. The tests use the main pages at 0 to 3, the categories
        // from 4 (Women at 4, Kids at 6) and Guide at 7.
        assertTrue(host.runUntil(() -> list(R.id.list_menu).getCount() == 9, 5000));
    }

    private ListView list(int id) {
        return menu.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    private String rowText(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading a child of the list, so the row's
        // text can be checked without the list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text_menu_title)).getText().toString();
    }

    private void loads(Runnable click, String path) {
        WebView web = main.findViewById(R.id.webview);
        click.run();
        // The path serves as the assert message, so a failure names the link that did not load.
        assertTrue(path, host.runUntil(() -> (server + path).equals(shadowOf(web).getLastLoadedUrl()), 5000));
        assertEquals(View.GONE, menu.getVisibility());
    }

    private void clickRow(int id, int position) {
        ListView list = list(id);
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void opensWithRecentGoodsLoginInfoAndCategoriesAndAccountRowsOpenTheirPages() throws Exception {
        // Logs the server in as buyer b1 with 150 points and two messages. The menu must then show
        // the after-login layout and the new-message dot, but not the recent-goods dot.
        host.server.login("b1", "BUYER");
        host.server.point = 150;
        host.server.messageCount = 2;
        openMenu();
        assertEquals(5, menu.recentInfo.getInt("goodsSeq"));
        List<String> requests = host.server.requests();
        assertTrue(requests.indexOf("GET /app/v1/loginInfo") >= 0);
        // indexOf gives -1 for a request that never happened, so the first check is needed before
        // the order check. Login info must be requested before categories.
        assertTrue(requests.indexOf("GET /app/v1/loginInfo") < requests.indexOf("GET /app/v1/cateInfo"));
        assertEquals("b1", text(R.id.text_name));
        assertEquals("150", text(R.id.text_point));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_after_login).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layout_before_login).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.image_message_new).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.image_recent_new).getVisibility());
        // For this buyer the two shortcut labels read Messages and Notifications; they open the
        // chat list and the notification list below.
        assertEquals("Messages", text(R.id.text_like));
        assertEquals("Notifications", text(R.id.text_recent));
        ListView rows = list(R.id.list_menu);
        assertEquals("Home", rowText(rows, 0));
        assertEquals("Women", rowText(rows, 4));
        assertEquals("Kids", rowText(rows, 6));
        assertEquals("Guide", rowText(rows, 7));

        loads(() -> menu.findViewById(R.id.layout_like).performClick(), "/chat/chatList");
        // My page opens in a new CommonWebActivity instead of loading in the main WebView.
        menu.findViewById(R.id.layout_my).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof CommonWebActivity
                && host.pages.contains(server + "/mypage"), 5000));
        menu.findViewById(R.id.layout_recent).performClick();
        assertTrue(host.runUntil(() -> host.pages.contains(server + "/notification/list"), 5000));
        assertTrue(host.top() instanceof CommonWebActivity);
    }

    @Test
    public void rowsOpenMainPagesGuideCategoriesLoginAndJoin() {
        openMenu();
        // No login was set for this test, so the before-login layout shows.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_before_login).getVisibility());
        String[] paths = {"/main/home", "/main/new", "/main/brand", "/main/trend"};
        for (int i = 0; i < paths.length; i++) {
            int position = i;
            loads(() -> clickRow(R.id.list_menu, position), paths[i]);
        }

        // A category row loads no page. It opens a sub-list titled with the category, with three
        // rows, the first of which is All.
        clickRow(R.id.list_menu, 4);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.view_category).getVisibility());
        assertEquals("Women", text(R.id.text_category_title));
        ListView sub = list(R.id.list_category);
        assertEquals(3, sub.getCount());
        assertEquals("All", rowText(sub, 0));
        assertEquals("Shoes", rowText(sub, 2));
        // Shoes loads its own cateSeq 12, and tapping the category title loads the whole category,
        // cateSeq 1.
        loads(() -> clickRow(R.id.list_category, 2), "/goods/search/list?cateSeq=12");
        loads(() -> menu.findViewById(R.id.layout_category_title).performClick(), "/goods/search/list?cateSeq=1");

        loads(() -> menu.findViewById(R.id.button_joinin).performClick(), "/login/loginPage");
        // loads compares only the last loaded URL. Without loading /main/home between Join and
        // Login, the Login check would pass on the URL that Join had already loaded.
        loads(() -> clickRow(R.id.list_menu, 0), "/main/home");
        loads(() -> menu.findViewById(R.id.button_login).performClick(), "/login/loginPage");

        // Guide opens in a PopupWebActivity rather than in the main WebView.
        clickRow(R.id.list_menu, 7);
        assertTrue(host.runUntil(() -> host.top() instanceof PopupWebActivity && host.pages.contains(server + "/guide"), 5000));
    }
}
