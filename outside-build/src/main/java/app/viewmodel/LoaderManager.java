/*
 * Ties a lifecycle owner to a loader store held as a view model and renders a debug string naming
 * both. The constructor fetches or creates the ViewStoreModel from the given ViewModelStore
 * through a provider built with that model's factory. Its key is the default-key prefix plus the
 * model's canonical name, so repeated construction on one store reaches the same model.
 */
package app.viewmodel;

import provider.ModelProvider;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.LifecycleOwner;

public final class LoaderManager extends AbstractLoaderManager {
    public final LifecycleOwner owner;

    public LoaderManager(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        ModelProvider provider = new ModelProvider(store, ViewStoreModel.factory);
        String canonicalName = ViewStoreModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // Looks up or creates the view model in the given store
        ViewStoreModel viewModel = (ViewStoreModel) provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), ViewStoreModel.class);
    }

    @Override
    public final String toString() {
        // Produces text like LoaderManager{1a2b in Main{3c4d}}; a null owner becomes the word
        // null, giving LoaderManager{1a2b in null}}.
        StringBuilder builder = new StringBuilder(128);
        builder.append("LoaderManager{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" in ");
        LifecycleOwner owner = this.owner;
        String s;
        if (owner == null) {
            s = "null";
        } else {
            String simpleName = owner.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the part of the full name after the
            // last '.' is used instead.
            if (simpleName.length() <= 0) {
                simpleName = owner.getClass().getName();
                int lastIndexOf = simpleName.lastIndexOf('.');
                // Example: for a.b.Main$1 the last dot is at index 3, so the substring from 4
                // gives Main$1; with no dot the index is -1 and the full name stays.
                if (lastIndexOf > 0) {
                    lastIndexOf++;
                    simpleName = simpleName.substring(lastIndexOf);
                }
            }
            builder.append(simpleName);
            builder.append('{');
            s = Integer.toHexString(System.identityHashCode(owner));
        }
        return builder.append(s).append("}}").toString();
    }
}
