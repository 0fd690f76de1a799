/*
 * View model owning a sparse store of entries, emptied when its view model store clears it; one
 * shared factory builds instances.
 */
package app.viewmodel;

import factories.ViewModelFactory;

import androidx.lifecycle.ViewModel;

import collection.SparseStore;

public final class ViewStoreModel extends ViewModel {
    public static final ViewModelFactory factory = new ViewModelFactory(24);
    public final SparseStore store = new SparseStore();

    @Override
    public final void onCleared() {
        SparseStore store = this.store;
        int count = store.size;
        // A remaining entry cannot be released here, so clearing fails
        if (count > 0) {
            helpers.Casts.fail(store.values[0]);
            throw null;
        }
        Object[] entries = store.values;
        for (int index = 0; index < count; index++) {
            entries[index] = null;
        }
        // Zeroing size after nulling the slots leaves the store empty for any later read.
        store.size = 0;
    }
}
