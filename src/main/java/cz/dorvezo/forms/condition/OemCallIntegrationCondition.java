/*
 * Makes a form condition true only when the OEM call-integration support code from
 * OemSupportProvider equals the code picked from the condition's "support" attribute.
 */
package cz.dorvezo.forms.condition;

import bg.JsonUtil;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.internal.OemSupportProvider;

public class OemCallIntegrationCondition extends Condition {
    public static final String SUPPORTED = "supported";
    public static final String UNSUPPORTED = "unsupported";
    public static final String CONFIRMATION = "confirmation";
    private int mOemSupport;

    public OemCallIntegrationCondition(Json.Dict dict) {
        super(dict);
        if (dict != null) {
            // "supported", "unsupported" and "confirmation" map to 0, 1 and 2; any other string,
            // or a null dict, leaves mOemSupport at its default 0, so the condition then behaves
            // as "supported".
            switch (JsonUtil.asString(dict.get(Attributes.SUPPORT), "")) {
                case SUPPORTED:
                    mOemSupport = 0;
                    break;

                case UNSUPPORTED:
                    mOemSupport = 1;
                    break;

                case CONFIRMATION:
                    mOemSupport = 2;
                    break;
            }
        }
    }

    @Override
    public void bind(Item item) {}

    @Override
    protected boolean evaluate() {
        return OemSupportProvider.getOemSupport() == mOemSupport;
    }

    public static class Attributes extends Condition.Attributes {
        public static final String SUPPORT = "support";
    }

}
