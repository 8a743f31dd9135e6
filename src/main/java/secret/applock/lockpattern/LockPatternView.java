package secret.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; a finger drawn over them forms a pattern, handed to the listener when the
 * finger lifts. In stealth mode the path is not shown.
 */
public class LockPatternView extends View {

    /** One dot of the grid; the nine instances are shared, so cells compare by identity. */
    public static class Cell {
        private static final Cell[] CELLS = new Cell[9];

        static {
            for (int i = 0; i < 9; i++) {
                CELLS[i] = new Cell(i / 3, i % 3);
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell at(int row, int column) {
            return CELLS[row * 3 + column];
        }

        public static Cell fromIndex(int index) {
            return CELLS[index];
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean stealthMode;
    private boolean wrong;
    private boolean drawing;
    private float touchX, touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
    }

    public void setWrong() {
        wrong = true;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        wrong = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float centerX(Cell cell) {
        return getWidth() * (cell.column * 2 + 1) / 6f;
    }

    private float centerY(Cell cell) {
        return getHeight() * (cell.row * 2 + 1) / 6f;
    }

    /** Adds the cell under (x, y), and the cell jumped over on a straight line, if not yet used. */
    private void addCellAt(float x, float y) {
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (x < 0 || y < 0 || row > 2 || column > 2) {
            return;
        }
        Cell cell = Cell.at(row, column);
        if (Math.hypot(x - centerX(cell), y - centerY(cell)) > getWidth() / 8f || pattern.contains(cell)) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = row - last.row, dc = column - last.column;
            Cell middle = Cell.at(last.row + dr / 2, last.column + dc / 2);
            if (dr % 2 == 0 && dc % 2 == 0 && !pattern.contains(middle)) {
                pattern.add(middle);
            }
        }
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            default:
                drawing = false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pathColor = wrong ? Color.RED : Color.rgb(0x21, 0x96, 0xF3);
        boolean showPath = !stealthMode || wrong;
        paint.setStrokeWidth(getWidth() / 40f);
        paint.setColor(pathColor);
        for (int i = 1; showPath && i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), paint);
        }
        if (showPath && drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
        for (int i = 0; i < 9; i++) {
            Cell cell = Cell.fromIndex(i);
            paint.setColor(showPath && pattern.contains(cell) ? pathColor : Color.GRAY);
            canvas.drawCircle(centerX(cell), centerY(cell), getWidth() / 24f, paint);
        }
    }
}
