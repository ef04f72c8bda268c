/*
 * Builds the info screen entirely in code: a toolbar with a back button and a centred title, a
 * divider, and a scroll area that starts with only a progress bar. onViewCreated submits
 * BackgroundTask5 to a single shared executor, passing the application context, the UI language
 * and the returned view. The helpers below build headers, alert cards and bullet rows for
 * contentLayout. Expanded section names and the scroll offset survive recreation through the
 * saved-state bundle. onDestroyView cancels the load and drops the view references.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the info screen in code. The content is filled in later by BackgroundTask5 (mode 3), which runs on
 * the shared executor and receives the fragment's root view.
 */
public class InfoFragment extends Fragment {

    /**
     * One static single-thread executor serves every instance, so loads from successive fragments
     * run one after another, never in parallel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Future loadTask;
    /**
     * This stays null when there was no saved state; onSaveInstanceState treats null as an empty
     * set.
     */
    public HashSet expandedSections;
    /**
     * Holds the restored scroll offset, which is saved again while no scroll view exists.
     */
    public int scrollPosition;
    public LinearLayout contentLayout;
    public ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing list is treated as empty, so a restore always yields a set.
            ArrayList expanded = savedInstanceState.getStringArrayList("expanded");
            if (expanded == null) {
                expanded = new ArrayList();
            }

            expandedSections = new HashSet<>(expanded);
            scrollPosition = savedInstanceState.getInt("scroll");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(new SkyDrawable());

        // Toolbar
        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setMinimumHeight(dp(66));
        toolbar.setPadding(dp(12), 0, dp(12), 0);
        toolbar.setBackgroundColor(0xB01A1E29);

        // At a font scale of 1.35 or above, the back button shrinks to the arrow alone and both
        // side columns narrow from 100 to 48 dp.
        boolean largeFont = getResources().getConfiguration().fontScale >= 1.35F;

        int sideWidth = largeFont ? 48 : 100;

        TextView back = createText(largeFont ? "‹" : "‹ " + getString(R.string.btn_back),
                largeFont ? 24 : 14, 0xFF91C3F4, true);

        back.setContentDescription(getString(R.string.btn_back));
        back.setId(R.id.infoBackButton);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setMinHeight(dp(48));
        back.setOnClickListener(new FragmentClickListener(this, 0));

        TextView title = createText(getString(R.string.info_title), 20, Color.WHITE, true);

        title.setGravity(Gravity.CENTER);

        toolbar.addView(back, new LinearLayout.LayoutParams(dp(sideWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        // A spacer as wide as the back button balances the toolbar, so the weighted title stays
        // centred.
        toolbar.addView(new Space(context), new LinearLayout.LayoutParams(dp(sideWidth), 1));

        root.addView(toolbar);
        root.addView(createDivider());

        // Scroll area
        scrollView = new ScrollView(context);
        scrollView.setId(R.id.infoScrollView);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                dp(18),
                dp(18),
                dp(18),
                dp(32)
        );

        scrollView.addView(contentLayout);
        // A height of 0 with weight 1 lets the scroll area take all the space left under the
        // toolbar and divider.
        root.addView(
                scrollView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1F
                )
        );

        // Placeholder shown while the content loads; nothing in this class removes it.
        ProgressBar progress = new ProgressBar(context);
        contentLayout.addView(progress,
                new LinearLayout.LayoutParams(
                        -1,
                        dp(48)
                )
        );

        // The returned view is this wrapper, so onViewCreated and BackgroundTask5 receive it
        // rather than root.
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(
                root,
                new FrameLayout.LayoutParams(
                        -1,
                        -1
                )
        );

        return wrapper;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {

            // Passing true interrupts the executor thread if the load is already running.
            loadTask.cancel(
                    true
            );
        }

        // Clearing these drops references to the destroyed views. Helpers that use contentLayout
        // cannot work after this point.
        loadTask = null;
        contentLayout = null;
        scrollView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList(
                "expanded",
                new ArrayList<>(
                        expandedSections == null
                                ? java.util.Collections.emptySet()
                                : expandedSections
                )
        );
        // Uses the live scroll offset when the view exists, otherwise the last restored value. A
        // save made while the view is gone therefore keeps the old position.
        outState.putInt(
                "scroll",
                scrollView == null
                        ? scrollPosition
                        : scrollView.getScrollY()
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The task gets the application context, not the fragment's, together with the current UI
        // language.
        Context applicationContext = requireContext().getApplicationContext();
        String language = getResources().getConfiguration().locale.getLanguage();

        loadTask = executor.submit(
                new BackgroundTask5(
                        this,
                        applicationContext,
                        language,
                        view

                )
        );
    }

    /**
     * Adds a full-width, wrap-height child to contentLayout, with margins given in dp.
     */
    public final void addWithMargins(View view, int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1,
                -2
        );

        params.topMargin = dp(topMargin);
        params.bottomMargin = dp(bottomMargin);

        contentLayout.addView(view, params);
    }

    /**
     * The radius and the 1 dp stroke width are converted from dp. A line color of 0 gives a
     * transparent stroke, which the bullet dot uses.
     */
    public final GradientDrawable roundedBox(int background, int line, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(background);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), line);

        return drawable;
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(requireContext());

        column.setOrientation(LinearLayout.VERTICAL);

        return column;
    }

    public final View createDivider() {
        View divider = new View(requireContext());

        divider.setBackgroundColor(0x1FBDD5F0);
        // The height is at least one pixel even if 1 dp rounds down to zero.
        divider.setLayoutParams(
                new LinearLayout.LayoutParams(
                        -1,
                        Math.max(
                                1,
                                dp(1)
                        )
                )
        );

        return divider;
    }

    /**
     * Needs the fragment attached, since requireContext throws otherwise; every view helper here
     * depends on this.
     */
    public final int dp(int dp) {
        return AppUtils.dpToPx(requireContext(), dp);
    }

    /**
     * Builds a card whose colors depend on darkEnabled, with an icon picked from group.subtitle
     * and one bullet row per item.
     */
    public final LinearLayout createAlertCard(ItemGroup group, boolean darkEnabled) {
        LinearLayout card = createColumn();

        card.setPadding(
                dp(15),
                dp(16),
                dp(15),
                dp(4)
        );

        card.setBackground(
                roundedBox(
                        darkEnabled
                                ? 0xDD052B36
                                : 0xDC081D2B,
                        darkEnabled
                                ? 0x91159B9C
                                : 0x9416618F,
                        18
                )
        );

        LinearLayout header = new LinearLayout(
                requireContext()
        );

        header.setGravity(
                Gravity.CENTER_VERTICAL
        );

        ImageView icon = new ImageView(
                requireContext()
        );

        String subtitle = group.subtitle;

        // The subtitles alerts, location, graph and settings map to their own icons. Any other
        // value, including null, gets the generic info icon.
        icon.setImageResource(
                "alerts".equals(subtitle)
                        ? R.drawable.info_bell
                        : "location".equals(subtitle)
                                ? R.drawable.info_location
                                : "graph".equals(subtitle)
                                        ? R.drawable.info_graph
                                        : "settings".equals(subtitle)
                                                ? R.drawable.info_sliders
                                                : R.drawable.info

        );

        icon.setColorFilter(
                darkEnabled
                        ? 0xFF60E5CC
                        : 0xFF7CC9F2
        );

        icon.setPadding(
                dp(8),
                dp(8),
                dp(8),
                dp(8)
        );

        icon.setBackground(
                roundedBox(
                        darkEnabled
                                ? 0x600B554E
                                : 0x70094064,
                        darkEnabled
                                ? 0x8830C9AE
                                : 0x99288BB9,
                        11
                )
        );

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(34),
                dp(34)
        );

        header.addView(
                icon,
                iconParams
        );

        TextView title = createText(
                group.title,
                15,
                0xFFF8FBFF,
                true
        );

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                -2,
                1F
        );

        titleParams.setMarginStart(
                dp(10)
        );

        header.addView(
                title,
                titleParams
        );

        card.addView(
                header
        );

        card.addView(
                new Space(
                        requireContext()
                ),
                new LinearLayout.LayoutParams(
                        1,
                        dp(8)
                )
        );

        // Each item is preceded by a divider, so the first row is also separated from the spacer
        // under the header. An empty list leaves only the header.
        for (String item : (List<String>) group.items) {
            card.addView(
                    createDivider()
            );

            card.addView(
                    createBulletRow(
                            item,
                            darkEnabled
                    )
            );
        }

        return card;
    }

    public final LinearLayout createBulletRow(String text, boolean darkEnabled) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setPadding(0, dp(11), 0, dp(11));

        View dot = new View(requireContext());
        GradientDrawable dotDrawable = roundedBox(darkEnabled ? 0xFF48E3C3 : 0xFF39B6FA, 0, 4);
        dot.setBackground(dotDrawable);

        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
        dotParams.topMargin = dp(7);
        dotParams.setMarginStart(dp(4));
        dotParams.setMarginEnd(dp(10));
        row.addView(dot, dotParams);

        // Text wrapped in **...** is shown bold and highlighted
        SpannableStringBuilder body = new SpannableStringBuilder();
        // The non-greedy match pairs markers from left to right. For "Check **Kp** now", the loop
        // appends "Check ", spans "Kp" over positions 6 to 8 and moves the cursor to 12; the tail
        // " now" is then appended. An unpaired ** stays as literal text.
        Matcher matcher = Pattern.compile("\\*\\*(.+?)\\*\\*").matcher(text);
        int cursor = 0;
        while (matcher.find()) {
            body.append(text, cursor, matcher.start());
            int start = body.length();
            body.append(matcher.group(1));
            body.setSpan(new StyleSpan(Typeface.BOLD), start, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            body.setSpan(new ForegroundColorSpan(0xFFF6FBFF), start, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            cursor = matcher.end();
        }
        body.append(text, cursor, text.length());

        // Line spacing adds 2 dp on top of a 1.12 multiplier.
        TextView bullet = createText(body, 13, 0xFFC0D1E5, false);
        bullet.setLineSpacing(dp(2), 1.12F);
        row.addView(bullet, new LinearLayout.LayoutParams(0, -2, 1F));

        return row;
    }

    public final void addHeader(String title, String subtitle) {
        // At a large font scale, the title and subtitle stack vertically with the title at full
        // width. Otherwise the title takes the width left beside the subtitle.
        boolean calculatedSize = getResources().getConfiguration().fontScale >= 1.35F;
        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(
                calculatedSize
                        ? LinearLayout.VERTICAL
                        : LinearLayout.HORIZONTAL
        );
        header.setGravity(Gravity.BOTTOM);
        header.setPadding(dp(4), 0, dp(4), 0);

        TextView titleView = createText(title, 22, 0xFFF8FBFF, true);
        header.addView(
                titleView,
                calculatedSize
                        ? new LinearLayout.LayoutParams(
                                -1,
                                -2
                        )
                        : new LinearLayout.LayoutParams(
                                0,
                                -2,
                        1F)
        );
        TextView subtitleView = createText(
                subtitle.toUpperCase(
                        getResources().getConfiguration().locale
                ),
                11,
                0xFF8CACC9,
                true
        );

        subtitleView.setLetterSpacing(0.09f);
        subtitleView.setPadding(dp(6), dp(6), 0, dp(2));
        header.addView(subtitleView);
        // Puts 28 dp above the header and 13 dp below it.
        addWithMargins(header, 28, 13);
    }

    /**
     * setTextSize with one argument uses sp units. Text that is not bold keeps the default
     * typeface.
     */
    public final TextView createText(CharSequence text, int textSizeSp, int color, boolean bold) {
        TextView view = new TextView(requireContext());

        view.setText(text);
        view.setTextSize(textSizeSp);
        view.setTextColor(color);

        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }

        return view;
    }
}
