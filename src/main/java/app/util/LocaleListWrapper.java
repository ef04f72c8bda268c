/*
 * Adapts an Android LocaleList to the LocaleSequence interface by delegating each call to the
 * wrapped list; unwrap hands back that list.
 */
package app.util;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListWrapper implements LocaleSequence {
    public final LocaleList list;

    /**
     * The argument must be a LocaleList, or the cast fails.
     */
    public LocaleListWrapper(Object object) {
        this.list = ((LocaleList)object);
    }

    @Override
    public final boolean equals(Object object) {
        return com.google.android.libraries.places.internal.h.D(((LocaleSequence)object).unwrap(), this.list);
    }

    @Override
    public final Locale get(int n) {
        return list.get(n);
    }

    @Override
    public final int hashCode() {
        // The hash and string forms are the wrapped list's own.
        return list.hashCode();
    }

    @Override
    public final boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public final int size() {
        return list.size();
    }

    @Override
    public final String languageTags() {
        return list.toLanguageTags();
    }

    @Override
    public final String toString() {
        return list.toString();
    }

    @Override
    public final Object unwrap() {
        return this.list;
    }
}
