/*
 * Drives MainActivity, NewMainActivity and AnchorDetailActivity under Robolectric against the
 * server inherited from HostTest. It checks the category bars and drawer, product and anchor
 * paging, the responses to a down or held server, and the room and assistant hand-offs each screen
 * makes. Each test starts signed in through the @Before hook, and screens are built with open,
 * which runs the whole lifecycle before handing back the activity. The static helpers read what a
 * screen shows: texts walks a view tree, shown and rows poll through waitFor until a page holds an
 * expected count, and focused reads the bar's highlighted categories. Each test that sets
 * server.down or server.held sets it back before it ends.
 */
package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.net.NetClient;
import info.it.dgo.ui.activity.AnchorDetailActivity;
import info.it.dgo.ui.activity.MainActivity;
import info.it.dgo.ui.activity.MyIntendsActivity;
import info.it.dgo.ui.activity.NewMainActivity;
import info.it.dgo.ui.activity.SearchActivity;
import info.it.dgo.ui.activity.SearchResultActivity;
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.adapter.NavCatAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.NavCat;
import info.it.dgo.ui.frag.CatProductFragment;
import info.it.dgo.ui.frag.MainTagAnchorFragment;
import info.it.dgo.ui.frag.MainTagFragment;
import info.it.dgo.ui.frag.MainTagProductFragment;
import info.it.dgo.ui.utils.ViewCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** MainActivity, NewMainActivity and AnchorDetailActivity, each opened by an explicit intent. */
public class OtherScreensTest extends HostTest {

    /** The drawer's categories: all of them, the non-hot 图书 too (the bars show the hot ones). */
    static final List<String> CATS = Arrays.asList("美妆", "服饰", "美食", "图书", "数码", "家居", "母婴", "运动");

    /** The device signs in as the welcome screen does before any of these screens opens. */
    @Before
    public void signIn() {
        // Asserting rol() makes every test fail at once if sign-in fails, instead of failing later
        // on a screen that needs the user.
        assertTrue(App.getInst().getNcDefault().rol());
    }

    /**
     * Builds c from an explicit intent and attaches data as the "data" extra only when it is
     * non-null. setup() runs create, start, resume and visible before the activity is returned, so
     * its views exist when the caller looks them up.
     */
    static <T extends Activity> T open(Class<T> c, String data) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (data != null) i.putExtra("data", data);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Collects texts depth-first in pre-order: a matching TextView adds its own text before any of
     * its children's. A view that is not a ViewGroup ends the loop at once because the instanceof
     * test fails. The result follows the layout's child order, which the list assertions depend
     * on.
     */
    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    /** The texts under id on the category page cid (null: the fixed first page) of a list fragment, once there are n. */
    static List<String> shown(Fragment list, String cid, int id, int n) {
        // A one-element array lets the lambda store the page it finds, since a lambda can only
        // capture effectively final locals.
        View[] page = new View[1];
        waitFor(() -> {
            // Each poll rescans the child fragments and compares cid to the "cid" argument with
            // Objects.equals, so a null cid matches the page that has no such argument, and the
            // last match wins. The condition holds only once that page has a view showing exactly
            // n texts, so a half-loaded page keeps the wait going.
            for (Fragment f : list.getChildFragmentManager().getFragments()) {
                if (Objects.equals(f.getArguments().getString("cid"), cid)) page[0] = f.getView();
            }
            return page[0] != null && texts(page[0], id).size() == n;
        });
        // The texts are read again after the wait, from the page that matched last.
        return texts(page[0], id);
    }

    /** The item ids (products page) or anchor ids (anchors page) that MainActivity's page shows, once there are n. */
    static List<String> rows(MainActivity a, Class<? extends Fragment> page, int n) {
        // out is cleared at the start of each poll, so rows from an earlier pass don't pile up.
        // The total over every fragment of the given class is what must reach n.
        List<String> out = new ArrayList<>();
        waitFor(() -> {
            out.clear();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (!page.isInstance(f)) continue;
                // A product page exposes its items through the adapter's mValues field and an
                // anchor page through getData(); the else branch casts any other adapter to the
                // anchor type.
                RecyclerView.Adapter<?> ad = ((RecyclerView) f.getView().findViewById(R.id.rv_list)).getAdapter();
                if (ad instanceof MyProductRecyclerViewAdapter) {
                    for (AnchProd p : ((MyProductRecyclerViewAdapter) ad).mValues) out.add(p.getId());
                } else {
                    for (Anchor x : ((MyAnchorRecyclerViewAdapter) ad).getData()) out.add(x.getId());
                }
            }
            return out.size() == n;
        });
        // A copy is returned, so the caller's list is separate from out.
        return new ArrayList<>(out);
    }

    /** The names of the bar's highlighted categories. */
    static List<String> focused(RecyclerView bar) {
        // Keeps the names of the adapter's NavCat items whose focused flag is set, in adapter
        // order; an empty list means no category is highlighted.
        return ((NavCatAdapter) bar.getAdapter()).getData().stream().filter(c -> c.focused).map(NavCat::getName)
                .collect(Collectors.toList());
    }

    @Test
    public void mainActivityShowsCategoriesAndSearchesItsPages() {
        MainActivity a = open(MainActivity.class, null);
        RecyclerView bar = a.findViewById(R.id.rv_nav_cat_bar);
        // The bar is read only after its adapter holds 7 entries, and only the first two names are
        // checked.
        waitFor(() -> bar.getAdapter().getItemCount() == 7);
        assertEquals(Arrays.asList("美妆", "服饰"), texts(bar, R.id.cat_name).subList(0, 2));

        // drawer: the tree's categories; a sub-category opens its search results
        RecyclerView menu = a.findViewById(R.id.rv_menu_list);
        waitFor(() -> texts(menu, R.id.main_cat_name).size() == CATS.size());
        assertEquals(CATS, texts(menu, R.id.main_cat_name));
        ((View) find(menu, "美妆", false).getParent()).performClick();
        find(menu, "口红", false).performClick();
        Intent sub = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("c11", sub.getStringExtra("cid"));

        // products (tab0) and anchors (tab1) open on their first page of 7; scrolling the products to the end appends the next
        List<String> first = rows(a, MainTagProductFragment.class, 7);
        assertEquals(Arrays.asList("ap19", "ap78", "ap30", "ap12", "ap24", "ap7", "ap1"), first);
        assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5", "a6", "a7"), rows(a, MainTagAnchorFragment.class, 7));
        // Fragment 0 of the activity's manager is taken as the products page, tab0.
        Fragment pf = a.getSupportFragmentManager().getFragments().get(0);
        RecyclerView prv = pf.getView().findViewById(R.id.rv_list);
        // answered is sampled before the server goes down; waitForReply later compares against
        // that count for the failing prod/l call.
        int failed = answered("prod/l");
        server.down = true;                       // a failed page ends load-more, so it is asked again
        prv.scrollBy(0, 100000);
        waitForReply("prod/l", failed, MainTagFragment.class);
        server.down = false;
        // Scrolling back one pixel and then to the end again reaches the end of the list anew,
        // this time with the server up. The appended row at index 7 must be ap17.
        prv.scrollBy(0, -1);
        prv.scrollBy(0, 100000);
        assertEquals("ap17", rows(a, MainTagProductFragment.class, 8).get(7));

        // 热门, a bar category (its keywords) and 推荐 each load the products afresh
        a.findViewById(R.id.tv_cat_hot_fixed).performClick();
        // 热门 must give back the same 7 rows as the first page, while 美妆 narrows them to 5 and 服饰
        // to 2. The bar then highlights only the category chosen last.
        assertEquals(first, rows(a, MainTagProductFragment.class, 7));
        find(bar, "美妆", false).performClick();
        assertEquals(Arrays.asList("ap12", "ap7", "ap1", "ap17", "ap77"), rows(a, MainTagProductFragment.class, 5));
        find(bar, "服饰", false).performClick();
        rows(a, MainTagProductFragment.class, 2);
        assertEquals(Arrays.asList("服饰"), focused(bar));   // one category highlighted at a time
        // 推荐 restores the first page, clears every highlight and leaves tab0's label as 直播中的商品.
        a.findViewById(R.id.tv_cat_rec_fixed).performClick();
        assertEquals(first, rows(a, MainTagProductFragment.class, 7));
        assertEquals(Arrays.asList(), focused(bar));
        assertEquals("直播中的商品", ((TextView) a.findViewById(R.id.tab0)).getText().toString());

        // tab1 moves the pager to page 1 and swaps the selected state from tab0 to tab1.
        a.findViewById(R.id.tab1).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_list_wrapper)).getCurrentItem());
        assertTrue(a.findViewById(R.id.tab1).isSelected());
        assertFalse(a.findViewById(R.id.tab0).isSelected());
    }

    @Test
    public void mainActivityAnchorsPastTheLastPageKeepTheirRows() {
        MainActivity a = open(MainActivity.class, null);
        // roomAppInstalled is called before the image click, which is then expected to start both
        // a service and the room activity.
        roomAppInstalled();
        rows(a, MainTagAnchorFragment.class, 7);
        a.findViewById(R.id.tab1).performClick();
        RecyclerView rv = null;
        // The last MainTagAnchorFragment found supplies the list; list is an effectively final
        // copy so the lambdas below can capture it.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainTagAnchorFragment) rv = f.getView().findViewById(R.id.rv_list);
        }
        RecyclerView list = rv;
        MyAnchorRecyclerViewAdapter ad = (MyAnchorRecyclerViewAdapter) list.getAdapter();

        // Past the 30th anchor an empty page puts the not-found row on top; each anchor keeps its own row.
        waitFor(() -> {
            list.scrollBy(0, 100000);
            return ad.no_data;
        });
        // 31 items: the 30 anchors loaded before the empty page, plus the not-found row.
        assertEquals(31, ad.getItemCount());
        // Back at the top, child 0 must be the not-found row and child 1 the first anchor. This
        // shows the row was put above the anchors rather than in place of one.
        list.scrollBy(0, -100000);
        waitFor(() -> list.getChildAt(0).findViewById(R.id.tv_msg_prod_not_found) != null);
        assertEquals("暂时没有找到相关主播", ((TextView) list.getChildAt(0).findViewById(R.id.tv_msg_prod_not_found)).getText().toString().trim());
        assertEquals("小美美妆抖音直播中", ((TextView) list.getChildAt(1).findViewById(R.id.tv_stat)).getText().toString());
        // Tapping the first anchor's image must start a service and an activity whose data is the
        // room URI with room id 7300007919.
        list.getChildAt(1).findViewById(R.id.iv_anchor_image).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals("snssdk1128://live?room_id=7300007919", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainActivityRecreatedSearchesTheShownPages() {
        // The controller is kept so that recreate() can rebuild the activity as a configuration
        // change would; c.get() then returns the new instance.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        rows(c.get(), MainTagProductFragment.class, 7);
        c.recreate();
        MainActivity a = c.get();
        rows(a, MainTagProductFragment.class, 7);   // the new page's first load has come before the search
        RecyclerView bar = a.findViewById(R.id.rv_nav_cat_bar);
        waitFor(() -> bar.getAdapter().getItemCount() == 7);
        // After recreation, a category search must reach the new products page and give the same 5
        // rows as before.
        find(bar, "美妆", false).performClick();
        assertEquals(Arrays.asList("ap12", "ap7", "ap1", "ap17", "ap77"), rows(a, MainTagProductFragment.class, 5));
    }

    @Test
    public void backTwiceLeavesMainActivity() {
        MainActivity a = open(MainActivity.class, null);
        // The first back press only shows the toast and leaves the activity running; a second
        // press finishes it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void newMainActivityPagesAnchorsAndOpensMyScreen() {
        NewMainActivity a = open(NewMainActivity.class, null);

        // products: the search box, the first page of the star tab's list (App.main_tab 1), then 美妆 asks with its keywords
        Fragment pf = a.getSupportFragmentManager().getFragments().get(0);
        // The search box must start SearchActivity.
        pf.getView().findViewById(R.id.ll_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The fixed first page, whose cid is null, must show these 8 titles in order; 美妆 then
        // fills page c1 with 5.
        assertEquals(Arrays.asList("时尚大表姐", "数码小哥", "跑者大刘", "糖糖Tina直播中", "吃货老王直播中", "阿珍的化妆间", "小美美妆", "安妮美妆课堂"),
                shown(pf, null, R.id.tv_title, 8));
        find(pf.getView().findViewById(R.id.rv_nav_cat), "美妆", false).performClick();
        assertEquals(Arrays.asList("糖糖Tina直播中", "阿珍的化妆间", "小美美妆", "安妮美妆课堂", "时尚大表姐"),
                shown(pf, "c1", R.id.tv_title, 5));
        // No star anchor sells 家居's words: the not-found row heads the star products the server offers instead.
        RecyclerView cats = pf.getView().findViewById(R.id.rv_nav_cat);
        // The bar scrolls sideways by 1000 px and the wait lasts until find can locate 家居. Its
        // page c5 must then show 8 titles and one not-found message.
        cats.scrollBy(1000, 0);
        waitFor(() -> find(cats, "家居", false) != null);
        find(cats, "家居", false).performClick();
        assertEquals(8, shown(pf, "c5", R.id.tv_title, 8).size());
        assertEquals("未找到相关的商品!", shown(pf, "c5", R.id.tv_msg_prod_not_found, 1).get(0).trim());

        // Fragment 1 is the anchors page; clicking rl_tab_anchor must move the pager to index 1.
        Fragment af = a.getSupportFragmentManager().getFragments().get(1);
        a.findViewById(R.id.rl_tab_anchor).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_list_wrapper)).getCurrentItem());
        RecyclerView menu = a.findViewById(R.id.rv_menu_list);
        waitFor(() -> texts(menu, R.id.main_cat_name).size() == CATS.size());
        assertEquals(CATS, texts(menu, R.id.main_cat_name));
        // The anchors bar lists the seeded 热门带货主播 entry ahead of the menu's first category.
        assertEquals(Arrays.asList("热门带货主播", "美妆"), texts(af.getView().findViewById(R.id.rv_nav_cat), R.id.cat_name).subList(0, 2));
        // The first page holds 8 anchor status texts.
        List<String> first = shown(af, null, R.id.tv_stat, 8);
        assertEquals("小美美妆抖音直播中", first.get(0));
        // the banner's page dots are 6 dp (6 px at the test's mdpi)
        assertEquals(6, ((ViewGroup) af.getView().findViewById(R.id.ll_index_wrapper)).getChildAt(0).getLayoutParams().width);

        // pulling up at the end of the list asks for page 2
        pullUp(af.getView());
        // After the pull-up there are 16 texts: the first 8 unchanged, and page 2 starting at
        // index 8.
        List<String> both = shown(af, null, R.id.tv_stat, 16);
        assertEquals(first, both.subList(0, 8));
        assertEquals("吃货老王拼多多直播中", both.get(8));

        // rl_tab_my must start MyIntendsActivity.
        a.findViewById(R.id.rl_tab_my).performClick();
        assertEquals(MyIntendsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** How many prod/l replies NetClient has logged. */
    static long prodReplies() {
        // Counts every captured log message that starts with "prod q: ". Callers compare it with a
        // count taken earlier rather than with a fixed number.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("prod q: ")).count();
    }

    /** Scrolls a list page to its end and pulls it up there. */
    static void pullUp(View page) {
        // Keeps scrolling sv_all to the bottom and idling the main looper until it can scroll down
        // no further, since content may still be laying out. Only then does the drag on srl_list
        // act at the end of the list.
        View sv = page.findViewById(R.id.sv_all);
        waitFor(() -> {
            sv.scrollTo(0, 100000);
            shadowOf(Looper.getMainLooper()).idle();
            return !sv.canScrollVertically(1);
        });
        drag(page.findViewById(R.id.srl_list), 300, 250, 0, 0);
        // Idling afterwards runs the work the drag posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMainActivityProductPageBeforeTheMenuAfterTheEndAndAfterAFailure() {
        // The held server means the menu has not arrived when 主播带货宝贝 is clicked, and that click
        // must work even though no pager exists yet.
        server.held = true;
        NewMainActivity a = open(NewMainActivity.class, null);
        Fragment pf = a.getSupportFragmentManager().getFragments().get(0);
        RecyclerView bar = pf.getView().findViewById(R.id.rv_nav_cat);
        find(bar, "主播带货宝贝", false).performClick();   // before the menu there is no pager
        server.held = false;
        LinearLayout dots = pf.getView().findViewById(R.id.ll_index_wrapper);
        // The page dots must be 6 dp wide, compared through dip2px so the check does not depend on
        // density.
        assertEquals(6 * ViewCompat.dip2px(a, 1), dots.getChildAt(0).getLayoutParams().width);
        shown(pf, null, R.id.tv_title, 8);
        find(bar, "美妆", false).performClick();
        shown(pf, "c1", R.id.tv_title, 5);      // short of a page: no more to load
        // Sampled before 主播带货宝贝 is shown again; waitForReply then waits for the next-page load
        // that showing it triggers.
        int shownAgain = answered("prod/l");
        find(bar, "主播带货宝贝", false).performClick();   // shown again, the page loads its next page
        waitForReply("prod/l", shownAgain, CatProductFragment.class);
        // asked is the "prod q: " count before the pull-ups. The first pull-up must add one entry,
        // and the next entry may only come after the failed load-more has ended.
        long asked = prodReplies();
        pullUp(pf.getView());                     // this page may load more
        waitFor(() -> prodReplies() == asked + 1);
        int failed = answered("prod/l");
        server.down = true;
        pullUp(pf.getView());
        waitForReply("prod/l", failed, CatProductFragment.class);
        server.down = false;
        pullUp(pf.getView());                     // the failed load-more (no reply) ended, so it is asked again
        waitFor(() -> prodReplies() == asked + 2);
    }

    @Test
    public void newMainActivityAnchorsWithoutTheirMenu() {
        // The server is down from the start, so the anchors page never gets its menu. The finally
        // block destroys the activity and brings the server back even if an assertion fails.
        server.down = true;
        ActivityController<NewMainActivity> c = Robolectric.buildActivity(NewMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewMainActivity.class)).setup();
        try {
            NewMainActivity a = c.get();
            a.findViewById(R.id.rl_tab_anchor).performClick();
            View af = a.getSupportFragmentManager().getFragments().get(1).getView();
            // the seeded category and a pull down on a page whose menu never came
            find(af.findViewById(R.id.rv_nav_cat), "热门带货主播", false).performClick();
            // The drag on srl_list must leave ll_showProgress visible instead of failing on a page
            // that has no menu.
            drag(af.findViewById(R.id.srl_list), 50, 100, 300, 300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, af.findViewById(R.id.ll_showProgress).getVisibility());
        } finally {
            c.destroy();
            server.down = false;
        }
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void anchorDetailShowsAnchorAndFollows() throws Exception {
        // The first anchor in the data array returned by anchors(0, 1, 1, "", "") is serialized
        // and passed as the detail screen's data extra.
        String a1 = App.getInst().getNcDefault().anchors(0, 1, 1, "", "").getJSONArray("data").getJSONObject(0).toString();
        // Sampled before opening, so waitForReply below waits for the info call that the screen
        // makes itself.
        int asked = answered("user/anchor/i");
        AnchorDetailActivity a = open(AnchorDetailActivity.class, a1);
        // The header must combine the anchor's name with room id 7300007919.
        assertEquals("小美美妆抖音直播间：7300007919", ((TextView) a.findViewById(R.id.tv_anchor_info)).getText().toString());
        RecyclerView rv = a.findViewById(R.id.rv_list);
        waitFor(() -> texts(rv, R.id.tv_name).size() == 3);
        assertEquals(Arrays.asList("丝绒哑光口红 #999", "滋润唇釉 豆沙色", "小金条口红 复古红"), texts(rv, R.id.tv_name));
        View fav = a.findViewById(R.id.ll_btn_fav), unfav = a.findViewById(R.id.ll_btn_fav_cancel);
        // Until that reply arrives, the follow buttons may not yet reflect the not-followed state.
        waitForReply("user/anchor/i", asked, NetClient.class);        // info(): not followed
        assertEquals(View.VISIBLE, fav.getVisibility());
        assertEquals(View.GONE, unfav.getVisibility());

        // Following must swap the buttons and show the confirmation dialog. A second detail screen
        // for a1 must then open with the cancel button already visible.
        fav.performClick();
        waitFor(() -> unfav.getVisibility() == View.VISIBLE && fav.getVisibility() == View.GONE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("主播已关注成功，主播上线后鸭鸭会第一时间提醒您！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AnchorDetailActivity again = open(AnchorDetailActivity.class, a1);
        waitFor(() -> again.findViewById(R.id.ll_btn_fav_cancel).getVisibility() == View.VISIBLE);

        // Unfollowing must restore the buttons. The AtomicReference carries my_anchor_info's
        // callback result out of the lambda, and its data must report fav as false.
        unfav.performClick();
        waitFor(() -> fav.getVisibility() == View.VISIBLE && unfav.getVisibility() == View.GONE);
        AtomicReference<JSONObject> info = new AtomicReference<>();
        App.getInst().getNcDefault().my_anchor_info("a1", (ok, res) -> info.set(res));
        waitFor(() -> info.get() != null);
        assertFalse(info.get().getJSONObject("data").getBoolean("fav"));
    }

    @Test
    public void anchorDetailScrollsRightAfterAFailedRefresh() throws Exception {
        String a1 = App.getInst().getNcDefault().anchors(0, 1, 1, "", "").getJSONArray("data").getJSONObject(0).toString();
        AnchorDetailActivity a = open(AnchorDetailActivity.class, a1);
        RecyclerView rv = a.findViewById(R.id.rv_list);
        // Waits until the 3 items are shown and the list can still scroll down, so the scroll
        // below has room to move.
        waitFor(() -> rv.getAdapter().getItemCount() == 3 && rv.canScrollVertically(1));
        server.down = true;
        try {
            // With the server down, the drag on srl_list must fail to refresh. The scroll
            // afterwards must still move the list, and the test waits until rv holds no tv_name
            // texts.
            drag(a.findViewById(R.id.srl_list), 10, 40, 400, 400);
            rv.scrollBy(0, 10000);
            waitFor(() -> texts(rv, R.id.tv_name).isEmpty());
        } finally {
            server.down = false;
        }
    }

    @Test
    public void anchorDetailEntersTheRoomAndStartsTheAssistant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a1 = App.getInst().getNcDefault().anchors(0, 1, 1, "", "").getJSONArray("data").getJSONObject(0).toString();
        AnchorDetailActivity a = open(AnchorDetailActivity.class, a1);
        roomAppInstalled();
        // With the room app reported installed, ll_btn_enter must open the room URI and start a
        // service. The service intent must carry aid a1, an image URL under the test server's
        // base, start set to true and no cats array.
        a.findViewById(R.id.ll_btn_enter).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("snssdk1128://live?room_id=7300007919", shadowOf(a).getNextStartedActivity().getDataString());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("a1", start.getStringExtra("aid"));
        assertEquals(server.base() + "/img/anchor/a1.png", start.getStringExtra("image"));
        assertTrue(start.getBooleanExtra("start", false));
        assertNull(start.getStringArrayExtra("cats"));

        // The assistant shows for a1 with no categories; its refresh opens a similar star anchor's room.
        ServiceController<AppService> service = Robolectric.buildService(AppService.class, start).create().startCommand(0, 1);
        assistView().findViewById(R.id.ll_refresh).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://live.example/taobao/7300023757", shadowOf(app).getNextStartedActivity().getDataString());
        // Destroying the service here ends the assistant before the off-air case runs.
        service.destroy();

        // a4 is off air and the detail sends no product: a toast says so and no room opens.
        String a4 = App.getInst().getNcDefault().anchors(0, 1, 1, "糖糖Tina", "").getJSONArray("data").getJSONObject(0).toString();
        open(AnchorDetailActivity.class, a4).findViewById(R.id.ll_btn_enter).performClick();
        waitFor(() -> "暂无此条商品数据".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
