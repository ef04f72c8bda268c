package app.aurora;

import android.view.View;

import androidx.fragment.app.FragmentManager;

/**
 * The back button of the what's-new page (InfoFragment, kind 0): closes the page the settings
 * screen opened on its back stack.
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final InfoFragment fragment;
    public final int kind;

    public FragmentClickListener(InfoFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isAdded()) return;
        FragmentManager manager = fragment.getParentFragmentManager();
        // popBackStack after the state is saved would throw.
        if (!manager.isStateSaved() && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }
}
