/*
 * Receives contact results as comma-joined names and phone numbers, or a failure.
 */
package com.lorvimex.androidplugin.contactinfo;

public interface IContactCallback {
	public void GetContactComplete(String name, String phNumber);
	public void GetContactFail();
}
