/*
 * Shows a list of SwitchDialogPage objects one at a time inside a ViewAnimator, sliding between
 * them. The constructor adds each page's view to the animator in list order, so list index and
 * child index match, and then shows page 0. showPage sets the title, fills the page's text and web
 * views, and wires its buttons to showPreviousPage, showNextPage or dismiss. The animating flag,
 * set only by the slide-in-from-right animation, makes showPage ignore requests while that slide
 * runs. dismiss runs dispose first, which cancels the animations, removes the views, unhooks the
 * button listeners and empties the page list.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A Dialog with multiple pages which switch and a previous / close and next button
 */
public class SwitchDialog extends Dialog {

    @NonNls
    private static final Logger logger = Logger.getLogger(SwitchDialog.class.getName());

    /**
     * Raw list of SwitchDialogPage; its order defines both the page order and the animator child
     * order.
     */
    @NotNull
    private ArrayList pages;

    @NotNull
    private ViewAnimator viewAnimator;

    /**
     * Only slideInFromRight has a listener, so only forward slides block further page changes.
     */
    boolean animating;

    private TranslateAnimation slideInFromRight;
    private TranslateAnimation slideOutToLeft;
    private TranslateAnimation slideInFromLeft;
    private TranslateAnimation slideOutToRight;

    public SwitchDialog(Context context, ArrayList pages) {
        super(context);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(" ");

        // RELATIVE_TO_SELF with 1.0 means one full view width. This slide starts one width to the
        // right and ends in place over 500 ms; the other three mirror it.
        slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInFromRight.setDuration(500);
        slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideOutToLeft.setDuration(500);

        slideInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInFromLeft.setDuration(500);
        slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideOutToRight.setDuration(500);

        slideInFromRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        this.pages = pages;
        setContentView(R.layout.switch_dialog);

        // The switch_dialog layout must contain a ViewAnimator with id view_animator.
        viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);

        for (Object p : pages) {
            SwitchDialogPage page = (SwitchDialogPage) p;
            viewAnimator.addView(page.pageView);
        }

        // At least one page is required, since showPage reads pages.get(0). No slide animations
        // are set yet, so the first page appears without sliding.
        showPage(0);
    }

    @Override
    public void dismiss() {
        // Cleanup runs before the dialog closes. dispose catches its own exceptions, so
        // super.dismiss still runs.
        dispose();
        super.dismiss();
    }

    @SuppressWarnings("unchecked")
    public void dispose() {
        try {
            slideInFromRight.cancel();
            slideOutToLeft.cancel();
            slideInFromLeft.cancel();
            slideOutToRight.cancel();

            slideInFromRight = null;
            slideOutToLeft = null;
            slideInFromLeft = null;
            slideOutToRight = null;

            viewAnimator.removeAllViews();

            // Listeners are removed because each one captures this dialog.
            for (Object p : pages) {
                SwitchDialogPage page = (SwitchDialogPage) p;
                Button previousButton = (Button) page.pageView.findViewById(page.previousButtonId);
                Button nextButton = (Button) page.pageView.findViewById(page.nextButtonId);

                if (previousButton != null) {
                    previousButton.setOnClickListener(null);
                }
                if (nextButton != null) {
                    nextButton.setOnClickListener(null);
                }
            }
            pages.clear();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not dispose dialog", e);
            }
        }
    }

    public void showPreviousPage() {
        viewAnimator.setInAnimation(slideInFromLeft);
        viewAnimator.setOutAnimation(slideOutToRight);
        // Clamped at 0. For example, when child 0 is displayed, showPage(0) simply redraws the
        // first page.
        showPage(Math.max(0, viewAnimator.getDisplayedChild() - 1));
    }

    public void showNextPage() {
        viewAnimator.setInAnimation(slideInFromRight);
        viewAnimator.setOutAnimation(slideOutToLeft);
        // Clamped at the last index. For example, with nine pages and child 8 displayed, min(8, 9)
        // gives 8.
        showPage(Math.min(pages.size() - 1, viewAnimator.getDisplayedChild() + 1));
    }

    @SuppressWarnings("unchecked")
    private void showPage(int i) {
        // Requests arriving during a forward slide are dropped entirely, not queued.
        if (animating) {
            return;
        }

        SwitchDialogPage page = (SwitchDialogPage) pages.get(i);

        setTitle(page.title);

        // Looked up inside this page's own view, since every page layout carries its own pair of
        // buttons.
        Button previousButton = (Button) page.pageView.findViewById(page.previousButtonId);
        Button nextButton = (Button) page.pageView.findViewById(page.nextButtonId);

        // Values are HTML strings. LinkMovementMethod makes their links clickable.
        for (Object o : page.textViews.entrySet()) {
            Map.Entry<Integer, String> textView = (Map.Entry<Integer, String>) o;
            TextView view = (TextView) page.pageView.findViewById(textView.getKey());
            view.setText(Html.fromHtml(textView.getValue()));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setTextColor(Color.WHITE);
        }

        for (Object o : page.webViews.entrySet()) {
            Map.Entry<Integer, String> webView = (Map.Entry<Integer, String>) o;
            WebView view = (WebView) page.pageView.findViewById(webView.getKey());
            view.setBackgroundColor(Color.BLACK);
            view.loadData(webView.getValue(), "text/html; charset=UTF-8", null);
        }

        if (previousButton != null) {
            // INVISIBLE keeps the button's layout space, so the page layout does not shift. The
            // listener is replaced on every visit.
            previousButton.setVisibility(page.previousButtonVisible ? View.VISIBLE : View.INVISIBLE);
            previousButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    showPreviousPage();
                }
            });
        }
        if (nextButton != null) {
            // On a closeOnNext page the next button is relabelled "close" and dismisses instead of
            // advancing.
            if (page.closeOnNext) {
                nextButton.setText(R.string.close);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        dismiss();
                    }
                });
            } else {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        showNextPage();
                    }
                });
            }
        }
        // Switching the child plays whichever in and out animations were last set on the animator.
        viewAnimator.setDisplayedChild(i);
    }
}
