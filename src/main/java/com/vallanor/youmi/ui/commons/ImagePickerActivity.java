/*
 * Reads crop options from the launching intent's extras, then fixes one target file for the whole
 * pick. onClick sends either the camera or the gallery to write into that file. onActivityResult
 * dispatches on the request code: a camera shot is either returned or passed on to a crop request,
 * while gallery and crop results are returned. The file path is kept in the instance state so a
 * recreated activity keeps the same target.
 */
package com.vallanor.youmi.ui.commons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import com.vallanor.youmi.filemanager.FileManagerFactory;
import com.p2p.jingdai.youmi.R;

/**
 * Takes a photo or picks a gallery image, optionally crops it, and returns a file Uri under
 * "data". Every success path returns the same _imageUri created in onCreate and kept across a
 * recreation.
 */
public class ImagePickerActivity extends Activity implements OnClickListener {
	/**
	 * The three request codes differ so onActivityResult can tell camera, gallery and crop results
	 * apart; the crop code is requested only after a camera shot.
	 */
	private static final int IMAGESELECTORCUT = 3;
	private static final int IMAGESELECTORTYPECAMERA = 0x01;
	private static final int IMAGESELECTORTYPEPIC = 0x02;
	
	boolean _cropImage = false;
	int _aspectX = 1;
	int _aspectY = 1;
	int _outputX = 400;
	int _outputY = 400;
	String _imagePath = null;
	Uri _imageUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_imagepicker);
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// Cropping is turned on only by the exact string "true"; any other value, or no
				// key, leaves it off.
				String crop = bundle.getString("crop");
				if (crop != null)
				{
					_cropImage = crop.equals("true");	
				}
				_aspectX = bundle.getInt("aspectX");
				_aspectY = bundle.getInt("aspectY");
				// outputX and outputY fall back to 400 pixels when absent (getInt then yields 0)
				// or not positive, so a caller passing -1 still gets a 400-pixel side.
				_outputX = bundle.getInt("outputX");
				if (_outputX <= 0)
				{
					_outputX = 400;
				}
				_outputY = bundle.getInt("outputY");
				if (_outputY <= 0)
				{
					_outputY = 400;
				}
			}
		}
		// The target file is created once per picker; a recreated activity takes the saved path.
		// Camera, gallery and crop all write to or report this one path.
		_imagePath = savedInstanceState != null ? savedInstanceState.getString("imagePath")
				: FileManagerFactory.createFileManager(FileManagerFactory.TEMPMANAGER).createFile(".jpg");
		_imageUri = Uri.parse("file://" + _imagePath);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the path is what lets onCreate reuse the same file when the activity is recreated
		// while the camera or crop app is in front.
		outState.putString("imagePath", _imagePath);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGESELECTORTYPECAMERA)
		{
			switch (resultCode)
			{
				case Activity.RESULT_OK:
				{
					try
					{
						String state = Environment.getExternalStorageState();
						// The shot is handled only while external storage is mounted; otherwise
						// this result changes nothing and the picker stays open.
						if (state.equals(Environment.MEDIA_MOUNTED))
						{
							if (!_cropImage)
							{
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// The camera was given _imageUri as EXTRA_OUTPUT, so that Uri, not
								// the returned intent, is what the caller receives.
								bundle.putParcelable("data", _imageUri);
								intent.putExtras(bundle);
								setResult(resultCode, intent);
								finish();
							}
							else
							{
								// The crop request reads and writes the same file, because both
								// its data and its "output" extra are _imageUri, and it asks for
								// no bitmap back, so the crop result is again reported by Uri.
								Intent intent = new Intent("com.android.camera.action.CROP");
								intent.setDataAndType(_imageUri, "image/*");
								intent.putExtra("output", _imageUri);
								intent.putExtra("crop", "true");
								intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
								intent.putExtra("return-data", false);
								intent.putExtra("noFaceDetection", true);
								intent.putExtra("scale", true);
								if (_cropImage)
								{
									intent.putExtra("aspectX", _aspectX);
									intent.putExtra("aspectY", _aspectY);
									intent.putExtra("outputX", _outputX);
									intent.putExtra("outputY", _outputY);
								}
								startActivityForResult(intent, IMAGESELECTORCUT);
							}
						}
					}
					catch(Exception e)
					{
						// No crop app, for one: the caller gets RESULT_CANCELED.
						e.printStackTrace();
						finish();
					}
					break;
				}
				case Activity.RESULT_CANCELED:
				{
					// Cancelling any step finishes without setResult, so the caller receives
					// RESULT_CANCELED and no data.
					finish();
					break;
				}
				default:
					break;
			}
		}
		else if (requestCode == IMAGESELECTORTYPEPIC)
		{
			switch(resultCode)
			{
				case Activity.RESULT_OK:
				{
					try
					{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// The gallery request named _imageUri as its output, so the file path
						// rather than the picked content Uri is returned.
						bundle.putParcelable("data", _imageUri);
						intent.putExtras(bundle);
						setResult(resultCode, intent);
						finish();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				case Activity.RESULT_CANCELED:
				{
					finish();
					break;
				}
			}
		}
		else if (requestCode == IMAGESELECTORCUT)
		{
			switch (resultCode)
			{
				case Activity.RESULT_OK:
				{
					if (data != null)
					{
						try
						{
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putParcelable("data", _imageUri);
							intent.putExtras(bundle);
							setResult(resultCode, intent);
							finish();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					break;
				}
				case Activity.RESULT_CANCELED:
				{
					finish();
					break;
				}
				default:
					break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera:
			Intent imageCaptureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Camera path: the shot goes to the target file, and onActivityResult then decides
			// whether to crop it.
			imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
			startActivityForResult(imageCaptureIntent, IMAGESELECTORTYPECAMERA);
			break;
		case R.id.btn_imagelibrary:
			Intent imagePickIntent = new Intent();
			imagePickIntent.setType("image/*");
			imagePickIntent.setAction(Intent.ACTION_PICK);
			// Gallery path: the pick intent carries the crop and output extras itself, so no
			// separate crop step follows; the aspect and size extras are added only when cropping
			// was requested.
			imagePickIntent.putExtra("return-data", false);
			imagePickIntent.putExtra("output", _imageUri);
			imagePickIntent.putExtra("outputFormat", CompressFormat.JPEG.toString());
			imagePickIntent.putExtra("noFaceDetection", true);
			imagePickIntent.putExtra("scale", true);
			imagePickIntent.putExtra("crop", "true");
			if (_cropImage)
			{
				imagePickIntent.putExtra("aspectX", _aspectX);
				imagePickIntent.putExtra("aspectY", _aspectY);
				imagePickIntent.putExtra("outputX", _outputX);
				imagePickIntent.putExtra("outputY", _outputY);
			}
			startActivityForResult(imagePickIntent,
					IMAGESELECTORTYPEPIC);
			break;
		default:
			break;
		}
	}
}
