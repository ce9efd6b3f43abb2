/*
 * Builds MainActivity from a main or deep-link intent and idles the main looper. It then prints
 * the bottom navigation items, whether four bars are shown, and each tab's title and last loaded
 * URL. Finally it draws the window's decor view into a bitmap and writes it as a PNG.
 */
package de.alderix.apps.rebuild;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, Robolectric being the host, with an optional deep link
 * (-Dlink=URL), prints what the screen holds and writes target/screen.png. Not part of the test
 * run: `mvn test -Dtest=Start` (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void showScreen() throws Exception {
        // An empty link property, the default, starts with ACTION_MAIN; any other value is parsed
        // as the data of an ACTION_VIEW intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = ((com.google.android.material.bottomnavigation.BottomNavigationView)
                activity.findViewById(R.id.bottom_navigation)).getMenu();
        StringBuilder screen = new StringBuilder("Bottom navigation:");
        for (int i = 0; i < menu.size(); i++) {
            // The checked item is printed as " [Title]", any other as " Title".
            screen.append(menu.getItem(i).isChecked() ? " [" : " ").append(menu.getItem(i).getTitle())
                    .append(menu.getItem(i).isChecked() ? "]" : "");
        }
        for (int id : new int[]{R.id.bottom_navigation, R.id.appBar, R.id.toolbar, R.id.tabs}) {
            // Each view is named by its resource entry name; only VISIBLE prints shown, so
            // INVISIBLE and GONE both print hidden.
            screen.append('\n').append(activity.getResources().getResourceEntryName(id)).append(": ")
                    .append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden");
        }
        OmViewPager pager = activity.findViewById(R.id.viewpager);
        OmViewPagerAdapter adapter = (OmViewPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            WebView webView = webView(activity, i);
            // The pager's current item is marked with "(shown)".
            screen.append("\nTab ").append(i).append(i == pager.getCurrentItem() ? " (shown) " : " ")
                    .append(adapter.getPageTitle(i)).append(": ").append(shadowOf(webView).getLastLoadedUrl());
        }
        System.out.println(screen);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
