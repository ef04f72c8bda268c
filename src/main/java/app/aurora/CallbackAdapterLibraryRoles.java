/*
 * NOT COMPILED (listed in pom.xml library.sources). The material SideSheetBehavior "settle to state"
 * role (Q.s_2 b(View)) that R8 merged into app.aurora.CallbackAdapter; no app code constructs it and
 * material 1.4.0 has no SideSheetBehavior. Kept verbatim in first-commit order.
 */
    // ---- CallbackAdapter.java first-commit lines 4-5 ----
import android.view.View;
import android.view.ViewParent;
    // ---- CallbackAdapter.java first-commit lines 8-8 ----
import com.google.android.material.sidesheet.SideSheetBehavior;
    // ---- CallbackAdapter.java first-commit lines 10-11 ----
import java.lang.ref.Reference;
import java.util.WeakHashMap;
    // ---- CallbackAdapter.java first-commit lines 82-110 ----
    @Override
    public boolean b(View child) {
        SideSheetBehavior behavior = (SideSheetBehavior) this.target;
        int state = this.id;
        // The dragging and settling states are rejected here.
        if (state == 1 || state == 2) {
            throw new IllegalArgumentException(t.a_2.e(new StringBuilder("STATE_"), state == 1 ? "DRAGGING" : "SETTLING", " should not be set externally."));
        }
        Reference ref = behavior.p;
        // With no referenced view, the state is set directly.
        if (ref == null || ref.get() == null) {
            behavior.s(state);
            return true;
        }
        View animatedChild = (View) behavior.p.get();
        F.n_2 task = new F.n_2(state, 3, behavior);
        ViewParent parent = animatedChild.getParent();
        if (parent != null && parent.isLayoutRequested()) {
            WeakHashMap weakHashMap = P.X_2.a;
            // Wait for the pending layout before settling
            if (animatedChild.isAttachedToWindow()) {
                animatedChild.post(task);
                return true;
            }
        }
        // Runs immediately when no layout is pending or the view is detached.
        task.run();
        return true;
    }
