package info.it.dgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import info.it.dgo.ui.activity.AnchorDetailActivity;
import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.adapter.MyProductRecyclerViewAdapter;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.frag.ProdutAfragment;
import info.it.dgo.utils.Consts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class ProductDialogTest extends HostTest {

    /** a13 (not a star, live on douyin) sells p6 as item ap31; its card leads the 美妆 grid after star a2's. */
    private static final String ANCHOR = "桃子彩妆", LINK = "snssdk1128://live?room_id=7300102947";

    private Main2Activity main;

    /** Signs in, opens the main screen, switches to 美妆 and taps a13's card: the product dialog's view. */
    private View openDialog() {
        assertTrue(App.getInst().newNetClient().rol());
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The product page's bar: the anchor page's, off screen, has a 美妆 too.
        View root = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProdutAfragment).findFirst().get().getView();
        waitFor(() -> find(root, R.id.cat_name, "美妆") != null);
        find(root, R.id.cat_name, "美妆").performClick();
        waitFor(() -> find(root, R.id.tv_title, ANCHOR) != null);
        View card = find(root, R.id.tv_title, ANCHOR);
        while (card.findViewById(R.id.iv_image) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.iv_image).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The first view with this id (and text, when given) under root. */
    private static View find(View root, int id, String text) {
        if (root.getId() == id && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), id, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) find(root, id, null)).getText().toString();
    }

    /** The items of the user's favourites on the server. */
    private static String serverFavs() throws Exception {
        JSONArray rows = App.getInst().getNcDefault().my_fav_prod(1, 10, 0).getJSONArray("data");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            s.append(rows.getJSONObject(i).getString("apid"));
        }
        return s.toString();
    }

    @Test
    public void cardOpensProductDialogWithSimilarItemsAndFavouriteReachesServer() throws Exception {
        View d = openDialog();
        assertEquals("清洁泥膜 100g", text(d, R.id.tv_name));
        assertEquals("¥ 69.00", text(d, R.id.tv_price));
        assertEquals(2, ((ViewPager) find(d, R.id.vp_prod_imgs, null)).getAdapter().getCount());
        // prod/similar of p6: the other 面膜 (c12) products, which the dialog orders by sales.
        MyProductRecyclerViewAdapter similar =
                (MyProductRecyclerViewAdapter) ((RecyclerView) find(d, R.id.rv_list, null)).getAdapter();
        waitFor(() -> similar.getItemCount() > 0);
        List<String> ids = new ArrayList<>();
        for (AnchProd ap : similar.mValues) {
            ids.add(ap.getProduct().get(0).getId());
        }
        assertEquals("[p7, p5, p8]", ids.toString());

        find(d, R.id.iv_fav, null).performClick();
        waitFor(() -> App.getInst().fav_prod.contains("ap31"));
        assertEquals("ap31", serverFavs());
        // Opened again, the dialog shows the favourite's red heart.
        d = openDialog();
        assertEquals(R.mipmap.icon_heart_red, shadowOf(((ImageView) find(d, R.id.iv_fav, null)).getDrawable()).getCreatedFromResId());
        find(d, R.id.iv_fav, null).performClick();
        waitFor(() -> !App.getInst().fav_prod.contains("ap31"));
        assertEquals("", serverFavs());

        // A similar item opens in its row on a tap, and a second tap closes it back to the plain row.
        RecyclerView rv = (RecyclerView) find(d, R.id.rv_list, null);
        waitFor(() -> rv.getChildCount() > 0);    // this dialog's similar items have come
        ViewGroup row = (ViewGroup) rv.getChildAt(0);
        row.performClick();
        waitFor(() -> !rv.isLayoutRequested() && row.findViewById(R.id.ll_orig).getVisibility() == View.GONE);
        assertEquals(2, row.getChildCount());
        row.performClick();
        waitFor(() -> !rv.isLayoutRequested());
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.ll_orig).getVisibility());
        assertEquals(1, ((ViewGroup) rv.getChildAt(0)).getChildCount());
    }

    @Test
    public void eachDialogsSimilarItemsStartAtTheFirstPage() throws Exception {
        // a15's detail lists p13, whose similar items are the twelve other 美妆 products: a full
        // first page of ten, then two.
        assertTrue(App.getInst().newNetClient().rol());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AnchorDetailActivity.class);
        i.putExtra("data", App.getInst().getNcDefault().anchors(0, 1, 1, "美妆研究所", "").getJSONArray("data").getJSONObject(0).toString());
        AnchorDetailActivity a = Robolectric.buildActivity(AnchorDetailActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_list);
        for (int n = 0; n < 2; n++) {
            waitFor(() -> find(rv, R.id.tv_name, "持妆粉底液") != null);
            View row = find(rv, R.id.tv_name, "持妆粉底液");
            while (row.getParent() != rv) {
                row = (View) row.getParent();
            }
            row.performClick();
            View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            RecyclerView.Adapter<?> similar = ((RecyclerView) find(d, R.id.rv_list, null)).getAdapter();
            waitFor(() -> similar.getItemCount() > 0);
            assertEquals(10, similar.getItemCount());
            find(d, R.id.v_hold, null).performClick();
        }
    }

    @Test
    public void enteringTheRoomNeedsOverlayPermissionAndAnAppForTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View enter = find(openDialog(), R.id.tv_btn_enter, null);

        // Without the overlay permission the request is recorded and the user is asked.
        enter.performClick();
        assertTrue(App.ap.get(Consts.AP_FLOAT_PERM_REQ, 0L) > 0);
        assertEquals("需要悬浮窗权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // With it, but no app for the live link: a toast names the platform.
        ShadowSettings.setCanDrawOverlays(true);
        enter.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您的手机尚未安装抖音APP！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // With an app for it: the link opens and the assistant starts for the anchor.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.ss.android.ugc.aweme";
        ri.activityInfo.name = "LiveActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)), ri);
        enter.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(LINK, shadowOf(main).getNextStartedActivity().getDataString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        assertEquals("p6", service.getStringExtra("pid"));
        assertEquals("a13", service.getStringExtra("aid"));
        assertEquals(server.base() + "/img/anchor/a13.png", service.getStringExtra("image"));
        assertArrayEquals(new String[]{"c1", "c12"}, service.getStringArrayExtra("cats"));
        assertFalse(service.getBooleanExtra("start", true));
        assertEquals(0L, App.ap.get(Consts.AP_FLOAT_PERM_REQ, -1L));
    }
}
