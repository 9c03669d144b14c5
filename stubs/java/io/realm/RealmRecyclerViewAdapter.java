// Stand-in for Realm android-adapters (io.realm.RealmRecyclerViewAdapter): not served for a plain JVM build; works on the small file-backed object store.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a managed collection. With autoUpdate it listens to the collection
 * while attached to a RecyclerView and redraws (notifyDataSetChanged) after each commit.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final boolean hasAutoUpdates;
    private final RealmChangeListener<RealmResults<T>> listener;
    private OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        if (data != null && !data.isManaged()) {
            throw new IllegalStateException("Only use this adapter with managed RealmCollection, for un-managed lists you can just use the BaseRecyclerViewAdapter");
        }
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        // Every change redraws the whole list with notifyDataSetChanged in this stub, whereas
        // Realm's adapter uses the change set to send item-range notifications.
        this.listener = autoUpdate ? results -> notifyDataSetChanged() : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) listen(adapterData, false);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    public T getItem(int index) {
        if (index < 0) throw new IllegalArgumentException("Only indexes >= 0 are allowed. Input was: " + index);
        if (adapterData != null && index >= adapterData.size()) return null;
        return isDataValid() ? adapterData.get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    /** Shows another collection (or none) and redraws. */
    public void updateData(OrderedRealmCollection<T> data) {
        if (hasAutoUpdates) {
            if (isDataValid()) listen(adapterData, false);
            if (data != null) listen(data, true);
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }

    private void listen(OrderedRealmCollection<T> data, boolean on) {
        // Only RealmResults get the listener here, while Realm's adapter also listens to a
        // RealmList.
        if (data instanceof RealmResults && on) ((RealmResults<T>) data).addChangeListener(listener);
        if (data instanceof RealmResults && !on) ((RealmResults<T>) data).removeChangeListener(listener);
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
