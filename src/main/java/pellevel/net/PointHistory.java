/*
 * Holds the history records of one DBPoint, with an optional time window, sampling interval and
 * history type. addRecord prepends and stamps each HistoryRecord with the point's field template,
 * while add appends the object unchanged.
 */
package pellevel.net;

import java.util.Date;
import java.util.Vector;

public class PointHistory 
{
	DBPoint dbPoint;
	Date beginTime, endTime;
	int interval;
	short historyType;
	Vector recordList;
	
	public PointHistory(DBPoint _dbPoint)
	{
		dbPoint = _dbPoint;
		recordList = new Vector();
	}
	
	public PointHistory(DBPoint _dbPoint, short _historyType)
	{
		this(_dbPoint);
		historyType = _historyType;
	}
	
	public PointHistory(DBPoint _dbPoint, Date _beginTime, Date _endTime, int _interval, short _historyType)
	{
		this(_dbPoint, _historyType);
		beginTime = _beginTime;
		endTime = _endTime;
		interval = _interval;
	}
	
	public DBPoint getDBPoint(){
		return this.dbPoint;
	}
	public Date getBeginTime(){
		return this.beginTime;
	}
	public Date getEndTime(){
		return this.endTime;
	}
	
	public int getInterval(){
		return this.interval;
	}
	public short getHistoryType(){
		return this.historyType;
	}
	public Vector getRecords(){
		return recordList;
	}
	public void addRecord(Object o){
		// Inserting at index 0 puts the most recently added record first and shifts every existing
		// element.
		recordList.insertElementAt(o,0);
		if(o instanceof HistoryRecord)
		{
			HistoryRecord hr = (HistoryRecord)o;
			// Requires a non-null dbPoint whenever a HistoryRecord is added.
			hr.fieldTemplate = this.dbPoint.getFieldTemplate();
		}
	}
	public void add(Object o)
	{
		recordList.add(o);
	}
	
	

}
