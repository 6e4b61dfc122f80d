/*
 * Lets the single child of a ScrollView be dragged past its top or bottom edge with damping, then
 * springs it back when the touch ends. onLayout saves the child's laid-out rectangle,
 * dispatchTouchEvent moves the child through layout() while an edge is reached, and release
 * restores that rectangle. Every event still goes on to ScrollView, so normal scrolling keeps
 * working.
 */
package com.belnelix.suhayl.belnelix.Public;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class DragScrollView extends ScrollView {

    private View contentView;
    private Rect originalRect = new Rect(); // 用于存储contentView最初的位置以及坐标
    private boolean atTop = false, atBottom = false, dragging = false; // 用于存储当前contentView是否在顶部或底部,以及是否正在拖动
    private float touchStartY; // 用于存储滑动手势最初的y坐标的位置

    public DragScrollView(Context context) {
        super(context);
    }

    public DragScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isAtTop() {
        return getScrollY() == 0 || contentView.getHeight() < getHeight() + getScrollY();
    }

    private boolean isAtBottom() {
        // Example: content 1000 px tall, view 400 px, scrollY 600 gives 1000 <= 1000, so the
        // bottom counts as reached.
        return contentView.getHeight() <= getHeight() + getScrollY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Edge state and start point are taken on press; a move only stretches the content
                // from an edge that was reached at that point or later in the gesture.
                atTop = isAtTop();
                atBottom = isAtBottom();
                touchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (atTop || atBottom) {
                    int offsetY = (int) (ev.getY() - touchStartY);
                    boolean scroll = false;
                    if (atTop && offsetY > 0) {
                        scroll = true;  //往下拉
                    } else if (atBottom && offsetY < 0) {
                        scroll = true;  //往上推，说明也到底了
                    } else if (atBottom && atTop) {
                        scroll = true;  //一次滚动完了
                    }
                    if (scroll) {
                        // Only 40% of the finger travel moves the content, so a 100 px drag shifts
                        // it 40 px from the top and bottom saved in originalRect.
                        offsetY *= 0.4f;  // 0.4是拖动显示效果的阻尼系数
                        //更新contentView的偏移量
                        contentView.layout(originalRect.left, originalRect.top + offsetY, originalRect.right, originalRect.bottom + offsetY);
                        dragging = true;
                    }
                } else {
                    // 当前既不在顶部也不在底部,那么就更新数据,便于下一次事件处理
                    atTop = isAtTop();
                    atBottom = isAtBottom();
                    touchStartY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    //拖拽结束，需要一个动画回到原位置
                    TranslateAnimation currentAnimation = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
                    currentAnimation.setDuration(200);
                    contentView.startAnimation(currentAnimation);
                    // The child is put back at its saved rectangle at once; the 200 ms translate
                    // animation only affects how it is drawn over that restored position.
                    contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                    // Clearing the flags makes the next gesture work out its edges again on
                    // touch-down.
                    atTop = false;
                    atBottom = false;
                    dragging = false;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            //这里注意只能包含一个child
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contentView == null) {
            return; //没有子View时不做拉动跟回弹处理
        }
        //保存初始化位置信息
        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
    }
}
