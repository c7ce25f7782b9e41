package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.view.DuckNewAssistView;
import info.it.dgo.utils.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class AssistantTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assistantRefreshesFollowsAndGoesBack() throws Exception {
        ServiceController<AppService> service = enterRoom("p1", "a1");
        DuckNewAssistView view = assistView();
        assertTrue(view.isAttachedToWindow());

        // Refresh: the first star live anchor after a1 (a3), opened through its anchor/stat link.
        view.findViewById(R.id.ll_refresh).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://live.example/taobao/7300023757",
                shadowOf(app).getNextStartedActivity().getDataString());

        // More, then follow: the server records a3 and the label turns.
        view.findViewById(R.id.rl_more).performClick();
        TextView follow = view.findViewById(R.id.tv_shou);
        assertEquals("收藏主播", follow.getText().toString());
        view.findViewById(R.id.rl_shou).performClick();
        waitFor(() -> "已收藏".equals(follow.getText().toString()));
        assertEquals("成功收藏该主播", ShadowToast.getTextOfLatestToast());
        JSONArray favs = App.getInst().getNcDefault().my_fav_anchor(1, 10, 0).getJSONArray("data");
        assertEquals("a3", favs.getJSONObject(0).getJSONObject("anchor").getString("_id"));

        // Back: beh 9 for a3, the main screen again, and the service stops and removes the view.
        view.findViewById(R.id.tv_back).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        String uid = App.ap.cachedUser().getString("uid");
        waitFor(() -> server.events(uid).stream().anyMatch(e -> e.optInt("evt") == 9 && e.optString("aid").equals("a3")));
        service.destroy();
        assertFalse(windowManager().getViews().contains(view));
    }

    @Test
    public void emptyResultTriesTheOtherModeOnceThenToasts() throws Exception {
        // Short video a26 in c42 (the category p27's card makes current): no other short-video
        // anchor sells there, so the live mode is tried and opens a10's room.
        ServiceController<AppService> service = enterRoom("p27", "a26");
        App.getInst().cats_id = "c42";
        assistView().findViewById(R.id.ll_refresh).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://live.example/jingdong/7300079190", shadowOf(app).getNextStartedActivity().getDataString());
        service.destroy();

        // a30 is the only anchor selling in c61: both modes come back empty, then the toast.
        enterRoom("p32", "a30");
        App.getInst().cats_id = "c61";
        assistView().findViewById(R.id.ll_refresh).performClick();
        waitFor(() -> "暂无相似同类".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDragOverTheButtonsClicksNothing() throws Exception {
        ServiceController<AppService> service = enterRoom("p1", "a1");
        DuckNewAssistView view = assistView();
        View refresh = view.findViewById(R.id.ll_refresh);
        Rect r = new Rect();
        refresh.getDrawingRect(r);
        view.offsetDescendantRectToMyCoords(refresh, r);
        // The window follows the finger, so the finger stays on 换一个 while it moves 200px down the screen.
        long t = SystemClock.uptimeMillis();
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t, acts[i], r.centerX(), r.centerY() + 100 * i, 0);
            e.setLocation(r.centerX(), r.centerY());
            view.dispatchTouchEvent(e);
        }
        // A click would open a room within this time (the tap below does).
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || System.currentTimeMillis() > end);
        assertNull(shadowOf(app).peekNextStartedActivity());
        // A tap refreshes: a3's room opens (the first star live anchor after a1).
        refresh.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://live.example/taobao/7300023757", shadowOf(app).getNextStartedActivity().getDataString());
        service.destroy();
    }

    @Test
    public void similarAnchorsWithoutProductsOnlyToast() throws Exception {
        // a1's star live list is a3 a4 a6 a7 a9 a10 a12 a31 a32, one further on at each call: after
        // seven calls come a31 (off air) and a32 (live), neither with products. No room opens.
        enterRoom("p1", "a1");
        AtomicInteger calls = new AtomicInteger();
        for (int i = 0; i < 7; i++) {
            App.getInst().getNcDefault().anchor_similar("a1", 1, 1, 1, null, app, false, (ok, res) -> calls.incrementAndGet());
            int n = i + 1;
            waitFor(() -> calls.get() == n);
        }
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            assistView().findViewById(R.id.ll_refresh).performClick();
            waitFor(() -> "暂无此条商品信息".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Signs in and opens the anchor's room the way a card does, with overlay permission and an app
     * for the links; starts the service with the intent AppUtils sent.
     */
    private ServiceController<AppService> enterRoom(String pid, String aid) throws Exception {
        assertTrue(App.getInst().newNetClient().rol());
        roomAppInstalled();

        JSONArray rows = App.getInst().getNcDefault().prod(0, 1, 10, pid).getJSONArray("data");
        AnchProd row = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            if (o.getJSONObject("anchor").getString("_id").equals(aid)) row = AnchProd.parse(o);
        }
        AppUtils.enterLiveRoom(app, row);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        shadowOf(app).getNextStartedActivity();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(aid, start.getStringExtra("aid"));
        return Robolectric.buildService(AppService.class, start).create().startCommand(0, 1);
    }
}
