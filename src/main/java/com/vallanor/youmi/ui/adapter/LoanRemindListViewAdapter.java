/*
 * Lists loan reminders with name, description and a monthly day label, and lets the user swipe a
 * row left to uncover its delete button. getView resets each row's margins, wires the touch
 * listener and a ViewHolder tag, and measures the button width once. onTouch drives moveList while
 * dragging and calls moveToLeft or resetList on release; both of those animate through
 * moveAnimation. Adapter-wide fields track one gesture at a time and the one row that may stay
 * open, and taps that never became a drag are handed to the ListView's item click listener by
 * hand.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.vallanor.youmi.models.LoanRemind;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanRemindListViewAdapter extends  ListViewAdapter implements View.OnTouchListener{

	/**
	 * Held by reference; rows are rebuilt from it only in notifyDataSetChanged.
	 */
	private List<LoanRemind> _loanReminds;
	private OnDeleteListener _deleteListener;
	/**
	 * Event of the latest ACTION_DOWN; ACTION_UP dispatches a tap only once this is set.
	 */
	private MotionEvent _downAction;
	ListView _listView = null;
	
	/**
	 * X of the last ACTION_DOWN in view pixels; drag offsets are measured from it.
	 */
	private int _lastPosition = 0;
	/**
	 * Delete button width in pixels, measured on the first getView. A value of 0 means it has not
	 * been measured yet; it bounds how far a row can slide.
	 */
	private int _maxSlideOffset = 0;
	/**
	 * Drag distance since ACTION_DOWN, negative when moving left.
	 */
	private int _offset = 0;
	/**
	 * The row touched last, or the one left open; a touch on another row closes it first.
	 */
	private View _currentView = null;
	
	/**
	 * Per-row swipe state kept in the touched layout's tag. getView makes a new holder each time,
	 * so a rebound row starts out not editing.
	 */
	class ViewHolder {
		public boolean isEditing;
		public Button deleteButton;
		public int position;
		
		public ViewHolder() {
			isEditing = false;
		}
	}
	
	public LoanRemindListViewAdapter(Context context, ListView listView, List<LoanRemind> reminds) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_loanremind,
				new String[] { "name", "description", "timeinterval" },
				new int[] { R.id.id_tv_name, R.id.id_tv_description, R.id.id_tv_timeinterval });
		_loanReminds = reminds;
		_listView = listView;
	}
	
	public void setOnDeleteListener(OnDeleteListener listener) {
		_deleteListener =  listener;
	}

	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View layout = view.findViewById(R.id.id_ll_remind);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
		// Rows are recycled, so margins left by an earlier slide are cleared before the row is
		// reused.
		lp.leftMargin = 0;
		lp.rightMargin = 0;
		layout.setLayoutParams(lp);
		layout.setOnTouchListener(this);
		
		Button button = (Button)view.findViewById(R.id.id_btn_delete);
		// The button's tag carries the row position that onDelete receives.
		button.setTag(position);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_deleteListener != null) {
				   int deletedPosition = (Integer)v.getTag();
				   _deleteListener.onDelete(deletedPosition);
				}
			}
		});
		ViewHolder holder = new ViewHolder();
		holder.deleteButton = button;
		holder.position = position;
		layout.setTag(holder);
		if (this._maxSlideOffset == 0) {
			// measure(0, 0) passes unspecified measure specs, which gives the button's natural
			// width.
			button.measure(0, 0);
			this._maxSlideOffset = button.getMeasuredWidth();
		}
		return view;
	}
	
	private void updataListData() {
		if (this._loanReminds != null) {
			mData.clear();
			int size = this._loanReminds.size();
			for (int i = 0; i < size; i++) {
				LoanRemind remind =  this._loanReminds.get(i);
				if (remind != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("name", new BindData(remind.name));
					data.put("description", new BindData(remind.description));
					Date date = new Date(remind.timeInterval);
					// Date reads timeInterval as epoch milliseconds, and getDate gives the day of
					// month in the local time zone, so a time falling on the 15th yields a label
					// containing 15.
					data.put("timeinterval", new BindData("每月" + date.getDate() + "号"));
					mData.add(data);
				}
			}
		}
	}
	
	public interface OnDeleteListener {
		 public void onDelete(int position);	
	}
	
	// Horizontal swipe on an item slides it left to reveal the delete button
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ViewHolder holder = (ViewHolder)v.getTag();
		int action = event.getAction();
		int x = (int) event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			_lastPosition = x;
			_offset = 0;
			_downAction = event;
			// Only one row stays slid open: touching a different row animates the previous one
			// back.
			if (_currentView != v && _currentView != null) {
				resetList(_currentView);
			}
			_currentView = v;
			break;
		case MotionEvent.ACTION_MOVE:
			// Before editing starts, lastOffset is 0, so the first move applies the whole drag so
			// far. For example, a down at x 200 and a move to 185 give an _offset of -15, which is
			// past the 10 pixel dead zone, so moveList gets -15.
			int lastOffset = holder.isEditing ? _offset : 0;
			_offset = (x - _lastPosition);
			// Within 10 pixels of the down point the event is not consumed, so small jitters do
			// not start a swipe.
			if ((_offset > -10 && _offset < 10) && !holder.isEditing)
				return false;
			else
				holder.isEditing = true;
			
			// _offset is cumulative since down, and moveList adds a share of the drag since the
			// last move to the current margins.
			moveList(v, _offset - lastOffset);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture settles the row the same way a release does.
			if (holder.isEditing){
				// Release rule: a drag of more than 20 pixels left since down snaps the row open,
				// and anything else closes it.
				if (_offset < -20) {
				   moveToLeft(v);
				} else {
					holder.isEditing = false;
					resetList(v);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (holder.isEditing){
				 if ( _offset < -20) {
					 moveToLeft(v);
				 } else {
					  holder.isEditing = false;
					  resetList(v);
				 }
			} else if (_downAction != null && _listView != null) {
		        // This listener returns true from ACTION_DOWN, so the tap is delivered here by
		        // hand. Adding the header count turns the adapter position into a ListView
		        // position.
		        _listView.setEnabled(true);
		        _listView.setClickable(true);
					AdapterView.OnItemClickListener listener = _listView.getOnItemClickListener();
			        if (listener != null) {
			        	listener.onItemClick(_listView, v, holder.position + _listView.getHeaderViewsCount(), v.getId());
			        }
			} else {
				// With no stored down event or no ListView, the release is left unconsumed.
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Slides the view horizontally by offset pixels over 200 ms, then makes the shift lasting by
	 * moving it into the margins.
	 */
	private void moveAnimation(final View v, final int offset) {
		try {
			TranslateAnimation animation = new TranslateAnimation(0, 
					offset, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The translation is only visual. At the end the offset is moved into the
					// margins and the animation is cleared, so the fill-after transform and the
					// new margins do not shift the view twice.
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
							.getLayoutParams();
					layoutParams.leftMargin += offset;
					layoutParams.rightMargin -= offset;
					v.clearAnimation();
					v.setLayoutParams(layoutParams);
				}
			});
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(200);
			animation.setFillAfter(true);
			v.clearAnimation();
			v.setAnimation(animation);
			animation.startNow();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void resetList(View v) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
				.getLayoutParams();
		// While a row is open its rightMargin is minus its leftMargin, so moving by rightMargin
		// returns both to 0: margins of -60 and 60 animate by 60 to 0 and 0.
		moveAnimation(v, layoutParams.rightMargin);
		ViewHolder holder = (ViewHolder)v.getTag();
		// The delete button is enabled only while its row is slid open.
		holder.deleteButton.setEnabled(false);
	}

	private void moveToLeft(View v) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
				.getLayoutParams();
		 // Animates the rest of the way to fully open. With _maxSlideOffset 90 and rightMargin 30
		 // the offset is -60, ending at a leftMargin of -90 and a rightMargin of 90.
		 moveAnimation(v, layoutParams.rightMargin - this._maxSlideOffset);
		 // Recording the row here lets the next touch on another row close it.
		 _currentView = v;
		 ViewHolder holder = (ViewHolder)v.getTag();
		 holder.deleteButton.setEnabled(true);
	}
	
	// Damps the drag and clamps the slide to the delete button width
	private void moveList(View v, int offset) {
		// Example with _maxSlideOffset 90: margins of -80 and 80 and a -20 drag give a step of -12
		// and a rightMargin of 92, which is clamped to 90 with a leftMargin of -90.
		int step = (int) (offset * 0.6F);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
				.getLayoutParams();
		int leftMargin = layoutParams.leftMargin + step;
		int rightMargin = layoutParams.rightMargin - step;
		// Mirrored margins keep the row's width while it shifts, and the clamp keeps rightMargin
		// between 0 and _maxSlideOffset.
		if (rightMargin > this._maxSlideOffset) {
			rightMargin = this._maxSlideOffset;
			leftMargin = -this._maxSlideOffset;
		} else if (rightMargin < 0) {
			rightMargin = 0;
			leftMargin = 0;
		}
			
		layoutParams.leftMargin = leftMargin;
		layoutParams.rightMargin = rightMargin;
		v.setLayoutParams(layoutParams);
	}
}
