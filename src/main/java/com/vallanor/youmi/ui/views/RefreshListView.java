/*
 * A ListView with a pull-to-refresh header, a tap-to-load-more footer and a long-press delete
 * popup. Touch events drive a four-state machine (normal, pull, release, refreshing) that moves
 * the header by changing its top padding. Releasing far enough calls doRefresh, which keeps the
 * header open and calls OnRefreshListener.onRefresh until finishedRefresh collapses it. A footer
 * click calls onLoadMore, and finishedLoadMore restores the scroll position. Item click and
 * long-click listeners are taken over so that the positions they receive leave out header rows.
 * The header heights captured in the first measure pass are used both to hide the header and to
 * size it while refreshing.
 */
package com.vallanor.youmi.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class RefreshListView extends ListView implements View.OnTouchListener, View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{

    /**
     * _enableRefresh gates all pull handling in onTouch and header creation in onFinishInflate;
     * _enableLoadmore decides whether the footer is added; _enableRefreshTime decides whether the
     * last-refresh time text is updated.
     */
    private boolean _enableRefresh = true;
    private boolean _enableLoadmore = true;
    private boolean _enableRefreshTime = true;

    private LinearLayout _header;
    private LinearLayout _footer;

    private ImageView _pullRefresh;
    private TextView _refreshText;
    private TextView _lastUpdateTime;
    private ProgressBar _loadingView;
    private View _refreshWidget;

    /**
     * These turn the arrow 180 degrees about its centre and back again; fillAfter keeps it turned
     * until clearAnimation.
     */
    private RotateAnimation _flipAnimation;
    private RotateAnimation _everseFlipAnimation;

    private OnRefreshListener _listener;
    /**
     * Built in doRefresh but shown only by resetRefreshView, so the label reads the time of the
     * refresh that just finished.
     */
    private String _lastRefreshTime = null;
    /**
     * First visible position saved by doLoadMore and restored by finishedLoadMore.
     */
    private int _currentSelection = 0;

    private OnItemDeleteListener _itemDeleteListener;

    private OnItemClickListener _itemClickListener;
    private OnItemLongClickListener _itemLongClickListener;

    private final int INVILIDATE = 0;

    /**
     * Y of the previous touch event; each move is measured from it, not from the initial press.
     */
    private int _lastPosition;
    /**
     * Full header height and the height of its refresh-widget part, both captured by onMeasure;
     * doRefresh opens the header by their difference.
     */
    private int _refreshViewHeight = 0;
    private int _refreshWidgetHeight = 0;

    /**
     * NORMAL goes to PULL while dragging and to RELEASE past the threshold; REFRESHING lasts from
     * doRefresh until resetRefreshView sets NORMAL again.
     */
    private final int REFRESH_STATE_NORMAL = 0;
    private final int REFRESH_STATE_PULL = 1;
    private final int REFRESH_STATE_RELEASE = 2;
    private final int REFRESH_STATE_REFRESHING = 3;
    private int _refreshState;

    private String _refreshPullLable;
    private String _refreshReleaseLable;
    private String _refreshingLable;

    public RefreshListView(Context context)
    {
        super(context);
        init(context);
        // No inflation builds the header and footer here, so they are built now.
        onFinishInflate();
    }

    public RefreshListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With attributes, inflation calls onFinishInflate later, and that builds the header and
        // footer.
        init(context);

    }

    public void init(Context context)
    {
        _flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        _flipAnimation.setInterpolator(new LinearInterpolator());
        _flipAnimation.setDuration(250);
        _flipAnimation.setFillAfter(true);

        _everseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        _everseFlipAnimation.setInterpolator(new LinearInterpolator());
        _everseFlipAnimation.setDuration(250);
        _everseFlipAnimation.setFillAfter(true);

        setFooterDividersEnabled(false);
        // A zero cache colour hint makes it transparent, so no solid colour is drawn behind rows
        // while scrolling.
        setCacheColorHint(0);
        // Registers itself as the touch listener and as the base item listeners; the overrides
        // below then hold the caller's listeners.
        setOnTouchListener(this);
        super.setOnItemClickListener(this);
        super.setOnItemLongClickListener(this);

        // Default labels, which the setters below can replace before the next state change.
        _refreshPullLable = getResources().getString(R.string.str_refreshpulllabel);
        _refreshReleaseLable = getResources().getString(R.string.str_refreshreleaselabel);
        _refreshingLable = getResources().getString(R.string.str_refreshrefreshinglabel);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try
        {
            // Zero means not measured yet, so it is retried on each pass until a non-zero height
            // is seen, and then kept.
            if (_refreshWidgetHeight == 0)
            {
                _refreshWidgetHeight = _refreshWidget.getMeasuredHeight();
            }

            if (_refreshViewHeight == 0)
            {
                _refreshViewHeight = _header.getMeasuredHeight();

                // Negative top padding equal to the header height pushes it fully above the list
                // top; this is skipped while refreshing so an open header is not collapsed.
                if (_refreshState != REFRESH_STATE_REFRESHING)
                {
                    _header.setPadding(0, -_refreshViewHeight, 0, 0);
                    _header.setVisibility(LinearLayout.GONE);
                }
            }
        } catch (Exception e)
        {
            // Covers a pass in which _header or _refreshWidget is still null.
            e.printStackTrace();
        }
    }

    private void measureView(View child)
    {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // The width spec is derived from a zero-size unspecified parent spec.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0,
            p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so both take the unspecified
        // branch and the view reports its natural height.
        if (lpHeight > 0)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        }
        // Gives the header a measured size before the first layout.
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener itemClickListener)
    {
        // Stored instead of passed on, because the base list keeps this view as its listener and
        // onItemClick forwards with header rows removed.
        _itemClickListener = itemClickListener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener)
    {
        _itemLongClickListener = itemLongClickListener;
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Position 1 is the first row after the refresh header.
        setSelection(1);
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);
        // Starts past the refresh header so it is not shown at position 0.
        setSelection(1);
    }

    public void setOnRefreshListener(OnRefreshListener listener)
    {
        _listener = listener;
    }

    public void startRefresh()
    {
        // Opens the header and calls onRefresh just as a release past the threshold would.
        doRefresh();
    }

    public void finishedRefresh()
    {
        // Collapses the header; the footer hidden by doRefresh stays hidden until
        // showLoadMore(true).
        resetRefreshView();
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable)
    {
        super.addHeaderView(v, data, isSelectable);
    }

    /**
     * Returns to the first visible position recorded just before onLoadMore was called.
     */
    public void finishedLoadMore()
    {
        setSelection(_currentSelection);

        if (_footer != null)
        {
            resetLoadMore();
            _footer.setVisibility(GONE);
        }
    }

    public void resetLoadMore()
    {
        // Returns the footer to its idle look: spinner hidden and the load-more text.
        if (_footer != null)
        {
            ProgressBar loadingView = (ProgressBar) _footer.findViewById(R.id.lv_refresh_footloading);
            loadingView.setVisibility(INVISIBLE);

            TextView loadText = (TextView) _footer.findViewById(R.id.tv_refreshfooter_text);
            loadText.setText(R.string.str_refreshloadmore);
        }
    }

    public void showLoadMore(boolean show)
    {
        if (_footer != null)
        {
            resetLoadMore();
            _footer.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void enableRefresh(boolean enable)
    {
        _enableRefresh = enable;
    }

    public void enableLoadmore(boolean enable)
    {
        _enableLoadmore = enable;
    }

    public void enableRefreshTime(boolean enable)
    {
        _enableRefreshTime = enable;
    }

    public void hiddenDivider()
    {
        setDividerHeight(0);
    }

    public void moveToTop()
    {
        setSelection(1);
    }

    public void moveToBottom()
    {
        // The last position, which is the footer when it was added.
        setSelection(getCount() - 1);
    }

    public void setRefreshPullLable(String lable)
    {
        _refreshPullLable = lable;
    }

    public void setRefreshReleaseLable(String lable)
    {
        _refreshReleaseLable = lable;
    }

    public void setRefreshingLable(String lable)
    {
        _refreshingLable = lable;
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        try
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (_header == null && _enableRefresh)
            {
                _header = (LinearLayout) inflater.inflate(R.layout.ym_layout_header_refreshlistview, null);
                _refreshWidget = _header.findViewById(R.id.rl_refresh_refreshview);
                super.addHeaderView(_header, this, true);

                // Measured at once so its height is known ahead of layout.
                measureView(_header);
            }

            if (_footer == null)
            {
                _footer = (LinearLayout) inflater.inflate(R.layout.ym_layout_footer_refreshlistview, null);
                // Footer clicks reach doLoadMore only when the footer's root view carries the id
                // rl_listview_footer.
                _footer.setOnClickListener(this);
            }

            // The footer is built even when load-more is off, so showLoadMore and finishedLoadMore
            // still act on it, though it is not in the list.
            if (_enableLoadmore)
            {
                addFooterView(_footer);
            }

            if (_refreshText == null)
            {
                _refreshText = (TextView) _header.findViewById(R.id.tv_refresh_text);
            }

            if (_lastUpdateTime == null)
            {
                _lastUpdateTime = (TextView) _header.findViewById(R.id.tv_refresh_updatedtime);
            }

            if (_pullRefresh == null)
            {
                _pullRefresh = (ImageView) _header.findViewById(R.id.iv_refresh_image);
            }

            if (_loadingView == null)
            {
                try
                {
                    _loadingView = (ProgressBar) _header.findViewById(R.id.lv_refresh_headloading);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean result = false;

        if (!_enableRefresh)
        {
            // Returning false lets the list handle the touch normally.
            return result;
        }

        int nowPosition = (int) event.getY();

        // While refreshing, touches pass through, so the open header neither moves nor restarts.
        if (_refreshState != REFRESH_STATE_REFRESHING)
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                _lastPosition = nowPosition;

                break;
            case MotionEvent.ACTION_UP:

                // Example: with a 100 px refresh widget, the header bottom must reach 120 px at
                // release to refresh; any smaller positive value snaps it closed.
                if (_header.getBottom() >= _refreshWidget.getMeasuredHeight() + 20)
                {
                    doRefresh();
                }
                else
                if (_header.getBottom() > 0)
                {
                    resetRefreshView();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                int range = nowPosition - _lastPosition;
                _lastPosition = nowPosition;

                // Moves under 5 px in the normal state are treated as jitter; once a pull has
                // started, every move counts.
                if (range > -5 && range < 5 && _refreshState == REFRESH_STATE_NORMAL)
                {
                    break;
                }

                // Pulling applies only while position 0, the header row, is on screen, so
                // getChildAt(0) is that row.
                if (getFirstVisiblePosition() == 0)
                {
                    View view = getChildAt(0);

                    if (_refreshState != REFRESH_STATE_REFRESHING)
                    {
                        // Starts a pull when the row is visible and at the top, or continues one
                        // already under way.
                        if (view.getBottom() >= 0 && (view.getTop() < 1 || _refreshState != REFRESH_STATE_NORMAL))
                        {
                            if (_refreshState != REFRESH_STATE_RELEASE)
                            {
                                _refreshState = REFRESH_STATE_PULL;
                            }

                            dropRefreshView(range);
                        }

                        // Dragging back up until the header is out of sight ends the pull.
                        if (_header.getBottom() <= 0 && range < 0)
                        {
                            _refreshState = REFRESH_STATE_NORMAL;
                            break;
                        }
                    }

                    if (view.getBottom() >= _refreshWidget.getMeasuredHeight() + 20)
                    {
                        if (_refreshState != REFRESH_STATE_RELEASE)
                        {
                            _refreshText.setText(_refreshReleaseLable);
                            // The flip animation runs only when first entering that state, not
                            // on every move.
                            _refreshState = REFRESH_STATE_RELEASE;
                            Log.e("Animation", "flipAnimation");
                            _pullRefresh.startAnimation(_flipAnimation);
                        }
                    }
                    else
                    if (view.getBottom() > 0 && _refreshState != REFRESH_STATE_PULL)
                    {
                        _refreshText.setText(_refreshPullLable);
                        _refreshState = REFRESH_STATE_PULL;
                        Log.e("Animation", "everseFlipAnimation");
                        _pullRefresh.startAnimation(_everseFlipAnimation);
                    }

                    // True consumes the move so the list does not also scroll by it.
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.rl_listview_footer:
            doLoadMore();
        }
    }

    private void dropRefreshView(int range)
    {
        _header.setVisibility(LinearLayout.VISIBLE);
        int paddingTop = _header.getPaddingTop();
        // The header moves at 0.6 of the finger distance, and the compound assignment truncates:
        // padding -100 with a 7 px move gives -95.
        paddingTop += range * 0.6f;
        _header.setPadding(0, paddingTop, 0, 0);
    }

    private void resetRefreshView()
    {
        _header.setPadding(0, -_refreshViewHeight, 0, 0);
        _header.setVisibility(LinearLayout.GONE);

        _lastUpdateTime.setVisibility(VISIBLE);
        _loadingView.setVisibility(INVISIBLE);
        _pullRefresh.clearAnimation();
        _pullRefresh.setVisibility(VISIBLE);
        _refreshText.setText(_refreshPullLable);

        // Keeps the existing text when no refresh has happened yet or when times are disabled.
        if (_lastRefreshTime != null && _enableRefreshTime)
        {
            _lastUpdateTime.setText(_lastRefreshTime);
        }

        _refreshState = REFRESH_STATE_NORMAL;
    }

    private void doRefresh()
    {
        // Time of day only, in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss"); 
        Date curDate = new Date(System.currentTimeMillis());

        _header.setVisibility(LinearLayout.VISIBLE);
        // Example: a 150 px header with a 100 px widget gives padding -50, leaving just the widget
        // part showing.
        _header.setPadding(0, -(_refreshViewHeight - _refreshWidgetHeight), 0, 0);
        _lastRefreshTime = getResources().getString(R.string.str_lastrefreshtime) + formatter.format(curDate);

        _refreshState = REFRESH_STATE_REFRESHING;

        if (_footer != null)
        {
            // Load-more is hidden while refreshing.
            _footer.setVisibility(GONE);
        }

        _pullRefresh.clearAnimation();
        _pullRefresh.setVisibility(INVISIBLE);
        _loadingView.setVisibility(VISIBLE);

        _lastUpdateTime.setVisibility(VISIBLE);
        _refreshText.setText(_refreshingLable);

        // The header stays open in REFRESHING until finishedRefresh.
        if (_listener != null)
        {
            _listener.onRefresh();
        }
    }

    private void doLoadMore()
    {
        if (_footer != null)
        {
            ProgressBar loadingView = (ProgressBar) _footer.findViewById(R.id.lv_refresh_footloading);
            loadingView.setVisibility(VISIBLE);
            TextView loadText = (TextView) _footer.findViewById(R.id.tv_refreshfooter_text);
            // Reuses the refreshing label as the footer's loading text.
            loadText.setText(_refreshingLable);
        }

        if (_listener != null)
        {
            // Saved just before onLoadMore so finishedLoadMore can return here after rows are
            // added.
            _currentSelection = getFirstVisiblePosition();
            _listener.onLoadMore();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View item, int index, long id)
    {
        boolean result = false;

        // Any long-press during a pull or a refresh is consumed and ignored.
        if (_refreshState != REFRESH_STATE_NORMAL)
        {
            result = true;
        }
        else if (_itemLongClickListener != null)
        {
            // Header rows come first, so item positions are reported that many lower.
            result = _itemLongClickListener.onItemLongClick(list, item, index - getHeaderViewsCount(), id);
        }
        else if (_itemDeleteListener != null)
        {
            // With no long-click listener, a delete listener gets a popup with a delete button
            // over the pressed row.
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.ym_layout_listitem_popmenu, null, false);
            // Zero specs are unspecified, so the popup is sized to its content.
            popupView.measure(0, 0);

            // Focusable, so it takes touches and back presses while shown.
            final PopupWindow popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(), popupView.getMeasuredHeight(), true);

            Button delete = (Button) popupView.findViewById(R.id.btn_delete);
            final View listitem = item;
            final int itemPosition = index;
            delete.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (popupWindow != null && popupWindow.isShowing())
                    {
                        // The dismiss is posted so it runs after this click handler returns.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                popupWindow.dismiss();
                            }
                        });
                    }

                    if (_itemDeleteListener != null)
                    {
                        // Subtracts exactly one row for the refresh header, whereas the long-click
                        // path subtracts all header rows.
                        if (_enableRefresh && itemPosition > 0)
                        {
                            _itemDeleteListener.onItemDidDelete(listitem, itemPosition - 1);
                        }
                        else
                        {
                            _itemDeleteListener.onItemDidDelete(listitem, itemPosition);
                        }
                    }
                }
            });

            // The x offset centres the popup on the row: a 720 px row and a 200 px popup give 260.
            // The y offset lifts it from below the row up to the row's top.
            popupWindow.showAsDropDown(item, (item.getWidth() - popupView.getMeasuredWidth()) / 2 , -item.getHeight());
            popupView.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Any touch on the popup closes it; returning false still lets the delete
                    // button get its click.
                    if (popupWindow != null && popupWindow.isShowing())
                    {
                        popupWindow.dismiss();
                    }

                    return false;
                }
            });

            result = true;
        }

        return result;
    }

    public void removeListItem(final View listitem, final int position)
    {
        Log.e("listitem width=", "" + listitem.getWidth());

        try
        {
            // Slides the row left by its own width, fully out of its slot.
            TranslateAnimation scrollAnimation = new TranslateAnimation(0, -listitem.getWidth(), 0, 0);
            scrollAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Posted so the delete callback runs after the animation callback returns; the
                    // position is adjusted as in the popup path.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_itemDeleteListener != null)
                            {
                                if (_enableRefresh && position > 0)
                                {
                                    _itemDeleteListener.onItemDidDelete(listitem, position - 1);
                                }
                                else
                                {
                                    _itemDeleteListener.onItemDidDelete(listitem, position);
                                }
                            }
                        }
                    });
                }
            });

            scrollAnimation.setInterpolator(new DecelerateInterpolator());
            scrollAnimation.setDuration(500);
            // fillAfter keeps the row off-screen after the slide ends.
            scrollAnimation.setFillAfter(true);
            listitem.clearAnimation();
            listitem.setAnimation(scrollAnimation);
            scrollAnimation.startNow();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener)
    {
        _itemDeleteListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (_itemClickListener != null)
        {
            // Header rows come first, so item positions are reported that many lower.
            if (position >= getHeaderViewsCount())
            {
                // Example: with one header row, position 3 is reported as 2.
                _itemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        }
    }

    /**
     * onRefresh comes from doRefresh and onLoadMore from a footer click; finishedRefresh and
     * finishedLoadMore restore the header and the footer afterwards.
     */
    public interface OnRefreshListener
    {
        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * onItemDidDelete receives the row view and an index with the refresh header taken off.
     */
    public interface OnItemDeleteListener
    {
        public boolean onItemWillDelete(View listItem, int position);

        public void onItemDidDelete(View listItem, int position);
    }
}
