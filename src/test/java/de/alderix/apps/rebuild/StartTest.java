/*
 * Checks what MainActivity shows when built by Robolectric: the four pager tabs with their titles
 * and start URLs, deep links that load into tab 0, and how the five bottom navigation items map to
 * pager pages. What a tab holds is read as the URL its WebView last loaded.
 */
package de.alderix.apps.rebuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, deep links and tab navigation. */
public class StartTest extends AppTestBase {

    private static String urlInTab(MainActivity activity, int tab) {
        // The last URL handed to the WebView, not a page the engine actually finished.
        return shadowOf(webView(activity, tab)).getLastLoadedUrl();
    }

    private static MainActivity open(String link) {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void startShowsFourTabsAndFiveBottomItems() {
        MainActivity activity = start().get();
        OmViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = activity.getResources().getStringArray(R.array.tab_titles);
        String[] urls = {"https://shop.example-pizza.de/", "https://shop.example-pizza.de/default/customer/account/",
                "https://shop.example-pizza.de/app/messagehub/", "https://shop.example-pizza.de/default/angebote"};
        for (int tab = 0; tab < 4; tab++) {
            assertEquals(titles[tab], pager.getAdapter().getPageTitle(tab));
            assertEquals(urls[tab], urlInTab(activity, tab));
        }

        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        assertEquals(5, menu.size());
        // The menu is one item longer than the pager: the fifth tab title comes first, then titles
        // 0 to 3 in order.
        String[] expected = {titles[4], titles[0], titles[1], titles[2], titles[3]};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], menu.getItem(i).getTitle());
            assertNotNull(menu.getItem(i).getIcon());
        }
        // The order item starts checked.
        assertTrue(menu.findItem(R.id.order_menu_item).isChecked());
    }

    @Test
    public void deepLinksOpenInTheOrderTab() {
        assertEquals("https://shop.example-pizza.de/default/pizza", urlInTab(open("https://shop.example-pizza.de/default/pizza"), 0));
        assertEquals("https://shop.example-pizza.de/angebot", urlInTab(open("callapizza://url/shop.example-pizza.de/angebot"), 0));
    }

    @Test
    public void bottomItemsSelectTheirPages() {
        MainActivity activity = start().get();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        OmViewPager pager = activity.findViewById(R.id.viewpager);
        int[] items = {R.id.profile_menu_item, R.id.message_hub_menu_item, R.id.voucher_menu_item, R.id.order_menu_item};
        // pages[i] is the pager item that selecting items[i] must show.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < items.length; i++) {
            bottom.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], pager.getCurrentItem());
            assertTrue(bottom.getMenu().findItem(items[i]).isChecked());
        }

        // The stores item has no page of its own. Even right after vouchers was selected, it loads
        // the choose-store URL into tab 0, selects that tab and checks the order item.
        bottom.setSelectedItemId(R.id.voucher_menu_item);
        bottom.setSelectedItemId(R.id.stores_menu_item);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.chooseStoreUrl), urlInTab(activity, 0));
        assertTrue(bottom.getMenu().findItem(R.id.order_menu_item).isChecked());
    }
}
