package de.seltatec.android.core.events;

import java.util.List;

/**
 * Lists the product ids (book ids) the store reports as purchased.
 */
public class StorePurchasesUpdatedEvent {

    private final List<String> identifiers;

    public StorePurchasesUpdatedEvent(List<String> identifiers) {
        this.identifiers = identifiers;
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }
}
