package app.ui;

import app.aurora.CancellableRequest;
import app.aurora.HttpClient;

import app.view.WindowInsetsCompat;
import app.view.InsetsCompatImpl;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.w1_2;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.toolbar.ToolbarMenuHost;

import java.util.ArrayList;
import java.util.HashSet;

import app.text.TextDirectionHelper;
import app.text.TextDirections;

import app.constraints.EventLogger;
import event.Event;
import event.LogEventCode;

import app.graphics.Insets;
import app.menu.MenuCallback;
import app.menu.MenuModel;
import app.menu.PopupHelper;
import app.viewutils.InsetsListener;
import app.viewutils.RelativePadding;
import app.viewutils.ViewHelper;
import app.widget.OverflowPresenter;

/**
 * target and flag mean different things in each role: bottom-sheet inset listener, toolbar menu
 * callback, billing logger, text direction check and request tracker. Each method casts target to
 * its own role's type.
 */
public final class WindowInsetsMenuCallback implements InsetsListener, MenuCallback {
    public boolean flag;
    public Object target;

    public WindowInsetsMenuCallback(Object obj) {
        this.target = obj;
    }

    @Override
    public final WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat, RelativePadding relativePadding) {
        WindowInsetsCompat windowInsetsCompat2 = windowInsetsCompat;
        InsetsCompatImpl insetsCompatImpl = windowInsetsCompat2.impl;
        Insets insets = insetsCompatImpl.getInsets(7);
        Insets gestureInsets = insetsCompatImpl.getInsets(32);
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) this.target;
        bottomSheetBehavior.w = insets.top;
        boolean rtl = ViewHelper.isLayoutRtl(view);
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        if (bottomSheetBehavior.o) {
            bottomSheetBehavior.v = windowInsetsCompat.bottomInset();
            // Padding is rebuilt from the initial relativePadding plus the inset, so repeated
            // inset passes do not add up.
            paddingBottom = relativePadding.bottom + bottomSheetBehavior.v;
        }
        if (bottomSheetBehavior.p) {
            // In RTL layouts, start maps to the right edge and end maps to the left edge.
            paddingLeft = (rtl ? relativePadding.end : relativePadding.start) + insets.left;
        }
        if (bottomSheetBehavior.q) {
            paddingRight = (rtl ? relativePadding.start : relativePadding.end) + insets.right;
        }
        boolean changed = false;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean applyLeftMargin = bottomSheetBehavior.s;
        if (applyLeftMargin && marginLayoutParams.leftMargin != insets.left) {
            marginLayoutParams.leftMargin = insets.left;
            changed = true;
        }
        if (bottomSheetBehavior.t_3 && marginLayoutParams.rightMargin != insets.right) {
            marginLayoutParams.rightMargin = insets.right;
            changed = true;
        }
        if (bottomSheetBehavior.u && marginLayoutParams.topMargin != insets.top) {
            marginLayoutParams.topMargin = insets.top;
            changed = true;
        }
        // setLayoutParams runs only when a margin actually changed, which avoids a layout request
        // on every inset pass.
        if (changed) {
            view.setLayoutParams(marginLayoutParams);
        }
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        if (this.flag) {
            bottomSheetBehavior.m = gestureInsets.bottom;
        }
        if (bottomSheetBehavior.o || this.flag) {
            bottomSheetBehavior.J();
        }
        return windowInsetsCompat2;
    }

    @Override
    public final void onCloseMenu(MenuModel menuBuilder, boolean closeAll) {
        // flag guards against re-entry. A close triggered while the popup is being dismissed
        // returns at once, and the flag is cleared when done.
        if (!this.flag) {
            this.flag = true;
            ToolbarMenuHost toolbarMenuHost = (ToolbarMenuHost) this.target;
            ActionMenuView actionMenuView = toolbarMenuHost.decorToolbar.toolbar.menuView;
            if (actionMenuView != null) {
                OverflowPresenter overflowPresenter = actionMenuView.G;
                if (overflowPresenter != null) {
                    overflowPresenter.hideOverflowMenu();
                    PopupHelper popupHelper = overflowPresenter.popupHelper;
                    if (popupHelper != null && popupHelper.isShowing()) {
                        popupHelper.popup.dismiss();
                    }
                }
            }
            toolbarMenuHost.windowCallback.onPanelClosed(108, menuBuilder);
            this.flag = false;
        }
    }

    @Override
    public final boolean onOpenSubMenu(MenuModel menuModel) {
        ((ToolbarMenuHost) this.target).windowCallback.onMenuOpened(108, menuModel);
        return true;
    }

    public final void logBillingEvent(w1_2 billingEvent) {
        // Here flag marks a failed initialization. Logging is then skipped, and any Throwable from
        // the logger is reported but never thrown.
        if (this.flag) {
            t_2.h("BillingLogger", "Skipping logging since initialization failed.");
            return;
        }
        try {
            ((EventLogger) this.target).log(new Event(billingEvent, LogEventCode.DEFAULT, null));
        } catch (Throwable unused) {
            t_2.h("BillingLogger", "logging failed.");
        }
    }

    public final boolean isTextRtl(CharSequence charSequence, int i) {
        // Requires non-null text and 0 <= i <= length, otherwise IllegalArgumentException. Only
        // the first i characters are scanned, stopping at the first strong one.
        if (charSequence != null && i >= 0 && charSequence.length() - i >= 0) {
            TextDirectionHelper textDirectionHelper = (TextDirectionHelper) this.target;
            // 0 = right-to-left, 1 = left-to-right, 2 = not decided yet
            int direction = 2;
            if (textDirectionHelper == null) {
                return this.flag;
            }
            int index = 0;
            while (index < i && direction == 2) {
                byte directionality = Character.getDirectionality(charSequence.charAt(index));
                WindowInsetsMenuCallback defaultDirection = TextDirections.defaultDirection;
                // Directionality 0, 14 and 15 are the Java left-to-right classes, and 1, 2, 16 and
                // 17 are the right-to-left ones. Others, such as digits, stay undecided. For
                // example, "12 ab" resolves to left-to-right at 'a'.
                switch (directionality) {
                    case 0:
                    case 14:
                    case 15:
                        direction = 1;
                        break;
                    case 1:
                    case 2:
                    case 16:
                    case 17:
                        direction = 0;
                        break;
                    default:
                        direction = 2;
                        break;
                }
                index++;
            }
            if (direction != 0) {
                if (direction != 1) {
                    // When no strong character falls in range, the result is flag, the default
                    // given at construction.
                    return this.flag;
                }
                return false;
            }
            return true;
        }
        throw new IllegalArgumentException();
    }

    public final void runTracked(Runnable runnable) {
        CancellableRequest request = new CancellableRequest();
        synchronized (this) {
            // Once disposed, the runnable is never run.
            if (this.flag) {
                return;
            }
            ((HashSet) this.target).add(request);
        }
        try {
            ThreadLocal threadLocal = HttpClient.requestContext;
            CancellableRequest previous = (CancellableRequest) threadLocal.get();
            threadLocal.set(request);
            try {
                runnable.run();
            } finally {
                // The previous thread-local request is restored so nested calls work. When there
                // was none, the value is removed, leaving nothing stale on the thread.
                if (previous == null) {
                    threadLocal.remove();
                } else {
                    threadLocal.set(previous);
                }
            }
        } finally {
            synchronized (this) {
                ((HashSet) this.target).remove(request);
            }
        }
    }

    public final boolean isDisposed() {
        return this.flag;
    }

    public final void dispose() {
        ArrayList arrayList;
        synchronized (this) {
            // flag is set under the same lock that runTracked checks, so nothing registers after
            // the snapshot. cancel runs outside the lock.
            this.flag = true;
            Object obj = this.target;
            arrayList = new ArrayList((HashSet) obj);
        }
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj2 = arrayList.get(i);
            i++;
            ((CancellableRequest) obj2).cancel();
        }
    }

    public WindowInsetsMenuCallback() {
        this.target = new HashSet();
    }

    public WindowInsetsMenuCallback(TextDirectionHelper textDirectionHelper, boolean z) {
        this(textDirectionHelper);
        this.flag = z;
    }

    public WindowInsetsMenuCallback(String str, boolean z) {
        this.flag = z;
        this.target = str;
    }

    public WindowInsetsMenuCallback(int i) {
    }
}
