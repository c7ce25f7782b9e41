/*
 * Exercises the main screen's product feed, category bar, mode picker, heart, consent dialog and
 * tab icons against the local server. start signs in through a new NetClient and builds
 * Main2Activity with a CLEAR_TASK intent. The helpers find the visible produtRecyfragment grid,
 * scroll it, pull it and tap categories by name, idling the main looper so that work posted to it
 * runs. Tests make requests fail or wait with server.down and server.held, take the device offline
 * by setting the active network to null, and note answered counts before waiting with
 * waitForReply, so a reply is known to be handled before asserting.
 */
package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.activity.MyIntendsActivity;
import info.it.dgo.ui.activity.SearchActivity;
import info.it.dgo.ui.activity.WebViewActivity;
import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.frag.AnchorAfragment;
import info.it.dgo.ui.frag.AnchorRecyfragment;
import info.it.dgo.ui.frag.ProdutAfragment;
import info.it.dgo.ui.frag.produtRecyfragment;
import info.it.dgo.ui.view.YDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The product feed of the main screen, opened the way the splash opens it. */
public class MainScreenTest extends HostTest {

    /** Signs the device in (the splash's part) and opens the main screen with the splash's intent. */
    private static Main2Activity start() {
        // rol must return true; the screen opens only for a signed-in device.
        assertTrue(App.getInst().newNetClient().rol());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }

    private static void click(Dialog d, String label) {
        // The label must match exactly; with no match find returns null and the click throws.
        find(d.getWindow().getDecorView(), label, false).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The product grid of the category shown now. */
    private static RecyclerView list(Activity a) {
        // There is one grid fragment per category; hidden ones and those without a view are
        // skipped, so this returns the grid shown now.
        for (Fragment f : ((Main2Activity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof produtRecyfragment && !f.isHidden() && f.getView() != null) {
                return f.getView().findViewById(R.id.rcy);
            }
        }
        // No grid is shown yet, for example before the category menu has come.
        return null;
    }

    private static int count(Activity a) {
        RecyclerView rv = list(a);
        // -1 when there is no grid, so a waitFor on a count keeps looping instead of throwing.
        return rv == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static View card(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // on-screen positions can be used here.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the grid down to its last row. */
    private static void scrollToEnd(RecyclerView rv) {
        // The one-pixel step up lets the following scroll move the grid even when it already sits
        // at its end, so its scroll handling runs on every call.
        rv.scrollBy(0, -1);
        rv.scrollBy(0, 1000000);
        idle();
    }

    /** Drags the grid down from its top and lets go. */
    private static void pull(RecyclerView rv) {
        // Back at the top first; a refresh starts only from there.
        rv.scrollBy(0, -1000000);
        long t = SystemClock.uptimeMillis();
        // Down at 10, moves to 40, 50 and 650, up at 650: a 640px pull at x 50, with events 10ms
        // apart.
        int[] ys = {10, 40, 50, 650, 650};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 50, ys[i], 0));
        }
        idle();
    }

    private static void tapCategory(Activity a, String name) {
        RecyclerView bar = a.findViewById(R.id.rv_nav_cat);
        List<NavCat> cats = ((NavCatAdapter) bar.getAdapter()).getData();
        for (int i = 0; i < cats.size(); i++) {
            if (cats.get(i).getName().equals(name)) {
                // The bar is scrolled to the entry so its view is bound before the search by text;
                // if a name repeats, the last match is scrolled to.
                bar.scrollToPosition(i);
            }
        }
        idle();
        find(bar, name, false).performClick();
        idle();
    }

    /** An empty prod/l page has come (NetClient logs each reply) and no worker of the feed runs. */
    private static boolean emptyPageHandled() {
        // The prod/l reply whose data array is empty is recognised from NetClient's "prod q: " log
        // line.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("prod q: ") && l.msg.contains("\"data\":[]"))
                && !workersRun(produtRecyfragment.class);
    }

    @Test
    public void feedPagesTheStarCategoryAndFollowsCategoryAndMode() {
        Main2Activity a = start();
        // The consent dialog shows at first start and must be agreed to before the feed is used.
        click(ShadowDialog.getLatestDialog(), "同意");
        waitFor(() -> count(a) == 8);             // first page of the 12 star products
        scrollToEnd(list(a));
        waitFor(() -> count(a) == 12);            // the next page holds the other 4
        tapCategory(a, "服饰");
        waitFor(() -> count(a) == 7);             // c2
        tapCategory(a, "数码");
        waitFor(() -> count(a) == 3);             // c4, the bar's entry after the non-hot c8 (which has none)
        int asked = answered("prod/l");
        tapCategory(a, "服饰");                    // shown again, c2 is reloaded
        // The category's count is already 7 from before, so the test waits for the reload's reply
        // rather than for a count.
        waitForReply("prod/l", asked, produtRecyfragment.class);
        assertEquals(7, count(a));
        a.findViewById(R.id.ll_selelct).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView modes = picker.findViewById(R.id.list);
        // Position 2 picks the third mode; the picker closes and the label reads 短视频.
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
        idle();
        assertFalse(picker.isShowing());
        assertEquals("短视频", ((TextView) a.findViewById(R.id.tv_show_anchor)).getText().toString());
        waitFor(() -> count(a) == 2);             // c2 short videos
        tapCategory(a, "运动");
        waitFor(() -> count(a) == 1);             // c7 short videos (the bar's last entry)
        tapCategory(a, "明星网红");
        waitFor(() -> count(a) == 4);             // star short videos, reloaded on showing again
        RecyclerView bar = a.findViewById(R.id.rv_nav_cat);
        // Exactly one category entry is marked focused after all the switching.
        assertEquals(1, ((NavCatAdapter) bar.getAdapter()).getData().stream().filter(c -> c.focused).count());
        // Opening a card is another job; the tap must not break the screen.
        card(a, 0).findViewById(R.id.iv_image).performClick();
        idle();
    }

    @Test
    public void emptyPageEndsPagingAndOfflineLeavesNothingWaiting() {
        Main2Activity a = start();
        waitFor(() -> count(a) == 8);
        RecyclerView rv = list(a);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, each scroll to the end only shows the 无网络连接 toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        scrollToEnd(rv);
        scrollToEnd(rv);
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());   // the first try did not leave it waiting
        shadowOf(cm).setActiveNetworkInfo(net);
        // Back online, the same scroll loads page two: 8 plus 4 makes 12.
        scrollToEnd(rv);
        waitFor(() -> count(a) == 12);
        scrollToEnd(rv);
        waitFor(MainScreenTest::emptyPageHandled);        // page 3 is empty
        shadowOf(cm).setActiveNetworkInfo(null);
        // The empty page three ended paging, so this offline scroll asks for nothing and shows no
        // toast.
        scrollToEnd(rv);
        assertEquals(2, ShadowToast.shownToastCount());   // no further page is asked for
        pull(rv);
        pull(rv);
        // Each offline pull adds a toast, 2 to 4; the first pull's failure must have ended the
        // refresh, or the second would add none.
        assertEquals(4, ShadowToast.shownToastCount());   // a refresh offline ends too
        shadowOf(cm).setActiveNetworkInfo(net);
        pull(rv);
        // Back online, the refresh starts again from page one, so the grid holds 8 rather than 12.
        waitFor(() -> count(a) == 8);             // the refresh starts again from page 1
    }

    @Test
    public void menuComingLateIgnoresEarlyTapsAndReachesAStoppedScreen() {
        assertTrue(App.getInst().newNetClient().rol());
        int asked = answered("cat/l/tree");
        // Held, the category menu reply waits, so the bar has no entries when the tap comes.
        server.held = true;
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class).setup();
        tapCategory(c.get(), "全部主播");          // the bar has no pages before the menu
        // The screen is stopped and its state saved before the menus arrive.
        c.pause().stop().saveInstanceState(new Bundle());
        server.held = false;
        waitForReply("cat/l/tree", asked + 1, ProdutAfragment.class);   // both pages' menus; the products' opens the star page while stopped
        // Restarted and resumed, the star page opened while stopped shows its first 8 products.
        c.restart().resume();
        waitFor(() -> count(c.get()) == 8);
    }

    @Test
    public void failedRefreshedAndOverlappingRepliesLeaveTheFeedRight() throws Exception {
        Main2Activity a = start();
        waitFor(() -> count(a) == 8);
        RecyclerView rv = list(a);
        int asked = answered("prod/l");
        // The page-two request fails; waitForReply makes sure that failure was handled before the
        // server comes back.
        server.down = true;
        scrollToEnd(rv);
        waitForReply("prod/l", asked, produtRecyfragment.class);
        server.down = false;
        scrollToEnd(rv);
        waitFor(() -> count(a) == 12);            // the failed page is asked again

        asked = answered("prod/l");
        server.held = true;
        pull(rv);
        server.held = false;
        // The refresh's worker has had its reply and is done; the main looper has not run since.
        for (long end = System.currentTimeMillis() + 10000; answered("prod/l") == asked
                || workersRun(produtRecyfragment.class); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // The grid still holds the 12 from before; the new list reaches the adapter only on the
        // main thread.
        assertEquals(12, rv.getAdapter().getItemCount());   // the reply is not the shown list yet
        // waitFor idles the main looper, and the refreshed first page of 8 replaces the 12.
        waitFor(() -> count(a) == 8);

        asked = answered("prod/l");
        server.held = true;
        scrollToEnd(rv);                          // page 2 of 全部 is on its way when 短视频 is picked
        a.findViewById(R.id.ll_selelct).performClick();
        GridView modes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
        idle();
        server.held = false;
        // Two replies, page two of 全部 and 短视频's first page; a count of 4 shows the late page two
        // was not appended to the new mode's list.
        waitForReply("prod/l", asked + 1, produtRecyfragment.class);   // page 2 of 全部 and 短视频's page 1
        assertEquals(4, count(a));               // 短视频's star page alone
    }

    @Test
    public void heartFollowsTheCardsAnchor() {
        Main2Activity a = start();
        waitFor(() -> count(a) == 8);
        ImageView heart = card(a, 0).findViewById(R.id.iv_fav);
        // The heart's tag holds the follow state that user/anchor/i returned: 0 not followed, 1
        // followed.
        waitFor(() -> Integer.valueOf(0).equals(heart.getTag()));      // user/anchor/i: not followed
        heart.performClick();
        waitFor(() -> Integer.valueOf(1).equals(heart.getTag()));      // user/fav/anchor 1
        assertEquals(R.mipmap.icon_heart_red, shadowOf(heart.getBackground()).getCreatedFromResId());
        // Following from the heart also shows an AlertDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Main2Activity b = start();                // a new screen asks the server again
        // The new screen reads the follow from the server, not from the first screen's views.
        waitFor(() -> count(b) == 8 && Integer.valueOf(1).equals(card(b, 0).findViewById(R.id.iv_fav).getTag()));
        // Tapping the first screen's heart again unfollows, and the background turns back to
        // icon_heart_e.
        heart.performClick();
        waitFor(() -> Integer.valueOf(0).equals(heart.getTag()));
        assertEquals(R.mipmap.icon_heart_e, shadowOf(heart.getBackground()).getCreatedFromResId());
    }

    @Test
    public void consentShowsUntilAgreedAndItsLinksOpenTheirPages() {
        Main2Activity a = start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof YDialog && d.isShowing());
        TextView text = find(d.getWindow().getDecorView(), "《隐私政策》", true);
        // The dialog's text holds two links, in the order of the pages table.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        String[][] pages = {{"1", "用户服务协议"}, {"2", "隐私政策"}};
        for (int i = 0; i < 2; i++) {
            // Each link starts WebViewActivity with index "1" or "2", and that page's title is
            // checked.
            links[i].onClick(text);
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i][0], page.getStringExtra("index"));
            Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(pages[i][1], ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        }
        click(d, "不同意");
        // Refusing finishes the screen.
        assertTrue(a.isFinishing());
        Main2Activity b = start();                // still not agreed: it shows again
        Dialog d2 = ShadowDialog.getLatestDialog();
        // Nothing was agreed, so the next start shows a new dialog.
        assertNotEquals(d, d2);
        click(d2, "同意");
        assertFalse(d2.isShowing());
        assertFalse(b.isFinishing());
        start();
        // Once agreed, a later start shows no dialog, so the latest one is still d2.
        assertSame(d2, ShadowDialog.getLatestDialog());
    }

    @Test
    public void iconsOpenSearchAndFollowsAndBottomTabsSwitch() {
        Main2Activity a = start();
        // Both search icons open SearchActivity, and the other three open MyIntendsActivity.
        int[] ids = {R.id.ll_search_mini, R.id.iv_search, R.id.iv_btn_nav_cat, R.id.ll_collection, R.id.rl_tab_my};
        Class<?>[] opens = {SearchActivity.class, SearchActivity.class, MyIntendsActivity.class,
                MyIntendsActivity.class, MyIntendsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        ImageView found = a.findViewById(R.id.iv_tab_found);
        ImageView anchor = a.findViewById(R.id.iv_tab_anchor);
        ViewPager vp = a.findViewById(R.id.vp_list_wrapper);
        Fragment anchors = a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AnchorAfragment).findFirst().get();
        RecyclerView cats = anchors.getView().findViewById(R.id.rv_nav_cat);
        // The anchor tab is tapped only after the anchor page's categories have arrived.
        waitFor(() -> cats.getChildCount() > 1);      // the anchor page's categories have come
        a.findViewById(R.id.rl_tab_anchor).performClick();
        // The tapped tab shows its selected icon and the other tab its plain one; the pager moves
        // to page 1.
        assertEquals(R.mipmap.anchor_selected, shadowOf(anchor.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.product1, shadowOf(found.getDrawable()).getCreatedFromResId());
        assertEquals(1, vp.getCurrentItem());
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AnchorRecyfragment
                && f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.rcy)).getAdapter().getItemCount() > 0));
        a.findViewById(R.id.rl_tab_found).performClick();
        assertEquals(R.mipmap.product_selected1, shadowOf(found.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.anchor1, shadowOf(anchor.getDrawable()).getCreatedFromResId());
        assertEquals(0, vp.getCurrentItem());
        // Swiped to the anchors, the found tab brings the products back.
        vp.beginFakeDrag();
        // A drag to the left by 0.6 of the pager's width settles on page 1, and the found tab
        // brings page 0 back.
        vp.fakeDragBy(-vp.getWidth() * 0.6f);
        vp.endFakeDrag();
        assertEquals(1, vp.getCurrentItem());
        a.findViewById(R.id.rl_tab_found).performClick();
        assertEquals(0, vp.getCurrentItem());
    }
}
