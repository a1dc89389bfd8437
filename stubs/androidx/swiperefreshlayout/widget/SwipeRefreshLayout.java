// Stand-in for AndroidX SwipeRefreshLayout: a pull down on its list at the top starts a refresh, shown by a platform ProgressBar.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private ProgressBar progress;
    private float startY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return progress != null && progress.getVisibility() == VISIBLE;
    }

    public void setRefreshing(boolean refreshing) {
        progress().setVisibility(refreshing ? VISIBLE : GONE);
    }

    /**
     * Only the first colour is used, while the library's spinner cycles through all the given
     * colours.
     */
    public void setColorSchemeResources(int... colorResIds) {
        progress().setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
    }

    private ProgressBar progress() {
        if (progress == null) {
            progress = new ProgressBar(getContext());
            progress.setVisibility(GONE);
            addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        return progress;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The pull is measured from where the list reached its top.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || getChildAt(0).canScrollVertically(-1)) {
            startY = event.getY();
        } else if (!isRefreshing() && event.getY() - startY > 64 * getResources().getDisplayMetrics().density) {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        // The list still gets every event, while the library intercepts the drag once pulling
        // starts.
        return super.dispatchTouchEvent(event);
    }
}
