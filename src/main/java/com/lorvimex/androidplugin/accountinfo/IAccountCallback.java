/*
 * Receives getEmail's result: comma-joined emails with name and phone text, or failure.
 */
package com.lorvimex.androidplugin.accountinfo;

public interface IAccountCallback  {
    void GetAccountComplete(String emailList, String name);
    void GetAccountFail();
}
