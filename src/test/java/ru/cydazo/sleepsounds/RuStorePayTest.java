package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cydazo.sleepsounds.example.ExampleHost;

@RunWith(RobolectricTestRunner.class)
public class RuStorePayTest {
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = new ExampleHost().start();
    }

    @After
    public void finish() {
        host.finish();
    }

    private String reply(String call) throws Exception {
        return String.join("\n", host.line(call));
    }

    @Test
    public void isAvailableAnswersUnavailable() throws Exception {
        assertEquals("< RuStorePay.isAvailable {\"available\":false}", reply("RuStorePay.isAvailable {}"));
    }

    @Test
    public void getProductsAnswersAnEmptyList() throws Exception {
        assertEquals("< RuStorePay.getProducts {\"products\":[]}", reply("RuStorePay.getProducts {}"));
    }

    @Test
    public void getPurchasesAnswersAnEmptyList() throws Exception {
        assertEquals("< RuStorePay.getPurchases {\"purchases\":[]}", reply("RuStorePay.getPurchases {}"));
    }

    @Test
    public void purchaseAsksForTheProductFirstThenIsDisabled() throws Exception {
        assertEquals("< RuStorePay.purchase {\"status\":\"failure\",\"error\":\"productId is required\"}",
            reply("RuStorePay.purchase {}"));
        assertEquals("< RuStorePay.purchase {\"status\":\"failure\",\"error\":\"pay_disabled\"}",
            reply("RuStorePay.purchase {\"productId\":\"premium\"}"));
    }

    @Test
    public void confirmPurchaseAsksForThePurchaseFirstThenIsDisabled() throws Exception {
        assertEquals("< RuStorePay.confirmPurchase {\"ok\":false,\"error\":\"purchaseId is required\"}",
            reply("RuStorePay.confirmPurchase {}"));
        assertEquals("< RuStorePay.confirmPurchase {\"ok\":false,\"error\":\"pay_disabled\"}",
            reply("RuStorePay.confirmPurchase {\"purchaseId\":\"p1\"}"));
    }
}
