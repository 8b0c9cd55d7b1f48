/*
 * Loan-type menu hosted as a plugin activity. onCreate copies the caller's mobile and name extras
 * into JfUser, then wires the menu rows so that each one opens EvaluateActivity with a numeric
 * type. The activity also carries a self-update flow: checkUpdate asks the server for a newer
 * version, _checkHandler offers it in a dialog, and update() downloads the package into memory,
 * writes it to a temp file and launches the system installer through _updateHandler.
 * _newVersionUrl is shared across these steps: it first holds the download URL and is then
 * overwritten with the local file path.
 */
package com.vallanor.youmi.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.core.JfUser;
import com.vallanor.youmi.debug.Logym;
import com.vallanor.youmi.filemanager.FileManager;
import com.vallanor.youmi.filemanager.FileManagerFactory;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;
import com.ryg.dynamicload.DLBasePluginFragmentActivity;
import com.ryg.dynamicload.internal.DLIntent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MainFrameActivity extends DLBasePluginFragmentActivity implements
		NavigatorView.OnNavigatorEventLisnter, View.OnClickListener {

	private NavigatorView _navigator = null;

	/**
	 * The progress dialog's cancel callback sets this on the UI thread, and the download loop
	 * checks it between chunks.
	 */
	private boolean _updateCanceled = false;
	private ProgressView _progress = null;
	/**
	 * The package size from the update check, used as the divisor of the download percentage.
	 */
	private long _fileSize = 0L;
	private String _newVersionUrl = null;
	private LinearLayout loan_personal_lay, loan_company_lay, loan_house_lay,
			loan_car_lay;
	private RelativeLayout main_back_img;
	

	/**
	 * Acts only on message 0, meaning a newer version exists: the user may dismiss the dialog or
	 * confirm, and confirming starts update(). Codes 1 and 2 from checkUpdate produce no visible
	 * effect.
	 */
	private Handler _checkHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				DialogueView.Builder builder = new DialogueView.Builder(MainFrameActivity.this);
				builder.setTitle(R.string.str_warning)
						.setMessage(R.string.str_hasnewversion)
						.setNegativeButton(R.string.str_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.str_confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										update();
									}
								});
				builder.create().show();
				break;
			}
		};
	};

	private Handler _updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.M_FILE_DOWNLOADING:
				String message = getResources().getString(
						R.string.str_downloading);
				message = message + "(" + msg.obj + ")";
				_progress.setMessage(message);
				break;
			case Constants.M_FILE_DOWNLOADED:
				_progress.cancel();
				_progress.dismiss();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// At this point _newVersionUrl holds the local path set after saving, not the
				// remote URL.
				intent.setDataAndType(
						Uri.parse("file://" + _newVersionUrl),
						"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			case Constants.M_FILE_DOWNLOADFAILURE:
				_progress.cancel();
				_progress.dismiss();

				Toast.makeText(MainFrameActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_mainframe);

		initPlugin();
		initView();
	}

	private void initPlugin() {

		Logym.setDebug(false);

		String mobile = this.getIntent().getStringExtra("mobile");
		String name = this.getIntent().getStringExtra("name");

		Logym.d("initPlugin", "initPlugin   mobile:" + mobile + "  name:"
				+ name);

		// JfUser is filled only when both extras are non-empty. Otherwise a short toast is shown,
		// the activity still opens, and JfUser keeps whatever it held before.
		if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(name)) {
			JfUser.setMobile(mobile);
			JfUser.setName(name);
		} else {
			Toast.makeText(that, "信息不完整", Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		main_back_img = (RelativeLayout) findViewById(R.id.main_back_img);
		main_back_img.setOnClickListener(this);

		loan_personal_lay = (LinearLayout) findViewById(R.id.loan_personal_lay);
		loan_personal_lay.setOnClickListener(this);

		loan_company_lay = (LinearLayout) findViewById(R.id.loan_company_lay);
		loan_company_lay.setOnClickListener(this);

		// The house and car rows get no click listener here, so the wiring in this method never
		// reaches onClick's branches for types 3 and 4.
		loan_house_lay = (LinearLayout) findViewById(R.id.loan_house_lay);

		loan_car_lay = (LinearLayout) findViewById(R.id.loan_car_lay);
	}

	@Override
	public void onClick(View v) {
		// A view that matches none of the rows leaves loanType at 0, which is still passed on. The
		// back view finishes the activity and returns before that point.
		int loanType = 0;
		if (v == loan_personal_lay) {
			loanType = 1;
		} else if (v == loan_company_lay) {
			loanType = 2;
		} else if (v == loan_house_lay) {
			loanType = 3;
		} else if (v == loan_car_lay) {
			loanType = 4;
		} else if (v == main_back_img) {
			that.finish();
			return;
		}
		goToStartEvaluateActivity(loanType);
	}

	/**
	 * 进入评估界面
	 * 
	 * @param loanType
	 *            评估类型,1个人，2企业，3房，4车
	 */
	private void goToStartEvaluateActivity(int loanType) {
		// Nothing happens when JfUser.isExist returns false. Otherwise the plugin's DLIntent
		// carries the type under the "type" key.
		if (JfUser.isExist(that)) {
			DLIntent intent = new DLIntent(getPackageName(),
					EvaluateActivity.class);
			intent.putExtra("type", loanType);
			startPluginActivity(intent);
		}
	}

	@Override
	public void onNavLbtnClick() {

	}

	@Override
	public void onNavRbtnClick() {

	}

	@Override
	public void onNavTitleClick() {

	}

	@Override
	public void onNavExtraClick() {

	}

	public void checkUpdate() {
		Thread thread = new Thread() {
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();

					HttpConnection connection = HttpContext.getConnection();
					String str = connection.checkUpdate(App.getInstance()
							.getVerCode());

					JSONObject json = new JSONObject(str);
					int status = json.optInt("code", -1);
					// On code 0 both the URL and the size must be present, because getString and
					// getLong throw when a key is missing, and that case is reported as message 2.
					if (status == 0) {
						m.what = 0;
						_newVersionUrl = json.getString("url");
						_fileSize = json.getLong("size");
					} else {
						m.what = 1;
						m.obj = json.opt("msg");
					}

					_checkHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_checkHandler.sendMessage(m);
				}
			};
		};
		thread.start();
	}

	private void update() {
		// Reset so that an earlier cancelled download does not stop this one at once.
		_updateCanceled = false;
		_progress = new ProgressView(this);
		_progress.setEventLicener(new ProgressView.ProgressEvent() {
			@Override
			public void onCancel() {
				_updateCanceled = true;
			}
		});
		_progress.setMessage(R.string.str_downloading);
		_progress.show();

		Thread thread = new Thread() {
			public void run() {
				Message m = new Message();
				InputStream is = null;
				try {
					Looper.prepare();
					URL url = new URL(_newVersionUrl);
					is = url.openStream();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					int length = 0;
					// Reads in 1024-byte chunks and posts a percentage after each one. For
					// example, 51200 bytes of a 204800-byte package gives 51200*100/204800 = 25,
					// shown as "25%".
					byte[] b = new byte[1024];
					while ((length = is.read(b)) != -1) {
						// Cancelling closes both streams and returns without posting a message, so
						// the dialog's own cancel is the only change the user sees.
						if (_updateCanceled) {
							os.close();
							is.close();
							return;
						}
						os.write(b, 0, length);
						Message msg = _updateHandler.obtainMessage();
						msg.what = Constants.M_FILE_DOWNLOADING;
						msg.obj = (os.size() * 100 / _fileSize) + "%";
						_updateHandler.sendMessage(msg);
					}
					// The whole package stays in memory until this point. It is then written to a
					// new temp file ending in ".apk", and that file's path replaces the URL in
					// _newVersionUrl for the handler.
					os.close();
					is.close();

					FileManager fileManager = FileManagerFactory
							.createFileManager(FileManagerFactory.TEMPMANAGER);
					_newVersionUrl = fileManager.createFile(".apk");
					fileManager.saveFile(_newVersionUrl, os.toByteArray());

					m = new Message();
					m.what = Constants.M_FILE_DOWNLOADED;
					_updateHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether in the connection, the read or the file write, reports
					// the same fixed text to the handler.
					m.what = Constants.M_FILE_DOWNLOADFAILURE;
					m.obj = "文件下载失败";
					_updateHandler.sendMessage(m);
				} finally {
					// Closes the input stream on every path, including the exception path, where
					// the closes inside the try were skipped.
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		};
		thread.start();
	}

}
