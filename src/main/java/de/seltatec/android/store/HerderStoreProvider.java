/*
 * Keeps all billing behaviour of DefaultStoreProvider and replaces only subscription validation. A
 * private copy of the builder makes the same XML request, which is sent through
 * HerderStoreProviderService; the reply carries a single validation rather than a list. Each
 * failure callback or reply ends in exactly one error, denial or success event, posted straight on
 * the EventBus and followed by onComplete. The success path marks the book paid in Realm and
 * queues an uninstalled book for download.
 */
package de.seltatec.android.store;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;

import de.greenrobot.event.EventBus;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.reponse.ValidateSubscriptionsResponse;

import io.realm.Realm;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HerderStoreProvider
        extends DefaultStoreProvider
{
    static final SimpleDateFormat
            dateFormat = new SimpleDateFormat("yyyyMMd");

    /**
     * Returns true as the parent does; the inherited isPurchased depends on it.
     */
    @Override
    public boolean supportsSubscriptions()
    {
        return true;
    }

    /**
     * Private, so the parent's validateSubscription keeps calling its own builder; this copy
     * serves only the override below and writes the same document. The extra braces only group the
     * children visually.
     */
    private String
            buildSubscriptionXml(User user, String id, Activity activity)
            throws IOException
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", Boolean.TRUE);

        // subscriptions
        serializer.startTag("", "subscriptions");

        // login
        serializer.startTag("", "login");

        {
            // username
            serializer.startTag("", "username");
            serializer.text(user.getUserName());
            serializer.endTag("", "username");

            // password
            serializer.startTag("", "password");
            serializer.text(user.getPassword());
            serializer.endTag("", "password");

            // app
            serializer.startTag("", "app");
            serializer.text(activity.getApplication().getPackageName());
            serializer.endTag("", "app");
        }

        // login
        serializer.endTag("", "login");

        // catalogs
        serializer.startTag("", "catalogs");
        {
            // catalog
            serializer.startTag("", "catalog");
            // The reply's validation is judged by its access flag alone; its id is not compared
            // with this one.
            serializer.attribute("", "id", id);
            serializer.attribute("", "version", "1.0");
            serializer.endTag("", "catalog");
        }
        // catalogs
        serializer.endTag("", "catalogs");
        // subscriptions
        serializer.endTag("", "subscriptions");

        serializer.endDocument();

        return writer.toString();
    }


    /**
     * Only building and enqueueing the request happen on the caller's thread; all outcomes arrive
     * later in the callback.
     */
    @Override
    public void validateSubscription(final User user, final String id, final Activity activity, final Runnable onComplete)
    {

	    // UrlSubscriptions falls back to null when missing; the same url is passed to
	    // createRetrofit and as the @Url target.
	    String url = config.optString("UrlSubscriptions", null);
        try
        {
            String xml = buildSubscriptionXml(user, id, activity);
            // Uses the Username and Password from the config (the content credentials), as the parent does.
            RetrofitBuilder.createRetrofit(url, config.getString("Username"), config.getString("Password"))
                    .create(HerderStoreProviderService.class)
                    .validateSubscriptions(url, xml)
                    .enqueue(new Callback<ValidateSubscriptionsResponse>()
            {
                // A transport failure; the message shown to users includes the throwable's
                // message.
                @Override
                public void onFailure(Call<ValidateSubscriptionsResponse> call, Throwable t)
                {
                    Log.d("SELTATEC", "error during subscription validation: "+t.getMessage());
                    t.printStackTrace();
                    final StoreTransactionEvent event = new StoreTransactionEvent();
                    event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                    event.setProductId(id);
                    event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal.\n" +
                            "Fehlermeldung: "+t.getMessage());
                    EventBus.getDefault().post(event);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }

                @Override
                public void onResponse(Call<ValidateSubscriptionsResponse> call, Response<ValidateSubscriptionsResponse> response)
                {
                    // An HTTP error status or a false success flag counts as an error, checked
                    // before the validation is read.
                    if (!response.isSuccessful() || !response.body().success)
                    {
                        Log.d("SELTATEC", "error during subscription validation");
                        final StoreTransactionEvent event = new StoreTransactionEvent();
                        event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                        event.setProductId(id);
                        event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal.\n");
                        EventBus.getDefault().post(event);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    } else if (response.body().validation == null || !response.body().validation.access)
                    {
                        Log.d("SELTATEC", "subscription access denied");
                        // access to requested catalog id denied
                        final StoreTransactionEvent event = new StoreTransactionEvent();
                        event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                        event.setProductId(id);
                        event.setMessage("Sie k\u00f6nnen derzeit leider noch nicht auf diesen Titel zugreifen.\n"
                                + "Bitte erwerben Sie den Titel im Einzelkauf oder im Rahmen "
                                + "eines Abonnements.");
                        EventBus.getDefault().post(event);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    } else
                    {
                        Log.d("SELTATEC", "subscription access granted");
                        // access to requested catalog id granted
                        // set book to paid = true
                        final Realm realm = Realm.getDefaultInstance();
                        final Book book = realm.where(Book.class).equalTo("id", id).findFirst();
                        if (book != null)
                        {

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm)
                                {
                                    book.setPaid(true);
                                    // mark book for download if not downloaded
                                    if (book.getInstallationState() == Book.InstallationState.NONE.getValue())
                                    {
                                        book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                                    }
                                }
                            });
                        }
                        realm.close();

                        // Posted even when no local book has this id, so listeners cannot rely on
                        // the book having been updated.
                        final StoreTransactionEvent event = new StoreTransactionEvent();
                        event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS);
                        event.setProductId(id);
                        EventBus.getDefault().post(event);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
            });
        } catch (final Exception e)
        {
        }
   }

}
