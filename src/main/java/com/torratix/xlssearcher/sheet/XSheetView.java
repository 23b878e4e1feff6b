/*
 * Renders a spreadsheet on a SurfaceView, drawing on a background HandlerThread that is created
 * when the surface appears and joined when it goes. Each draw request is an MSG_DRAW message: the
 * thread locks the canvas, advances the scroller and calls drawSheet. drawSheet scales by
 * SStore.Zoom and translates by the scroll position, then binds cached row holders from the first
 * visible row down past the viewport bottom. It then draws grid lines, the merged cells collected
 * during binding, and finally the pinned row and column headers. Holders are cached by row number
 * and pruned to the visible range once touch and scrolling settle; drawSheet, pruning and
 * setAdapter all lock on the view.
 */
package com.torratix.xlssearcher.sheet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torratix.xlssearcher.store.DataSetItem;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;
import com.torratix.xlssearcher.utils.StrUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class XSheetView extends SurfaceView {

	private DrawingThread mThread;
	/**
	 * The only message code handleMessage acts on; every redraw and every animation frame posts
	 * it.
	 */
	private static final int MSG_DRAW = 100500;
	/**
	 * Holders are keyed by the sheet row number (item.index), not by adapter position, so a row
	 * keeps its holder when the visible range shifts.
	 */
	private SparseArray<XRowHolder> holdersMap = new SparseArray<>();
	/**
	 * Adapter positions of the last frame: start is the first drawn row, end is exclusive; the
	 * drawing thread reads them after drawSheet to prune holders.
	 */
	private int mStartIndex;
	private int mLength;
	private int mEndIndex;
	/**
	 * Set on touch-up or when a scroll finishes while untouched; consumed, and reset, after the
	 * next frame.
	 */
	private AtomicBoolean needRemoveUnused = new AtomicBoolean(false);
	private XSheetViewListener xSheetViewListener;
	private Path trianglePath;
	public XAdapter xAdapter;
	public ScrollHelper scrollHelper;
	public int limitX;
	public int limitY;
	/**
	 * Per-frame scroll position in sheet units; areaX/areaY mark where the scrollable cell area
	 * begins after the fixed header band, and endAreaX/endAreaY clip it to the sheet end or the
	 * viewport.
	 */
	public static int currX;
	public static int currY;
	public static int areaX;
	public static int areaY;
	public static int endAreaX;
	public static int endAreaY;

	public interface XSheetViewListener{
		void onEndDraw();
		void onSurfaceReady();
	}

	public void setXSheetViewListener(XSheetViewListener xSheetViewListener) {
		this.xSheetViewListener = xSheetViewListener;
	}

	public XSheetView(Context context) {
		super(context);
		trianglePath = createTriangle();
		scrollHelper = new ScrollHelper(this);
		getHolder().addCallback(surfaceHolderCallback);
	}

	public XSheetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trianglePath = createTriangle();
		scrollHelper = new ScrollHelper(this);
		getHolder().addCallback(surfaceHolderCallback);
	}

	public XSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		trianglePath = createTriangle();
		scrollHelper = new ScrollHelper(this);
		getHolder().addCallback(surfaceHolderCallback);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		redraw();
	}

	/**
	 * Does nothing before surfaceCreated or after surfaceDestroyed, because mThread is null then.
	 */
	public void redraw() {
		if (mThread != null && mThread.mReceiver != null) {
			mThread.mReceiver.sendEmptyMessage(MSG_DRAW);
		}
	}

	private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new thread for each surface; it queues its own first frame once its looper is
			// ready.
			mThread = new DrawingThread(XSheetView.this, holder);
			mThread.start();
			if (xSheetViewListener != null)
				xSheetViewListener.onSurfaceReady();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mThread.quit();
			// A draw in progress must end before the surface goes.
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Drops the surface and handler so no later redraw can reach a destroyed surface.
			mThread.mDrawingSurface = null;
			mThread.mReceiver = null;
			mThread = null;
		}
	};

	/**
	 * Returns false if SStore.xlsQuery changes length mid-frame; the caller then clears every
	 * cached holder.
	 */
	private synchronized boolean drawSheet(Canvas canvas) {

		currX = scrollHelper.scroller.getCurrX();
		currY = scrollHelper.scroller.getCurrY();
		areaX = currX + xAdapter.offsetFixedX;
		areaY = currY + xAdapter.offsetFixedY;
		// Viewport edge in sheet units: with a width of 1080 and Zoom 2, 540 units fit, so limitX
		// = currX + 540.
		limitX = (int) Math.floor(getWidth() / SStore.Zoom) + currX;
		limitY = (int) Math.floor(getHeight() / SStore.Zoom) + currY;
		endAreaX = Math.min(areaX + xAdapter.SheetWidth, limitX);
		endAreaY = Math.min(areaY + xAdapter.SheetHeight, limitY);

		canvas.scale(SStore.Zoom, SStore.Zoom);
		canvas.translate(-currX, -currY);

		// First adapter position whose row reaches the current vertical scroll.
		mStartIndex = xAdapter.searchIndexByOffset(currY);
		mLength = xAdapter.getItemCount();
		mEndIndex = mLength;

		// bindModel refills this list each frame with merged cells to paint after the grid.
		xAdapter.mergedRowCells.clear();
		xAdapter.mergedRowExists = false;

		int sizeBefore = SStore.xlsQuery.length();

		for (int i = mStartIndex; i < mLength; ++i) {
			final DataSetItem item = xAdapter.getItem(i);
			if (item == null) {
				break;
			}
			final int rowNum = item.index;
			XRowHolder holder = holdersMap.get(rowNum, null);
			if (holder == null) {
				holder = new XRowHolder(xAdapter, rowNum);
				holdersMap.put(rowNum, holder);
			}
			holder.bindModel(canvas, xAdapter, item.offset);
			// The row that starts below limitY is still bound before the loop stops, and mEndIndex
			// includes it.
			if (item.offset > limitY) {
				mEndIndex = i + 1;
				break;
			}
			if (SStore.xlsQuery.length() != sizeBefore) {
				// xlsQuery was changed
				return false;
			}
		}

		drawGrid(canvas);

		// Merged cells are painted after the grid so they cover the lines crossing them; cellPos
		// is inset by 1 on the left, top and right.
		if (xAdapter.mergedRowExists) {
			XRowHolder.bgPaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < xAdapter.mergedRowCells.size(); ++i) {
				final MergedRowCell c = xAdapter.mergedRowCells.get(i);
				XRowHolder holder = holdersMap.get(c.rowNum, null);
				XRowHolder.cellPos.left = c.left + 1;
				XRowHolder.cellPos.top = c.top + 1;
				XRowHolder.cellPos.right = c.right - 1;
				holder.drawCell(canvas, c.xCell, c.colNum, c.cellBottom - 1, true);
			}
		}

		// Headers go last so they cover any cells scrolled beneath them.
		drawFixed(canvas);

		return true;
	}

	private void drawGrid(Canvas canvas) {
		// Grid
		final Paint bgPaint = XRowHolder.bgPaint;
		bgPaint.setStyle(Paint.Style.STROKE);
		bgPaint.setColor(XAdapter.GRID_COLOR);

		// horizontal
		final int currLeft = areaX + 1;
		final int limitRight = endAreaX + 1;
		// Only the first visible row draws its top edge; every row draws its bottom edge, and
		// lines at or above areaY are skipped because the header covers them.
		for (int i = mStartIndex; i < mEndIndex; i++) {
			DataSetItem item = xAdapter.getItem(i);
			final int rowNum = item.index;

			int yTop = xAdapter.offsetFixedY + item.offset + 1;
			if (i == mStartIndex) {
				if (yTop > areaY) {
				    canvas.drawLine(currLeft, yTop, limitRight, yTop, bgPaint);
				}
			}
			int yBottom = yTop + xAdapter.rowInfoArray[rowNum].height;
			if (yBottom > areaY) {
			    canvas.drawLine(currLeft, yBottom, limitRight, yBottom, bgPaint);
			}
		}
		// vertical
		int xLeft = xAdapter.offsetFixedX + 1;
		final int currTop = areaY + 1;
		final int limitBottom = endAreaY + 1;
		// The left edge is drawn once, then one line after each column width; the loop ends at the
		// first line past limitX.
		for (int j = 0; j < xAdapter.lastCol; ++j) {
			if (j == 0) {
				if (xLeft > areaX) {
				    canvas.drawLine(xLeft, currTop, xLeft, limitBottom, bgPaint);
				}
			}
			xLeft += xAdapter.widthMap[j];
			if (xLeft > limitX) {
				break;
			} else if (xLeft > areaX) {
			    canvas.drawLine(xLeft, currTop, xLeft, limitBottom, bgPaint);
			}
		}
	}

	private void drawFixed(Canvas canvas) {
		// Fixed columns backgrounds and text
		final Paint bgPaint = XRowHolder.bgPaint;
		final int offsetFixedY = xAdapter.offsetFixedY;
		final int fixedTextSize = xAdapter.fixedTextSize;

		bgPaint.setColor(0xFFDFE6EF);
		bgPaint.setStyle(Paint.Style.FILL);
		// Left row-number strip and top column-letter band, placed at the scroll position so they
		// stay pinned.
		canvas.drawRect(currX, areaY, areaX, limitY, bgPaint);
		canvas.drawRect(areaX, currY, limitX + 1, areaY, bgPaint);

		bgPaint.setColor(XAdapter.GRID_COLOR);
		final int pad = xAdapter.fixedTextPadding;
		XRowHolder.textPaint.setTextSize(fixedTextSize);
		XRowHolder.textPaint.setTypeface(Typeface.DEFAULT);
		// Baseline offset of a row label inside its row; the row's offset is added in the loop.
		int txtY = offsetFixedY + fixedTextSize + pad;

		int yTop;
		int rowLabel;
		for (int i = mStartIndex; i < mEndIndex; i++) {
			DataSetItem item = xAdapter.getItem(i);
			if (item == null) {
				break;
			}
			final int rowNum = item.index;
			rowLabel = rowNum + 1;

			// Skips labels whose baseline lies above the top of the viewport.
			if (item.offset + txtY > currY) {
				canvas.drawText("" + rowLabel, currX + pad, item.offset + txtY, XRowHolder.textPaint);
			}

			yTop = item.offset + offsetFixedY + xAdapter.rowInfoArray[rowNum].height + 1;
			canvas.drawLine(currX, yTop, areaX - 0.5f, yTop, bgPaint);
		}

		int xRight = 1 + xAdapter.offsetFixedX;
		int txtX;
		int cWidth;

		// Centres the column labels in the header band: with offsetFixedY 40 and text size 20, the
		// baseline is currY + 10 + 20.
		txtY = currY + (offsetFixedY - fixedTextSize) / 2 + fixedTextSize;

		for (int j = 0; j < xAdapter.lastCol; ++j) {
			cWidth = xAdapter.widthMap[j];
			// The label sits at the column centre, and column numbers passed to intToColumnName
			// are 1-based.
			txtX = xRight + (cWidth / 2);
			if (txtX > currX) {
				canvas.drawText(StrUtils.intToColumnName(j + 1), txtX, txtY, XRowHolder.textPaint);
			}
			xRight += cWidth;
			if (xRight > currX) {
			    canvas.drawLine(xRight, currY, xRight, areaY - 0.5f, bgPaint);
			}
			if (xRight > limitX) {
				break;
			}
		}

		bgPaint.setColor(0xFFD3DBE9);
		canvas.drawRect(currX, currY, areaX, areaY, bgPaint);

		int trPad = (int) (6 * SStore.DP);
		int trOffX = (int) (areaX - trPad - 8 * SStore.DP);
		// The path is built at the origin, moved to the corner, drawn, then moved back so the next
		// frame starts from the origin again.
		trianglePath.offset(trOffX, currY + trPad);
		bgPaint.setColor(0xFFEDEDF3);
		canvas.drawPath(trianglePath, bgPaint);
		trianglePath.offset(-trOffX, -currY - trPad);
	}

	/**
	 * Removes holders for positions [start, end), stopping at the first null item.
	 */
	private synchronized void removeUnusedHolders(int start, int end) {
		for (int i = start; i < end; ++i) {
			DataSetItem item = xAdapter.getItem(i);
			if (item == null) {
				break;
			}
			final int rowNum = item.index;
			XRowHolder h = holdersMap.get(rowNum);
			if (h != null) {
				holdersMap.remove(rowNum);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		if (xAdapter != null) {
			scrollHelper.onTouchEvent(event);
			// On release, marks the holders for pruning and requests a frame.
			if (scrollHelper.isTouchUp()) {
				needRemoveUnused.set(true);
				redraw();
			}
		}
		return true;
	}

	@Override
	public void scrollBy(int x, int y) {
	    scrollHelper.scrollBy(x, y);
	}

	@Override
	public boolean hasOverlappingRendering() {
	    return false;
	}

	/**
	 * Sheet width minus the visible width, floored at 0: a 2000-unit sheet in a 1080-pixel view at
	 * Zoom 2 gives 2000 − 540 = 1460.
	 */
	int getMaxScrollX() {
		float maxX = xAdapter.getSheetWidth() - getMeasuredWidth() / SStore.Zoom;
		maxX = Math.max(0, maxX);
		return (int) maxX;
	}

	int getMaxScrollY() {
		float maxY = xAdapter.getSheetHeight() - getMeasuredHeight() / SStore.Zoom;
		maxY = Math.max(0, maxY);
		return (int) maxY;
	}

	private Path createTriangle() {
		// Right triangle with legs of length side, with the right angle at (side, side).
		final int side = (int) (10 * SStore.DP);
		Path p = new Path();
		p.moveTo(side, 0);
		p.lineTo(side, side);
		p.lineTo(0, side);
		return p;
	}

	private static class DrawingThread extends HandlerThread implements Handler.Callback {

		private SurfaceHolder mDrawingSurface;
		/**
		 * A weak reference, so the looper thread does not keep the view alive.
		 */
		private final WeakReference<XSheetView> refXSheetView;
		private Handler mReceiver;

		DrawingThread(XSheetView view, SurfaceHolder surfaceHolder) {
			super("DrawingThread");
			refXSheetView = new WeakReference<>(view);
			mDrawingSurface = surfaceHolder;
		}

		@Override
		protected void onLooperPrepared() {
			// The handler runs on this thread's looper, so all drawing happens here; the first
			// frame is queued at once.
			mReceiver = new Handler(getLooper(), this);
			mReceiver.sendEmptyMessage(MSG_DRAW);
		}

		@Override
		public boolean quit() {
			mReceiver.removeCallbacksAndMessages(null);
			return super.quit();
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_DRAW) {
				boolean drawn = false;
				final XSheetView view = refXSheetView.get();
				Canvas canvas = null;
				try {
					// lockCanvas gives null when the surface cannot be drawn; the frame is then
					// skipped.
					canvas = mDrawingSurface.lockCanvas();
					if (canvas == null) {
						return true;
					}
					canvas.drawColor(XAdapter.DEF_BG_COLOR);
					if (view.xAdapter == null) {
						return true;
					}
					// Advances any fling or scroll animation before drawSheet reads the scroller.
					view.scrollHelper.scroller.computeScrollOffset();
					drawn = view.drawSheet(canvas);
					if (view.xSheetViewListener != null) 
						view.xSheetViewListener.onEndDraw();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (canvas != null)
						mDrawingSurface.unlockCanvasAndPost(canvas);
				}
				try {
					// While the scroller is still moving, each frame queues the next one, which
					// drives the animation.
					if (!view.scrollHelper.scroller.isFinished()) {
						mReceiver.sendEmptyMessage(MSG_DRAW);
					} else {
						if (view.scrollHelper.isTouchFree()) {
							view.needRemoveUnused.set(true);
						}
					}
					// A frame interrupted by a query change discards every holder rather than
					// pruning.
					if (!drawn) {
						view.holdersMap.clear();
						view.needRemoveUnused.set(false);
					} else if (view.needRemoveUnused.get()) {
						view.needRemoveUnused.set(false);
						// Keeps only the holders for positions [mStartIndex, mEndIndex).
						if (view.mStartIndex > 0) {
							view.removeUnusedHolders(0, view.mStartIndex);
						}
						if (view.mEndIndex < view.mLength) {
							view.removeUnusedHolders(view.mEndIndex, view.mLength);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}
	
	/**
	 * Synchronized with drawSheet so a frame never sees the adapter mid-swap; cached holders
	 * belong to the old adapter and are cleared.
	 */
	public synchronized void setAdapter(XAdapter adapter) {
		holdersMap.clear();
		xAdapter = adapter;
	}

	/**
	 * Detaches the adapter, listener and scroll helper, and unregisters the surface callback.
	 */
	public void destroyView() {
		setAdapter(null);
		setXSheetViewListener(null);
		scrollHelper.resetSurfaceView();
		scrollHelper = null;
		getHolder().removeCallback(surfaceHolderCallback);
	}
}
