/*
 * Serves payment calls from JavaScript. Each method resolves a fixed result shape: an availability
 * flag, empty product or purchase arrays, or a failure status with an error code. sdkReady returns
 * a constant false, so each call ends on its disabled result. Throwables raised inside the try
 * blocks are caught and resolved in the same shape.
 */
package ru.cydazo.sleepsounds;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * RuStore оплата.
 * Сейчас: заглушка — возвращаем `available=false`.
 */
@CapacitorPlugin(name = "RuStorePay")
public class RuStorePayPlugin extends Plugin {

    /**
     * Nothing is set up at load, so the plugin holds no state.
     */
    @Override
    public void load() {}

    /**
     * Every branch, including the catch, resolves available=false.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            if (!sdkReady()) {
                ret.put("available", false);
                call.resolve(ret);
                return;
            }
            ret.put("available", false);
            call.resolve(ret);
        } catch (Throwable t) {
            ret.put("available", false);
            call.resolve(ret);
        }
    }

    /**
     * Resolves an empty "products" array on every branch.
     */
    @PluginMethod
    public void getProducts(PluginCall call) {
        JSObject ret = new JSObject();
        try {

            if (!sdkReady()) {
                ret.put("products", new JSArray());
                call.resolve(ret);
                return;
            }
// RuStore SDK не подключен на этом билде — вернём пусто, без ClassNotFound.
            ret.put("products", new JSArray());
            call.resolve(ret);
        } catch (Throwable t) {
            ret.put("products", new JSArray());
            call.resolve(ret);
        }
    }

    /**
     * Checks run in a fixed order: a missing or empty productId gives "productId is required"
     * before the SDK gate gives "pay_disabled". status is "failure" on every branch.
     */
    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        JSObject ret = new JSObject();
        try {
            if (productId == null || productId.isEmpty()) {
                ret.put("status", "failure");
                ret.put("error", "productId is required");
                call.resolve(ret);
                return;
            }

            if (!sdkReady()) {
                ret.put("status", "failure");
                ret.put("error", "pay_disabled");
                call.resolve(ret);
                return;
            }

            ret.put("status", "failure");
            ret.put("error", "not_implemented");
            call.resolve(ret);
        } catch (Throwable t) {
            ret.put("status", "failure");
            ret.put("error", "exception");
            call.resolve(ret);
        }
    }

    /**
     * Resolves an empty "purchases" array on every branch.
     */
    @PluginMethod
    public void getPurchases(PluginCall call) {
        JSObject ret = new JSObject();
        try {

            if (!sdkReady()) {
                // RuStore SDK выключен (см. sdkReady).
                ret.put("purchases", new JSArray());
                call.resolve(ret);
                return;
            }

            // RuStore SDK не подключен на этом билде — вернём пусто, без ClassNotFound.
            ret.put("purchases", new JSArray());
            call.resolve(ret);
        } catch (Throwable t) {
            ret.put("purchases", new JSArray());
            call.resolve(ret);
        }
    }

    /**
     * Uses the same validation order as purchase but reports through ok=false. Here the purchaseId
     * read is inside the try block.
     */
    @PluginMethod
    public void confirmPurchase(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            String purchaseId = call.getString("purchaseId");
            if (purchaseId == null || purchaseId.isEmpty()) {
                ret.put("ok", false);
                ret.put("error", "purchaseId is required");
                call.resolve(ret);
                return;
            }

            if (!sdkReady()) {
                ret.put("ok", false);
                ret.put("error", "pay_disabled");
                call.resolve(ret);
                return;
            }

            // Подтверждение покупки не реализовано.
            ret.put("ok", false);
            ret.put("error", "not_implemented");
            call.resolve(ret);
        } catch (Throwable t) {
            ret.put("ok", false);
            ret.put("error", "exception");
            call.resolve(ret);
        }
    }

    /**
     * Gate consulted by each payment method. Its constant false sends every call to the early
     * disabled branch.
     */
    private boolean sdkReady() {
        return false; // RuStore Pay SDK не подключён.
    }
}
