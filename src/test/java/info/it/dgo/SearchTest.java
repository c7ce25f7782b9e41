/*
 * Drives the search screen and the results screen in Robolectric against the test server that
 * HostTest provides. openSearch reaches SearchActivity from the main screen's search icon and
 * builds it from the very intent that was started. Each search action is checked through
 * started(), and that intent then builds the SearchResultActivity under test. Because server
 * answers arrive later, every assertion on loaded data waits through waitFor. settled() lets the
 * race tests wait until the results screen's workers stop, so a late answer has had its chance to
 * show.
 */
package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.activity.SearchActivity;
import info.it.dgo.ui.activity.SearchResultActivity;
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToLongFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends HostTest {

    /** The app from its launcher to the main screen, then its search icon. */
    private ActivityController<SearchActivity> openSearch() throws Exception {
        Main2Activity main = openMainScreen();
        main.findViewById(R.id.iv_search).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), it.getComponent().getClassName());
        // Building from the captured intent passes on its extras, and setup() takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(SearchActivity.class, it).setup();
    }

    private static List<String> tags(Activity a, int group) {
        ViewGroup g = a.findViewById(group);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            // Reads each child's R.id.tv text in display order; a child without that view would
            // throw here.
            l.add(((TextView) g.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        }
        return l;
    }

    /** The search a user's action started: its kw and type. */
    private static Intent started(Activity a) {
        // Returns null when nothing was started, and getComponent then throws, so a search action
        // that opens no screen fails the test at this point.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_search)).setText(text);
    }

    /**
     * Runs the search key of the keyboard rather than a button;
     * searchShowsServerKeywordsAndHistoryAndOpensResults expects it to search products (type 0).
     */
    private static void submit(Activity a) {
        ((EditText) a.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv_search_list);
    }

    private static List<AnchProd> products(Activity a) {
        // The cast assumes the product adapter is showing, so callers first check the adapter's
        // type or call this only on product results.
        return ((MyProductRecyclerViewAdapter) list(a).getAdapter()).mValues;
    }

    /** No worker of the results screen runs any more, and what they sent is handled. */
    private static boolean settled() {
        // True once workersRun reports none running for SearchResultActivity.
        return !workersRun(SearchResultActivity.class);
    }

    /** The products a search for 美妆 typed on the search screen shows, once its first page of 10 has come. */
    private SearchResultActivity productResults() throws Exception {
        SearchActivity s = openSearch().get();
        type(s, "美妆");
        s.findViewById(R.id.tv_search_product).performClick();
        SearchResultActivity r = Robolectric.buildActivity(SearchResultActivity.class, started(s)).setup().get();
        // The product query for 美妆 has 13 rows, so page 1 fills the full limit of 10.
        waitFor(() -> products(r).size() == 10);
        return r;
    }

    /** Drags the results down from their top and lets go. */
    private static void pull(Activity a) {
        // The refresh path that aFailedRefreshEndsSoTheNextPullLoads exercises.
        drag(a.findViewById(R.id.srl_list), 10, 40, 400, 400);
    }

    @Test
    public void searchShowsServerKeywordsAndHistoryAndOpensResults() throws Exception {
        ActivityController<SearchActivity> c = openSearch();
        SearchActivity s = c.get();
        // The server's recommendations, each call the next batch; the anchor tab gets anchor names.
        List<String> first = Arrays.asList("口红", "唇膏", "哑光", "唇釉", "豆沙", "复古红", "唇蜜", "水光");
        // user/kwrec returns 8 entries per call, and each call of the same user starts 8 further
        // along the keyword pool, so the first call gets the first eight keywords in data order.
        waitFor(() -> tags(s, R.id.fvg_keywords).equals(first));

        // A second kwrec call moves 8 further on, where 面膜 leads.
        s.findViewById(R.id.tv_change).performClick();
        waitFor(() -> tags(s, R.id.fvg_keywords).indexOf("面膜") == 0);
        // The anchor tab calls user/anc_rec instead, 6 names per call; 小美美妆 comes first.
        s.findViewById(R.id.tv_anchor_tab).performClick();
        waitFor(() -> tags(s, R.id.fvg_keywords).indexOf("小美美妆") == 0);
        // Returning to the product tab fetches again: this third kwrec call starts 16 further on,
        // at 烟酰胺.
        s.findViewById(R.id.tv_product_tab).performClick();
        waitFor(() -> tags(s, R.id.fvg_keywords).indexOf("烟酰胺") == 0);

        ((ViewGroup) s.findViewById(R.id.fvg_keywords)).getChildAt(0).performClick();
        Intent it = started(s);
        assertEquals("烟酰胺", it.getStringExtra("kw"));
        // A recommended tag searches products, type 0.
        assertEquals(0, it.getIntExtra("type", -1));

        type(s, "面膜");
        submit(s);
        it = started(s);
        assertEquals("面膜", it.getStringExtra("kw"));
        assertEquals(0, it.getIntExtra("type", -1));
        type(s, "手机");
        // The anchor button gives type 1 for the same box.
        s.findViewById(R.id.tv_search_anchor).performClick();
        it = started(s);
        assertEquals("手机", it.getStringExtra("kw"));
        assertEquals(1, it.getIntExtra("type", -1));

        // Back from the results, the history holds the searches the server logged.
        waitFor(() -> {
            // Each poll pauses and resumes the screen so that it asks for the history again;
            // polling allows for the time the searches take to be recorded on the server.
            c.pause().resume();
            return tags(s, R.id.fvg_history).containsAll(Arrays.asList("烟酰胺", "面膜", "手机"));
        });

        type(s, "sys.c");
        // Typing these words alone, with no submit, makes the screen toast the values checked
        // here.
        assertEquals("24", ShadowToast.getTextOfLatestToast());
        type(s, "sys.n");
        assertEquals("1.2.4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsListSortAndLoadMore() throws Exception {
        SearchResultActivity r = productResults();

        RecyclerView rv = list(r);
        // Scrolling far past the end requests page 2, which adds the remaining 3 of the 13 rows.
        rv.scrollBy(0, 100000);
        waitFor(() -> products(r).size() == 13);

        // Each sort button reloads page 1 in its order: price and audience ascending, sales descending.
        Object[][] sorts = {
                {R.id.tv_sort_by_price, (ToLongFunction<AnchProd>) ap -> ap.getProduct().get(0).getPrice()},
                {R.id.tv_sort_by_hot, (ToLongFunction<AnchProd>) ap -> ap.getAnchor().getRaw().optLong("aud")},
                {R.id.tv_sort_by_sell, (ToLongFunction<AnchProd>) ap -> -ap.getProduct().get(0).getSales()},
        };
        for (Object[] sort : sorts) {
            // A copy is taken because products() returns the adapter's live list.
            List<AnchProd> before = new ArrayList<>(products(r));
            r.findViewById((Integer) sort[0]).performClick();
            // From the second sort on, the list is already 10 long before the tap, so only the
            // comparison with the copy shows that the reload has arrived.
            waitFor(() -> products(r).size() == 10 && !products(r).equals(before));
            @SuppressWarnings("unchecked") ToLongFunction<AnchProd> key = (ToLongFunction<AnchProd>) sort[1];
            // Checks every adjacent pair of page 1.
            for (int i = 1; i < 10; i++) {
                assertTrue(key.applyAsLong(products(r).get(i - 1)) <= key.applyAsLong(products(r).get(i)));
            }
        }
    }

    @Test
    public void emptyResultAnchorResultsAndSearchingAgain() throws Exception {
        SearchActivity s = openSearch().get();
        type(s, "不存在的词");
        submit(s);
        SearchResultActivity r = Robolectric.buildActivity(SearchResultActivity.class, started(s)).setup().get();
        // The adapter holds only the not-found row; the child count waits until that row has been
        // laid out.
        waitFor(() -> list(r).getAdapter().getItemCount() == 1 && list(r).getChildCount() == 1);
        assertEquals("未找到相关的商品!", ((TextView) list(r).getChildAt(0)
                .findViewById(R.id.tv_msg_prod_not_found)).getText().toString().trim());

        // Searching again from the results' own box shows the other kind's list.
        type(r, "口红");
        r.findViewById(R.id.tv_search_anchor).performClick();
        // 口红 matches 8 anchors, and tv_subject confirms that anchor rows, not product rows, are on
        // screen.
        waitFor(() -> list(r).getAdapter().getItemCount() == 8 && list(r).getChildCount() > 0
                && list(r).getChildAt(0).findViewById(R.id.tv_subject) != null);
        type(r, "手机");
        r.findViewById(R.id.tv_search_product).performClick();
        // The adapter is replaced on switching kinds, so its type is checked before products()
        // casts it.
        waitFor(() -> list(r).getAdapter() instanceof MyProductRecyclerViewAdapter && products(r).size() == 2);

        // The first search screen is still alive and starts a fresh results screen of its own.
        type(s, "口红");
        s.findViewById(R.id.tv_search_anchor).performClick();
        SearchResultActivity a = Robolectric.buildActivity(SearchResultActivity.class, started(s)).setup().get();
        waitFor(() -> list(a).getAdapter().getItemCount() == 8 && list(a).getChildCount() > 0);
        assertEquals("小美美妆", ((MyAnchorRecyclerViewAdapter) list(a).getAdapter()).getData().get(0).getName());
    }

    @Test
    public void aLoadOvertakenByAnotherTypeOrSortAddsNothing() throws Exception {
        SearchResultActivity r = productResults();
        // The anchors are asked for while page 2 of the products is on its way.
        list(r).scrollBy(0, 100000);
        // The anchor search is tapped before page 2 of the products comes back.
        r.findViewById(R.id.tv_search_anchor).performClick();
        waitFor(() -> list(r).getAdapter().getItemCount() > 0 && settled());
        List<Anchor> anchors = ((MyAnchorRecyclerViewAdapter) list(r).getAdapter()).getData();
        // Checks that no row of the late product page got into the anchor list.
        assertTrue(anchors.stream().allMatch(Anchor.class::isInstance));
        assertEquals("小美美妆", anchors.get(0).getName());

        // A sort tapped while page 2 is on its way shows its own page 1, and the next page is 2.
        r.findViewById(R.id.tv_search_product).performClick();
        waitFor(() -> list(r).getAdapter() instanceof MyProductRecyclerViewAdapter && products(r).size() == 10);
        list(r).scrollBy(0, 100000);
        r.findViewById(R.id.tv_sort_by_price).performClick();
        // At least 10 is enough to stop waiting; the exact count is asserted next, so rows that a
        // late page 2 appended would show up as more than 10.
        waitFor(() -> products(r).size() >= 10 && settled());
        assertEquals(10, products(r).size());
        for (int i = 1; i < 10; i++) {
            assertTrue(products(r).get(i - 1).getProduct().get(0).getPrice() <= products(r).get(i).getProduct().get(0).getPrice());
        }
        list(r).scrollBy(0, -100000);
        list(r).scrollBy(0, 100000);
        // 13 means the next load after the sort asked for page 2 (10 + 3), not a page further on.
        waitFor(() -> products(r).size() == 13);
    }

    @Test
    public void aFailedRefreshEndsSoTheNextPullLoads() throws Exception {
        SearchResultActivity r = productResults();
        // While down, every request fails with HTTP 503; the finally block restores the server
        // even if the wait fails.
        server.down = true;
        try {
            pull(r);
            // The emptied list shows its no-data row once the failure is handled.
            waitFor(() -> list(r).getAdapter().getItemCount() == 1 && settled());
        } finally {
            server.down = false;
        }
        // A second pull has to load again, which shows that the failed refresh left the screen
        // ready for another.
        pull(r);
        waitFor(() -> products(r).size() == 10);
    }
}
