package com.sellanor.pengpenggou.sns;

/** SKELETON: to be written (issue 9). */
public abstract class OAuthV2Handler {
	public abstract void start();
	public abstract void end();
	public abstract void handleResult(String type);
}
