/*
 * Holds one stored level result: mode, package and level numbers plus a time in milliseconds, with
 * a minutes:seconds text form computed once in the constructor so getTimeText needs no further
 * work.
 */
package com.galtalix.Tangram.db;

public class LevelRecord {

	private int mMode;
	private int mPackage;
	private int mLevel;
	
	private long mTime;
	private String mTimeText;
	
	public LevelRecord(int mode, int packageNum, int level, long time)
	{
		mMode=mode;
		mPackage=packageNum;
		mLevel=level;
		mTime=time;
		// The millisecond time is cut to whole seconds before formatting, so 125999 ms becomes 125
		// s and is shown as "02:05".
		mTimeText=formatTime(mTime/1000L);
	}
	
	/**
	 * Splits whole seconds into minutes and the remaining seconds and pads each below 10 with a
	 * zero; minutes are never capped, so 6000 s gives "100:00".
	 */
	private String formatTime(long time)
	{
		String result = "";
		long minutes = time / 60;
		long seconds = time - (minutes * 60);
		
		result = (minutes<=9 ? "0":"") + minutes +":" + (seconds<=9 ? "0":"") + seconds;
		return result;
	}
	
	public void visualize()
	{
		
	}
	
	public int getMode()
	{
		return mMode;
	}
	
	public int getPackage()
	{
		return mPackage;
	}
	
	public int getLevel()
	{
		return mLevel;
	}
	
	public long getTime()
	{
		return mTime;
	}
	
	public String getTimeText()
	{
		return mTimeText;
	}
}
