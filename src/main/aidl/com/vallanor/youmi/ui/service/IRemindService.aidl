package com.vallanor.youmi.ui.service;

interface IRemindService {
	void startRemind();
	void stopRemind();
}
