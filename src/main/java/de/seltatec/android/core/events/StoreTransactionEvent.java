package de.seltatec.android.core.events;

/**
 * Raised by the store providers on the default EventBus for each step of a purchase or
 * subscription check. The identifier is the product id, which is the book id.
 */
public class StoreTransactionEvent {

    public enum StoreEventType {
        PURCHASE_SINGLE_ISSUE_INITIATED,
        PURCHASE_SINGLE_ISSUE_SUCCESS,
        PURCHASE_SINGLE_ISSUE_ERROR,
        PURCHASE_SUBSCRIPTION_SUCCESS,
        PURCHASE_SUBSCRIPTION_ERROR,
        PURCHASE_NATIVE_SUBSCRIPTION_ERROR
    }

    private StoreEventType type;

    private String identifier;

    /**
     * Text for the user, set on errors.
     */
    private String message;

    public StoreEventType getType() {
        return type;
    }

    public void setType(StoreEventType type) {
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The product the event is about; read back through getIdentifier.
     */
    public void setProductId(String productId) {
        this.identifier = productId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
