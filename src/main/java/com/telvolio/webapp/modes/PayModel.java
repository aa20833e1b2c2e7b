/*
 * Immutable pay request: the constructor fixes the pay type, the raw request JSON string and the
 * JavaScript callback name, which are then only read back through getters.
 */
package com.telvolio.webapp.modes;

/** Pay request: type ("WEIXIN"/"ALIPAY"), the request JSON and the JS callback. */
public class PayModel {
    private final String paytype;
    private final String reqs;
    private final String callbackMethod;

    public PayModel(String paytype, String reqs, String callbackMethod) {
        this.paytype = paytype;
        this.reqs = reqs;
        this.callbackMethod = callbackMethod;
    }

    public String getPaytype() {
        return paytype;
    }

    public String getReqs() {
        return reqs;
    }

    public String getCallbackMethod() {
        return callbackMethod;
    }
}
