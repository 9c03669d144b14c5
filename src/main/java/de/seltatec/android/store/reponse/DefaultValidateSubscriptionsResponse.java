/*
 * Maps the subscription service's answer for several catalogs through Simple XML: a required
 * success flag plus a list of per-catalog validations, each pairing a catalog id with an access
 * flag. Root and nested classes are non-strict, so extra elements or attributes in the XML are
 * skipped rather than failing the parse.
 */
package de.seltatec.android.store.reponse;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the subscription service to a request for one or more catalogs:
 * <pre>
 * &lt;subscriptions&gt;
 *   &lt;success&gt;true&lt;/success&gt;
 *   &lt;validationList&gt;
 *     &lt;validation id="catalog id" access="true"/&gt;
 *   &lt;/validationList&gt;
 * &lt;/subscriptions&gt;
 * </pre>
 */
@Root(name = "subscriptions", strict = false)
public class DefaultValidateSubscriptionsResponse {

    @Element(name = "success")
    public boolean success;

    /**
     * Optional, and set to an empty holder up front, so readers of validationList.validations get
     * an empty list rather than null when the element is missing.
     */
    @Element(name = "validationList", required = false)
    public DefaultSubscriptionValidationList validationList = new DefaultSubscriptionValidationList();

    @Root(name = "validationList", strict = false)
    public static class DefaultSubscriptionValidationList {

        /**
         * Inline, so the validation elements are direct children of validationList with no further
         * wrapper element.
         */
        @ElementList(entry = "validation", inline = true, required = false)
        public List<DefaultSubscriptionValidation> validations = new ArrayList<>();

        @Root(name = "validation", strict = false)
        public static class DefaultSubscriptionValidation {

            /**
             * Both attributes are required here, so a validation element lacking id or access
             * makes the whole parse fail.
             */
            @Attribute(name = "id")
            public String id;

            @Attribute(name = "access")
            public boolean access;
        }
    }
}
