/*
 * Snapshots the accessibility node tree of the window that was in front into the static rootNode,
 * then puts a full-size OverlayView into the layout to outline those nodes. A touch on the overlay
 * finds the smallest visible node under the finger and opens a dialog of script lines for the
 * actions that node or one of its ancestors allows. Picking a line appends it to the clipboard
 * text. The dialog field blocks further lookups while a dialog is showing, and the overlay's
 * scrollOffset links touch coordinates to the screen coordinates of the snapshot.
 */
package ch.talnofen.pgam.androidautomagic.accessibility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.AccessibilityService;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.util.JavaEscaper;
import ch.talnofen.pgam.androidautomagic.util.TipDialog;
import ch.talnofen.pgam.androidautomagic.util.TipListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccessibilityInfoActivity
        extends Activity
{
    /**
     * Taken from the app's accessibility service when the activity is created; while null,
     * touches do nothing and no outlines are drawn.
     */
    @Nullable
    public static NodeInfo rootNode;

    private static WeakReference instance;

    /**
     * Also read back by OverlayView.onDraw, which sets its own scroll offset through this field.
     */
    OverlayView overlay;

    /**
     * The last actions dialog shown; while it is showing, touches on the overlay are ignored, so a
     * second dialog cannot open over it.
     */
    @Nullable
    AlertDialog dialog;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before this window shows, so the tree is that of the window in front until now.
        if (savedInstanceState == null && AccessibilityService.instance != null)
        {
            rootNode = NodeInfo.from(AccessibilityService.instance.getRootInActiveWindow(), null);
        }

        final LayoutInflater layoutInflater = getLayoutInflater();

        final FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.accessibility_info_activity, null);
        setContentView(frameLayout);

        overlay = new OverlayView(this, this);
        // Index 0 puts the overlay before the inflated layout's other children, so they draw on
        // top of it, and MATCH_PARENT makes it fill the frame.
        frameLayout.addView(overlay, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        overlay.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(@SuppressWarnings("UnusedDeclaration") final View view, final MotionEvent motionEvent)
            {
                if ((dialog == null || !dialog.isShowing()) && (rootNode != null))
                {
                    // Touch coordinates are relative to the overlay, but node bounds are in screen
                    // coordinates, so the overlay's scrollOffset is added back; with an offset of
                    // 50, a touch at y=100 looks up screen y=150.
                    final NodeInfo node = rootNode.findNodeAt((int) motionEvent.getX(), ((int) motionEvent.getY()) + overlay.scrollOffset);
                    if (node != null)
                    {
                        showActionsDialog(node);
                    }
                }

                return true; // mark event consumed
            }
        });

        // The tip is keyed by that string, and closing it needs no follow-up here.
        TipDialog.showTipDialog(this, R.string.help, R.string.help_accessibility_activity, "dont_show_again_help_accessibility_activity", new TipListener()
        {
            public void onTipClosed(@SuppressWarnings("UnusedDeclaration") final boolean dontShowAgain)
            {
                // nothing
            }
        });


        instance = new WeakReference(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        instance = null;
    }

    /**
     * Each action that the node or an ancestor allows gets a quoted-text form when the node has
     * display text, and it always gets a coordinate form at the center of the node's own bounds.
     * For a clickable node with text "OK" and bounds (0,0)-(100,50), the list is click("OK"); and
     * click(50, 25);.
     */
    private void showActionsDialog(final @NotNull NodeInfo node)
    {
        final ArrayList<String> list = new ArrayList<String>();
        final String displayText = node.getDisplayText();

        if (node.isClickableInherited())
        {
            if (displayText != null)
            {
                list.add("click(" + '"' + escapeForScript(displayText) + '"' + ");");
            }
            list.add("click(" + node.getBounds().centerX() + ", " + node.getBounds().centerY() + ");");
        }

        if (node.isLongClickableInherited())
        {
            if (displayText != null)
            {
                list.add("longclick(" + '"' + escapeForScript(displayText) + '"' + ");");
            }
            list.add("longclick(" + node.getBounds().centerX() + ", " + node.getBounds().centerY() + ");");
        }

        if (node.isCheckableInherited())
        {
            if (displayText != null)
            {
                list.add("check(" + '"' + escapeForScript(displayText) + '"' + ");");
                list.add("uncheck(" + '"' + escapeForScript(displayText) + '"' + ");");
                // Gives an empty if block that is ready to fill in, with the braces on their own
                // lines.
                list.add("if(isChecked(" + '"' + escapeForScript(displayText) + '"' + "))" + "\n" + "{" + "\n" + "}");
            }

            final int x = node.getBounds().centerX();
            final int y = node.getBounds().centerY();
            list.add("check(" + x + ", " + y + ");");
            list.add("uncheck(" + x + ", " + y + ");");
            list.add("if(isChecked(" + x + ", " + y + "))" + "\n" + "{" + "\n" + "}");
        }

        if (node.isScrollableInherited())
        {
            if (displayText != null)
            {
                list.add("scrollForward(" + '"' + escapeForScript(displayText) + '"' + ");");
                list.add("scrollBackward(" + '"' + escapeForScript(displayText) + '"' + ");");
            }

            final int x = node.getBounds().centerX();
            final int y = node.getBounds().centerY();
            list.add("scrollForward(" + x + ", " + y + ");");
            list.add("scrollBackward(" + x + ", " + y + ");");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.append_to_clipboard);
        // Sorting orders the lines alphabetically rather than by action, and a quoted form sorts
        // before its coordinate form because the quote character comes before digits and the minus
        // sign.
        Collections.sort(list);

        builder.setAdapter(new ArrayAdapter<String>(this, R.layout.snippet_info_dialog_item, android.R.id.text1, list)
        {
            @NotNull
            public View getView(final int position, final @Nullable View convertView, final ViewGroup parent)
            {
                // The row layout supplies the text1 view, and the text is set again from the same
                // list the adapter holds.
                final View view = super.getView(position, convertView, parent);
                final TextView textView = (TextView) view.findViewById(android.R.id.text1);

                textView.setText(list.get(position));

                return view;
            }
        }, new DialogInterface.OnClickListener()
        {
            public void onClick(final @NotNull DialogInterface dialog, final int which)
            {
                final ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                final CharSequence oldValue = manager.getText();

                // Existing clipboard text gets a sleep(1000); line and then the chosen line, so
                // repeated picks build up a script; an empty or missing clipboard receives only
                // the chosen line.
                if (oldValue != null && !"".equals(oldValue))
                {
                    manager.setText(oldValue + "\n" + "sleep(1000);" + "\n" + list.get(which));
                } else
                {
                    manager.setText(list.get(which));
                }

                Toast.makeText(AccessibilityInfoActivity.this, R.string.action_appended_to_clipboard, Toast.LENGTH_LONG).show();

                dialog.dismiss();
            }
        });

        // Kept so that the touch listener can tell whether the dialog is still showing.
        dialog = builder.show();
    }

    /**
     * Text longer than 30 characters is cut to its first 30 with '*' appended, so a 40-character
     * label becomes 31 characters; the result is then escaped by JavaEscaper so it can sit inside
     * the quoted script argument.
     */
    private String escapeForScript(@NotNull String text)
    {
        if (text.length() > 30)
        {
            text = text.substring(0, 30) + '*';
        }

        return JavaEscaper.escapeJava(text);
    }
}
