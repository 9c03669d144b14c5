package de.seltatec.android.store;

import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import q8.b_2;

import u8.c_2;
import u8.e_2;
import u8.o_2;
import u8.y_2;

public interface
        DefaultStoreProviderService {

    /**
     * Takes the full target URL per call, with the XML sent as "data".
     */
    @e_2
    @o_2
    b_2<DefaultValidateSubscriptionsResponse> validateSubscriptions(@y_2 String url, @c_2("data") String data);
}
