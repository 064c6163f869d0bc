package com.sollezo.detailview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.sollezo.R;

/**
 * Expandable list whose expanded group keeps its header at the top while its children scroll
 * under it; the next group's header pushes it out. The floating header is a copy drawn over the
 * list (built by the adapter's getGroupView), and the list's own header row is hidden while it is
 * partly scrolled away; it carries the tag detail_view_expandable_group_tag_changed_visibility,
 * which DetailViewWrapperExpandableListAdapter clears when it binds the view again. A tap on the
 * floating header goes to the OnGroupClickListener and otherwise collapses the group, as a tap on
 * the header in the list does.
 *
 * The floating header is on until setFloatingGroupEnabled(false).
 */
public class DetailViewFloatingGroupExpandableListView extends ExpandableListView {

    private Context context;
    private boolean floatingGroupEnabled = true;

    private ExpandableListAdapter adapter;
    private OnScrollListener onScrollListener;
    private OnGroupClickListener onGroupClickListener;

    private View floatingGroupView;
    private int floatingGroupPosition = -1;
    private int floatingGroupOffset = 0;
    private final Rect floatingGroupRect = new Rect();

    // The header row in the list that was hidden for the floating copy.
    private View hiddenGroupView;

    private boolean floatingGroupTouched;
    private float touchDownX;
    private float touchDownY;
    private int touchSlop;

    public DetailViewFloatingGroupExpandableListView(Context context) {
        super(context);
        init(context);
    }

    public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                updateFloatingGroup();
            }
        });
    }

    /**
     * The owner's activity; the touch slop that tells a tap on the floating header from a drag is
     * read from it. The view's own context until then.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }
    }

    public void setFloatingGroupEnabled(boolean floatingGroupEnabled) {
        this.floatingGroupEnabled = floatingGroupEnabled;
        if (!floatingGroupEnabled) {
            clearFloatingGroup();
        }
        invalidate();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        clearFloatingGroup();
        this.adapter = adapter;
        floatingGroupView = null;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        this.onGroupClickListener = onGroupClickListener;
        super.setOnGroupClickListener(onGroupClickListener);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        updateFloatingGroup();
    }

    //region Floating group

    /**
     * Finds the group whose header has scrolled (partly) off the top while its children are still
     * shown, builds its floating copy and the offset by which the next header pushes it up.
     */
    private void updateFloatingGroup() {
        if (!floatingGroupEnabled || adapter == null || getChildCount() == 0) {
            clearFloatingGroup();
            return;
        }

        int firstVisiblePosition = getFirstVisiblePosition();
        long packedPosition = getExpandableListPosition(firstVisiblePosition);
        int groupPosition = getPackedPositionGroup(packedPosition);
        int type = getPackedPositionType(packedPosition);
        View firstChild = getChildAt(0);

        boolean floats = groupPosition >= 0 && type != PACKED_POSITION_TYPE_NULL && isGroupExpanded(groupPosition)
                && adapter.getChildrenCount(groupPosition) > 0
                && (type == PACKED_POSITION_TYPE_CHILD || firstChild.getTop() < getPaddingTop());
        if (!floats) {
            clearFloatingGroup();
            return;
        }

        if (groupPosition != floatingGroupPosition) {
            restoreHiddenGroupView();
            floatingGroupPosition = groupPosition;
        }

        floatingGroupView = adapter.getGroupView(groupPosition, true, floatingGroupView, this);
        if (floatingGroupView.getLayoutParams() == null) {
            floatingGroupView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        floatingGroupView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = floatingGroupView.getMeasuredHeight();
        floatingGroupView.layout(0, 0, width, height);

        // The next group's header, when it is on screen, pushes the floating one up.
        floatingGroupOffset = 0;
        if (groupPosition + 1 < adapter.getGroupCount()) {
            int nextGroupFlatPosition = getFlatListPosition(getPackedPositionForGroup(groupPosition + 1));
            int childIndex = nextGroupFlatPosition - firstVisiblePosition;
            if (childIndex >= 0 && childIndex < getChildCount()) {
                int nextTop = getChildAt(childIndex).getTop() - getPaddingTop();
                if (nextTop < height) {
                    floatingGroupOffset = nextTop - height;
                }
            }
        }

        int left = getPaddingLeft();
        int top = getPaddingTop() + floatingGroupOffset;
        floatingGroupRect.set(left, top, left + width, top + height);

        // The list's own header row, while it is on screen, hides under the copy.
        if (type == PACKED_POSITION_TYPE_GROUP && firstChild != hiddenGroupView) {
            restoreHiddenGroupView();
            firstChild.setVisibility(View.INVISIBLE);
            firstChild.setTag(R.id.detail_view_expandable_group_tag_changed_visibility, true);
            hiddenGroupView = firstChild;
        } else if (type == PACKED_POSITION_TYPE_CHILD) {
            restoreHiddenGroupView();
        }

        invalidate();
    }

    private void clearFloatingGroup() {
        restoreHiddenGroupView();
        if (floatingGroupPosition != -1) {
            floatingGroupPosition = -1;
            floatingGroupRect.setEmpty();
            invalidate();
        }
    }

    private void restoreHiddenGroupView() {
        if (hiddenGroupView == null) {
            return;
        }

        Object tag = hiddenGroupView.getTag(R.id.detail_view_expandable_group_tag_changed_visibility);
        if (tag instanceof Boolean && (Boolean) tag) {
            hiddenGroupView.setVisibility(View.VISIBLE);
            hiddenGroupView.setTag(R.id.detail_view_expandable_group_tag_changed_visibility, null);
        }
        hiddenGroupView = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!floatingGroupEnabled || floatingGroupPosition == -1 || floatingGroupView == null) {
            return;
        }

        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(floatingGroupRect.left, floatingGroupRect.top);
        floatingGroupView.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    //endregion

    //region Touch

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!floatingGroupEnabled || floatingGroupPosition == -1) {
            return super.dispatchTouchEvent(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                floatingGroupTouched = floatingGroupRect.contains(x, y);
                if (floatingGroupTouched) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    floatingGroupView.setPressed(true);
                    showSelectorOnFloatingGroup();
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (floatingGroupTouched && (Math.abs(event.getX() - touchDownX) > touchSlop
                        || Math.abs(event.getY() - touchDownY) > touchSlop)) {
                    // A drag that starts on the header scrolls the list as usual.
                    floatingGroupTouched = false;
                    floatingGroupView.setPressed(false);
                    MotionEvent down = MotionEvent.obtain(event);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    super.dispatchTouchEvent(down);
                    down.recycle();
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (floatingGroupTouched) {
                    floatingGroupTouched = false;
                    floatingGroupView.setPressed(false);
                    invalidate();
                    performFloatingGroupClick();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (floatingGroupTouched) {
                    floatingGroupTouched = false;
                    floatingGroupView.setPressed(false);
                    invalidate();
                    return true;
                }
                break;

            default:
                break;
        }

        if (floatingGroupTouched) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The same as a tap on the group's header in the list: the listener decides first, otherwise
     * the group collapses (the floating header belongs to an expanded group) and the list shows its
     * header.
     */
    public boolean performFloatingGroupClick() {
        int groupPosition = floatingGroupPosition;
        if (groupPosition == -1 || adapter == null) {
            return false;
        }

        playSoundEffect(android.view.SoundEffectConstants.CLICK);

        long groupId = adapter.getGroupId(groupPosition);
        if (onGroupClickListener != null && onGroupClickListener.onGroupClick(this, floatingGroupView, groupPosition, groupId)) {
            return true;
        }

        collapseGroup(groupPosition);
        setSelectedGroup(groupPosition);
        return true;
    }

    /**
     * Draws the list's pressed selector over the floating header, through AbsListView's selector
     * rect; where the field cannot be reached the header's own pressed state shows the press.
     */
    private void showSelectorOnFloatingGroup() {
        Object selectorRect = DetailViewFloatingGroupListViewReflectionUtils.getFieldValue(AbsListView.class, "mSelectorRect", this);
        if (selectorRect instanceof Rect) {
            ((Rect) selectorRect).set(floatingGroupRect);
        }
    }

    //endregion
}
