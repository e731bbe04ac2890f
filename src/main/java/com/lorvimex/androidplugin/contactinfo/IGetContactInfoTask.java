/*
 * Receives task results as comma-joined names, numbers and emails, or a failure.
 */
package com.lorvimex.androidplugin.contactinfo;

public interface IGetContactInfoTask {
	public void GetContactInfoTaskComplete(String name, String phNumber, String email);
	public void GetContactInfoTaskFail();
}
