/*
 * Runs the settings screen for the display name, the server address, the update check and logout.
 * Name and password changes open other activities, and the new name comes back through
 * onActivityResult. checkUpdate, update and logout each run their network work on a new thread and
 * report to their own Handler on the UI thread. checkUpdate stores the download URL and size in
 * fields that update later reads, and the confirm button of its dialog is what starts update.
 * _progress is shared and replaced by each operation, and the navigator's right button saves the
 * server address.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.filemanager.FileManager;
import com.vallanor.youmi.filemanager.FileManagerFactory;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * 设置页面
 * 
 */
public class SettingsActivity extends Activity implements
		NavigatorView.OnNavigatorEventLisnter {
	/**
	 * Pairs the startActivityForResult call in onClick with the check in onActivityResult.
	 */
	static final int REQUESTCODE_MODIFY_NAME = 100;

	private TextView _name;
	private EditText _server;

	private NavigatorView _navigator; // 导航栏
	private ProgressView _progress; // 进度窗口

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_settings);

		initView();
	}

	// 初始化内容
	private void initView() {
		_server = (EditText) findViewById(R.id.id_et_server);
		_server.setText(App.getServerIp());

		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle("设置");
		_navigator.setRButtonText("保存");
		_navigator.setEventListner(this);

		Button btn = (Button) findViewById(R.id.id_btn_logout);
		// Read once at creation, so the button does not follow later login changes while this
		// screen is open.
		btn.setEnabled(User.getInstance().isLogin());

		_name = (TextView) findViewById(R.id.id_tv_name);
		_name.setText(User.getInstance().getName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to this request code updates the label, which is taken from the
		// "name" extra.
		if (requestCode == REQUESTCODE_MODIFY_NAME && resultCode == RESULT_OK) {
			_name.setText(data.getStringExtra("name"));
		}
	}

	/**
	 * 按钮事件
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_ll_name:
			startActivityForResult(new Intent(this, ModifyNameActivity.class),
					REQUESTCODE_MODIFY_NAME);
			break;
		case R.id.id_ll_modifypsw:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		case R.id.id_ll_checkUpdate:
			checkUpdate();
			break;
		case R.id.id_btn_logout:
			logout();
			break;
		}
	}

	// 版本检查处理
	private Handler _checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_progress.cancel();
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				DialogueView.Builder builder = new DialogueView.Builder(SettingsActivity.this);
				builder.setTitle(R.string.str_warning)
						.setMessage(R.string.str_hasnewversion)
						.setNegativeButton(R.string.str_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.str_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										update();
									}
								});
				builder.create().show();
				break;
			case 1:
				Toast.makeText(SettingsActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(SettingsActivity.this, (Exception) msg.obj,
						false);
				break;
			}
		}
	};

	private String _newVersionUrl;
	private long _fileSize;

	/**
	 * 检查更新 Checks update.
	 */
	public void checkUpdate() {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_checkingupdate);
		_progress.show();
		Thread thread = new Thread() {
			public void run() {
				Message message = new Message();
				try {
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					String content = conn.checkUpdate(App.getInstance()
							.getVerCode());
					JSONObject result = new JSONObject(content);
					// The -1 default treats a reply without "code" as failure, and the server's
					// "msg" value becomes the toast text.
					int code = result.optInt("code", -1);
					if (code == 0) { // 返回下载字段
						message.what = 0;
						// These fields are written on the worker thread before the message is
						// sent, so _checkHandler and the later update call see them set.
						_newVersionUrl = result.getString("url");
						_fileSize = result.getLong("size");
					}
					else {
						message.what = 1;
						message.obj = result.opt("msg");
					}
					_checkHandler.sendMessage(message);
				}
				catch (Exception e) {
					e.printStackTrace();
					message.what = 2;
					message.obj = e;
					_checkHandler.sendMessage(message);
				}
			}
		};
		thread.start();
	}

	private boolean _updateCanceled = false;
	private Handler _updateHandler = new Handler() {
		@Override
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
				// 尝试打开文件
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// By this point update has replaced _newVersionUrl with the local file path, so
				// the URI points at the saved file. The MIME type asks the system to open it as an
				// APK package.
				intent.setDataAndType(Uri.parse("file://" + _newVersionUrl),
						"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			case Constants.M_FILE_DOWNLOADFAILURE:
				_progress.cancel();
				_progress.dismiss();
				Toast.makeText(SettingsActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * 更新程序
	 */
	private void update() {
		// Reset first so that a cancel from an earlier download does not stop this one.
		_updateCanceled = false;
		_progress = new ProgressView(this);
		_progress.setEventLicener(new ProgressView.ProgressEvent() {
			public void onCancel() {
				// The worker checks this flag once per 1024-byte chunk, so a cancel takes effect
				// at the next read and ends the thread without posting any message.
				_updateCanceled = true;
			}
		});
		_progress.setMessage(R.string.str_downloading);
		_progress.show();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				InputStream in = null;
				try {
					Looper.prepare();

					URL url = new URL(_newVersionUrl);
					in = url.openStream();
					// The whole file is buffered in memory before anything is written to storage.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int len = 0;
					while ((len = in.read(b)) != -1) {
						if (_updateCanceled) {
							out.close();
							in.close();
							return;
						}
						out.write(b, 0, len);
						Message msg = _updateHandler.obtainMessage();
						msg.what = Constants.M_FILE_DOWNLOADING;
						// Computed in long arithmetic because _fileSize is a long: 512000 bytes of
						// 1024000 gives "50%". A size of 0 makes the division throw, which lands
						// in the failure branch.
						msg.obj = (out.size() * 100 / _fileSize) + "%";
						_updateHandler.sendMessage(msg);
					}
					out.close();
					in.close();

					// 放入到指定目录中
					FileManager fileManager = FileManagerFactory
							.createFileManager(FileManagerFactory.TEMPMANAGER);
					String filePath = fileManager.createFile(".apk");
					fileManager.saveFile(filePath, out.toByteArray());
					// From here the field holds the local path instead of the remote URL; the
					// DOWNLOADED handler relies on this.
					_newVersionUrl = filePath;

					Message msg = new Message();
					msg.what = Constants.M_FILE_DOWNLOADED;
					_updateHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
					message.what = Constants.M_FILE_DOWNLOADFAILURE;
					message.obj = "文件下载失败";
					_updateHandler.sendMessage(message);
				}
				finally {
					// Closes the input stream on every exit, including the cancel return and
					// exceptions.
					try {
						if (in != null) {
							in.close();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for both success and exception messages, so the user is marked logged off
			// locally even when the server call failed.
			_progress.cancel();
			_progress.dismiss();
			User.getInstance().logoffed();
			finish();
		}
	};

	/**
	 * 注销 Logout.
	 */
	public void logout() {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_logoffing);
		_progress.show();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					conn.logout();
					message.what = 0;
					_handler.sendMessage(message);
				}
				catch (Exception e) {
					e.printStackTrace();
					message.what = 2;
					message.obj = e;
					_handler.sendMessage(message);
				}
			}
		};
		thread.start();

	}

	/**
	 * 导航栏事件： 按下右键
	 */
	public void onNavRbtnClick() {
		String ip = _server.getText().toString();
		// An empty address is ignored and the screen stays open; otherwise it is saved through
		// App.setServerIp and the screen closes.
		if (!Util.isEmpty(ip)) {
			App.setServerIp(ip);
			finish();
		}
	}

	/**
	 * 导航栏事件： 按下左键
	 */
	public void onNavLbtnClick() {
	}

	/**
	 * 导航栏事件： 按下extra键
	 */
	public void onNavExtraClick() {
	}

	/**
	 * 导航栏事件： 点击标题
	 */
	public void onNavTitleClick() {
	}
}
