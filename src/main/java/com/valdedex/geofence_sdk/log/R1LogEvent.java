/*
 * Each event adds itself to a static in-memory buffer as it is constructed. Once the buffer holds
 * more than 1000 events, the next addition first appends every buffered event's text to
 * geofence.txt in the app's files folder, clears the buffer and then adds the new one. A fixed
 * list of filter category names is set up once when the class loads.
 */
package com.valdedex.geofence_sdk.log;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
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


	/**
	 * Fills the category names once, in display order, with "All" first.
	 */
	static
	{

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
		// Adding from the constructor means every event that is created gets buffered, even if the
		// caller keeps no reference to it.
		addEvent(this);
	}



	private static boolean isFlushToFileReq()
	{

		// The strict comparison means the buffer reaches 1001 entries, and the 1002nd addition
		// triggers a flush that writes those 1001.
		return eventLog.size() > 1000;
	}


	public static void addEvent(R1LogEvent event)
	{
		
		// flushEventsToFile locks eventLog again; Java monitors are reentrant, so the nested lock
		// does not block.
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
		// Only the title is shown, followed by a trailing space.
		String demo = "";
		demo += mEventTitle + " ";
		return demo;
	}



	@Override
	public String toString()
	{
			// Fields are joined by single spaces; no line separator is added, so in the file
			// consecutive events are divided only by that trailing space.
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

				// In the app's own files folder, which other apps cannot read.
				File eventFile = new File(R1GeofenceSDKManager.getInstance().getApplicationContext().getFilesDir(), "geofence.txt");
				// Appends, so the events of earlier flushes stay in the file.
				fw = new FileWriter(eventFile, true);
				Iterator<R1LogEvent> iter = eventLog.iterator();
				while(iter.hasNext())
				{
					R1LogEvent event = iter.next();
					fw.append(event.toString());

				}
				fw.close();
				// Runs only after a successful write; on IOException the buffer is kept, so the
				// next addEvent tries to flush again.
				clearEventList();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

}
