/*
 * Shared singleton ComponentFactory whose create passes the container to a static lambda in
 * FirestoreRegistrar and returns the result unchanged.
 */
package firestore;

import components.ComponentContainer;
import components.ComponentFactory;

import com.google.firebase.firestore.FirestoreRegistrar;

public final class FirestoreComponentFactory implements ComponentFactory {
    public static final FirestoreComponentFactory instance = new FirestoreComponentFactory();

    @Override
    public final Object create(ComponentContainer r) {
        return FirestoreRegistrar._lambda$getComponents$0(r);
    }
}
