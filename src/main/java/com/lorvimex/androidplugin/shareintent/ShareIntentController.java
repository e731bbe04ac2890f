/*
 * Builds an ACTION_SEND intent and starts it through a chooser with the caller's title, from the
 * activity given at construction. A URL is sent as plain text in EXTRA_TEXT; an image is sent as a
 * file URI in EXTRA_STREAM.
 */
package com.lorvimex.androidplugin.shareintent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens the system share chooser for a URL or an image file.
 */
public class ShareIntentController {
	private Activity activity;

	public ShareIntentController(Activity activity) {
		this.activity = activity;
	}

	public void shareURL(String subject, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public void shareImage(String subject, String title, String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
