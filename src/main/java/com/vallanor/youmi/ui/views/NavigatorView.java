/*
 * A title bar that finds its child views by ID once inflation finishes and forwards their clicks
 * to one OnNavigatorEventLisnter. The left, right and extra containers each call their own
 * callback. The title text, the title image and the bar itself share onNavTitleClick, the bar only
 * when it carries the id nv_navigator. The setters switch the title and the right button between a
 * text form and an image form, showing one and hiding the other. The child views are looked up in
 * onFinishInflate, so the setters work only after inflation.
 */
package com.vallanor.youmi.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;

public class NavigatorView extends RelativeLayout implements View.OnClickListener
{
    /**
     * Null until setEventListner is called; onClick checks it, so clicks before then do nothing.
     */
    OnNavigatorEventLisnter _eventListner = null;
    /**
     * Clickable container for the left button; _navLeftBtn inside it only holds the icon, so
     * visibility is toggled on the container.
     */
    View _navLeft = null;
    ImageView _navLeftBtn = null;

    TextView _navTitle = null;
    ImageView _navTitleImage = null;

    View _navRight = null;
    ImageView _navRightBtn = null;
    TextView _navRightText = null;

    View _navExtra = null;
    ImageView _navExtraBtn = null;

    /**
     * Each method matches one clickable area and is called from onClick when that area is tapped.
     */
    public interface OnNavigatorEventLisnter
    {
        public void onNavLbtnClick();

        public void onNavRbtnClick();

        public void onNavTitleClick();

        public void onNavExtraClick();
    }

    public NavigatorView(Context context)
    {
        super(context);
    }

    public NavigatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NavigatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // Every ID looked up here must exist among the inflated children; a missing container,
        // title or title image makes the following setOnClickListener call throw.
        _navLeft = findViewById(R.id.fl_nav_left);
        _navLeft.setOnClickListener(this);
        _navLeftBtn = (ImageView) findViewById(R.id.iv_nav_left);

        _navTitle = (TextView) findViewById(R.id.tv_nav_title);
        _navTitle.setOnClickListener(this);
        _navTitleImage = (ImageView) findViewById(R.id.iv_nav_title);
        _navTitleImage.setOnClickListener(this);

        _navRight = findViewById(R.id.fl_nav_right);
        _navRight.setOnClickListener(this);
        _navRightBtn = (ImageView) findViewById(R.id.iv_nav_right);
        _navRightText = (TextView) findViewById(R.id.tv_nav_right);

        _navExtra = findViewById(R.id.fl_nav_extra);
        _navExtra.setOnClickListener(this);
        _navExtraBtn = (ImageView) findViewById(R.id.iv_nav_extra);

        // The bar's own clicks also go through onClick; they match a case only if this view's id
        // is nv_navigator.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.fl_nav_left:
            if (_eventListner != null)
            {
                _eventListner.onNavLbtnClick();
            }
            break;

        case R.id.fl_nav_extra:
            if (_eventListner != null)
            {
                _eventListner.onNavExtraClick();
            }
            break;

        case R.id.fl_nav_right:
            if (_eventListner != null)
            {
                _eventListner.onNavRbtnClick();
            }
            break;

        // A tap on the bar background, the title text or the title image all count as a title tap.
        case R.id.nv_navigator:
        case R.id.tv_nav_title:
        case R.id.iv_nav_title:
            if (_eventListner != null)
            {
                _eventListner.onNavTitleClick();
            }
            break;
        }
    }

    public void setTitle(String title)
    {
        // Text and image titles share one slot; INVISIBLE keeps the hidden one's space in the
        // layout, where GONE would not.
        _navTitle.setVisibility(View.VISIBLE);
        _navTitleImage.setVisibility(View.INVISIBLE);

        _navTitle.setText(title);
    }

    public void setTitle(int titleId)
    {
        _navTitle.setVisibility(View.VISIBLE);
        _navTitleImage.setVisibility(View.INVISIBLE);

        _navTitle.setText(titleId);
    }

    public void setTitleImage(int image)
    {
        _navTitle.setVisibility(View.INVISIBLE);
        _navTitleImage.setVisibility(View.VISIBLE);
        _navTitleImage.setImageResource(image);
    }

    public void setLButtonIcon(int drawable)
    {
        // Shows the whole left container, so an earlier setLButtonVisibility(GONE) is undone.
        _navLeft.setVisibility(View.VISIBLE);
        _navLeftBtn.setImageResource(drawable);
    }

    public void setRButtonIcon(int drawable)
    {
        // Icon and text are exclusive on the right: the text is set GONE here, and setRButtonText
        // does the reverse.
        _navRight.setVisibility(View.VISIBLE);
        _navRightBtn.setImageResource(drawable);
        _navRightBtn.setVisibility(View.VISIBLE);
        _navRightText.setVisibility(View.GONE);
    }

    public void setRButtonText(int textId)
    {
        // Resolves the string first so both overloads share one path.
        setRButtonText(getResources().getString(textId));
    }

    public void setRButtonText(String text)
    {
        _navRight.setVisibility(View.VISIBLE);
        _navRightBtn.setVisibility(View.GONE);
        _navRightText.setVisibility(View.VISIBLE);

        _navRightText.setText(text);
    }

    public void setLButtonVisibility(int visibility)
    {
        // Takes VISIBLE, INVISIBLE or GONE and applies it to the container, leaving the inner
        // icon's own visibility as it was.
        _navLeft.setVisibility(visibility);
    }

    public void setRButtonVisibility(int visibility)
    {
        _navRight.setVisibility(visibility);
    }

    public void setExtraButtonIcon(int drawable)
    {
        // Unlike the other buttons, which use setImageResource, the icon goes in as the
        // background, so it is drawn to the view's bounds.
        _navExtraBtn.setBackgroundResource(drawable);
        _navExtra.setVisibility(View.VISIBLE);
    }

    public void setExtraButtonVisibility(int visibility)
    {
        _navExtra.setVisibility(visibility);
    }

    public void setEventListner(OnNavigatorEventLisnter listner)
    {
        // Replaces any earlier listener; passing null stops all callbacks.
        _eventListner = listner;
    }
}
