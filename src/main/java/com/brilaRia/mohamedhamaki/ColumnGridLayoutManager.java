/*
 * Grid layout manager that, in landscape, may raise its column count so each column's width stays
 * close to a reference width computed from the screen width and the constructor's count. The count
 * is recomputed each time the manager is attached to a RecyclerView. If the view has no width yet,
 * a one-shot layout listener recomputes it after layout. In portrait the search is skipped and the
 * constructor's count is kept.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak, so the manager does not keep a detached view alive; it is empty while detached, and
   * calculateSpanCount then returns its input.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;
  /**
   * Kept equal to the count last applied through setSpanCount.
   */
  protected int spanCount;
  /** The constructor's count, the one every search starts from. */
  protected final int baseSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    baseSpanCount=spanCount;

    recyclerViewRef=new WeakReference<RecyclerView>(null);
  }

  /**
   * Example, taking the screen width as 1200 and a count of 2: the reference is 600; for a 1800 px
   * view, 2 columns give 900 (off by 300), 3 give 600 (off by 0) and 4 give 450 (off by 150), so
   * the search stops and returns 3.
   */
  protected final int calculateSpanCount(int spanCount) {
    RecyclerView recyclerView=recyclerViewRef.get();
    int result;

    if (recyclerView==null) {
      result=spanCount;
    } else if (recyclerView.getWidth()==0) {
      recyclerView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      result=spanCount;
    } else {
      Context context=recyclerView.getContext();

      if (ScreenUtils.isLandscape(context)) {
        int bestSpanCount=spanCount;
        int width=recyclerView.getWidth();
        int widthPerSpan=ScreenUtils.getScreenWidth(context)/spanCount;
        int prevDifference=Integer.MAX_VALUE;
        int minDifference=Integer.MAX_VALUE;

        // Pick the span count whose column width is closest to the reference column width.
        for (int i=0; i<9; i++) {
          int testSpanCount=spanCount+i;
          int widthPerTestSpan=width/testSpanCount;
          int difference=Math.abs(widthPerTestSpan-widthPerSpan);

          if (difference<minDifference) {
            minDifference=difference;
            bestSpanCount=testSpanCount;
            prevDifference=difference;
          } else if (difference>prevDifference) {
            result=bestSpanCount;
            break;
          }
          prevDifference=difference;
        }
        result=bestSpanCount;
      } else {
        recyclerView.getWidth();
        result=spanCount;
      }
    }
    return(result);
  }

  @Override public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef=new WeakReference<RecyclerView>(recyclerView);

    // spanCount holds the last value that was applied; the search starts from the constructor's
    // value instead, so a reattach does not raise the count again.
    setSpanCount(calculateSpanCount(baseSpanCount));
  }

  @Override public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef=new WeakReference<RecyclerView>(null);
  }

  @Override public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);

    this.spanCount=spanCount;
  }

  protected final class SpanCountUpdater
      implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      super();
      this.recyclerView=recyclerView;
    }

    @Override public final void onGlobalLayout() {
      RecyclerView recyclerView=this.recyclerView;

      // The listener is removed first so it runs only once; before Jelly Bean only the older
      // method name exists.
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver()
          .removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver()
          .removeOnGlobalLayoutListener(this);
      }

      // The cast needs the view's layout manager to be a GridLayoutManager; the call goes through
      // the setSpanCount override, which updates the spanCount field.
      recyclerView=this.recyclerView;
      ((GridLayoutManager)recyclerView.getLayoutManager())
        .setSpanCount(calculateSpanCount(baseSpanCount));
    }
  }
}
