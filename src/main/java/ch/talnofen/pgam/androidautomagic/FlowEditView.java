/*
 * Draws an editable flow chart of nodes and connections on a zoomable, pannable canvas, and turns
 * touches into edits of that chart. setFlow gathers the nodes to draw by walking links from the
 * flow's start container. onDraw then routes and strokes each connection, draws the nodes, the
 * floating add button and the selection buttons, and finally a header strip in view pixels. Touch
 * handling converts view pixels to flow coordinates with scale and offsetX/offsetY, then selects
 * or drags nodes, pans the view, or drops the add button to create a node or link. Geometry
 * computed while drawing is kept in each connection's path state and reused for hit testing,
 * deletion and handle placement.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.CompositeNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionListener;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.flow.NodeListener;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerListener;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.TipDialog;
import ch.talnofen.pgam.androidautomagic.util.TipListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides being the view, it receives flow execution, node and service change callbacks; each
 * non-empty callback only updates running state or caches and asks for a redraw.
 */
public class FlowEditView extends View implements FlowExecutionListener, NodeListener, ActionManagerListener {

    /**
     * Flow being edited, set through setFlow; onDraw reads its enabled state and display text for
     * the header, so it must be set before the first draw.
     */
    @NotNull
    Flow flow;

    /**
     * Nodes drawn and hit-tested, in the order loadNodes found them: start container first, then
     * depth-first along links. This order decides both draw stacking and which node wins a hit
     * test; the add dialog appends new nodes at the end.
     */
    @NotNull
    ArrayList nodes;

    /**
     * Node that the list, edit, delete and add buttons attach to; selectNodeAt clears
     * selectedConnection whenever it sets this, and updateSelectionState gives a node priority
     * over a connection.
     */
    @Nullable
    Node selectedNode;

    /**
     * Connection picked by selectConnectionAt; its path state supplies the delete button position
     * and the side handle squares.
     */
    @Nullable
    Connection selectedConnection;

    /**
     * Zoom from flow units to view pixels. A flow point wx is drawn at (wx + offsetX) * scale,
     * which matches canvas.scale followed by canvas.translate in onDraw.
     */
    float scale;
    /**
     * Pan offsets in flow units, not pixels, because onDraw translates after scaling.
     */
    float offsetX;
    float offsetY;
    /**
     * Previous pointer position in view pixels; each move divides the pixel delta since this point
     * by scale to get a flow-unit delta.
     */
    float lastX;
    float lastY;
    /**
     * Set between a press on the add button and its drop, dialog choice or cancel; while set,
     * updateSelectionState leaves addButtonRect where the finger put it.
     */
    boolean draggingAddButton;
    boolean addButtonVisible;
    /**
     * Button visibility computed by updateSelectionState; the touch handler checks these flags
     * before testing the matching hit square, so hidden buttons can't be pressed.
     */
    boolean showListButton;
    boolean showEditButton;
    boolean showDeleteButton;
    /**
     * Whether the side handles of the selected connection are shown and can be tapped.
     */
    boolean showFromHandles;
    boolean showToHandles;

    /**
     * 80 by 80 square in flow coordinates, placed 20 units under the selected node by
     * updateSelectionState and shifted by dragging.
     */
    @NotNull
    RectF addButtonRect = new RectF();

    /**
     * The only hit rectangle in view pixels, because the header is drawn after the canvas
     * transform is restored; the touch handler tests it with raw event coordinates.
     */
    @NotNull
    RectF headerRect = new RectF();

    /**
     * Reused during drawing for the label clip and for icon destinations, so it holds meaningful
     * values only inside a single draw step.
     */
    @NotNull
    private RectF scratchRect = new RectF();

    /**
     * Hit squares in flow coordinates for the list, edit and delete buttons; rightRect doubles as
     * the delete button at a connection's label point.
     */
    @NotNull
    RectF topRect = new RectF();

    @NotNull
    RectF leftRect = new RectF();

    @NotNull
    RectF rightRect = new RectF();

    /**
     * Hit squares for moving a selected connection's start to another side of its source, filled
     * by the path state's layoutFromHandles.
     */
    @NotNull
    RectF fromNorthRect = new RectF();

    @NotNull
    RectF fromSouthRect = new RectF();

    @NotNull
    RectF fromWestRect = new RectF();

    @NotNull
    RectF fromEastRect = new RectF();

    /**
     * Hit squares for moving the connection's end to another side of its target, filled by
     * layoutToHandles.
     */
    @NotNull
    RectF toNorthRect = new RectF();

    @NotNull
    RectF toSouthRect = new RectF();

    @NotNull
    RectF toWestRect = new RectF();

    @NotNull
    RectF toEastRect = new RectF();

    /**
     * These text and shape paints are built once in initPaints and only read while drawing.
     */
    @NotNull
    private TextPaint nodeTextPaint;

    @NotNull
    private TextPaint enabledHeaderPaint;

    @NotNull
    private TextPaint disabledHeaderPaint;

    @NotNull
    private Paint backgroundPaint;

    @NotNull
    private Paint gridPaint;

    @NotNull
    private Paint connectionPaint;

    @NotNull
    private Paint arrowPaint;

    @NotNull
    private Paint handlePaint;

    @NotNull
    private Paint selectedPaint;

    @NotNull
    private Paint selectedFillPaint;

    @NotNull
    private Paint enabledBorderPaint;

    @NotNull
    private Paint disabledBorderPaint;

    @NotNull
    private Paint enabledFillPaint;

    @NotNull
    private Paint disabledFillPaint;

    @NotNull
    private Paint runningBorderPaint;

    @NotNull
    private Paint runningFillPaint;

    @NotNull
    private TextPaint connectionLabelPaint;

    @NotNull
    private Paint pinkPaint;

    /**
     * Labels drawn beside TRUE and FALSE connections, read from resources once.
     */
    private String trueText;
    private String falseText;

    /**
     * Source rectangle set to cover a whole icon, so drawBitmap scales the full bitmap into a 50
     * by 50 destination.
     */
    @NotNull
    private Rect srcRect = new Rect();

    @NotNull
    private Paint circleStrokePaint;

    @NotNull
    private Paint circleFillPaint;

    @NotNull
    private Paint errorPaint;

    @NotNull
    private Paint errorFillPaint;

    /**
     * Button icons decoded once from resources when the view is built.
     */
    @NotNull
    private Bitmap listIcon;

    @NotNull
    private Bitmap editIcon;

    @NotNull
    private Bitmap deleteIcon;

    @NotNull
    private Bitmap addIcon;

    @NotNull
    private Paint bitmapPaint;


    /**
     * Set by requestRecenter and consumed by the next onDraw, because fitToCanvas needs the canvas
     * width.
     */
    private boolean needsRecenter;

    /**
     * Timer created by startRepaintTimer; its task cancels and clears this field once repaintUntil
     * has passed.
     */
    @Nullable
    Timer repaintTimer;

    /**
     * Execution contexts reported as entered but not yet exited; being a set, repeated reports of
     * one context count once, and emptying it starts the repaint deadline.
     */
    @NotNull
    private HashSet runningContexts;

    /**
     * Wall-clock deadline in milliseconds after which the repaint timer stops; Long.MAX_VALUE
     * while contexts are running.
     */
    long repaintUntil;

    /**
     * Cached header string; null means onDraw rebuilds it from the flow on the next frame.
     */
    @Nullable
    private String headerText;

    /**
     * Appended to the display text of a disabled flow, with a leading space.
     */
    @NotNull
    private String disabledSuffix;

    /**
     * Supplies the default action and condition for new nodes and is passed to node labels, so it
     * must be set before nodes are drawn or created.
     */
    @NotNull
    ActionManagerService actionManagerService;

    /**
     * Header and button callbacks; the touch handler calls them directly, so they must be
     * registered before touches arrive.
     */
    @NotNull
    View.OnClickListener headerClickListener;

    @NotNull
    View.OnClickListener listClickListener;

    @NotNull
    View.OnClickListener editClickListener;

    @NotNull
    View.OnClickListener deleteClickListener;

    /**
     * Each constructor ends in initPaints, which also creates the node list and installs the zoom
     * and touch handling.
     */
    public FlowEditView(Context context) {
        super(context);
        initPaints();
    }

    public FlowEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FlowEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void setActionManagerService(@NotNull ActionManagerService actionManagerService) {
        this.actionManagerService = actionManagerService;
    }

    /**
     * Builds all per-view state in one place: lists, paints, icons, strings, an identity transform
     * and the gesture listeners. Sizes such as text size 16 and stroke width 2 are in flow units
     * because they are used under the canvas scale; the header paints and grid paint are used in
     * view pixels.
     */
    private void initPaints() {
        nodes = new ArrayList();

        runningContexts = new HashSet();

        // The leading space keeps the suffix apart from the flow's display text in the header.
        disabledSuffix = " " + getContext().getResources().getString(R.string.flow_disabled_suffix);

        nodeTextPaint = new TextPaint();
        nodeTextPaint.setColor(Color.parseColor("#FFFFFF"));
        nodeTextPaint.setStyle(Paint.Style.FILL);
        nodeTextPaint.setAntiAlias(true);
        nodeTextPaint.setTextSize(16f);

        connectionLabelPaint = new TextPaint();
        connectionLabelPaint.setColor(Color.parseColor("#00FF00"));
        connectionLabelPaint.setStyle(Paint.Style.FILL);
        connectionLabelPaint.setAntiAlias(true);
        connectionLabelPaint.setTextSize(16f);

        enabledHeaderPaint = new TextPaint();
        enabledHeaderPaint.setColor(Color.parseColor("#00FF00"));
        enabledHeaderPaint.setStyle(Paint.Style.FILL);
        enabledHeaderPaint.setTypeface(Typeface.DEFAULT_BOLD);
        enabledHeaderPaint.setAntiAlias(true);
        enabledHeaderPaint.setTextSize(28f);

        disabledHeaderPaint = new TextPaint();
        disabledHeaderPaint.setColor(Color.parseColor("#888888"));
        disabledHeaderPaint.setStyle(Paint.Style.FILL);
        disabledHeaderPaint.setTypeface(Typeface.DEFAULT_BOLD);
        disabledHeaderPaint.setAntiAlias(true);
        disabledHeaderPaint.setTextSize(28f);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.DKGRAY);
        backgroundPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#AAAAAA"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);

        connectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        connectionPaint.setColor(Color.parseColor("#888888"));
        connectionPaint.setStyle(Paint.Style.STROKE);
        connectionPaint.setStrokeWidth(2);

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.parseColor("#888888"));
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setStrokeWidth(2);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(Color.argb(100, 255, 255, 0));
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(6);

        selectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedFillPaint.setColor(Color.argb(100, 255, 255, 0));
        selectedFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectedFillPaint.setStrokeWidth(6);

        errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        errorPaint.setColor(Color.argb(160, 243, 60, 60));
        errorPaint.setStyle(Paint.Style.STROKE);
        errorPaint.setStrokeWidth(6);

        errorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        errorFillPaint.setColor(Color.argb(160, 243, 60, 60));
        errorFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        errorFillPaint.setStrokeWidth(6);

        enabledBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        enabledBorderPaint.setColor(Color.rgb(60, 197, 243));
        enabledBorderPaint.setStyle(Paint.Style.STROKE);
        enabledBorderPaint.setStrokeWidth(2);

        disabledBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        disabledBorderPaint.setColor(Color.rgb(180, 180, 180));
        disabledBorderPaint.setStyle(Paint.Style.STROKE);
        disabledBorderPaint.setStrokeWidth(2);

        runningBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        runningBorderPaint.setColor(Color.rgb(255, 0, 0));
        runningBorderPaint.setStyle(Paint.Style.STROKE);
        runningBorderPaint.setStrokeWidth(2);

        enabledFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        enabledFillPaint.setColor(Color.argb(80, 60, 197, 243));
        enabledFillPaint.setStyle(Paint.Style.FILL);

        disabledFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        disabledFillPaint.setColor(Color.argb(80, 255, 255, 255));
        disabledFillPaint.setStyle(Paint.Style.FILL);

        runningFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        runningFillPaint.setColor(Color.argb(80, 243, 60, 60));
        runningFillPaint.setStyle(Paint.Style.FILL);

        pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinkPaint.setColor(Color.rgb(255, 105, 128));
        pinkPaint.setStyle(Paint.Style.STROKE);
        pinkPaint.setStrokeWidth(2);

        circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleStrokePaint.setColor(Color.rgb(150, 150, 150));
        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setStrokeWidth(2);

        circleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleFillPaint.setColor(Color.argb(200, 255, 255, 255));
        circleFillPaint.setStyle(Paint.Style.FILL);

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(Color.argb(100, 255, 255, 0));
        handlePaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        Resources res = getResources();

        listIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_list);
        editIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_edit);
        deleteIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_delete);
        addIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_add);

        trueText = res.getString(R.string.connection_true);
        falseText = res.getString(R.string.connection_false);

        // Scale 1 and no offset, so flow coordinates start equal to view pixels.
        scale = 1f;
        offsetX = 0;
        offsetY = 0;

        final ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            // Keeps the flow point under the pinch focus fixed. With world = focus / scale -
            // offset, subtracting focus / scale and adding focus / (scale * factor) leaves that
            // value unchanged. Example: scale 1, offsetX 0, focusX 100, factor 2 gives offsetX
            // -100 + 50 = -50 and scale 2; the focus then maps to 100 / 2 + 50 = 100 as before.
            @Override
            public boolean onScale(@NotNull ScaleGestureDetector detector) {
                double factor = detector.getScaleFactor();
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();

                float lastCenterX = fx / scale;
                float lastCenterY = fy / scale;

                // keep the focus point in place while zooming
                offsetX -= lastCenterX;
                offsetY -= lastCenterY;

                offsetX += lastCenterX / factor;
                offsetY += lastCenterY / factor;

                // Scale is updated last because both offset steps above need the old scale.
                scale = (float) (scale * factor);

                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            // Sets lastX/lastY to the focus so that the first single-finger move after the pinch
            // measures its delta from there, not from the press before the pinch.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                lastX = detector.getFocusX();
                lastY = detector.getFocusY();
            }
        });

        // One-element array so the anonymous listener can change it; records whether the last
        // press hit the header, a button or a handle, in which case the following move and up
        // events are ignored.
        final boolean[] handled = new boolean[1];

        setOnTouchListener(new OnTouchListener() {
            // Every event goes to the scale detector first, and while a pinch is in progress
            // everything else is skipped so drags and taps don't fight the zoom. It returns true
            // for every event so the view keeps receiving the gesture.
            @Override
            public boolean onTouch(@NotNull View v, @NotNull MotionEvent event) {
                detector.onTouchEvent(event);

                if (!detector.isInProgress()) {
                    // Hit order matters: the header in view pixels first, then the list, edit and
                    // delete buttons, then the eight connection side handles in flow coordinates;
                    // the first match wins and takes the whole gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Read once so all handle tests below use the same connection.
                        final Connection connection = selectedConnection;

                        if (headerRect.contains(event.getX(), event.getY())) {
                            handled[0] = true;
                            headerClickListener.onClick(v);
                        } else if (showListButton && topRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            listClickListener.onClick(v);
                        } else if (showEditButton && leftRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            editClickListener.onClick(v);
                        } else if (showDeleteButton && rightRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            deleteClickListener.onClick(v);
                        } else if (connection != null && showFromHandles && fromNorthRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionFromSide(connection, Direction.NORTH);
                        } else if (connection != null && showFromHandles && fromSouthRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionFromSide(connection, Direction.SOUTH);
                        } else if (connection != null && showFromHandles && fromWestRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionFromSide(connection, Direction.WEST);
                        } else if (connection != null && showFromHandles && fromEastRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionFromSide(connection, Direction.EAST);
                        } else if (connection != null && showToHandles && toNorthRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionToSide(connection, Direction.NORTH);
                        } else if (connection != null && showToHandles && toSouthRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionToSide(connection, Direction.SOUTH);
                        } else if (connection != null && showToHandles && toWestRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionToSide(connection, Direction.WEST);
                        } else if (connection != null && showToHandles && toEastRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                            handled[0] = true;
                            setConnectionToSide(connection, Direction.EAST);
                        } else {
                            // Nothing interactive was hit: hide the buttons and handles until the
                            // up event recomputes them, and remember the press point for a drag.
                            handled[0] = false;
                            showListButton = false;
                            showEditButton = false;
                            showDeleteButton = false;
                            showFromHandles = false;
                            showToHandles = false;

                            lastX = event.getX();
                            lastY = event.getY();

                            // A press on the add button starts a drag; the button stays put until
                            // the first move.
                            if (addButtonVisible && addButtonRect.contains(toWorldX(event.getX()), toWorldY(event.getY()))) {
                                draggingAddButton = true;
                            } else {
                                // selectNodeAt leaves selectedNode unchanged when no node contains
                                // the point, so nodeUnder may be the earlier selection and the
                                // bounds test below clears it. A press on empty space while a node
                                // is selected therefore only clears that node; connections are
                                // hit-tested only when no node was selected before the press.
                                selectNodeAt(toWorldX(event.getX()), toWorldY(event.getY()));

                                final Node nodeUnder = selectedNode;
                                if (nodeUnder != null) {
                                    lastX = event.getX();
                                    lastY = event.getY();
                                }

                                if ((nodeUnder != null) && (!nodeUnder.getBounds().contains(toWorldX(event.getX()), toWorldY(event.getY())))) {
                                    selectedNode = null;
                                }
                                if (nodeUnder == null) {
                                    selectConnectionAt(toWorldX(event.getX()), toWorldY(event.getY()));
                                }
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // An add-button release with a selected node goes to handleTap, which may
                        // open dialogs and leave draggingAddButton set until a choice or cancel
                        // clears it, so the button stays where it was dropped meanwhile. Any other
                        // release just ends dragging. Both paths snap all nodes to the 35-unit
                        // grid and rebuild the button layout.
                        if (!handled[0]) {
                            if (draggingAddButton && (selectedNode != null)) {
                                handleTap(toWorldX(event.getX()), toWorldY(event.getY()));
                            } else {
                                draggingAddButton = false;
                            }

                            snapNodesToGrid();
                            updateSelectionState();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (!handled[0]) {
                            // A drag hides all buttons and handles; the add button is shown again
                            // below if it is the thing being dragged.
                            showListButton = false;
                            showEditButton = false;
                            showDeleteButton = false;
                            addButtonVisible = false;
                            showFromHandles = false;
                            showToHandles = false;

                            Node nodeUnder = selectedNode;

                            // With no node selected, the node under the finger, if any, is picked
                            // up, so a drag can start on an unselected node.
                            if (nodeUnder == null) {
                                selectNodeAt(toWorldX(event.getX()), toWorldY(event.getY()));
                                nodeUnder = selectedNode;
                                if (nodeUnder != null) {
                                    lastX = event.getX();
                                    lastY = event.getY();
                                }
                            }

                            if (draggingAddButton) {
                                addButtonVisible = true;
                                float newX = event.getX();
                                float newY = event.getY();

                                // Pixel deltas are divided by scale: at scale 2 a 40-pixel move
                                // shifts the button 20 flow units, which is 40 pixels again on
                                // screen.
                                float offX = newX - lastX;
                                float offY = newY - lastY;

                                addButtonRect.offset(offX / scale, offY / scale);

                                lastX = newX;
                                lastY = newY;
                            } else if (nodeUnder != null) {
                                float newX = event.getX();
                                float newY = event.getY();

                                float offX = newX - lastX;
                                float offY = newY - lastY;

                                // Moves the node's own bounds; its connections follow on the next
                                // draw because every path is rebuilt in onDraw.
                                nodeUnder.getBounds().offset(offX / scale, offY / scale);

                                lastX = newX;
                                lastY = newY;
                            } else {
                                float newX = event.getX();
                                float newY = event.getY();

                                float offX = newX - lastX;
                                float offY = newY - lastY;

                                // Dragging empty space pans the view by the same flow-unit delta.
                                offsetX += offX / scale;
                                offsetY += offY / scale;

                                lastX = newX;
                                lastY = newY;
                            }
                        }
                    }
                    // Redraws after any non-pinch event, since every branch above can change what
                    // is shown.
                    invalidate();
                }
                return true;
            }
        });
    }


    public float getScale() {
        return scale;
    }

    /**
     * These setters only store the value; the caller must invalidate for the change to appear.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }


    /**
     * Changes the side, then recomputes the handle squares; the new path and label point appear
     * only at the next draw, where onDraw calls updateSelectionState again after rebuilding them.
     */
    private void setConnectionFromSide(@NotNull Connection connection, Direction direction) {
        connection.setFromSide(direction);
        invalidate();
        updateSelectionState();
    }

    private void setConnectionToSide(@NotNull Connection connection, Direction direction) {
        connection.setToSide(direction);
        invalidate();
        updateSelectionState();
    }

    /**
     * Derives button and handle visibility and their hit squares from the current selection;
     * called from touch handling, the dialogs and every onDraw. A selected node shows list; it
     * shows edit only for a composite with at least one item or an action or condition that isn't
     * the do-nothing kind; it shows delete for anything but a composite.
     */
    final void updateSelectionState() {
        final Node node = selectedNode;
        if (node != null) {
            showListButton = true;
            showEditButton = false;
            if (node instanceof CompositeNode) {
                showEditButton = ((CompositeNode) node).getItems().size() >= 1;
            } else if (node instanceof ActionNode) {
                showEditButton = !(((ActionNode) node).getAction() instanceof DoNothingAction);
            } else if (node instanceof ConditionNode) {
                showEditButton = !(((ConditionNode) node).getCondition() instanceof DoNothingCondition);
            }
            showDeleteButton = !(node instanceof CompositeNode);
            showFromHandles = false;
            showToHandles = false;

            final RectF bounds = node.getBounds();

            // Each square is 80 by 80 and touches the node: bounds (100, 200, 260, 280) give
            // topRect (140, 120, 220, 200), leftRect (20, 200, 100, 280) and rightRect (260, 200,
            // 340, 280).
            topRect.set(bounds.centerX() - 40, bounds.top - 80, bounds.centerX() + 40, bounds.top);
            leftRect.set(bounds.left - 80, bounds.centerY() - 40, bounds.left, bounds.centerY() + 40);
            rightRect.set(bounds.right, bounds.centerY() - 40, bounds.right + 80, bounds.centerY() + 40);
        } else {
            // A selected connection only offers delete, centered on the label point from the last
            // draw, plus both sets of side handles.
            final Connection connection = selectedConnection;
            if (connection != null) {
                showListButton = false;
                showEditButton = false;
                showDeleteButton = true;
                showFromHandles = true;
                showToHandles = true;

                ConnectionPath connectionPathState = connection.getPathState();

                rightRect.set(connectionPathState.labelPoint.x - 40, connectionPathState.labelPoint.y - 40, connectionPathState.labelPoint.x + 40, connectionPathState.labelPoint.y + 40);
                connectionPathState.layoutFromHandles(fromNorthRect, fromSouthRect, fromWestRect, fromEastRect);
                connectionPathState.layoutToHandles(toNorthRect, toSouthRect, toWestRect, toEastRect);
            } else {
                showListButton = false;
                showEditButton = false;
                showDeleteButton = false;
                showFromHandles = false;
                showToHandles = false;
            }
        }

        // The add button follows the selection except during a drag; for the bounds above it
        // becomes (140, 300, 220, 380), 20 units under the node.
        if ((selectedNode != null) && !draggingAddButton) {
            final RectF bounds = selectedNode.getBounds();
            addButtonRect.set(bounds.centerX() - 40, bounds.bottom + 20, bounds.centerX() + 40, bounds.bottom + 20 + 80);
            addButtonVisible = true;
        } else if (!draggingAddButton) {
            addButtonVisible = false;
        }
    }

    /**
     * Decides what dropping the add button at flow point (x, y) does. The first node in list order
     * under the point is the target: dropping on the selected node cancels, dropping on another
     * node links to it through selectNode, and dropping on empty space leads to showConnectMenu to
     * create a node.
     */
    private void handleTap(final float x, final float y) {
        Node tapped = null;
        for (Object n : nodes) {
            Node node = (Node) n;
            if (node.getBounds().contains(x, y)) {
                tapped = node;
                break;
            }
        }
        if (tapped == selectedNode) {
            draggingAddButton = false;
        } else if (tapped != null) {
            selectNode(tapped);
        } else if (selectedNode != null) {
            final RectF bounds = selectedNode.getBounds();

            // the add button was dropped right below the selected node
            if (bounds.contains(x, y - bounds.height())) {
                // The test shifts the drop point up by one node height: bounds (100, 200, 260,
                // 280) with a drop at y 320 test y 240, which is inside. After the tip, the new
                // node is centered 1.5 heights below the node's bottom, 280 + 120 = 400 in the
                // example, instead of at the drop point.
                TipDialog.showTipDialog(getContext(), R.string.tip_title, R.string.tip_create_placed_object_message, "dont_show_again_tip_create_placed_object", new TipListener() {
                    @Override
                    public void onTipClosed(boolean dontShow) {
                        // A false flag continues to the connect menu; a true flag abandons the
                        // drop and restores the usual button layout.
                        if (!dontShow) {
                            showConnectMenu(x, bounds.bottom + 3 * bounds.height() / 2);
                        } else {
                            draggingAddButton = false;
                            updateSelectionState();
                            invalidate();
                        }
                    }
                });
            } else {
                showConnectMenu(x, y);
            }
        } else {
            showConnectMenu(x, y);
        }
    }

    /**
     * Links the current selection to an existing node, leaving the source's south side and
     * entering the target's north side, then moves the selection to that node. A condition source
     * first asks for the TRUE or FALSE branch, and cancelling that dialog links nothing. A source
     * that is neither action, condition nor composite gets no link, but the selection still moves.
     */
    private void selectNode(@NotNull final Node node) {
        if (selectedNode instanceof ConditionNode) {
            final ConditionNode conditionNode = (ConditionNode) selectedNode;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.select_condition_title);
            builder.setItems(new String[]{getContext().getString(R.string.connection_true), getContext().getString(R.string.connection_false)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NotNull DialogInterface dialog, int which) {
                    draggingAddButton = false;
                    // Item 0 is the true label, matching the order of the array passed to
                    // setItems.
                    if (which == 0) {
                        conditionNode.addLink(new Connection(node, ConnectionType.TRUE, Direction.SOUTH, Direction.NORTH));
                    } else {
                        conditionNode.addLink(new Connection(node, ConnectionType.FALSE, Direction.SOUTH, Direction.NORTH));
                    }
                    selectedNode = node;
                    final RectF bounds = selectedNode.getBounds();
                    addButtonRect.set(bounds.centerX() - 40, bounds.bottom + 20, bounds.centerX() + 40, bounds.bottom + 20 + 80);
                    addButtonVisible = true;
                    updateSelectionState();
                    invalidate();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(@NotNull DialogInterface dialog) {
                    draggingAddButton = false;
                    updateSelectionState();
                    invalidate();
                }
            });
            builder.create().show();
        } else {
            draggingAddButton = false;
            if (selectedNode instanceof ActionNode) {
                selectedNode.addLink(new Connection(node, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
            } else if (selectedNode instanceof CompositeNode) {
                selectedNode.addLink(new Connection(node, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
            }
            selectedNode = node;
            final RectF bounds = selectedNode.getBounds();
            addButtonRect.set(bounds.centerX() - 40, bounds.bottom + 20, bounds.centerX() + 40, bounds.bottom + 20 + 80);
            addButtonVisible = true;
            updateSelectionState();
            invalidate();
        }
    }

    /**
     * A condition source picks its branch first and hands it on; other sources go straight to the
     * node type dialog with isTrue true, which is only read for condition sources.
     */
    private void showConnectMenu(final float x, final float y) {
        if (selectedNode instanceof ConditionNode) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.select_condition_title);
            builder.setItems(new String[]{getContext().getString(R.string.connection_true), getContext().getString(R.string.connection_false)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NotNull DialogInterface dialog, int which) {
                    boolean isTrue = (which == 0);
                    showAddNodeDialog(x, y, isTrue);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(@NotNull DialogInterface dialog) {
                    draggingAddButton = false;
                    updateSelectionState();
                    invalidate();
                }
            });
            builder.create().show();
        } else {
            showAddNodeDialog(x, y, true);
        }
    }

    /**
     * Creates a node of the chosen type centered on (x, y), links the selection to it, adds it to
     * nodes and makes it the selection. Item 0 makes an action node and item 1 a condition node,
     * each starting with the service's special action or condition.
     */
    private void showAddNodeDialog(final float x, final float y, final boolean isTrue) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_container_type_title);
        builder.setItems(new String[]{getContext().getString(R.string.action), getContext().getString(R.string.condition)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NotNull DialogInterface dialog, int which) {
                // Defaults to an action node, so an index the switch doesn't handle still yields
                // one.
                Node node = new ActionNode(flow, actionManagerService.getSpecialAction());
                switch (which) {
                    case 0: {
                        node = new ActionNode(flow, actionManagerService.getSpecialAction());
                        break;
                    }
                    case 1: {
                        node = new ConditionNode(flow, actionManagerService.getSpecialCondition());
                        break;
                    }
                }
                final RectF nodeBounds = node.getBounds();
                // Centers the node on the drop point: a node 160 by 80 at (300, 400) gets its
                // top-left at (220, 360), which snapNodesToGrid below moves to (210, 350).
                nodeBounds.offsetTo(x - (nodeBounds.width() / 2f), y - (nodeBounds.height() / 2f));

                // The connection type follows the source kind: NORMAL for actions and composites,
                // TRUE or FALSE for conditions by the branch chosen earlier.
                if (selectedNode instanceof ActionNode) {
                    final ActionNode actionNode = (ActionNode) selectedNode;

                    actionNode.addLink(new Connection(node, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
                    nodes.add(node);
                } else if (selectedNode instanceof ConditionNode) {
                    final ConditionNode conditionNode = (ConditionNode) selectedNode;

                    if (isTrue) {
                        conditionNode.addLink(new Connection(node, ConnectionType.TRUE, Direction.SOUTH, Direction.NORTH));
                    } else {
                        conditionNode.addLink(new Connection(node, ConnectionType.FALSE, Direction.SOUTH, Direction.NORTH));
                    }
                    nodes.add(node);
                } else if (selectedNode instanceof CompositeNode) {
                    final CompositeNode compositeNode = (CompositeNode) selectedNode;

                    compositeNode.addLink(new Connection(node, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
                    nodes.add(node);
                }

                draggingAddButton = false;
                // Snapping runs before the add button is placed, so the button lines up with the
                // node's final position.
                snapNodesToGrid();
                selectedNode = node;
                final RectF bounds = selectedNode.getBounds();
                addButtonRect.set(bounds.centerX() - 40, bounds.bottom + 20, bounds.centerX() + 40, bounds.bottom + 20 + 80);
                addButtonVisible = true;
                updateSelectionState();
                // Invokes the list-button listener as if the list button of the new node had been
                // pressed.
                listClickListener.onClick(FlowEditView.this);
                invalidate();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(@NotNull DialogInterface dialog) {
                draggingAddButton = false;
                updateSelectionState();
                invalidate();
            }
        });
        builder.create().show();
    }

    /**
     * Moves each node's top-left corner to the nearest multiple of 35 flow units and keeps its
     * size. Math.round rounds halves up: left 52 gives 1.49 and so 35, left 53 gives 1.51 and so
     * 70, and left -20 gives -0.57, which rounds to -1, so -35.
     */
    final void snapNodesToGrid() {
        for (Object n : nodes) {
            Node node = (Node) n;
            RectF nodeBounds = node.getBounds();
            float x = nodeBounds.left;
            float y = nodeBounds.top;
            nodeBounds.offsetTo(Math.round(x / 35) * 35, Math.round(y / 35) * 35);
        }
    }

    // converts a view coordinate into the flow's coordinate space
    private float toWorldX(float x) {
        // Inverse of the drawing transform: at scale 2 and offsetX -50, view x 100 maps to 100 / 2
        // + 50 = 100.
        return x / scale - offsetX;
    }

    private float toWorldY(float y) {
        return y / scale - offsetY;
    }

    /**
     * Selects the first node in list order whose bounds contain the flow point and drops the
     * connection selection; with no hit both selections stay as they were.
     */
    final void selectNodeAt(final float x, final float y) {
        final int size = nodes.size();

        for (int i = 0; i < size; i++) {
            final Node compositeNode = (Node) nodes.get(i);
            if (compositeNode.getBounds().contains(x, y)) {
                selectedNode = compositeNode;
                selectedConnection = null;
                break;
            }
        }
    }

    /**
     * Selects the first connection, in node then link order, whose last drawn path passes within a
     * 40 by 40 square around the flow point, with the point truncated to int. Connections whose
     * path state has no sourceNode recorded by onDraw are skipped.
     */
    final void selectConnectionAt(final float x, final float y) {
        selectedConnection = null;

        // validSpace is reused for every path, since setPath replaces its content with the path
        // clipped to the touch square.
        final Region validSpace = new Region();
        final Region region = new Region(new Rect((int) x - 20, (int) y - 20, (int) x + 20, (int) y + 20));
        final RectF scratchRect = new RectF();

        for (Object n : nodes) {
            Node node = (Node) n;
            for (Object c : node.getLinks()) {
                Connection connection = (Connection) c;
                final ConnectionPath connectionPathState = connection.getPathState();
                if (connectionPathState.sourceNode != null) {
                    // setPath returns whether the clipped region is non-empty. When it is empty,
                    // the path's bounding box is tested against the square instead; otherwise op
                    // with INTERSECT returns true when the region and the square overlap.
                    final boolean setupComplete = validSpace.setPath(connectionPathState.path, region);
                    if (!setupComplete) {
                        connectionPathState.path.computeBounds(scratchRect, true);
                        if (scratchRect.intersect((int) x - 20, (int) y - 20, (int) x + 20, (int) y + 20)) {
                            selectedConnection = connection;
                            updateSelectionState();
                            return;
                        }
                    } else if (validSpace.op((int) x - 20, (int) y - 20, (int) x + 20, (int) y + 20, Region.Op.INTERSECT)) {
                        selectedConnection = connection;
                        updateSelectionState();
                        return;
                    }
                }
            }
        }
    }

    @Nullable
    public Node getSelectedNode() {
        return selectedNode;
    }

    @NotNull
    public Flow getFlow() {
        return flow;
    }

    /**
     * Replaces the node list with the nodes reachable from the new flow's start container and
     * snaps them; it neither clears the selection nor redraws.
     */
    public void setFlow(@NotNull Flow flow) {
        this.flow = flow;
        loadNodes();
        snapNodesToGrid();
    }

    /**
     * Deferred to onDraw because fitToCanvas needs the canvas width; postInvalidate allows calling
     * this from any thread.
     */
    public void requestRecenter() {
        needsRecenter = true;
        postInvalidate();
    }

    /**
     * Builds a fresh list, so a list obtained earlier from getNodes no longer reflects the view.
     * Only nodes reachable through links from the start container are listed.
     */
    private void loadNodes() {
        nodes = new ArrayList();
        CompositeNode compositeNode = flow.getStartContainer();
        nodes.add(compositeNode);
        addConnectedNodes(compositeNode.getLinks());
    }

    /**
     * Depth-first walk; the contains check skips targets already listed, which stops cycles and
     * keeps each node once. Example: start links to A and B, and A links to B, giving the order
     * start, A, B. Recursion depth grows with the longest chain of newly found nodes.
     */
    private void addConnectedNodes(@NotNull ArrayList connections) {
        for (Object c : connections) {
            Connection connection = (Connection) c;
            if (!nodes.contains(connection.getTarget())) {
                nodes.add(connection.getTarget());
                addConnectedNodes(connection.getTarget().getLinks());
            }
        }
    }

    @NotNull
    public ArrayList getNodes() {
        return nodes;
    }

    /**
     * Scratch path for grid dots, emptied after each frame.
     */
    @NotNull
    private Path gridPath = new Path();

    /**
     * Two-float buffer shared by every mapping helper; its contents are valid only until the next
     * mapping call.
     */
    @NotNull
    private final float[] pointBuffer = new float[2];

    @NotNull
    private RectF fromBounds = new RectF();

    @NotNull
    private RectF toBounds = new RectF();

    /**
     * Turns a connection's real geometry into the one orientation each routing helper handles;
     * inverseMatrix maps the computed points back.
     */
    @NotNull
    private Matrix rotateMatrix = new Matrix();

    @NotNull
    private Matrix inverseMatrix = new Matrix();

    @NotNull
    private Path nodePath = new Path();

    /**
     * Text layout per node, keyed by the node object; built on first draw with the node's width at
     * that time, and kept until clearCaches(true) or dispose.
     */
    @NotNull
    private HashMap layoutCache = new HashMap();

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        // Recentering waits for a draw because it needs the canvas width.
        if (needsRecenter) {
            fitToCanvas(canvas);
            needsRecenter = false;
        }

        canvas.save();

        // The grid is drawn before the transform because drawGrid computes pixel positions itself
        // from scale and offsets.
        drawGrid(canvas);

        // Scaling before translating makes the translation count in flow units, matching toWorldX
        // and toWorldY.
        canvas.scale(scale, scale);
        canvas.translate(offsetX, offsetY);

        final Connection selectedConnectionLocal = selectedConnection;
        final int nodesSize = nodes.size();

        for (int i = 0; i < nodesSize; i++) {
            final Node node = (Node) nodes.get(i);
            final RectF from = node.getBounds();

            final ArrayList links = node.getLinks();
            final int linksSize = links.size();

            for (int j = 0; j < linksSize; j++) {
                final Connection link = (Connection) links.get(j);
                final RectF to = link.getTarget().getBounds();

                // Each path state is rebuilt from scratch every frame and records its source node
                // and connection; hit testing, deletion and handle placement later read these.
                final ConnectionPath connectionPathState = link.getPathState();
                connectionPathState.sourceNode = node;
                connectionPathState.connection = link;
                connectionPathState.path.rewind();
                connectionPathState.arrowPath.rewind();

                // Each side pair picks a routing helper and a rotation. drawConnectionDown handles
                // leaving a bottom and entering a top, drawConnectionUp leaving and entering
                // bottoms, drawConnectionSide leaving the right side and entering a top; the
                // rotation, with optional mirroring, turns the real sides into those. Example:
                // WEST to EAST uses 270 degrees, which turns the west side into the bottom and the
                // east side into the top.
                switch (link.getFromSide()) {
                    case NORTH:
                        switch (link.getToSide()) {
                            case NORTH:
                                drawConnectionUp(canvas, connectionPathState, link, from, to, 180);
                                break;
                            case SOUTH:
                                drawConnectionDown(canvas, connectionPathState, link, from, to, 180);
                                break;
                            case WEST:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 90, false, false);
                                break;
                            case EAST:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 90, true, false);
                                break;
                        }
                        break;
                    case SOUTH:
                        switch (link.getToSide()) {
                            case NORTH:
                                drawConnectionDown(canvas, connectionPathState, link, from, to, 0);
                                break;
                            case SOUTH:
                                drawConnectionUp(canvas, connectionPathState, link, from, to, 0);
                                break;
                            case WEST:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 270, true, false);
                                break;
                            case EAST:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 270, false, false);
                                break;
                        }
                        break;
                    case WEST:
                        switch (link.getToSide()) {
                            case NORTH:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 180, false, true);
                                break;
                            case SOUTH:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 180, false, false);
                                break;
                            case WEST:
                                drawConnectionUp(canvas, connectionPathState, link, from, to, 270);
                                break;
                            case EAST:
                                drawConnectionDown(canvas, connectionPathState, link, from, to, 270);
                                break;
                        }
                        break;
                    case EAST:
                        switch (link.getToSide()) {
                            case NORTH:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 0, false, false);
                                break;
                            case SOUTH:
                                drawConnectionSide(canvas, connectionPathState, link, from, to, 0, false, true);
                                break;
                            case WEST:
                                drawConnectionDown(canvas, connectionPathState, link, from, to, 90);
                                break;
                            case EAST:
                                drawConnectionUp(canvas, connectionPathState, link, from, to, 90);
                                break;
                        }
                        break;
                }

                // The highlight is stroked over the plain path the helper already drew; the
                // running colors take precedence over the selection colors.
                if (isConnectionRunning(link)) {
                    canvas.drawPath(connectionPathState.path, errorPaint);
                    canvas.drawPath(connectionPathState.arrowPath, errorFillPaint);
                } else if (link == selectedConnectionLocal) {
                    canvas.drawPath(connectionPathState.path, selectedPaint);
                    canvas.drawPath(connectionPathState.arrowPath, selectedFillPaint);
                }
            }
        }

        // Called here, after the path states were rebuilt, so the connection's delete button and
        // handles use this frame's geometry.
        updateSelectionState();

        float draggingX = 0f;
        float draggingY = 0f;

        // Center of the add button, used below to highlight a node under it while it is being
        // dragged.
        if ((selectedNode != null) && (addButtonVisible)) {
            draggingX = addButtonRect.centerX();
            draggingY = addButtonRect.centerY();
        }

        final int nodesSize2 = nodes.size();
        for (int i = 0; i < nodesSize2; i++) {
            final Node node = (Node) nodes.get(i);
            final RectF nodeBounds = node.getBounds();
            final boolean isRunning = isNodeRunning(node);

            boolean isDragging = draggingAddButton && node.getBounds().contains(draggingX, draggingY);

            // The selected node and a node under the dragged add button are highlighted; the rest
            // use enabled or running colors, and composites whose items are all done use the
            // disabled fill and border unless running. Conditions are diamonds through the
            // midpoints of their bounds, composites rounded rectangles with radius 20, and other
            // nodes plain rectangles.
            if ((node != selectedNode) && (!isDragging)) {
                if (node instanceof ConditionNode) {
                    nodePath.rewind();
                    nodePath.moveTo(nodeBounds.centerX(), nodeBounds.top);
                    nodePath.lineTo(nodeBounds.right, nodeBounds.centerY());
                    nodePath.lineTo(nodeBounds.centerX(), nodeBounds.bottom);
                    nodePath.lineTo(nodeBounds.left, nodeBounds.centerY());
                    nodePath.close();
                    canvas.drawPath(nodePath, isRunning ? runningFillPaint : enabledFillPaint);
                    canvas.drawPath(nodePath, isRunning ? runningBorderPaint : enabledBorderPaint);
                } else if (node instanceof CompositeNode) {
                    if (((CompositeNode) node).allItemsDone()) {
                        canvas.drawRoundRect(nodeBounds, 20, 20, isRunning ? runningFillPaint : disabledFillPaint);
                        canvas.drawRoundRect(nodeBounds, 20, 20, isRunning ? runningBorderPaint : disabledBorderPaint);
                    } else {
                        canvas.drawRoundRect(nodeBounds, 20, 20, isRunning ? runningFillPaint : enabledFillPaint);
                        canvas.drawRoundRect(nodeBounds, 20, 20, isRunning ? runningBorderPaint : enabledBorderPaint);
                    }
                } else {
                    canvas.drawRect(nodeBounds, isRunning ? runningFillPaint : enabledFillPaint);
                    canvas.drawRect(nodeBounds, isRunning ? runningBorderPaint : enabledBorderPaint);
                }
            } else if (node instanceof ConditionNode) {
                // Highlighted shapes take the disabled border under the translucent selection
                // stroke, except that a running condition keeps its running border.
                nodePath.rewind();
                nodePath.moveTo(nodeBounds.centerX(), nodeBounds.top);
                nodePath.lineTo(nodeBounds.right, nodeBounds.centerY());
                nodePath.lineTo(nodeBounds.centerX(), nodeBounds.bottom);
                nodePath.lineTo(nodeBounds.left, nodeBounds.centerY());
                nodePath.close();

                canvas.drawPath(nodePath, isRunning ? runningFillPaint : enabledFillPaint);
                canvas.drawPath(nodePath, isRunning ? runningBorderPaint : disabledBorderPaint);
                canvas.drawPath(nodePath, selectedPaint);
            } else if (node instanceof CompositeNode) {
                if (((CompositeNode) node).allItemsDone()) {
                    canvas.drawRoundRect(nodeBounds, 20, 20, isRunning ? runningFillPaint : disabledFillPaint);
                    canvas.drawRoundRect(nodeBounds, 20, 20, disabledBorderPaint);
                    canvas.drawRoundRect(nodeBounds, 20, 20, selectedPaint);
                } else {
                    canvas.drawRoundRect(nodeBounds, 20, 20, isRunning ? runningFillPaint : enabledFillPaint);
                    canvas.drawRoundRect(nodeBounds, 20, 20, disabledBorderPaint);
                    canvas.drawRoundRect(nodeBounds, 20, 20, selectedPaint);
                }
            } else {
                canvas.drawRect(nodeBounds, isRunning ? runningFillPaint : enabledFillPaint);
                canvas.drawRect(nodeBounds, disabledBorderPaint);
                canvas.drawRect(nodeBounds, selectedPaint);
            }

            // The label is clipped to the bounds inset by 5 units so long text doesn't spill out;
            // save and restore undo both the clip and the translate below.
            canvas.save();
            scratchRect.set(nodeBounds);
            scratchRect.inset(5, 5);
            canvas.clipRect(scratchRect);

            // Labels are HTML from the node; the layout width is fixed when it is built, so it is
            // cached until the label may have changed.
            StaticLayout layout = (StaticLayout) layoutCache.get(node);

            if (layout == null) {
                layout = new StaticLayout(Html.fromHtml(node.getLabel(actionManagerService)), nodeTextPaint, (int) scratchRect.width(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                layoutCache.put(node, layout);
            }
            // Short text is centered vertically; text taller than the box starts at its top and is
            // cut off by the clip. Example: a 30-unit layout in a box with centerY 245 starts at
            // 245 - 15 = 230.
            canvas.translate(scratchRect.left, (layout.getHeight() < scratchRect.height()) ? (scratchRect.centerY() - layout.getHeight() / 2) : scratchRect.top);
            layout.draw(canvas);

            canvas.restore();
        }

        // The connector runs from the node's bottom center halfway down, across, and down to one
        // unit above the circle; with radius 30 centered in the 80-unit square, the circle's top
        // lies 10 units below the square's top.
        if ((selectedNode != null) && addButtonVisible) {
            if (selectedNode != null) {
                RectF fromRect = selectedNode.getBounds();
                RectF toRect = addButtonRect;

                nodePath.rewind();

                nodePath.moveTo(fromRect.centerX(), fromRect.bottom);
                nodePath.lineTo(fromRect.centerX(), (fromRect.bottom + toRect.top) / 2);
                nodePath.lineTo(toRect.centerX(), (fromRect.bottom + toRect.top) / 2);
                nodePath.lineTo(toRect.centerX(), toRect.top + 9);

                canvas.drawPath(nodePath, connectionPaint);
            }

            // Each button is a 30-unit circle with its icon scaled into a 50 by 50 square at the
            // same center.
            canvas.drawCircle(addButtonRect.centerX(), addButtonRect.centerY(), 30, circleFillPaint);
            canvas.drawCircle(addButtonRect.centerX(), addButtonRect.centerY(), 30, circleStrokePaint);

            scratchRect.set(addButtonRect.centerX() - 25, addButtonRect.centerY() - 25, addButtonRect.centerX() + 25, addButtonRect.centerY() + 25);
            srcRect.set(0, 0, addIcon.getWidth(), addIcon.getHeight());
            canvas.drawBitmap(addIcon, srcRect, scratchRect, bitmapPaint);
        }

        // The list, edit and delete buttons use the same drawing as the add button, centered on
        // their hit squares.
        if (showListButton) {
            canvas.drawCircle(topRect.centerX(), topRect.centerY(), 30, circleFillPaint);
            canvas.drawCircle(topRect.centerX(), topRect.centerY(), 30, circleStrokePaint);
            scratchRect.set(topRect.centerX() - 25, topRect.centerY() - 25, topRect.centerX() + 25, topRect.centerY() + 25);
            srcRect.set(0, 0, listIcon.getWidth(), listIcon.getHeight());
            canvas.drawBitmap(listIcon, srcRect, scratchRect, bitmapPaint);
        }
        if (showEditButton) {
            canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), 30, circleFillPaint);
            canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), 30, circleStrokePaint);
            scratchRect.set(leftRect.centerX() - 25, leftRect.centerY() - 25, leftRect.centerX() + 25, leftRect.centerY() + 25);
            srcRect.set(0, 0, editIcon.getWidth(), editIcon.getHeight());
            canvas.drawBitmap(editIcon, srcRect, scratchRect, bitmapPaint);
        }
        if (showDeleteButton) {
            canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), 30, circleFillPaint);
            canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), 30, circleStrokePaint);
            scratchRect.set(rightRect.centerX() - 25, rightRect.centerY() - 25, rightRect.centerX() + 25, rightRect.centerY() + 25);
            srcRect.set(0, 0, deleteIcon.getWidth(), deleteIcon.getHeight());
            canvas.drawBitmap(deleteIcon, srcRect, scratchRect, bitmapPaint);
        }

        // A handle is drawn only for the three sides the connection doesn't already use.
        if (showFromHandles) {
            if (selectedConnectionLocal.getFromSide() != Direction.NORTH) {
                drawHandle(canvas, fromNorthRect);
            }
            if (selectedConnectionLocal.getFromSide() != Direction.SOUTH) {
                drawHandle(canvas, fromSouthRect);
            }
            if (selectedConnectionLocal.getFromSide() != Direction.WEST) {
                drawHandle(canvas, fromWestRect);
            }
            if (selectedConnectionLocal.getFromSide() != Direction.EAST) {
                drawHandle(canvas, fromEastRect);
            }
        }
        if (showToHandles) {
            if (selectedConnectionLocal.getToSide() != Direction.NORTH) {
                drawHandle(canvas, toNorthRect);
            }
            if (selectedConnectionLocal.getToSide() != Direction.SOUTH) {
                drawHandle(canvas, toSouthRect);
            }
            if (selectedConnectionLocal.getToSide() != Direction.WEST) {
                drawHandle(canvas, toWestRect);
            }
            if (selectedConnectionLocal.getToSide() != Direction.EAST) {
                drawHandle(canvas, toEastRect);
            }
        }

        // Back to view pixels, so the header stays fixed while zooming and panning.
        canvas.restore();

        // Header height is 15 + 28 = 43 pixels with the text baseline at 5 + 28 = 33, both from
        // the header text size.
        int headerHeight = (int) (15 + enabledHeaderPaint.getTextSize());

        headerRect.set(0, 0, getWidth(), headerHeight);
        canvas.drawRect(headerRect, flow.isEnabled() ? enabledFillPaint : disabledFillPaint);
        canvas.drawLine(0, headerHeight, getWidth(), headerHeight, flow.isEnabled() ? enabledBorderPaint : disabledBorderPaint);

        // Built once and reused until clearCaches resets it, including the disabled suffix when
        // the flow is off.
        if (headerText == null) {
            headerText = flow.isEnabled() ? flow.getDisplayText() : (flow.getDisplayText() + disabledSuffix);
        }
        canvas.drawText(headerText, 10, 5 + enabledHeaderPaint.getTextSize(), flow.isEnabled() ? enabledHeaderPaint : disabledHeaderPaint);
    }


    // draws a dot every 35 units, skipped when zoomed out too far
    private void drawGrid(final Canvas canvas) {
        // Dot spacing in pixels is 35 * scale, and only the horizontal count is checked: at 40 or
        // more columns nothing is drawn. Example: width 1080 at scale 1 gives endX 1150 and 1150 /
        // 35 = 32.9 columns, so dots appear; at scale 0.5 endX is 1220 and 1220 / 17.5 = 69.7, so
        // none do.
        final float endX = getWidth() + 70 / scale;
        final float endY = getHeight() + 70 / scale;

        if (endX / (scale * 35f) < 40) {
            // The start is offsetX modulo 35, with the sign of offsetX, in pixels, so dots stay on
            // flow multiples of 35 while panning. Example: offsetX 100 at scale 1 gives 100 - 2 *
            // 35 = 30.
            final float startX = (offsetX - ((int) offsetX / 35) * 35) * scale;
            final float startY = (offsetY - ((int) offsetY / 35) * 35) * scale;

            for (float x = 0; x < endX; x += scale * 35f) {
                for (float y = 0; y < endY; y += scale * 35f) {
                    // Each dot is a one-pixel diagonal segment; the path is rewound after drawing
                    // so the next frame starts empty.
                    gridPath.moveTo((int) (x + startX), (int) (y + startY));
                    gridPath.lineTo((int) (x + startX + 1), (int) (y + startY + 1));
                }
            }
            canvas.drawPath(gridPath, gridPaint);

            gridPath.rewind();
        }
    }

    /**
     * True when the node's sequence exceeds its flow id, or when the flow id is later than 500 ms
     * before now. The second test depends on the clock, so a node can stop counting as running
     * without any callback; the repaint timer's redraws show that change.
     */
    private boolean isNodeRunning(@NotNull Node node) {
        return node.getSequence() > node.getFlowId() || node.getFlowId() > System.currentTimeMillis() - 500;
    }

    /**
     * Same test on the connection's source and target offsets, with the same 500 ms window against
     * the clock.
     */
    private boolean isConnectionRunning(@NotNull Connection connection) {
        return connection.getSourceOffset() > connection.getTargetOffset() || connection.getTargetOffset() > System.currentTimeMillis() - 500;
    }

    /**
     * The visible handle is a radius 5 dot, while its hit square comes from the path state's
     * handle layout.
     */
    private void drawHandle(@NotNull Canvas canvas, @NotNull RectF rect) {
        canvas.drawCircle(rect.centerX(), rect.centerY(), 5, handlePaint);
    }

    /**
     * Routes from the bottom center of from to the top center of to in the rotated frame, choosing
     * among five shapes: one horizontal jog when to lies fully below, a detour through the gap
     * when the boxes don't overlap horizontally, and otherwise a loop round one side of to. Every
     * point passes through inverseMatrix, so the path ends up in flow coordinates.
     */
    private void drawConnectionDown(@NotNull Canvas canvas, @NotNull ConnectionPath connectionPathState, @NotNull Connection connection, RectF from, RectF to, int rotFrom) {
        rotateMatrix.setRotate(rotFrom);

        rotateMatrix.mapRect(fromBounds, from);
        rotateMatrix.mapRect(toBounds, to);

        // A rotation by a multiple of 90 degrees is invertible, so inverseMatrix exactly undoes
        // it.
        rotateMatrix.invert(inverseMatrix);

        Path connectionPath = connectionPathState.path;

        // Target fully below: from bottom 280 and to top 400 put the jog at y 340, and the label
        // sits where the jog meets the target's column.
        if (fromBounds.bottom < toBounds.top) {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), (fromBounds.bottom + toBounds.top) / 2);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), (fromBounds.bottom + toBounds.top) / 2);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, false, false);

            setLabelPoint(connectionPathState, inverseMatrix, toBounds.centerX(), (fromBounds.bottom + toBounds.top) / 2);

            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else if (fromBounds.right < toBounds.left) {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, (fromBounds.right + toBounds.left) / 2, fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, (fromBounds.right + toBounds.left) / 2, toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, false, false);
            setLabelPoint(connectionPathState, inverseMatrix, (fromBounds.right + toBounds.left) / 2, fromBounds.bottom + 40);

            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else if (fromBounds.left > toBounds.right) {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, (fromBounds.left + toBounds.right) / 2, fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, (fromBounds.left + toBounds.right) / 2, toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, false, false);

            setLabelPoint(connectionPathState, inverseMatrix, (fromBounds.left + toBounds.right) / 2, fromBounds.bottom + 40);

            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else if (fromBounds.centerX() < toBounds.centerX()) {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.right + 40, fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.right + 40, toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, false, false);

            setLabelPoint(connectionPathState, inverseMatrix, toBounds.right + 40, fromBounds.bottom + 40);

            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.left - 40, fromBounds.bottom + 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.left - 40, toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top - 40);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, false, false);

            setLabelPoint(connectionPathState, inverseMatrix, toBounds.left - 40, fromBounds.bottom + 40);
            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        }

        // Condition labels go beside the target's entry point, so they are placed the same way for
        // every route.
        drawConditionLabel(canvas, connection, inverseMatrix, toBounds.centerX(), toBounds.top);
    }

    /**
     * Routes between the bottom edges of both boxes in the rotated frame, which covers same-side
     * pairs such as north to north. When the source center lies more than 40 units beyond either
     * side of to, a U runs 40 below the lower box; otherwise the route loops round one box,
     * choosing the side by comparing centers. The arrow points up into to's bottom.
     */
    private void drawConnectionUp(@NotNull Canvas canvas, @NotNull ConnectionPath connectionPathState, @NotNull Connection connection, RectF from, RectF to, int rotFrom) {
        rotateMatrix.setRotate(rotFrom);

        rotateMatrix.mapRect(fromBounds, from);
        rotateMatrix.mapRect(toBounds, to);

        rotateMatrix.invert(inverseMatrix);

        Path connectionPath = connectionPathState.path;

        if (fromBounds.centerX() > toBounds.right + 40) {
            // The U passes 40 units below the lower box: from bottom 280 and to bottom 500 give y
            // 540.
            float bottom = Math.max(fromBounds.bottom + 40, toBounds.bottom + 40);

            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), bottom);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), bottom);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);

            drawArrow(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);

            setLabelPoint(connectionPathState, inverseMatrix, toBounds.centerX(), bottom);

            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else if (fromBounds.centerX() < toBounds.left - 40) {
            float bottom = Math.max(fromBounds.bottom + 40, toBounds.bottom + 40);

            moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
            lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), bottom);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), bottom);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
            drawArrow(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
            setLabelPoint(connectionPathState, inverseMatrix, toBounds.centerX(), bottom);
            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else if (fromBounds.centerX() > toBounds.centerX()) {
            // Source fully below the target: leave downward, pass 40 units beside the source, and
            // cross over at the middle of the gap between source top and target bottom.
            if (fromBounds.top > toBounds.bottom) {
                moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.left - 40, fromBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.left - 40, (fromBounds.top + toBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), (fromBounds.top + toBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);

                drawArrow(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
                setLabelPoint(connectionPathState, inverseMatrix, fromBounds.left - 40, fromBounds.bottom + 40);

                canvas.drawPath(connectionPath, connectionPaint);
                canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
            } else {
                // Otherwise the path starts at the target: down 40, out beside it, to the middle
                // between target top and source bottom, across, and into the source's bottom
                // center. A stroke looks the same from either end, and the arrow is still placed
                // at the target's bottom.
                moveToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, toBounds.right + 40, toBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, toBounds.right + 40, (toBounds.top + fromBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), (toBounds.top + fromBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);

                drawArrow(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
                setLabelPoint(connectionPathState, inverseMatrix, toBounds.right + 40, toBounds.bottom + 40);
                canvas.drawPath(connectionPath, connectionPaint);
                canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
            }
        } else {
            if (fromBounds.top > toBounds.bottom) {
                moveToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.right + 40, fromBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.right + 40, (fromBounds.top + toBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), (fromBounds.top + toBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);

                drawArrow(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
                setLabelPoint(connectionPathState, inverseMatrix, fromBounds.right + 40, fromBounds.bottom + 40);
                canvas.drawPath(connectionPath, connectionPaint);
                canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
            } else {
                moveToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, toBounds.left - 40, toBounds.bottom + 40);
                lineToMapped(connectionPath, inverseMatrix, toBounds.left - 40, (toBounds.top + fromBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), (toBounds.top + fromBounds.bottom) / 2);
                lineToMapped(connectionPath, inverseMatrix, fromBounds.centerX(), fromBounds.bottom);

                drawArrow(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.bottom);
                setLabelPoint(connectionPathState, inverseMatrix, toBounds.left - 40, toBounds.bottom + 40);
                canvas.drawPath(connectionPath, connectionPaint);
                canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
            }
        }

        drawConditionLabel(canvas, connection, inverseMatrix, toBounds.centerX(), toBounds.bottom);
    }

    /**
     * Routes from the middle of from's right edge to the top center of to in the transformed
     * frame. Optional mirroring on x and y, then rotation, brings each of the eight pairs that mix
     * a horizontal and a vertical side to this case. Example: NORTH to WEST with rotation 90 maps
     * the north side to the right and the west side to the top.
     */
    private void drawConnectionSide(@NotNull Canvas canvas, @NotNull ConnectionPath connectionPathState, @NotNull Connection connection, RectF from, RectF to, int rotFrom, boolean flipX, boolean flipY) {
        final Path connectionPath = connectionPathState.path;

        rotateMatrix.reset();
        if (flipX) {
            rotateMatrix.postScale(-1, 1);
        }
        if (flipY) {
            rotateMatrix.postScale(1, -1);
        }
        rotateMatrix.postRotate(rotFrom);

        rotateMatrix.mapRect(fromBounds, from);
        rotateMatrix.mapRect(toBounds, to);

        rotateMatrix.invert(inverseMatrix);

        // Target right of the exit and below it: an L shape across to the target's column and down
        // into it.
        if ((fromBounds.right < toBounds.centerX()) && (fromBounds.centerY() < toBounds.top)) {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.right, fromBounds.centerY());
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), fromBounds.centerY());
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, flipX, flipY);
            setLabelPoint(connectionPathState, inverseMatrix, toBounds.centerX(), fromBounds.centerY());
            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else if (fromBounds.right < toBounds.left) {
            if (fromBounds.centerY() < toBounds.top) {
                moveToMapped(connectionPath, inverseMatrix, fromBounds.right, fromBounds.centerY());
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), fromBounds.centerY());
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

                drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, flipX, flipY);
                setLabelPoint(connectionPathState, inverseMatrix, toBounds.centerX(), toBounds.top);
                canvas.drawPath(connectionPath, connectionPaint);
                canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
            } else {
                moveToMapped(connectionPath, inverseMatrix, fromBounds.right, fromBounds.centerY());
                lineToMapped(connectionPath, inverseMatrix, (fromBounds.right + toBounds.left) / 2, fromBounds.centerY());
                lineToMapped(connectionPath, inverseMatrix, (fromBounds.right + toBounds.left) / 2, toBounds.top - 40);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top - 40);
                lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

                drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, flipX, flipY);
                setLabelPoint(connectionPathState, inverseMatrix, (fromBounds.right + toBounds.left) / 2, toBounds.top - 40);
                canvas.drawPath(connectionPath, connectionPaint);
                canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
            }
        } else if (fromBounds.bottom < toBounds.top) {
            moveToMapped(connectionPath, inverseMatrix, fromBounds.right, fromBounds.centerY());
            lineToMapped(connectionPath, inverseMatrix, fromBounds.right + 40, fromBounds.centerY());
            lineToMapped(connectionPath, inverseMatrix, fromBounds.right + 40, (fromBounds.bottom + toBounds.top) / 2);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), (fromBounds.bottom + toBounds.top) / 2);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, flipX, flipY);
            setLabelPoint(connectionPathState, inverseMatrix, fromBounds.right + 40, (fromBounds.bottom + toBounds.top) / 2);
            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        } else {
            // Otherwise loop over both boxes: out to 40 past the rightmost right edge, up to 40
            // above the higher top, across and down. Example: from top 200, to top 150, from right
            // 260 and to right 300 give top 110 and right 340.
            float top = Math.min(fromBounds.top - 40, toBounds.top - 40);
            float right = Math.max(fromBounds.right + 40, toBounds.right + 40);

            moveToMapped(connectionPath, inverseMatrix, fromBounds.right, fromBounds.centerY());
            lineToMapped(connectionPath, inverseMatrix, right, fromBounds.centerY());
            lineToMapped(connectionPath, inverseMatrix, right, top);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), top);
            lineToMapped(connectionPath, inverseMatrix, toBounds.centerX(), toBounds.top);

            drawArrowWithFlip(connectionPathState.arrowPath, inverseMatrix, toBounds.centerX(), toBounds.top, flipX, flipY);
            setLabelPoint(connectionPathState, inverseMatrix, right, top);
            canvas.drawPath(connectionPath, connectionPaint);
            canvas.drawPath(connectionPathState.arrowPath, arrowPaint);
        }

        drawConditionLabel(canvas, connection, inverseMatrix, toBounds.centerX(), toBounds.top);
    }

    /**
     * Adds a triangle with its tip at (x, y) and a 16-wide base 16 units above, pointing down into
     * a top edge in the rotated frame. When exactly one axis is mirrored the base corners are
     * listed in the opposite order; the triangle covers the same points either way.
     */
    private void drawArrowWithFlip(@NotNull Path arrowPath, @NotNull Matrix inverse, float x, float y, boolean flipX, boolean flipY) {
        if (flipX ^ flipY) {
            moveToMapped(arrowPath, inverse, x - 8, y - 16);
            lineToMapped(arrowPath, inverse, x, y);
            lineToMapped(arrowPath, inverse, x + 8, y - 16);
            closePath(arrowPath);
        } else {
            moveToMapped(arrowPath, inverse, x + 8, y - 16);
            lineToMapped(arrowPath, inverse, x, y);
            lineToMapped(arrowPath, inverse, x - 8, y - 16);
            closePath(arrowPath);
        }
    }

    /**
     * The same triangle pointing up, base 16 units below the tip, for entry through a bottom edge.
     */
    private void drawArrow(@NotNull Path arrowPath, @NotNull Matrix inverse, float x, float y) {
        moveToMapped(arrowPath, inverse, x - 8, y + 16);
        lineToMapped(arrowPath, inverse, x, y);
        lineToMapped(arrowPath, inverse, x + 8, y + 16);
        closePath(arrowPath);
    }

    /**
     * Stores the label anchor in flow coordinates; updateSelectionState centers a connection's
     * delete button on it.
     */
    private void setLabelPoint(@NotNull ConnectionPath connectionPathState, @NotNull Matrix inverse, float x, float y) {
        pointBuffer[0] = x;
        pointBuffer[1] = y;

        inverse.mapPoints(pointBuffer);

        connectionPathState.labelPoint.set(pointBuffer[0], pointBuffer[1]);
    }

    /**
     * Draws the TRUE or FALSE text near where the connection enters its target; NORMAL connections
     * get none. The point is first mapped back from the rotated frame, then shifted by the target
     * side to clear the arrow. Example: text size 16 and a north entry at (180, 400) give a
     * baseline start of (185, 379).
     */
    private void drawConditionLabel(@NotNull Canvas canvas, @NotNull Connection connection, @NotNull Matrix inverse, float x, float y) {
        if (connection.getKind() != ConnectionType.NORMAL) {
            float[] tempPoint = pointBuffer;
            tempPoint[0] = x;
            tempPoint[1] = y;

            inverse.mapPoints(tempPoint);

            x = tempPoint[0];
            y = tempPoint[1];

            String label;
            if (connection.getKind() == ConnectionType.TRUE) {
                label = trueText;
            } else {
                label = falseText;
            }

            switch (connection.getToSide()) {
                case NORTH:
                    x += 5;
                    y -= connectionLabelPaint.getTextSize() + 5;
                    break;
                case SOUTH:
                    x += 5;
                    y += 2 * connectionLabelPaint.getTextSize() + 5;
                    break;
                case WEST:
                    // Shifted left by the full text width so the text ends 5 units before the
                    // entry point.
                    x -= 5 + connectionLabelPaint.measureText(label);
                    y -= connectionLabelPaint.getTextSize() + 5;
                    break;
                case EAST:
                    x += 5;
                    y += connectionLabelPaint.getTextSize() + 10;
                    break;
            }

            canvas.drawText(label, x, y, connectionLabelPaint);
        }
    }

    /**
     * Maps a rotated-frame point back through inverse before adding it, so routing code works in
     * one orientation while the path stays in flow coordinates.
     */
    private void moveToMapped(@NotNull Path path, @NotNull Matrix inverse, float x, float y) {
        float[] tempPoint = pointBuffer;
        tempPoint[0] = x;
        tempPoint[1] = y;

        inverse.mapPoints(tempPoint);

        path.moveTo(tempPoint[0], tempPoint[1]);
    }

    private void lineToMapped(@NotNull Path path, @NotNull Matrix inverse, float x, float y) {
        float[] tempPoint = pointBuffer;
        tempPoint[0] = x;
        tempPoint[1] = y;
        inverse.mapPoints(tempPoint);

        path.lineTo(tempPoint[0], tempPoint[1]);
    }

    private void closePath(@NotNull Path path) {
        path.close();
    }

    // resets the zoom and moves the nodes into view below the header
    private void fitToCanvas(final Canvas canvas) {
        // Resets zoom, then takes the union of node bounds with 50 units of margin left, right and
        // below and 130 above, leaving room for the header. A box narrower than the canvas is
        // centered horizontally, else its left edge goes to the view's left; its top goes to the
        // view's top. Example: nodes spanning x 100 to 300 give a box 50 to 350, and on a
        // 1080-pixel canvas offsetX = 540 - (150 + 50) = 340.
        scale = 1f;

        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;

        for (Object n : nodes) {
            Node node = (Node) n;
            left = Math.min(left, node.getBounds().left - 50);
            top = Math.min(top, node.getBounds().top - 130);
            right = Math.max(right, node.getBounds().right + 50);
            bottom = Math.max(bottom, node.getBounds().bottom + 50);
        }

        // canvas.getWidth() / 2 is integer division, so an odd width is halved downward.
        if (canvas.getWidth() > (right - left)) {
            offsetX = (canvas.getWidth() / 2 - ((right - left) / 2 + left));
        } else {
            offsetX = -left;
        }
        offsetY = -top;
    }

    /**
     * Deletes the selected node or, with none, the selected connection, then redraws. A node is
     * removed by asking every listed node to drop its links to it and then taking it off the list.
     * A connection is removed through the source recorded in its path state during drawing,
     * followed by a tip dialog; with no recorded source nothing changes.
     */
    public void deleteSelected() {
        Node node = selectedNode;
        if (node != null) {
            for (Object n : nodes) {
                Node compositeNode = (Node) n;
                compositeNode.removeLinksTo(node);
            }
            nodes.remove(node);

            selectedNode = null;
            updateSelectionState();
        } else {
            Connection connection = selectedConnection;
            if (connection != null) {
                Node sourceNode = connection.getPathState().sourceNode;
                if (sourceNode != null) {
                    sourceNode.removeLinksTo(connection.getTarget());
                    TipDialog.showTipDialog(getContext(), R.string.tip_title, R.string.tip_create_connection_message, "dont_show_again_tip_create_connection", null);

                    selectedConnection = null;
                    updateSelectionState();
                }
            }
        }

        invalidate();
    }

    /**
     * Registered listeners receive this view as their argument when the touch handler or the add
     * dialog fires them.
     */
    public void setOnHeaderClickListener(@NotNull View.OnClickListener listener) {
        headerClickListener = listener;
    }

    public void setOnListClickListener(@NotNull View.OnClickListener listener) {
        listClickListener = listener;
    }

    public void setOnEditClickListener(@NotNull View.OnClickListener listener) {
        editClickListener = listener;
    }

    public void setOnDeleteClickListener(@NotNull View.OnClickListener listener) {
        deleteClickListener = listener;
    }

    /**
     * Each execution callback except onNodeExited records the context as running and starts or
     * extends the repaint timer; invalidate covers the current frame.
     */
    @Override
    public void onConditionEvaluated(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection dependency, @NotNull Condition condition, boolean result, Throwable error, @NotNull ExecutionContext executionContext) {
        runningContexts.add(flowExecutionContext);
        startRepaintTimer();
        invalidate();
    }

    // repaints every 100 ms until repaintUntil has passed
    private void startRepaintTimer() {
        // Reset to the maximum first, so a running timer keeps going even if an earlier exit had
        // set a deadline.
        repaintUntil = Long.MAX_VALUE;
        if (repaintTimer == null) {
            final Timer timer = new Timer();
            // Fires every 100 ms after a 100 ms delay on the timer's own thread, hence
            // postInvalidate. Once the deadline passes it cancels itself and clears the field, so
            // the next callback creates a new timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    postInvalidate();
                    if (System.currentTimeMillis() > repaintUntil) {
                        if (repaintTimer != null) {
                            repaintTimer.cancel();
                            repaintTimer = null;
                        }
                    }
                }
            }, 100, 100);
            repaintTimer = timer;
        }
    }

    @Override
    public void onActionEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection dependency, @NotNull Action action, @NotNull ExecutionContext executionContext) {
        runningContexts.add(flowExecutionContext);
        startRepaintTimer();
        invalidate();
    }

    @Override
    public void onConditionEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection dependency, @NotNull Condition condition, @NotNull ExecutionContext executionContext) {
        runningContexts.add(flowExecutionContext);
        startRepaintTimer();
        invalidate();
    }

    @Override
    public void onActionFailed(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection dependency, @NotNull Action action, Throwable error, @NotNull ExecutionContext executionContext) {
        runningContexts.add(flowExecutionContext);
        startRepaintTimer();
        invalidate();
    }

    @Override
    public void onNodeExited(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull ExecutionContext executionContext, boolean success) {
        // Removes the context; only when none remain is a deadline set 5000 ms ahead, so
        // time-based running highlights still get redrawn for a while.
        invalidate();
        runningContexts.remove(flowExecutionContext);
        if (runningContexts.isEmpty()) {
            repaintUntil = System.currentTimeMillis() + 5000;
        }
    }

    @Override
    public void onNodeEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull ExecutionContext executionContext) {
        runningContexts.add(flowExecutionContext);
        startRepaintTimer();
        invalidate();
    }

    /**
     * Service, flow and node changes that may alter node labels drop all cached layouts and the
     * header text.
     */
    @Override
    public void onTriggersChanged() {
        clearCaches(true);
        invalidate();
    }

    @Override
    public void onActionsChanged() {
        clearCaches(true);
        invalidate();
    }

    @Override
    public void onConditionsChanged() {
        clearCaches(true);
        invalidate();
    }


    @Override
    public void onServiceAttached(@NotNull ActionManagerService actionManagerService) {
    }

    @Override
    public void onFlowsLoaded() {
    }


    @Override
    public void onFlowAdded(@NotNull Flow flow) {
        clearCaches(true);
        invalidate();
    }

    @Override
    public void onFlowRemoved(@NotNull Flow flow) {
        clearCaches(true);
        invalidate();
    }

    @Override
    public void onFlowRenamed(@NotNull Flow flow) {
        clearCaches(true);
        invalidate();
    }

    @Override
    public void onFlowChanged(@NotNull Flow flow) {
        // A change to the flow resets only the header text; cached node layouts are kept.
        clearCaches(false);
        invalidate();
    }

    @Override
    public void onFlowGroupsChanged() {
        // Group changes need only a redraw; both caches are kept.
        invalidate();
    }

    @Override
    public void onNodeChanged(@NotNull Node node) {
        // Clears every node's layout, not only the changed node's.
        clearCaches(true);
        invalidate();
    }

    /**
     * Same effect as onFlowChanged: only the header text is rebuilt.
     */
    public void onFlowUpdated(@NotNull Flow flow) {
        clearCaches(false);
        invalidate();
    }

    /**
     * With title true every cached label layout goes; the header text is reset in both cases and
     * rebuilt by the next onDraw.
     */
    private void clearCaches(boolean title) {
        if (title) {
            layoutCache.clear();
        }
        headerText = null;
    }

    /**
     * Stops the repaint timer if one exists and drops the cached layouts.
     */
    public void dispose() {
        if (repaintTimer != null) {
            repaintTimer.cancel();
        }
        layoutCache.clear();
    }
}
