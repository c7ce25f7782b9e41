/*
 * Drives the follows screen, MyIntendsActivity, against the local BackendServer that HostTest
 * starts. The helpers follow anchors or favour products through the signed-in user's NetClient,
 * and each call waits on the main looper until its callback reports success. openFollows then taps
 * the main screen's collection icon and builds the activity from the intent that tap started.
 * Tests find a pager page by its fragment class, read ids out of its adapter, and pull the list
 * down to refresh it. Failed refreshes are made by setting server.down, and answered with
 * waitForReply makes sure the failing reply was handled before the server comes back.
 */
package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.activity.MyIntendsActivity;
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Anchor;
import info.it.dgo.ui.b.MyAnchProd;
import info.it.dgo.ui.frag.MyFavAnchFragment;
import info.it.dgo.ui.frag.MyFavProductFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class FollowsTest extends HostTest {

    /** Follows the anchors one after another with the signed-in user's client. */
    private static void follow(String... aids) {
        // The anchors are followed one at a time, in the order given; the lists below expect them
        // back newest first, so a12 leads after a1..a12.
        for (String aid : aids) {
            AtomicBoolean done = new AtomicBoolean();
            // done is set only when ok is true, so a failed request leaves waitFor looping until
            // its ten-second timeout fails the test.
            App.getInst().getNcDefault().anchor_fav(aid, 1, (ok, res) -> done.set(ok));
            waitFor(done::get);
        }
    }

    /** Taps the main screen's follow icon and opens the screen it starts. */
    private static ActivityController<MyIntendsActivity> openFollows(Main2Activity main) {
        main.findViewById(R.id.ll_collection).performClick();
        // Taking the started intent off the queue leaves it empty for later checks, and building
        // the activity from it passes on any extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyIntendsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MyIntendsActivity.class, next).setup();
    }

    /** Favours the items with the signed-in user's client and notes them in App.fav_prod, as the heart does. */
    private static void favourite(String... apids) {
        for (String apid : apids) {
            AtomicBoolean done = new AtomicBoolean();
            App.getInst().getNcDefault().prod_fav(apid, 1, (ok, res) -> done.set(ok));
            waitFor(done::get);
            // App.fav_prod is updated by hand because prod_fav alone does not touch it;
            // productsTabListsFavouritesAndOpensThem later waits for ap31 to leave this set.
            App.getInst().fav_prod.add(apid);
        }
    }

    /** The view of the screen's pager page that cls shows. */
    private static View page(MyIntendsActivity act, Class<? extends Fragment> cls) {
        // Only the first fragment of the class counts; no such page throws an AssertionError
        // rather than returning null.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** Pulls the page's list down from its top and lets go. */
    private static void pull(View page) {
        // Down at y 50, moves to 100 and 300, up at 300: a 250px pull at x 100 on the
        // swipe-refresh layout.
        drag(page.findViewById(R.id.srl_list), 50, 100, 300, 300);
    }

    private static List<String> ids(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        // The cast fails if the list shows any adapter other than MyAnchorRecyclerViewAdapter.
        for (Anchor a : ((MyAnchorRecyclerViewAdapter) rv.getAdapter()).getData()) l.add(a.getId());
        return l;
    }

    @Test
    public void followedAnchorsListInPages() throws Exception {
        Main2Activity main = openMainScreen();
        follow("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10", "a11", "a12");
        ActivityController<MyIntendsActivity> c = openFollows(main);
        MyIntendsActivity act = c.get();
        // return_screen is 3 while the follows screen is open and 1 again after it is destroyed.
        assertEquals(3, App.getInst().return_screen);
        RecyclerView rv = page(act, MyFavAnchFragment.class).findViewById(R.id.rv_list);
        // A child must be laid out too, or getChildAt(0) below would return null.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10 && rv.getChildCount() > 0);
        assertEquals(List.of("a12", "a11", "a10", "a9", "a8", "a7", "a6", "a5", "a4", "a3"), ids(rv));
        TextView stat = rv.getChildAt(0).findViewById(R.id.tv_stat);
        assertEquals("跑者大刘快手直播中", stat.getText().toString());

        // Scrolling to the end loads the next page.
        rv.scrollBy(0, 100000);
        // Twelve follows fill one page of ten, so the scroll to the end asks for page two, which
        // holds the last two, a2 and a1.
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals(List.of("a2", "a1"), ids(rv).subList(10, 12));

        // Pulled down at the top, the list is fetched again from its first page.
        AtomicBoolean off = new AtomicBoolean();
        // Flag 0 removes the follow, so the refreshed first page starts at a11 and runs to a2.
        App.getInst().getNcDefault().anchor_fav("a12", 0, (ok, res) -> off.set(ok));
        waitFor(off::get);
        rv.scrollBy(0, -100000);
        pull(page(act, MyFavAnchFragment.class));
        // The list may scroll before the answer comes.
        rv.scrollBy(0, 300);
        // The count must be 10, not 12: the scroll made during the refresh must not append a
        // second page to the new list.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals(List.of("a11", "a10", "a9", "a8", "a7", "a6", "a5", "a4", "a3", "a2"), ids(rv));

        // A failed refresh still ends, so a later pull fetches the list again.
        int asked = answered("user/fav/a");
        server.down = true;
        pull(page(act, MyFavAnchFragment.class));
        waitForReply("user/fav/a", asked, MyFavAnchFragment.class);
        server.down = false;
        waitFor(() -> {
            // While the list is empty, each round pulls again, until the first page of ten is
            // back.
            if (rv.getAdapter().getItemCount() == 0) pull(page(act, MyFavAnchFragment.class));
            return rv.getAdapter().getItemCount() == 10;
        });

        c.destroy();
        assertEquals(1, App.getInst().return_screen);
    }

    @Test
    public void noFollowsShowsNotFound() throws Exception {
        // Each test sets a new device id, so the signed-in user follows nobody and the adapter
        // holds a single not-found row.
        RecyclerView rv = page(openFollows(openMainScreen()).get(), MyFavAnchFragment.class).findViewById(R.id.rv_list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        TextView msg = rv.getChildAt(0).findViewById(R.id.tv_msg_prod_not_found);
        assertEquals("还没有关注商品哦！", msg.getText().toString().trim());
    }

    @Test
    public void tappingAnchorImageEntersRoomOrSaysNotOnline() throws Exception {
        Main2Activity main = openMainScreen();
        // a10 is live now (i_status 2, status 2: the room, not a product's short video); a31 sells nothing now.
        follow("a10", "a31");
        ShadowSettings.setCanDrawOverlays(true);
        String link = "https://live.example/jingdong/7300079190";
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.live";
        app.activityInfo.name = "com.example.live.Room";
        // The ResolveInfo is registered for the exact ACTION_VIEW intent of a10's link, so that
        // link resolves to an installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
        View page = page(openFollows(main).get(), MyFavAnchFragment.class);
        RecyclerView rv = page.findViewById(R.id.rv_list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        // a31, followed last, is listed first.
        assertEquals(List.of("a31", "a10"), ids(rv));

        rv.getChildAt(1).findViewById(R.id.iv_anchor_image).performClick();
        // The test waits for the service because it starts after the room's activity; by then the
        // activity's intent is also queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        assertEquals("a10", service.getStringExtra("aid"));
        // Entering a room from this list sets cats_id to "star" and main_tab to 1.
        assertEquals("star", App.getInst().cats_id);
        assertEquals(1, App.getInst().main_tab);

        rv.getChildAt(0).findViewById(R.id.iv_anchor_image).performClick();
        // a31 sells nothing now, so tapping its image only shows the toast and starts no activity.
        assertEquals("主播暂时不在线", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());

        // a31 unfollowed, the list pulled again: a10's row in a31's place shows its two products.
        AtomicBoolean off = new AtomicBoolean();
        App.getInst().getNcDefault().anchor_fav("a31", 0, (ok, res) -> off.set(ok));
        waitFor(off::get);
        pull(page);
        // After the pull, a10 is the only row, and its two product views are shown.
        waitFor(() -> ids(rv).equals(List.of("a10")) && rv.getChildCount() == 1);
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.ll_product_one).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.ll_product_two).getVisibility());
    }

    @Test
    public void productsTabListsFavouritesAndOpensThem() throws Exception {
        Main2Activity main = openMainScreen();
        // ap1 is favoured first, so the list shows ap31 above it.
        favourite("ap1", "ap31");
        MyIntendsActivity act = openFollows(main).get();
        // tab1 switches the pager to the products page.
        act.findViewById(R.id.tab1).performClick();
        View products = page(act, MyFavProductFragment.class);
        RecyclerView rv = products.findViewById(R.id.rv_list);
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        assertEquals(List.of("ap31", "ap1"), apids(rv));

        // A row opens its product dialog; unfavoured there, it is gone once the list is pulled again.
        rv.getChildAt(0).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("清洁泥膜 100g", ((TextView) d.findViewById(R.id.tv_name)).getText().toString());
        d.findViewById(R.id.iv_fav).performClick();
        waitFor(() -> !App.getInst().fav_prod.contains("ap31"));
        // Counted after the unfavour, so waitForReply waits for the failed refresh alone.
        int asked = answered("user/fav/p");
        server.down = true;                       // a failed refresh ends, so the list is pulled again
        pull(products);
        waitForReply("user/fav/p", asked, MyFavProductFragment.class);
        server.down = false;
        // Only this second pull, made with the server back, returns the list without ap31.
        pull(products);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(List.of("ap1"), apids(rv));
    }

    private static List<String> apids(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        // mValues holds AnchProd, so each item is cast to MyAnchProd to read its apid.
        for (AnchProd p : ((MyProductRecyclerViewAdapter) rv.getAdapter()).mValues) l.add(((MyAnchProd) p).getApid());
        return l;
    }
}
