/*
 * Exercises AuthClient and WidgetApiClient end to end against the site replacement, reading the
 * fifteen-slot array they return: status in [0], the four tokens in [1..4] and the figures in
 * [5..14].
 */
package net.galmerio.www.galmerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Arrays;

public class SiteApiTest extends SiteHostTest {

    @Test
    public void loginGivesTokensAndFiguresOrSaysWhyNot() {
        String[] values = new AuthClient().authenticate("ivan", "qwerty", "captcha");
        assertEquals(AuthClient.statusOk, values[0]);
        // Slots 5 to 14 hold the ten figures in figureKeys order.
        assertArrayEquals(new String[]{"Иван", "250.5", "10.00", "125.75", "3", "2", "1", "0", "1", "5"}, Arrays.copyOfRange(values, 5, 15));

        assertEquals(AuthClient.statusNotFound, new AuthClient().authenticate("ivan", "wrong", "captcha")[0]);
        assertEquals(AuthClient.statusNotFound, new AuthClient().authenticate("nobody", "qwerty", "captcha")[0]);
        assertEquals(AuthClient.statusServer, new AuthClient().authenticate("ivan", "qwerty", "")[0]);
        site.stop();
        assertEquals(AuthClient.statusNetwork, new AuthClient().authenticate("ivan", "qwerty", "captcha")[0]);
    }

    @Test
    public void expiredTokensAreReplacedAndTheOldOnesRejected() throws Exception {
        // A 300 ms lifetime plus the 400 ms sleep below expire the login tokens. The lifetime is
        // raised again so the refreshed tokens stay valid for the rest of the test.
        setData("token.lifetime.ms", "300");
        String[] login = new AuthClient().authenticate("ivan", "qwerty", "captcha");
        String[] values = new WidgetApiClient().fetchWidgetData(login[1], login[2], login[3], login[4]);
        assertEquals(WidgetApiClient.STATUS_OK, values[0]);
        assertEquals("125.75", values[8]);

        Thread.sleep(400);
        setData("token.lifetime.ms", "3600000");
        values = new WidgetApiClient().fetchWidgetData(login[1], login[2], login[3], login[4]);
        assertEquals(WidgetApiClient.STATUS_REFRESH, values[0]);
        assertNotEquals(login[1], values[1]);
        assertEquals(WidgetApiClient.STATUS_OK, new WidgetApiClient().fetchWidgetData(values[1], values[2], values[3], values[4])[0]);

        String[] rejected = new WidgetApiClient().fetchWidgetData(login[1], login[2], login[3], login[4]);
        assertEquals(WidgetApiClient.STATUS_NO_SAVE, rejected[0]);
        // post keeps the tokens it was given unless the answer has a token key. The equal slots
        // therefore show that the rejection answer carries no new tokens.
        assertArrayEquals(Arrays.copyOfRange(login, 1, 5), Arrays.copyOfRange(rejected, 1, 5));
    }
}
