/*
 * Checks that each RuStorePay method answers the web layer with a fixed resolved result, none of
 * them a rejection, as a build with payments turned off does.
 */
package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RuStorePayTest extends WithHost {
    @Test
    public void isAvailableAnswersUnavailable() throws Exception {
        assertEquals("< RuStorePay.isAvailable {\"available\":false}\n", run("RuStorePay.isAvailable {}"));
    }

    @Test
    public void getProductsAnswersAnEmptyList() throws Exception {
        assertEquals("< RuStorePay.getProducts {\"products\":[]}\n", run("RuStorePay.getProducts {}"));
    }

    @Test
    public void getPurchasesAnswersAnEmptyList() throws Exception {
        assertEquals("< RuStorePay.getPurchases {\"purchases\":[]}\n", run("RuStorePay.getPurchases {}"));
    }

    @Test
    public void purchaseAsksForTheProductFirstThenIsDisabled() throws Exception {
        // A missing productId is reported before the disabled state; both failures come back as
        // resolved data with status failure, not as rejections.
        assertEquals("< RuStorePay.purchase {\"status\":\"failure\",\"error\":\"productId is required\"}\n",
            run("RuStorePay.purchase {}"));
        assertEquals("< RuStorePay.purchase {\"status\":\"failure\",\"error\":\"pay_disabled\"}\n",
            run("RuStorePay.purchase {\"productId\":\"premium\"}"));
    }

    @Test
    public void confirmPurchaseAsksForThePurchaseFirstThenIsDisabled() throws Exception {
        // Same order for confirmPurchase, whose failures carry ok false instead of a status.
        assertEquals("< RuStorePay.confirmPurchase {\"ok\":false,\"error\":\"purchaseId is required\"}\n",
            run("RuStorePay.confirmPurchase {}"));
        assertEquals("< RuStorePay.confirmPurchase {\"ok\":false,\"error\":\"pay_disabled\"}\n",
            run("RuStorePay.confirmPurchase {\"purchaseId\":\"p1\"}"));
    }
}
