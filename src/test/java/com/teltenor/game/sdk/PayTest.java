/*
 * Checks SdkRoot.pay after a login. A pay without mount is refused before the channel. Orders with
 * needPayOrder are first placed at the publisher's server and go on to the channel only once
 * placed. Every case here ends in a Pay message with code 12. payData clears the mailbox, pays,
 * waits for that message and returns its data.
 */
package com.teltenor.game.sdk;

import static com.ransi.sgsj.Host.code;
import static com.ransi.sgsj.Host.last;
import static com.ransi.sgsj.Host.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The fields every placed order shares; the tests append payToken and account to it.
     */
    private static final String ORDER = "\"needPayOrder\":true,\"mount\":6,\"tradeNo\":\"T-7\",\"roleId\":9,\"serverId\":2,\"publisher\":1";

    private static boolean channelAskedToPay() {
        // A "pay " line in the channel's log is the evidence that the channel was asked to pay.
        return ShadowLog.getLogsForTag("QuickSDK").stream().anyMatch(item -> item.msg.startsWith("pay "));
    }

    private static String payData(String json) throws Exception {
        // Clearing the mailbox makes code and last see only this payment's message.
        UnityPlayer.MESSAGES.clear();
        SdkRoot.pay(json);
        assertEquals(12, code("Pay"));
        return last("Pay").getString("data");
    }

    @Test
    public void payGoesToTheChannelWhichAnswersUnpaid() throws Exception {
        loggedIn();
        String data = payData("{\"mount\":6,\"tradeNo\":\"T-1\",\"goodsId\":3,\"productName\":\"60元宝\",\"level\":7,\"vip\":2,\"roleId\":9}");
        // The channel got mount 6 as amount 6.0 and count 1, with productName used as both
        // goodsName and goodsDesc.
        assertTrue(data, data.startsWith("支付失败 / 未支付 / pay {cpOrderID=T-1, goodsName=60元宝, goodsDesc=60元宝, count=1, amount=6.0, goodsID=3"));
        String order = ShadowLog.getLogsForTag("QuickSDK").stream().filter(item -> item.msg.startsWith("pay ")).findFirst().get().msg;
        // The pay JSON has no serverId, so the server values 1 and S1 come from elsewhere; roleId,
        // level and vip come through from the pay JSON.
        assertTrue(order, order.contains("serverID=1, serverName=S1, gameRoleName=, gameRoleID=9, gameUserLevel=7, vipLevel=2"));
    }

    @Test
    public void payWithoutMountIsRefusedBeforeTheChannel() throws Exception {
        loggedIn();
        assertTrue(payData("{\"tradeNo\":\"T-1\"}").startsWith("支付失败:"));
        assertFalse(channelAskedToPay());
    }

    @Test
    public void signedOrderAcceptedByTheServerGoesOnToPayment() throws Exception {
        try (PublisherServer publisher = PublisherServer.start()) {
            loggedIn();
            // The account holds a space and "*", which must survive encoding. The server's answer
            // with code "1" lets the order go on to the unpaid channel result.
            assertTrue(payData("{" + ORDER + ",\"payToken\":\"pt\",\"account\":\"a b*c\"}").startsWith("支付失败 / 未支付"));
            assertTrue(ShadowLog.getLogsForTag("SdkRoot").stream().anyMatch(item -> item.msg.equals("PayOrder:::response={\"code\":\"1\",\"code_msg\":\"下单成功\"}")));
        }
    }

    @Test
    public void orderThatCannotBePlacedNeverReachesTheChannel() throws Exception {
        loggedIn();
        // No PublisherServer runs here, so placing the order fails both without and with a
        // payToken, and the channel is never asked.
        assertTrue(payData("{" + ORDER + "}").startsWith("支付下单失败:"));
        assertTrue(payData("{" + ORDER + ",\"payToken\":\"pt\"}").startsWith("支付下单失败:"));
        assertFalse(channelAskedToPay());
    }
}
