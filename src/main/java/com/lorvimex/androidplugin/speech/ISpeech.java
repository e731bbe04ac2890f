package com.lorvimex.androidplugin.speech;

/**
 * Speech recognizer events; Results and PartialResults carry comma-joined candidates.
 */
public interface ISpeech {
	public void BeginningOfSpeech(String params);
	public void EndOfSpeech(String params);
	/**
	 * Error hands on an int code, not text.
	 */
	public void Error(int msg);
	public void PartialResults(String line);
	public void ReadyForSpeech(String params);
	public void ShowExtraSupportedLanguage(String params);
	public void Results(String matchIndexScore);
}
