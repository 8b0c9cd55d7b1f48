/*
 * Lazily created singleton for the logged-in user's state. Its constructor restores the token,
 * phone number and name from the app preferences. The setters change only memory until logined()
 * writes them back. logoffed() removes the stored token and deletes all saved reminders, so the
 * next process also starts logged out.
 */
package com.vallanor.youmi.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.database.DatabaseConnection;
import com.vallanor.youmi.models.SolutionModel;
import com.vallanor.youmi.tools.Util;

/**
 * 用户主要信息的管理
 * 
 */
public class User {
	/**
	 * Created on the first getInstance call. This needs App's instance to exist already.
	 */
	private static User _self = null;
	private boolean _isLogin = false;
	private SharedPreferences _preferences;
	/**
	 * One editor is kept for the object's whole life and is shared by logined and logoffed.
	 */
	private SharedPreferences.Editor _spfEditor;
	private String _token;
	private String _password;
	private String _phoneNumber;
	private String _name;
	private SolutionModel _solution;

	protected User() {
		_preferences = App.getInstance().getSharedPreferences(Constants.S_IDENTIFIER, Context.MODE_PRIVATE);
		_spfEditor = _preferences.edit();
		_token = _preferences.getString(Constants.LOGIN_TOKEN, null);
		_phoneNumber = _preferences.getString(Constants.USER_PHONENUMBER, null);
		_name = _preferences.getString(Constants.USER_NAME, null);
		// Counts as logged in only when both the token and the phone number were stored. The name
		// is not checked.
		if (!(Util.isEmpty(_token) || Util.isEmpty(_phoneNumber))) {
			_isLogin = true;
		}
	}

	public static User getInstance() {
		if (_self == null)
			_self = new User();
		return _self;
	}

	public boolean isLogin() {
		return _isLogin;
	}

	/**
	 * Persists whatever the setters last left in memory, so setToken, setPhoneNumber and setName
	 * must be called first. The password is never written.
	 */
	public void logined() {
		_isLogin = true;
		_spfEditor.putString(Constants.USER_PHONENUMBER, _phoneNumber);
		_spfEditor.putString(Constants.USER_NAME, _name);
		_spfEditor.putString(Constants.LOGIN_TOKEN, _token);
		_spfEditor.commit();
	}

	public void logoffed() {
		_token = null;
		_isLogin = false;
		// Putting null removes the token key. The phone number and name stay in the preferences.
		_spfEditor.putString(Constants.LOGIN_TOKEN, _token);
		_spfEditor.commit();
		// A new connection runs DatabaseConnection's table creation before deleting the reminders,
		// and it is closed straight after.
		DatabaseConnection connection = new DatabaseConnection(App.getInstance());
		connection.deleteReminds();
		connection.close();
	}

	public String getPhoneNumber() {
		return _phoneNumber;
	}

	public void setPhoneNumber(String phoneNum) {
		_phoneNumber = phoneNum;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getToken() {
		return _token;
	}

	public void setToken(String token) {
		_token = token;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setSolution(SolutionModel solution) {
		_solution = solution;
	}

	public SolutionModel getSolution() {
		return _solution;
	}
}
