package app.util;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.aurora.ForecastViewModel;

/**
 * View-model factory bound to a context. Kind 3 builds the Enlil player model (ForecastViewModel) for
 * the charts tab and the Enlil screen.
 */
public final class ContextHolder implements ViewModelProvider.Factory {
    public final Context context;
    public final int kind;

    public ContextHolder(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        switch (kind) {
            case 3:
                return modelClass.cast(new ForecastViewModel(context));
            default:
                throw new IllegalArgumentException("Unknown view model kind " + kind);
        }
    }
}
