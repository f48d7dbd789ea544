package com.belbero.krammer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbero.pnsm.PNSM_PushService;
import com.google.android.material.tabs.TabLayout;
import com.jama.carouselview.CarouselView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app against the stand-in servers in stubs/ and prints its first screen to
 * target/app-launcher.txt (surefire keeps the tests' own output in a file); only stubs/start.sh
 * runs it, pom.xml leaves it out of `mvn test`. It then plays Firebase's part of a phone's first
 * start: it hands PNSM_PushService a push token, and waits until the SDK has registered the
 * device with the push server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    private MainActivity activity;
    private PrintStream out;

    @Test
    public void launch() throws Exception {
        out = new PrintStream(new FileOutputStream("target/app-launcher.txt"), true, "UTF-8");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        CarouselView carousel = activity.findViewById(R.id.carousel_view);
        RecyclerView pages = (RecyclerView) carousel.getChildAt(0);
        waitFor("the nine menu tiles and the first carousel image", 30,
                () -> menu.getChildCount() == 9 && shown(pages, 0) != null);

        out.println("== MainActivity, first screen (visible views, top to bottom) ==");
        dump(activity.getWindow().getDecorView());

        // The carousel shows one item at a time; its auto-play brings on the next every 4 s.
        int size = pages.getAdapter().getItemCount();
        out.println("Carousel, " + size + " items as auto-play shows them:");
        MainMenuFragment dashboard = find(activity.getSupportFragmentManager());
        List<DM_OverviewItem> items = field(dashboard, "dm_overviewItems");
        List<String> images = field(dashboard, "images");
        for (int i = 0; i < size; i++) {
            int position = i;
            waitFor("carousel item " + (i + 1), 30, () -> shown(pages, position) != null);
            View item = shown(pages, i);
            DM_OverviewItem data = items.get(i);
            out.println("  " + (i + 1) + ". " + data.type + " \"" + data.title + "\" image " + images.get(i)
                    + ", strip " + image(item.findViewById(R.id.banner)) + ", play " + image(item.findViewById(R.id.play)));
        }

        // A phone without a SIM card reports empty operator names where Robolectric reports null.
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperatorName("");
        shadowOf(telephony).setNetworkOperatorName("");
        // On a phone, Firebase hands the app its token on the first start.
        out.println("Handing PNSM_PushService the push token \"launcher-token-1\"");
        Robolectric.buildService(PNSM_PushService.class).create().get().onNewToken("launcher-token-1");
        File files = activity.getFilesDir();
        // The SDK keeps the device's hash once POST device succeeded, and the chosen categories
        // once it has put them (it asks for them 2 s later, and puts them 2 s after that).
        waitFor("the device registration", 20, () -> new File(files, "hashDevice").length() > 0);
        out.println("The SDK registered device " + read(new File(files, "identifier")) + " with the push server");
        waitFor("the push categories", 20, () -> new File(files, "selectedCategories").length() > 0);
        out.println("Push categories set: " + read(new File(files, "selectedCategories")));
    }

    /** Prints the texts of the views a person sees, with the tabs, carousel and menu summed up. */
    private void dump(View view) {
        Rect rect = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) return;
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                titles.add(tab.isSelected() ? "[" + tab.getText() + "]" : String.valueOf(tab.getText()));
            }
            out.println("Tabs: " + String.join(" | ", titles));
        } else if (view instanceof CarouselView) {
            RecyclerView pages = (RecyclerView) ((ViewGroup) view).getChildAt(0);
            out.println("Carousel: item " + (((LinearLayoutManager) pages.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition() + 1) + " of " + pages.getAdapter().getItemCount() + " in view");
        } else if (view.getId() == R.id.main_menu) {
            RecyclerView menu = (RecyclerView) view;
            out.println("Menu, " + menu.getChildCount() + " tiles (* = play badge):");
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < menu.getChildCount(); i++) {
                View tile = menu.getChildAt(i);
                row.append(String.format("  %-28s", ((TextView) tile.findViewById(R.id.text)).getText()
                        + (tile.findViewById(R.id.boxPlay).isShown() ? " *" : "")));
                if (i % 3 == 2 || i == menu.getChildCount() - 1) {
                    out.println(row.toString().replaceAll("\\s+$", ""));
                    row.setLength(0);
                }
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.println("Text: " + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i));
        }
    }

    /** The carousel's item view at that position once it fills the carousel and its image loaded. */
    private static View shown(RecyclerView pages, int position) {
        if (((LinearLayoutManager) pages.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != position) {
            return null;
        }
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(position);
        if (holder == null) return null;
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        return thumbnail.getDrawable() == null ? null : holder.itemView;
    }

    /** "hidden", or the drawable's resource name. */
    private String image(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!view.isShown() || drawable == null) return "hidden";
        int id = shadowOf(drawable).getCreatedFromResId();
        return id == 0 ? "shown" : activity.getResources().getResourceEntryName(id);
    }

    private static MainMenuFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof MainMenuFragment) return (MainMenuFragment) fragment;
            MainMenuFragment found = find(fragment.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    /** Steps the main looper (50 ms of its clock at a time) until the condition holds. */
    private static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " after " + seconds + " s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
