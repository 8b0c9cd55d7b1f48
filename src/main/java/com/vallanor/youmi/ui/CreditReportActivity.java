/*
 * Lets the user attach up to five images to an order's credit report and upload them. The add
 * button opens ImagePickerActivity, and onActivityResult adds the returned path to ImageAdapter,
 * which resizes the grid to one row. Submit runs the upload on a worker thread, which posts a
 * result code to _handler on the main thread; the handler dismisses the progress dialog and then
 * either opens the order list or reports the failure. The right navigator button skips straight to
 * the order list.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.net.ImageLoader;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.commons.ImagePickerActivity;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 补充征信报告
 *
 */
public class CreditReportActivity extends Activity implements NavigatorView.OnNavigatorEventLisnter {
	private NavigatorView _navigator;
	
	/**
	 * The order the images belong to; it is 0 when the launching intent has no orderMainId extra.
	 */
	Long _orderMainId;
	
	GridView _imagesView;
	ImageAdapter _imagesAdapter;
	
	private ProgressView _progress;
	
	/**
	 * Receives each upload result on the main thread: 0 means the server returned code 0, 1
	 * carries the server's msg string, and 2 carries the thrown exception. The dialog is dismissed
	 * first because each message ends one submission.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			_progress.dismiss();
			switch (m.what) {
			// finish() removes this screen, so Back from the order list does not return here.
			case 0:
				Intent intent = new Intent(CreditReportActivity.this, LoanMainOrderListActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				Toast.makeText(CreditReportActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(CreditReportActivity.this, (Exception)m.obj, false);
				break;
			}
		}
	};
	
	/**
	 * Request code that matches the picker's result in onActivityResult.
	 */
	private final int OBTAINIMAGE_IMAGE = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_creditreport);
		
		_orderMainId = getIntent().getLongExtra("orderMainId", 0);
		
		initView();
	}

	private void initView() {
		_navigator = ((NavigatorView)findViewById(R.id.nv_navigator));
		_navigator.setTitle(R.string.str_creditreport);
		_navigator.setRButtonText(R.string.str_skip);
		_navigator.setEventListner(this);
		
		_imagesView = (GridView)findViewById(R.id.gv_images);
		_imagesAdapter = new ImageAdapter(this);
		_imagesView.setAdapter(_imagesAdapter);
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.id_btn_submit:		//提交
			submitCreditReport();
			break;
		case R.id.btn_addimage:			//添加图片
			addImage();
			break;
		}
	}
	
	/**
	 * Refuses to run with an empty list, then uploads on a new thread so that the network call
	 * stays off the main thread.
	 */
	private void submitCreditReport(){
		final List<String> images = _imagesAdapter.getImages();
		if (images == null || images.size() <= 0){
			Toast.makeText(this, R.string.str_plschooseoneimage, Toast.LENGTH_LONG).show();
			return;
		}
			
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_submitcreditreport);
		_progress.show();
		
		Thread thread = new Thread(){
			public void run() {
				Message m = new Message();
				try{
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					String result = connection.submitCreditReport(_orderMainId, images);
					JSONObject json = new JSONObject(result);
					if (json != null){
						int resultCode = json.optInt("code");
						String resultMessage = json.optString("msg");
						// Any other code counts as a failure, and its msg is shown in a toast.
						if (resultCode == 0){
							m.what = 0;
						}else{
							m.what = 1;
							m.obj = resultMessage;
						}
					}
					_handler.sendMessage(m);
				}catch(Exception e){
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_handler.sendMessage(m);
				}
			};
		};
		thread.start();
	}

	@Override
	public void onNavLbtnClick() {
	}

	@Override
	public void onNavRbtnClick() {
		// Skipping leaves without uploading anything.
		Intent intent = new Intent(this, LoanMainOrderListActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onNavTitleClick() {
	}

	@Override
	public void onNavExtraClick() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case OBTAINIMAGE_IMAGE:
			// The picker returns the image as a Uri in the data extra; only its path is kept.
			if (resultCode == RESULT_OK && data != null) {
				Uri bitmapUri = (Uri) data.getExtras().get("data");
				String image = bitmapUri.getPath();
				_imagesAdapter.addImage(image);
				_imagesAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	private void addImage(){
		// The picker is not opened once five images are in the list.
		if (_imagesAdapter.getImages().size() == 5){
			Toast.makeText(this, "不能超过5张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent(this, ImagePickerActivity.class);
		intent.putExtra("crop", "true");
		startActivityForResult(intent, OBTAINIMAGE_IMAGE);
	}
	
	/**
	 * Holds the chosen image paths and renders each one as a cell with a thumbnail and a delete
	 * button; each change to the list is followed by adjustSize and notifyDataSetChanged.
	 */
	class ImageAdapter extends BaseAdapter {
		private List<String> _images = new ArrayList<String>();
		private Context _context;

		public ImageAdapter(Context context) {
			this._context = context;
		}
		
		public void addImages(List<String> images){
			if (images != null)
				this._images.addAll(images);
			adjustSize();
		}
		
		public void addImage(String image){
			this._images.add(image);
			adjustSize();
		}
		
		public List<String> getImages(){
			return _images;
		}
		
		/**
		 * Inflates one cell and measures it with unspecified specs (0, 0) to get its natural
		 * width, then makes the grid a single row with one column per image. For example, a 100 px
		 * cell and 3 images give a 300 px wide grid with 3 columns, and with no images the width
		 * becomes 0.
		 */
		public void adjustSize() {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.ym_layout_griditem_imageview, null);
			itemView.measure(0, 0);

			int allWidth = itemView.getMeasuredWidth() * _images.size();
			int itemWidth = itemView.getMeasuredWidth();
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.FILL_PARENT);
			_imagesView.setLayoutParams(params); // set grid width
			_imagesView.setColumnWidth(itemWidth);
			_imagesView.setNumColumns(_images.size());
		}

		@Override
		public int getCount() {
			return _images == null ? 0 : _images.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.ym_layout_griditem_imageview, null);
			}

			final ImageView imageView = (ImageView)view.findViewById(R.id.iv_image);
			ImageLoader loader = ImageLoader.getInstance();
			// The thumbnail loads asynchronously and is set only if a bitmap arrives.
			loader.loadImage(imageView, _images.get(position), true, new ImageLoader.OnImageLoadListener() {
				@Override
				public void onImageLoading(Object key) {
				}
				
				@Override
				public void onPostProgress(Object key, int progress) {
				}
				
				@Override
				public void onImageLoaded(Object key, Bitmap image, String imagePath) {
					if (image != null)
						imageView.setImageBitmap(image);
				}
			});
			
			ImageView delete = (ImageView)view.findViewById(R.id.iv_delete);
			// A recycled view is given a fresh tag on each bind, so the click removes the item the
			// view shows now, removing by int index rather than by path.
			delete.setTag(position);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_images.remove(((Integer)v.getTag()).intValue());
					adjustSize();
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
