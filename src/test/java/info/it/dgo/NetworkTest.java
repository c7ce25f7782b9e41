/*
 * Signs the device in through a fresh network client. It then checks that the app's default client
 * puts the cached user's uid on a new request, and that a per-user menu call made with that client
 * returns code 0.
 */
package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import info.it.dgo.net.NetClient;

import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest extends HostTest {

    @Test
    public void signInThenDefaultClientCarriesTheUser() throws Exception {
        assertTrue(App.getInst().newNetClient().rol());
        JSONObject user = App.ap.cachedUser();
        assertNotNull(user);
        NetClient nc = App.getInst().getNcDefault();
        assertEquals(user.getString("uid"), nc.newRequest().getString("uid"));
        // The server knows the user: a per-user call succeeds.
        JSONObject menu = nc.loadMenu(1);
        assertEquals(0, menu.getInt("code"));
    }
}
