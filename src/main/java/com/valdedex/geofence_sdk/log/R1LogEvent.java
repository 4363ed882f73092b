package com.valdedex.geofence_sdk.log;

import android.os.Environment;

import com.valdedex.geofence_sdk.R1Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class R1LogEvent {

	private String mEventType, mEventTitle, mEventDetail, mTimeStamp;


	private static ArrayList<R1LogEvent> eventLog = new ArrayList<R1LogEvent>();
	private static ArrayList<R1LogEvent> filterLog = new ArrayList<R1LogEvent>();
	private static ArrayList<String> filterList = new ArrayList<String>();

	private static File eventFile = new File(Environment.getExternalStorageDirectory() + File.separator + "geofence.txt");


	static
	{

		try {
			eventFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}


		//Sets up the filter list
		filterList.add("All");
		filterList.add("Server");
		filterList.add("Registration");
		filterList.add("Transition");
		filterList.add("Error");
		filterList.add("App Events");
	}

	public R1LogEvent(String eventType, String title, String eventDetail)
	{
		mEventType = eventType;
		mEventTitle = title;
		mEventDetail = eventDetail;
		mTimeStamp = R1Utils.getFormattedLogTime();
		addEvent(this);
	}



	private static boolean isFlushToFileReq()
	{

		return eventLog.size() > 1000;
	}


	public static void addEvent(R1LogEvent event)
	{
		
		synchronized(eventLog)
		{

			if(!isFlushToFileReq())
				eventLog.add(event);
			else
			{
				flushEventsToFile();
				eventLog.add(event);
			}
		}
	}


	public static void clearEventList()
	{
		synchronized(eventLog)
		{
			eventLog.clear();
		}
	}

	
	public String getLogType()
	{
		return mEventType;
	}
	
	public String getDemoLogEvent()
	{
		String demo = "";
		demo += mEventTitle + " ";
		return demo;
	}



	@Override
	public String toString()
	{
			String str = "";
			str += mTimeStamp + " ";
			str += mEventType + " ";
			str += mEventTitle + " ";
			str += mEventDetail + " ";
			return str;
	}



	private static void flushEventsToFile()
	{
		FileWriter fw;
		try 
		{
			//Synchronize on eventLog so that we don't conflict with any additions
			synchronized(eventLog)
			{

				fw = new FileWriter(eventFile);
				Iterator<R1LogEvent> iter = eventLog.iterator();
				while(iter.hasNext())
				{
					R1LogEvent event = iter.next();
					fw.append(event.toString());

				}
				fw.close();
				clearEventList();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

}
