package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.activity.MyIntendsActivity;
import info.it.dgo.ui.adapter.MyAnchorRecyclerViewAdapter;
import info.it.dgo.ui.b.Anchor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class FollowsTest extends HostTest {

    /** Follows the anchors one after another with the signed-in user's client. */
    private static void follow(String... aids) {
        for (String aid : aids) {
            AtomicBoolean done = new AtomicBoolean();
            App.getInst().getNcDefault().anchor_fav(aid, 1, (ok, res) -> done.set(ok));
            waitFor(done::get);
        }
    }

    /** Taps the main screen's follow icon and opens the screen it starts. */
    private static ActivityController<MyIntendsActivity> openFollows(Main2Activity main) {
        main.findViewById(R.id.ll_collection).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyIntendsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MyIntendsActivity.class, next).setup();
    }

    private static List<String> ids(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        for (Anchor a : ((MyAnchorRecyclerViewAdapter) rv.getAdapter()).getData()) l.add(a.getId());
        return l;
    }

    @Test
    public void followedAnchorsListInPages() throws Exception {
        Main2Activity main = openMainScreen();
        follow("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10", "a11", "a12");
        ActivityController<MyIntendsActivity> c = openFollows(main);
        MyIntendsActivity act = c.get();
        assertEquals(3, App.getInst().isMain);
        RecyclerView rv = act.findViewById(R.id.vp_list_wrapper).findViewById(R.id.rv_list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10 && rv.getChildCount() > 0);
        assertEquals(List.of("a12", "a11", "a10", "a9", "a8", "a7", "a6", "a5", "a4", "a3"), ids(rv));
        TextView stat = rv.getChildAt(0).findViewById(R.id.tv_stat);
        assertEquals("跑者大刘快手直播中", stat.getText().toString());

        // Scrolling to the end loads the next page.
        rv.scrollBy(0, 100000);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals(List.of("a2", "a1"), ids(rv).subList(10, 12));

        // Pulled down at the top, the list is fetched again from its first page.
        AtomicBoolean off = new AtomicBoolean();
        App.getInst().getNcDefault().anchor_fav("a12", 0, (ok, res) -> off.set(ok));
        waitFor(off::get);
        rv.scrollBy(0, -100000);
        View srl = act.findViewById(R.id.vp_list_wrapper).findViewById(R.id.srl_list);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals(List.of("a11", "a10", "a9", "a8", "a7", "a6", "a5", "a4", "a3", "a2"), ids(rv));

        c.destroy();
        assertEquals(1, App.getInst().isMain);
    }

    @Test
    public void noFollowsShowsNotFound() throws Exception {
        RecyclerView rv = openFollows(openMainScreen()).get().findViewById(R.id.vp_list_wrapper).findViewById(R.id.rv_list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        TextView msg = rv.getChildAt(0).findViewById(R.id.tv_msg_prod_not_found);
        assertEquals("还没有关注商品哦！", msg.getText().toString().trim());
    }

    @Test
    public void tappingAnchorImageEntersRoomOrSaysNotOnline() throws Exception {
        Main2Activity main = openMainScreen();
        // a9 is live (anchor/stat status 2); a31 sells nothing now.
        follow("a9", "a31");
        ShadowSettings.setCanDrawOverlays(true);
        String link = "https://live.example/pindd/7300071271";
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.live";
        app.activityInfo.name = "com.example.live.Room";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
        RecyclerView rv = openFollows(main).get().findViewById(R.id.vp_list_wrapper).findViewById(R.id.rv_list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        assertEquals(List.of("a31", "a9"), ids(rv));

        rv.getChildAt(1).findViewById(R.id.iv_anchor_image).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        assertEquals("a9", service.getStringExtra("aid"));
        assertEquals("star", App.getInst().cats_id);
        assertEquals(1, App.getInst().main_tab);

        rv.getChildAt(0).findViewById(R.id.iv_anchor_image).performClick();
        assertEquals("主播暂时不在线", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }
}
