package com.sellanor.pengpenggou.sns;

/** SKELETON: to be written (issue 9). */
public abstract class AddSNSFriendsHandler {
	public abstract void start();
	public abstract void stop();
	public abstract void handleResult(String type, int result);
}
