/*
 * Adds swipe-to-reveal buttons to a RecyclerView. ItemTouchHelper reports a left swipe through
 * onSwiped, which records the row in swipedPos. onChildDraw paints the buttons behind the row and
 * stops the row's slide at their combined width. A touch listener on the list sends each finger-up
 * to tap, which finds the button under the point. tap then closes the row before running the
 * button's action. Only one row is open at a time, and swipedPos is -1 when none is.
 */
package app.ui.lists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row to the left reveals its buttons at the row's right end; tapping one calls its
 * action with the row position and closes the row again.
 */
public class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives the adapter position of the swiped row, captured before the row is closed.
     */
    public interface SwipeButtonAction {
        void onAction(int pos);
    }

    public static class SwipeButton {
        public final String text;
        public final int color;
        public final SwipeButtonAction action;

        public SwipeButton(String text, int color, SwipeButtonAction action) {
            this.text = text;
            this.color = color;
            this.action = action;
        }
    }

    public final Context context;
    public final RecyclerView recyclerView;
    public final List<SwipeButton> buttons = new ArrayList<>();
    /**
     * Every button has the same width in pixels, and tap's index arithmetic and the draw offsets
     * both depend on this.
     */
    public final int buttonWidth;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int swipedPos = -1;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeActionCallback(Context context, RecyclerView recyclerView) {
        // Passes 0 drag directions, so rows can't be moved, and allows only left swipes.
        super(0, ItemTouchHelper.LEFT);
        this.context = context;
        this.recyclerView = recyclerView;
        // Converts 96 dp to pixels, which is 288 at a density of 3.
        buttonWidth = (int) (96 * context.getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes only a finger-up that lands on a button. Every other event returns
                // false and passes through.
                return event.getAction() == MotionEvent.ACTION_UP && tap(event.getX(), event.getY());
            }
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    public void addButton(String text, int colorRes, SwipeButtonAction action) {
        buttons.add(new SwipeButton(text, ContextCompat.getColor(context, colorRes), action));
    }

    /** Runs the button under (x, y) of the swiped row, if any. */
    public boolean tap(float x, float y) {
        // With no row open, swipedPos is -1 and no holder is found, so the tap is ignored.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
        if (holder == null) return false;
        View row = holder.itemView;
        // Counts buttons leftward from the row's right edge, the order in which onChildDraw paints
        // them. With a right edge of 1080 and a button width of 288, x = 900 gives (180 / 288) =
        // 0, the first button, and x = 700 gives 380 / 288 = 1, the second.
        int index = (int) ((row.getRight() - x) / buttonWidth);
        // Rejecting x beyond the right edge keeps index at 0 or above. A point left of all the
        // buttons gives index ≥ size and is ignored.
        if (y < row.getTop() || y > row.getBottom() || x > row.getRight() || index >= buttons.size()) return false;
        int pos = swipedPos;
        // Closes the row before the action runs, so the action sees swipedPos as -1 and the row is
        // already redrawn at rest.
        close();
        buttons.get(index).action.onAction(pos);
        return true;
    }

    public void close() {
        int pos = swipedPos;
        swipedPos = -1;
        // Rebinding the changed item brings its row back to rest.
        if (pos >= 0 && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyItemChanged(pos);
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Swiping a different row first closes the one that was open.
        if (swipedPos != pos) close();
        swipedPos = pos;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // Converts half the buttons' total width into a fraction of the row. Two buttons of 288 on
        // a 1080-wide row give 0.5 × 576 / 1080 ≈ 0.27. The Math.max guards against a row of zero
        // width.
        return 0.5f * buttons.size() * buttonWidth / Math.max(1, viewHolder.itemView.getWidth());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View row = viewHolder.itemView;
        float translation = dX;
        if (dX < 0) {
            // the row stops where its buttons end
            translation = Math.max(dX, -buttons.size() * buttonWidth);
            float right = row.getRight();
            for (SwipeButton button : buttons) {
                paint.setColor(button.color);
                c.drawRect(right - buttonWidth, row.getTop(), right, row.getBottom(), paint);
                paint.setColor(0xFFFFFFFF);
                // Lowers the baseline by a third of the text size to roughly centre the text
                // vertically in the button.
                c.drawText(button.text, right - buttonWidth / 2f, (row.getTop() + row.getBottom()) / 2f + paint.getTextSize() / 3, paint);
                right -= buttonWidth;
            }
        }
        super.onChildDraw(c, rv, viewHolder, translation, dY, actionState, isCurrentlyActive);
    }
}
