/*
 * Holds one scheduled alarm as a mutable record, with every field except the numeric id kept as a
 * String. The database helper builds instances from stored rows and persists the id, name, request
 * code, repeat flag, interval, start time and target time. The message, ticker message, vibrate,
 * sound and debug values are set only by the eleven-argument constructor and have getters but no
 * setters.
 */
package com.lorvimex.androidplugin.sql;

public class AlarmData {

	// private variables
	private int id;
	/**
	 * The database helper treats this as the key when it removes earlier alarms that carry the
	 * same code.
	 */
	private String alarmName;
	private String requestCode;
	/**
	 * Kept as text and stored verbatim in a TEXT column; nothing here parses it.
	 */
	private String isRepeating;
	private String interval;
	private String startTime;
	private String targetTime;
	private String message;
	private String tickerMessage;
	private String enableVibrate;
	private String enableSound;
	private String isDebug;

	/**
	 * Used by getAllAlarms, which fills the fields through setters; id stays 0 and the other
	 * fields stay null until set.
	 */
	public AlarmData() {

	}

	// constructor
	public AlarmData(String alarmTitle, String alarmRequestCode,
			String startDateTime, String targetDateTime, String isRepeating,
			String interval, String message, String tickerMessage,
			String enableVibrate, String enableSound, String isDebug) {
		// Argument order is start, target, isRepeating, interval, unlike the six- and
		// seven-argument constructors, which take isRepeating, interval, start, target; since all
		// are Strings, mixing them up swaps values with no error. id stays 0.
		this.alarmName = alarmTitle;
		this.requestCode = alarmRequestCode;
		this.startTime = startDateTime;
		this.targetTime = targetDateTime;
		this.isRepeating = isRepeating;
		this.interval = interval;
		this.message = message;
		this.tickerMessage = tickerMessage;
		this.enableVibrate = enableVibrate;
		this.enableSound = enableSound;
		this.isDebug = isDebug;
	}

	/**
	 * Leaves id at 0 and the five extra fields null; addAlarm does not write the id, so this is
	 * enough for a new row.
	 */
	public AlarmData(String name, String rqstCode, String isRepeat,
			String interv, String stDateTime, String tDateTime) {
		this.alarmName = name;
		this.requestCode = rqstCode;
		this.isRepeating = isRepeat;
		this.interval = interv;
		this.startTime = stDateTime;
		this.targetTime = tDateTime;
	}

	/**
	 * Used by the single-row lookups, with ID parsed from the row's key column.
	 */
	public AlarmData(int ID, String name, String rqstCode, String isRepeat,
			String interv, String stDateTime, String tDateTime) {
		this.id = ID;
		this.alarmName = name;
		this.requestCode = rqstCode;
		this.isRepeating = isRepeat;
		this.interval = interv;
		this.startTime = stDateTime;
		this.targetTime = tDateTime;
	}

	// getting ID
	public int getId() {
		return this.id;
	}

	// setting id
	public void setId(int id) {
		this.id = id;
	}

	// getting alarmName
	public String getAlarmName() {
		return this.alarmName;
	}

	// setting alarmName
	public void setAlarmName(String name) {
		this.alarmName = name;
	}

	// getting requestCode
	public String getRequestCode() {
		return this.requestCode;
	}

	// setting requestCode
	public void setRequestCode(String rqstCode) {
		this.requestCode = rqstCode;
	}

	// getting isRepeating
	public String getIsRepeating() {
		return this.isRepeating;
	}

	// setting isRepeating
	public void setIsRepeating(String isRepeat) {
		this.isRepeating = isRepeat;
	}

	// getting interval
	public String getInterval() {
		return this.interval;
	}

	// setting interval
	public void setInterval(String interv) {
		this.interval = interv;
	}

	// getting startTime
	public String getStartTime() {
		return this.startTime;
	}

	// setting startTime
	public void setStartTime(String stDateTime) {
		this.startTime = stDateTime;
	}

	// getting targetTime
	public String getTargetTime() {
		return this.targetTime;
	}

	// setting targetTime
	public void setTargetTime(String tDateTime) {
		this.targetTime = tDateTime;
	}

	// getting message
	public String getMessage() {
		return this.message;
	}

	// getting tickerMessage
	public String getTickerMessage() {
		return this.tickerMessage;
	}

	// getting enableVibrate
	public String getEnableVibrate() {
		return this.enableVibrate;
	}

	// getting enableSound
	public String getEnableSound() {
		return this.enableSound;
	}

	// getting isDebug
	public String getIsDebug() {
		return this.isDebug;
	}
}
