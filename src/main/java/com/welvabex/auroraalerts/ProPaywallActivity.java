/*
 * Builds a subscription paywall screen entirely in code, choosing one of three layouts from a
 * variant number kept in a retained view model. onCreate sets up edge-to-edge drawing, the shared
 * BillingManager and its LiveData observer. It then either builds the content at once or shows a
 * spinner while a BackgroundLoader result is awaited. buildContent creates the plan rows (or a
 * PaywallView for variant 3), the main button, footer actions and a status overlay. refreshUi then
 * derives every price, label, enabled flag and overlay message from the billing state. The view
 * model's key ties this screen to one billing request across recreation, and onDestroy cancels
 * that request if it was prepared but never launched.
 */
package com.welvabex.auroraalerts;

import app.dispatch.InsetsCallback;

import app.constraints.TaskRunnable;

import com.google.android.play.core.integrity.IntegrityServiceException;

import app.actions.ClickActionListener;

import app.aurora.BillingRequestException;
import app.aurora.NumberParser;
import app.aurora.PurchaseState;
import app.aurora.BillingManager;
import app.aurora.ProductDetails;
import app.aurora.SubscriptionPeriod;
import app.aurora.EntitlementReader;
import app.aurora.PaywallRunnable;
import app.aurora.PaywallClickListener;
import app.aurora.PaywallObserver;
import app.aurora.AnalyticsManager;
import app.aurora.PaywallClickListener2;
import app.aurora.ClipOutlineProvider;
import app.aurora.AuroraWidgetHelper;
import app.aurora.GradientBackgroundDrawable;
import app.aurora.PlanOptionView;
import app.aurora.RadioCircleView;
import app.aurora.PaywallLayout;
import app.aurora.ScheduleUtils;
import app.aurora.AsyncViewModel;
import app.aurora.BottomSheetScrollView;
import app.aurora.AppUtils;
import app.aurora.BackgroundLoader;
import app.aurora.RadioOptionView;
import app.aurora.PaywallView;
import app.aurora.PaywallTracking;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Objects;

import app.prefs.MultiRoleHolder;

import org.json.JSONObject;

public class ProPaywallActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE;

    public PaywallTracking args;
    public AsyncViewModel viewModel;
    public BillingManager purchase;
    public FrameLayout contentContainer;
    /**
     * Filled only by the variant 1 and 2 layouts; refreshUi treats an empty map with no
     * planSelector as content that has not been built yet.
     */
    public final EnumMap<SubscriptionPeriod, PlanOptionView> planButtons =
            new EnumMap<>(SubscriptionPeriod.class);
    public FrameLayout overlay;
    public TextView statusText;
    public ProgressBar progressBar;
    public AppCompatButton primaryButton;
    public TextView noteText;
    public AppCompatButton restoreButton;
    /**
     * Set only for variant 3, where this view supplies the subscribe button and footer note in
     * place of the hand-built rows.
     */
    public PaywallView planSelector;
    /**
     * Makes buildContent run at most once per activity instance, since it can be reached both
     * directly from onCreate and later through an observer.
     */
    public boolean contentBuilt;
    public int unusedCount;
    /**
     * Holds a stateKey() snapshot; refreshUi keeps the overlay hidden while nothing is busy and
     * the current key still equals this value.
     */
    public String lastStateKey = "";

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void attachBaseContext(Context base) {
        // The base context is wrapped before the superclass receives it, so every resource and
        // configuration lookup in this activity goes through the wrapped context.
        super.attachBaseContext(NumberParser.withTextScale(base));
    }

    /**
     * Rounds to the nearest whole pixel; for example 8dp at density 2.625 gives 21.0, so 21, and
     * 6dp at density 1.5 gives 9.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static LinearLayout.LayoutParams createMatchWrapParams() {
        // -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height; a new object is
        // returned on each call, so callers can change margins without touching other views.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Adds a 1px-wide spacer that is at least 8dp tall and carries weight 1, so leftover height in
     * the vertical layout is shared among the gaps. The tag lets the gaps be found later by tag.
     */
    public final void addGap(PaywallLayout parent) {
        View gap = new View(this);
        gap.setTag("paywall_gap");
        parent.addView(gap, new LinearLayout.LayoutParams(1, dpToPx(8), 1f));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so either tracking value may be null.
        args = new PaywallTracking(
                intent.getStringExtra("paywall_source"),
                intent.getStringExtra("paywall_entry"));

        // The window draws under transparent status and navigation bars; the insets are handled
        // instead by the listener set on contentContainer below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        // setNavigationBarContrastEnforced exists only from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        Window window = getWindow();
        // The compat controller picks the system bar implementation that matches the platform version
        WindowInsetsControllerCompat barsController =
                new WindowInsetsControllerCompat(window, window.getDecorView());
        // False requests light icons on both bars, to suit the dark backgrounds drawn behind them.
        barsController.setAppearanceLightStatusBars(false);
        barsController.setAppearanceLightNavigationBars(false);
        setContentView(R.layout.activity_paywall);

        // The billing object is shared through getInstance, while the view model survives
        // configuration changes, so state kept in either outlives this activity instance.
        purchase = BillingManager.getInstance(this);
        viewModel = new ViewModelProvider(this)
                .get(AsyncViewModel.class);

        // A recreated screen keeps the variant it saved (1 if the key is absent); a fresh screen
        // takes ScheduleUtils.state.
        int paywallVersion = savedInstanceState != null
                ? savedInstanceState.getInt("layout", 1)
                : ScheduleUtils.state;
        // loaded is false only for a new view model, so the block below runs once per screen and
        // not again after a rotation.
        boolean visitedbefore = viewModel.loaded;

        if (!visitedbefore) {
            viewModel.loaded = true;
            // From here on every layout decision reads viewModel.retries, which holds the variant,
            // and not the local paywallVersion.
            viewModel.retries = paywallVersion;
            // Keep following an operation that is still in flight
            JSONObject activeOperation = purchase.pendingPurchase;
            // An operation is adopted only when one is pending, its phase is not "acknowledging"
            // and the state is not SUCCESS; a pending purchase in phase "acknowledging" leaves the
            // key null.
            boolean existingOperation = activeOperation != null
                    && !"acknowledging".equals(activeOperation.optString("phase"))
                    && purchase.state != PurchaseState.SUCCESS;
            viewModel.key =
                    existingOperation ? purchase.requestId : null;
            // Product loading starts once per screen; refreshUi shows a dash for prices until it
            // finishes.
            purchase.loadProductDetails();

            // Only variant 3 gets a poller, and its presence is what delays buildContent further
            // down.
            if (paywallVersion == 3) {
                viewModel.poller = new BackgroundLoader();
            }
        }
        // Runs on every creation so the chosen plan is checked against whatever product details
        // are loaded by now.
        viewModel.loader = AppUtils.resolvePlan(
                viewModel.loader, purchase.productDetails);
        // Saved values fill in only what is still unset: the key only when no operation was
        // adopted above, and the plan only when resolvePlan left it null.
        if (savedInstanceState != null) {
            if (viewModel.key == null)
                viewModel.key = savedInstanceState.getString("operation");
            // A missing "plan" entry falls back to SIX_MONTHS; an unknown name makes valueOf throw
            // IllegalArgumentException, which is swallowed and leaves the plan null.
            try {
                if (viewModel.loader == null)
                    viewModel.loader = SubscriptionPeriod.valueOf(savedInstanceState.getString(
                            "plan", SubscriptionPeriod.SIX_MONTHS.name()));
            } catch (Exception ignored) {
            }
        }

        contentContainer = findViewById(R.id.content_container);
        InsetsCallback insetsCallback = new InsetsCallback(19);
        // Insets arrive at contentContainer because the window no longer fits system windows.
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer, insetsCallback);
        ImageButton closeButton = findViewById(R.id.close_button);
        // The rounded background is inset by 6dp on every side, so the visible circle is smaller
        // than the button's touch area.
        closeButton.setBackground(
                new InsetDrawable(
                        createRoundedDrawable(-1288289953, 18f, 0, 0f),
                        dpToPx(6f)));
        closeButton.setOnClickListener(new PaywallClickListener(this, 0));
        // LiveData delivers changes only while this activity is at least started and removes the
        // observer when it is destroyed.
        purchase.stateVersionLiveData.observe(this, new PaywallObserver(this, 0));
        // When a poller exists, a 32dp spinner is centred (gravity 17 is CENTER) at index 0 and
        // the content is not built yet; buildContent later finds the spinner by its
        // "storm_waiting" tag and removes it.
        if (viewModel.poller != null) {
            ProgressBar waitingIndicator = new ProgressBar(this);
            waitingIndicator.setTag("storm_waiting");
            waitingIndicator.setIndeterminateTintList(ColorStateList.valueOf(-12386389));
            waitingIndicator.setContentDescription(getString(R.string.purchase_loading));
            contentContainer.addView(waitingIndicator, 0,
                    new FrameLayout.LayoutParams(dpToPx(32f), dpToPx(32f), 17));
            viewModel.poller.result.observe(this, new PaywallObserver(this, 1));
        } else {
            buildContent();
        }
    }

    public final void buildContent() {
        // Returns early when already built or when the activity is going away, so a late callback
        // adds no views to a dying screen.
        if (contentBuilt || isFinishing() || isDestroyed()) {
            return;
        }
        contentBuilt = true;
        View waitingIndicator = contentContainer.findViewWithTag("storm_waiting");
        if (waitingIndicator != null) {
            contentContainer.removeView(waitingIndicator);
        }
        // Variant 1 clips the main panel to the outline from ClipOutlineProvider and gives its
        // parent a solid colour behind it.
        if (viewModel.retries == 1) {
            View background = findViewById(R.id.paywall_main);
            background.setClipToOutline(true);
            ((View) background.getParent()).setBackgroundColor(-16644083);
            background.setOutlineProvider(new ClipOutlineProvider(this, 0));
        }
        // Three-stop top-to-bottom gradient chosen by variant: one set for 3, one for 2, and the
        // last for 1 or any other value.
        int[] gradient = viewModel.retries == 3
                ? new int[] { 134223138, 402659105, -117438195 }
                : viewModel.retries == 2
                        ? new int[] { 268440866, 1140856609, -436205299 }
                        : new int[] { 134680612, 570428960, -184547060 };
        findViewById(R.id.background_gradient).setBackground(
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient));
        // In this branch planButtons stays empty, so refreshUi updates only the selector's rows.
        if (viewModel.retries == 3) {
            planSelector = new PaywallView(this,
                    viewModel.refresher,
                    new MultiRoleHolder(this, 13));
            primaryButton = planSelector.subscribeButton;
            noteText = planSelector.footerNote;
            // Index 0 keeps the selector beneath the status overlay, which is inserted at index 1
            // further down.
            contentContainer.addView(planSelector, 0,
                    new FrameLayout.LayoutParams(-1, -1));
        } else {
            BottomSheetScrollView scrollView = new BottomSheetScrollView(this, this, 1);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setFillViewport(true);
            scrollView.setClipToPadding(false);
            PaywallLayout contentLayout = new PaywallLayout(this);
            contentLayout.setId(R.id.scroll_content);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            // Horizontal padding is 14dp for variant 2 and 24dp otherwise; top and bottom are the
            // same for all variants.
            contentLayout.setPadding(
                    dpToPx(viewModel.retries == 2 ? 14f : 24f),
                    dpToPx(28f),
                    dpToPx(viewModel.retries == 2 ? 14f : 24f),
                    dpToPx(8f));
            LinearLayout headerBlock = new LinearLayout(this);
            headerBlock.setOrientation(LinearLayout.VERTICAL);
            TextView titleText = createTextView(
                    getString(viewModel.retries == 2 ? R.string.paywall_strong_title : R.string.paywall_pro_title),
                    viewModel.retries == 2 ? 32f : 38f,
                    -657153, true);
            // The 38dp right padding keeps the title text clear of the right edge of its row.
            titleText.setPadding(0, 0, dpToPx(38f), 0);
            headerBlock.addView(titleText, createMatchWrapParams());
            TextView heroText = createTextView(
                    getString(viewModel.retries == 2 ? R.string.paywall_pro_label : R.string.paywall_hero),
                    viewModel.retries == 2 ? 32f : 38f,
                    viewModel.retries == 2 ? -13369391 : -12386389,
                    true);
            headerBlock.addView(heroText, createMatchWrapParams());
            TextView introText = createTextView(
                    getString(viewModel.retries == 2 ? R.string.paywall_strong_description : R.string.paywall_intro),
                    viewModel.retries == 2 ? 14f : 16f,
                    -5390637, false);
            LinearLayout.LayoutParams introParams = createMatchWrapParams();
            introParams.topMargin = dpToPx(8f);
            headerBlock.addView(introText, introParams);
            contentLayout.addView(headerBlock, createMatchWrapParams());
            addGap(contentLayout);
            // The three arrays are parallel and read with the same index, so their order and
            // length must stay in step.
            int[] benefitTitles = {
                    R.string.paywall_early_title,
                    R.string.paywall_kp8_title,
                    R.string.paywall_kp6_title,
                    R.string.paywall_offline_title
            };
            int[] benefitDescriptions = {
                    R.string.paywall_early_body,
                    R.string.paywall_kp8_body,
                    R.string.paywall_kp6_body,
                    R.string.paywall_offline_body
            };
            int[] benefitIcons = {
                    R.drawable.ic_paywall_warning,
                    R.drawable.ic_paywall_wind,
                    R.drawable.ic_paywall_solar,
                    R.drawable.ic_paywall_signal
            };
            LinearLayout benefitsList = new LinearLayout(this);
            benefitsList.setOrientation(LinearLayout.VERTICAL);
            // Variant 2 shows all four benefits; every other variant shows only the first three,
            // so the last entry of each array is left out.
            int benefitCount = viewModel.retries == 2 ? 4 : 3;
            for (int i = 0; i < benefitCount; i++) {
                LinearLayout benefitRow = new LinearLayout(this);
                benefitRow.setGravity(Gravity.CENTER_VERTICAL);
                benefitRow.setPadding(
                        dpToPx(viewModel.retries == 2 ? 10f : 0f),
                        dpToPx(viewModel.retries == 2 ? 6f : 5f),
                        dpToPx(viewModel.retries == 2 ? 10f : 0f),
                        dpToPx(viewModel.retries == 2 ? 6f : 5f));
                // Only variant 2 rows get a card background, a trailing chevron, focus and a click
                // listener given both string arrays and the row index.
                if (viewModel.retries == 2) {
                    benefitRow.setBackground(createRoundedDrawable(-988532679, 14f, 1147907769, 1f));
                }
                ImageView benefitIcon = new ImageView(this);
                benefitIcon.setImageResource(benefitIcons[i]);
                benefitIcon.setColorFilter(-12386389);
                benefitIcon.setPadding(dpToPx(6f), dpToPx(6f), dpToPx(6f), dpToPx(6f));
                benefitIcon.setBackground(createRoundedDrawable(
                        viewModel.retries == 2 ? -1728043477 : -1072160723,
                        viewModel.retries == 2 ? 10f : 13f,
                        0, 0f));
                benefitRow.addView(benefitIcon, new LinearLayout.LayoutParams(
                        dpToPx(viewModel.retries == 2 ? 36f : 42f),
                        dpToPx(viewModel.retries == 2 ? 36f : 42f)));
                LinearLayout benefitText = new LinearLayout(this);
                benefitText.setOrientation(LinearLayout.VERTICAL);
                benefitText.addView(createTextView(
                        getString(benefitTitles[i]),
                        viewModel.retries == 2 ? 13.5f : 16f,
                        -657153, true), createMatchWrapParams());
                benefitText.addView(createTextView(
                        getString(benefitDescriptions[i]),
                        viewModel.retries == 2 ? 10.5f : 12.5f,
                        -5390637, false), createMatchWrapParams());
                // Zero width with weight 1 lets the text column take whatever width the icon (and,
                // in variant 2, the chevron) leaves.
                LinearLayout.LayoutParams benefitTextParams = new LinearLayout.LayoutParams(
                        0, -2, 1f);
                benefitTextParams.leftMargin = dpToPx(12f);
                benefitRow.addView(benefitText, benefitTextParams);
                if (viewModel.retries == 2) {
                    benefitRow.addView(createTextView("›", 25f, -5390637, false),
                            new LinearLayout.LayoutParams(dpToPx(16f), -2));
                    benefitRow.setFocusable(true);
                    benefitRow.setOnClickListener(new PaywallClickListener2(this,
                            benefitTitles, i, benefitDescriptions));
                }
                LinearLayout.LayoutParams benefitRowParams = createMatchWrapParams();
                benefitRowParams.bottomMargin = dpToPx(
                        viewModel.retries == 2 ? 5f : 7f);
                benefitsList.addView(benefitRow, benefitRowParams);
            }
            contentLayout.addView(benefitsList, createMatchWrapParams());
            addGap(contentLayout);
            // One row per SubscriptionPeriod value, in enum order, stored by period so refreshUi
            // can style each row from that plan's product details.
            for (SubscriptionPeriod period : SubscriptionPeriod.values()) {
                PlanOptionView optionButton = new PlanOptionView(this, period);
                planButtons.put(period, optionButton);
                LinearLayout.LayoutParams optionParams = createMatchWrapParams();
                optionParams.bottomMargin = dpToPx(
                        viewModel.retries == 2 ? 5f : 9f);
                contentLayout.addView(optionButton, optionParams);
            }
            addGap(contentLayout);
            primaryButton = new AppCompatButton(this);
            primaryButton.setId(R.id.primary_button);
            primaryButton.setText(R.string.purchase_continue_app);
            primaryButton.setTextSize(21f);
            // Style 1 is Typeface.BOLD.
            primaryButton.setTypeface(
                    Typeface.create("sans-serif", 1));
            primaryButton.setTextColor(-16771311);
            primaryButton.setAllCaps(false);
            // Clearing the tint list stops the AppCompat background tint from recolouring the
            // gradient drawable set below.
            ViewCompat.setBackgroundTintList(primaryButton, null);
            GradientDrawable buttonBackground = new GradientBackgroundDrawable(
                    viewModel.retries == 2
                            ? GradientDrawable.Orientation.BL_TR
                            : GradientDrawable.Orientation.LEFT_RIGHT,
                    viewModel.retries == 2
                            ? new int[] { -16716928, -9371695 }
                            : new int[] { -16721053, -12386389 });
            buttonBackground.setCornerRadius(dpToPx(40f));
            primaryButton.setBackground(buttonBackground);
            primaryButton.setPadding(
                    dpToPx(16f), dpToPx(10f), dpToPx(16f), dpToPx(10f));
            // Both setters are called because TextView and View each keep their own minimum
            // height.
            primaryButton.setMinHeight(dpToPx(50f));
            primaryButton.setMinimumHeight(dpToPx(50f));
            primaryButton.setOnClickListener(new PaywallClickListener(this, 1));
            contentLayout.addView(primaryButton, createMatchWrapParams());
            // Starts empty; refreshUi sets the lifetime or renewal note once a plan is known.
            noteText = createTextView("",
                    viewModel.retries == 2 ? 10f : 11.5f,
                    -5390637, false);
            noteText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams noteParams = createMatchWrapParams();
            noteParams.topMargin = dpToPx(9f);
            contentLayout.addView(noteText, noteParams);
            LinearLayout footerRow = new LinearLayout(this);
            footerRow.setGravity(Gravity.CENTER);
            // Ids, labels and listener indexes are parallel; refreshUi later looks up the restore
            // action by its id.
            int[] footerActionIds = {
                    R.id.restore_button,
                    R.id.terms_button,
                    R.id.privacy_button
            };
            int[] footerLabels = {
                    R.string.restore_purchases,
                    R.string.terms,
                    R.string.privacy
            };
            // Each action takes an equal third of the row and is at least 48dp tall;
            // ClickActionListener receives the index i to tell the three actions apart.
            for (int i = 0; i < 3; i++) {
                TextView footerAction = createTextView(
                        getString(footerLabels[i]), 11f, -5390637, false);
                footerAction.setGravity(Gravity.CENTER);
                footerAction.setMinHeight(dpToPx(48f));
                footerAction.setId(footerActionIds[i]);
                footerAction.setFocusable(true);
                footerAction.setOnClickListener(new ClickActionListener(i, 4, this));
                footerRow.addView(footerAction,
                        new LinearLayout.LayoutParams(0, -2, 1f));
            }
            contentLayout.addView(footerRow, createMatchWrapParams());
            scrollView.addView(contentLayout,
                    new FrameLayout.LayoutParams(-1, -2));
            // Added at index 0 for the same reason as the selector in variant 3: it must sit under
            // the overlay.
            contentContainer.addView(scrollView, 0,
                    new FrameLayout.LayoutParams(-1, -1));
        }
        // A clickable overlay takes every touch, so controls beneath it cannot be used while it is
        // visible.
        overlay = new FrameLayout(this);
        overlay.setId(R.id.status_overlay);
        overlay.setBackgroundColor(-2013263596);
        overlay.setClickable(true);
        LinearLayout statusSheet = new LinearLayout(this);
        statusSheet.setOrientation(LinearLayout.VERTICAL);
        statusSheet.setGravity(Gravity.CENTER);
        statusSheet.setPadding(dpToPx(20f), dpToPx(20f),
                dpToPx(20f), dpToPx(16f));
        statusSheet.setBackground(
                createRoundedDrawable(-99868630, 20f, -14073267, 1f));
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(-12386389));
        statusSheet.addView(progressBar,
                new LinearLayout.LayoutParams(dpToPx(32f), dpToPx(32f)));
        statusText = createTextView("", 16f, -657153, false);
        statusText.setId(R.id.status_text);
        statusText.setGravity(Gravity.CENTER);
        // A polite live region makes accessibility services announce changes to the status text
        // without interrupting current speech.
        statusText.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ScrollView statusScroll = new ScrollView(this);
        statusScroll.setFillViewport(false);
        statusScroll.addView(statusText,
                new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 leaves the scroll area the height not used by the spinner and
        // buttons, so a long message scrolls inside the sheet.
        LinearLayout.LayoutParams statusScrollParams =
                new LinearLayout.LayoutParams(-1, 0, 1f);
        statusScrollParams.topMargin = dpToPx(12f);
        statusSheet.addView(statusScroll, statusScrollParams);
        // The dismiss button is tagged "dismiss" so refreshUi can find it by tag and hide it while
        // billing is busy.
        restoreButton = AppUtils.createActionButton(this,
                new PaywallRunnable(this, 1));
        restoreButton.setText(R.string.restore_purchases);
        statusSheet.addView(restoreButton, createMatchWrapParams());
        AppCompatButton statusDismiss = AppUtils.createActionButton(this,
                new PaywallRunnable(this, 2));
        statusSheet.addView(statusDismiss, createMatchWrapParams());
        statusDismiss.setTag("dismiss");
        FrameLayout.LayoutParams statusSheetParams =
                new FrameLayout.LayoutParams(-1, -2, 17);
        statusSheetParams.leftMargin = dpToPx(24f);
        statusSheetParams.rightMargin = dpToPx(24f);
        overlay.addView(statusSheet, statusSheetParams);
        // Index 1 puts the overlay directly above the content added at index 0.
        contentContainer.addView(overlay, 1,
                new FrameLayout.LayoutParams(-1, -1));
        // An immediate refresh makes the first frame match the current billing state instead of
        // the build defaults.
        refreshUi();
    }

    public final void refreshUi() {
        // Nothing is updated until the content exists; viewModel is also checked because onResume
        // may call this before anything is built.
        if (viewModel == null || !contentBuilt
                || (planButtons.isEmpty() && planSelector == null)) {
            return;
        }
        // Resolved again because product details may have arrived since the last call, which
        // changes which plan can be chosen.
        viewModel.loader = AppUtils.resolvePlan(
                viewModel.loader, purchase.productDetails);
        // Same adoption rule as in onCreate, applied again so that a request that became pending
        // later is still tracked.
        if (viewModel.key == null) {
            JSONObject activeOperation = purchase.pendingPurchase;
            if (activeOperation != null
                    && !"acknowledging".equals(activeOperation.optString("phase"))
                    && purchase.state != PurchaseState.SUCCESS) {
                viewModel.key = purchase.requestId;
            }
        }
        // subscribed is evaluated only when entitled is true, so EntitlementReader is created only
        // for entitled users.
        boolean entitled = AuroraWidgetHelper.hasAllUnlocked(this);
        boolean subscribed =
                entitled && new EntitlementReader(this, 0).hasActiveSubscription();
        // Each row reads billing state through its own host activity and the row's plan, so the
        // rows are styled one by one from the same shared data.
        for (PlanOptionView button : planButtons.values()) {
            ProPaywallActivity host = button.activity;
            ProductDetails details = (ProductDetails) host.purchase.productDetails.get(button.plan);
            SubscriptionPeriod selectedPlan = host.viewModel.loader;
            // Without a chosen plan the six-month option is shown as selected
            boolean selected = button.plan == selectedPlan
                    || selectedPlan == null
                    && button.plan == SubscriptionPeriod.SIX_MONTHS;
            TextView priceText = button.price;
            // Price text has three cases: the product's price when details exist, a dash while
            // products are still loading, and price_unavailable once loading ended without
            // details.
            String price = "\u2014";
            if (details == null) {
                if (!host.purchase.loading) {
                    price = host.getString(R.string.price_unavailable);
                }
            } else {
                price = details.price;
            }
            priceText.setText(price);
            int fill = selected ? -905953488 : -921953501;
            button.setBackground(host.createRoundedDrawable(fill,
                    host.viewModel.retries == 2 ? 14f : 16f,
                    selected ? -12386389 : 1431202166,
                    selected ? 1.7f : 0.7f));
            // A row is dimmed to 0.55 only when loading has finished and its product is still
            // missing.
            button.setAlpha(details == null && !host.purchase.loading ? 0.55f : 1f);
            button.setSelected(selected);
            RadioCircleView radio = button.icon;
            radio.selected = selected;
            radio.invalidate();
            // The saving compares the monthly and six-month products and is shown only on the
            // SIX_MONTHS row when it is above 0; 0 and 8 are VISIBLE and GONE.
            int savings = AppUtils.savingsPercent(
                    (ProductDetails) host.purchase.productDetails.get(SubscriptionPeriod.MONTHLY),
                    (ProductDetails) host.purchase.productDetails.get(SubscriptionPeriod.SIX_MONTHS));
            boolean showSavings = button.plan == SubscriptionPeriod.SIX_MONTHS && savings > 0;
            TextView savingsText = button.note;
            savingsText.setVisibility(showSavings ? 0 : 8);
            if (showSavings) {
                // Any failure while formatting or filling the string hides the note instead of
                // showing partial text.
                try {
                    Configuration configuration = button.getResources().getConfiguration();
                    savingsText.setText(host.getString(R.string.paywall_savings,
                            AppUtils.formatPrice(details,
                                    Build.VERSION.SDK_INT >= 24
                                            ? configuration.getLocales().get(0)
                                            : configuration.locale),
                            Integer.valueOf(savings)));
                } catch (Exception e) {
                    savingsText.setVisibility(8);
                }
            }
            // A row can be tapped only when its product exists and billing is neither busy nor
            // holding a pending purchase.
            button.setEnabled(details != null
                    && !host.purchase.isBusy() && !host.purchase.hasPendingPurchase());
            // The visible texts are joined with ". " so a screen reader announces the whole row as
            // one item, with the saving only when it is shown.
            button.setContentDescription(new StringBuilder()
                    .append(button.title.getText()).append(". ")
                    .append(priceText.getText()).append(". ")
                    .append(button.periodLabel.getText()).append(". ")
                    .append(button.subtitle.getText()).append(". ")
                    .append(showSavings ? savingsText.getText() : "")
                    .toString());
        }
        // Variant 3 rows follow the same rules with two differences: no row is selected by default
        // when no plan is chosen, and a row is also disabled while products load.
        PaywallView selector = planSelector;
        if (selector != null) {
            BillingManager billing = purchase;
            SubscriptionPeriod selectedPlan = viewModel.loader;
            for (RadioOptionView option : (Collection<RadioOptionView>) selector.rowViews.values()) {
                ProductDetails details = (ProductDetails) billing.productDetails.get(option.option);
                boolean selected = selectedPlan == option.option;
                option.setSelected(selected);
                RadioButton radio = option.radio;
                radio.setChecked(selected);
                radio.jumpDrawablesToCurrentState();
                int fill = selected ? -805291729 : -803986128;
                int stroke = selected ? -16711753 : 1431136636;
                float strokeWidth = selected ? 1.7f : 0.7f;
                PaywallView owner = option.styler;
                option.setBackground(owner.roundedBackground(fill, 13, stroke, strokeWidth));
                // The selected row is raised by 4dp; the others lie flat.
                option.setElevation(selected ? owner.dp(4f) : 0f);
                option.setAlpha(details == null && !billing.loading ? 0.55f : 1f);
                TextView priceText = option.valueView;
                priceText.setText(details == null
                        ? billing.loading ? "\u2014" : option.getContext().getString(R.string.price_unavailable)
                        : details.price);
                int savings = AppUtils.savingsPercent(
                        (ProductDetails) billing.productDetails.get(SubscriptionPeriod.MONTHLY),
                        (ProductDetails) billing.productDetails.get(SubscriptionPeriod.SIX_MONTHS));
                boolean showSavings = option.option == SubscriptionPeriod.SIX_MONTHS && savings > 0;
                TextView savingsText = option.hintView;
                savingsText.setVisibility(showSavings ? 0 : 8);
                if (showSavings) {
                    try {
                        Context context = option.getContext();
                        Configuration configuration = owner.getResources().getConfiguration();
                        savingsText.setText(context.getString(R.string.paywall_savings,
                                AppUtils.formatPrice(details,
                                        Build.VERSION.SDK_INT >= 24
                                                ? configuration.getLocales().get(0)
                                                : configuration.locale),
                                Integer.valueOf(savings)));
                    } catch (IllegalArgumentException e) {
                        savingsText.setVisibility(8);
                    }
                }
                option.setEnabled(details != null && !billing.loading
                        && !billing.isBusy() && !billing.hasPendingPurchase());
                option.setContentDescription(new StringBuilder()
                        .append(option.titleView.getText()).append(". ")
                        .append(priceText.getText()).append(". ")
                        .append(option.detailView.getText()).append(". ")
                        .append(option.getContext().getString(R.string.plan_option_hint)).append(". ")
                        .append(showSavings ? savingsText.getText() : "")
                        .toString());
            }
        }
        // Enabled only when billing is idle, a plan is chosen, and either the user has no
        // entitlement or has an active subscription. An entitled user without a subscription gets
        // a disabled button labelled purchase_already_active.
        primaryButton.setEnabled(
                !purchase.loading && !purchase.isBusy() && !purchase.hasPendingPurchase()
                        && viewModel.loader != null
                        && (!entitled || subscribed));
        primaryButton.setAlpha(primaryButton.isEnabled() ? 1f : 0.55f);
        primaryButton.setText(
                subscribed
                        ? R.string.subscription_manage
                        : entitled ? R.string.purchase_already_active : R.string.purchase_continue_app);
        // The lifetime plan gets its own note; every other plan, or none, gets the renewal note.
        noteText.setText(
                viewModel.loader == SubscriptionPeriod.LIFETIME
                        ? R.string.purchase_lifetime_note
                        : R.string.subscription_renewal_note);
        findViewById(R.id.restore_button).setEnabled(!purchase.isBusy() && !purchase.hasPendingPurchase());
        // Later checks overwrite earlier ones, so state wins over loading: loading while
        // PURCHASING ends with purchase_waiting.
        int message = 0;
        if (purchase.loading) {
            message = R.string.purchase_loading;
        }
        PurchaseState currentState = purchase.state;
        if (currentState == PurchaseState.PREPARING || currentState == PurchaseState.PREPARED) {
            message = R.string.purchase_preparing;
        }
        if (currentState == PurchaseState.PURCHASING) {
            message = R.string.purchase_waiting;
        }
        if (currentState == PurchaseState.VERIFYING) {
            message = R.string.purchase_verifying;
        }
        if (currentState == PurchaseState.RESTORING) {
            message = R.string.restore_checking;
        }
        if (currentState == PurchaseState.PENDING) {
            message = R.string.purchase_pending;
        }
        String errorMessage = null;
        // The error's message text is compared with two fixed keys to pick the text, and both
        // exception types then override it with refresh_failed.
        if (currentState == PurchaseState.ERROR) {
            Throwable failure = purchase.error;
            String key = failure != null ? failure.getMessage() : "";
            int errorText = "purchase_owned_restore".equals(key)
                    ? R.string.purchase_owned_restore
                    : "pro_already_active".equals(key)
                            ? R.string.purchase_already_active
                            : R.string.purchase_unavailable;
            message = errorText;
            if (purchase.error instanceof BillingRequestException
                    || purchase.error instanceof IntegrityServiceException) {
                message = R.string.refresh_failed;
            }
        }
        // purchase_no_options is shown only when loading is over, no products came back and no
        // earlier case chose a message.
        if (!purchase.loading && purchase.productDetails.isEmpty() && message == 0) {
            message = R.string.purchase_no_options;
        }
        // True only when a result exists and its failures list is not empty.
        boolean hasResult = purchase.result != null
                && !purchase.result.failures.isEmpty();
        // A detailed error text is built when an error comes with a result, or when it is one of
        // the two request exceptions.
        if (currentState == PurchaseState.ERROR && purchase.result != null) {
            errorMessage = NumberParser.describeError(this, purchase.error);
        } else if (currentState == PurchaseState.ERROR
                && (purchase.error instanceof BillingRequestException
                || purchase.error instanceof IntegrityServiceException)) {
            errorMessage = NumberParser.describeError(this, purchase.error);
        }
        // Reacts to success only for the request this screen tracks: the key must be non-null and
        // equal resultToken.
        if (currentState == PurchaseState.SUCCESS
                && Objects.equals(viewModel.key, purchase.resultToken)
                && viewModel.key != null) {
            // With pro granted and no failures, the screen logs a completion screen name and
            // closes; the return skips the overlay update for a finishing activity.
            if (purchase.pro && !hasResult) {
                AnalyticsManager.setScreen(
                        purchase.result != null
                                ? "restore_completed" : "purchase_completed");
                finish();
                return;
            }
            // Reached only when pro is not set or failures exist; restore_no_active is appended
            // only when there were no failures and restoreCount is above 0.
            if (purchase.result != null) {
                errorMessage = NumberParser.describePurchases(this, purchase.result);
                if (!hasResult && purchase.restoreCount > 0) {
                    errorMessage = new StringBuilder(errorMessage).append("\n\n")
                            .append(getString(R.string.restore_no_active))
                            .toString();
                }
            } else if (purchase.restoreCount == 0) {
                message = R.string.purchase_completed_entitlements_synced;
            } else {
                message = R.string.restore_no_active;
            }
        }
        // && binds tighter than ||: the overlay is hidden when there is no text at all, or when
        // billing is idle and stateKey() still equals lastStateKey. A loading screen with a
        // message stays visible even if the key matches.
        boolean showOverlay = purchase.loading || purchase.isBusy();
        // Hide the overlay when there is nothing to say or the state was already dismissed
        overlay.setVisibility(message == 0 && errorMessage == null
                || !showOverlay && stateKey().equals(lastStateKey) ? 8 : 0);
        // Detailed error text takes priority over the message id; with neither, the old text
        // stays, but the overlay is hidden in that case.
        if (errorMessage != null) {
            statusText.setText(errorMessage);
        } else if (message != 0) {
            statusText.setText(message);
        }
        progressBar.setVisibility(showOverlay ? 0 : 8);
        // Restore is offered only when idle and when the state is not SUCCESS or the result has
        // failures.
        restoreButton.setVisibility(
                !showOverlay && (purchase.state != PurchaseState.SUCCESS || hasResult)
                        ? 0 : 8);
        // While billing is busy the overlay offers no dismiss button, only the spinner.
        overlay.findViewWithTag("dismiss").setVisibility(showOverlay ? 8 : 0);
        // Posting defers the runnable until after this refresh has returned and the current
        // frame's work is done.
        if (purchase.state == PurchaseState.PREPARED) {
            contentContainer.post(new PaywallRunnable(this, 0));
        }
    }

    /**
     * A stroke is drawn only for a non-zero colour, at least 1px wide: 0.4dp at density 1 rounds
     * to 0 and is raised to 1.
     */
    public final GradientDrawable createRoundedDrawable(
            int fill, float radiusDp, int stroke, float strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dpToPx(radiusDp));
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, dpToPx(strokeWidthDp)), stroke);
        }
        return drawable;
    }

    /**
     * Joins state, request id, loading flag and product count with "/", so a change to any of them
     * gives a new key; a null requestId appears as "null".
     */
    public final String stateKey() {
        return purchase.state + "/" + purchase.requestId + "/"
                + purchase.loading + "/" + purchase.productDetails.size();
    }

    /**
     * Font padding is turned off so text sizes line up tightly; bold uses sans-serif with style 1,
     * which is Typeface.BOLD.
     */
    public final TextView createTextView(
            String text, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif", 1));
        }
        return view;
    }

    /**
     * Any failure to start the viewer, such as no app able to handle the link, shows a short error
     * toast instead of crashing.
     */
    public final void openUrl(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception error) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The status is refreshed first, then the screen is redrawn from it, so changes made while
        // the screen was in the background appear on return.
        if (purchase != null) {
            purchase.refreshStatus();
            refreshUi();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the variant, the tracked key (possibly null) and the plan only when one is chosen;
        // a missing plan is later restored as SIX_MONTHS.
        outState.putInt("layout", viewModel.retries);
        outState.putString("operation", viewModel.key);
        if (viewModel.loader != null) {
            outState.putString("plan", viewModel.loader.name());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Cancel an operation this screen prepared but never launched
        if (isFinishing() && purchase != null
                && viewModel.key != null
                && viewModel.key.equals(purchase.requestId)
                && (purchase.state == PurchaseState.PREPARING
                        || purchase.state == PurchaseState.PREPARED)) {
            // The key is captured before requestId is cleared below, so the background task still
            // receives the request it must cancel.
            String pendingOperation = viewModel.key;
            purchase.executor.execute(
                    new TaskRunnable(18, purchase, pendingOperation));
            // The shared billing fields are reset to READY on this thread, and observers are
            // notified so other screens see the change straight away.
            purchase.pendingPurchase = null;
            purchase.requestId = null;
            purchase.state = PurchaseState.READY;
            purchase.notifyStateChanged();
        }
        super.onDestroy();
    }
}
