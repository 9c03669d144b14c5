package de.seltatec.android.store.reponse;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of the subscription service to a request for one catalog:
 * <pre>
 * &lt;subscriptions&gt;
 *   &lt;success&gt;true&lt;/success&gt;
 *   &lt;validation id="catalog id" access="true"/&gt;
 * &lt;/subscriptions&gt;
 * </pre>
 */
@Root(name = "subscriptions", strict = false)
public class ValidateSubscriptionsResponse {

    @Element(name = "success")
    public boolean success;

    @Element(name = "validation", required = false)
    public SubscriptionValidation validation;

    @Root(name = "validation", strict = false)
    public static class SubscriptionValidation {

        @Attribute(name = "id", required = false)
        public String id;

        @Attribute(name = "access")
        public boolean access;
    }
}
