/*
 * Acts as a one-argument function whose behaviour is fixed by kind at construction. Kind 0 passes
 * an Integer to LekuSearchAdapter.b and returns its result. Any other kind returns the coroutine
 * context element when it is a ContextElement, otherwise null.
 */
package app.actions;

import app.coroutines.ContextElement;

import com.fenlelia.leku.geocoder.adapters.base.LekuSearchAdapter;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public final class ElementFilterFunction implements Function1 {
    public final int kind;

    public ElementFilterFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Integer num = (Integer) obj;
                return LekuSearchAdapter.b(num);
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                if (!(element instanceof ContextElement)) {
                    return null;
                }
                return (ContextElement) element;
        }
    }
}
