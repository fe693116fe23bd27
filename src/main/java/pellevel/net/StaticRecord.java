/*
 * Holds one statistics record: a time, a status code, and flow, maximum, minimum and hours values.
 * The record is either filled through the constructor and setters or decoded from a stream by
 * read.
 */
package pellevel.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public class StaticRecord 
{
	Date recordTime;	//read as int seconds, 4 bytes
	short status;		//0 normal, 1 no data	short, 2 bytes
	float flowValue, hoursValue, maxValue, minValue;	//4 bytes each
	
	public StaticRecord(){}
	
	/**
	 * @param time
	 * @param st 0 normal, 1 no data, 
	 * @param flow
	 * @param max
	 * @param min
	 * @param hours
	 */
	public StaticRecord(Date time,short st, float flow,float max, float min,float hours)
	{
		this.recordTime = time;
		this.status = st;
		this.flowValue = flow;
		this.maxValue = max;
		this.minValue = min;
		this.hoursValue = hours;
	}

	public Date getTime(){
		return this.recordTime;
	}
	public short getStatus(){
		return this.status;
	}
	public float getMaxValue(){
		return this.maxValue;
	}
	public float getMinValue(){
		return this.minValue;
	}
	public float getFlowValue()
	{
		return this.flowValue;
	}
	public float getHoursValue(){
		return this.hoursValue;
	}
	
	public void setTime(Date time)
	{
		this.recordTime = time;
	}
	public void setStatus(short st){
		this.status = st;
	}
	
	public void setMaxValue(float v){
		this.maxValue = v;
	}
	public void setMinValue(float v){
		this.minValue = v;
	}
	public void setFlowValue(float v){
		this.flowValue = v;
	}
	public void setHoursValue(float v){
		this.hoursValue = v;
	}
	
	/**
	 * @param in DataInputStream
	 * @return	-1 error; 0 ok
	 */
    public int read(DataInputStream in)
    {
    	try
    	{
    		// Reads 22 bytes in big-endian order: an int of seconds, a short status, then four
    		// floats in the order flow, max, min, hours.
    		int t = in.readInt();
    		// The long cast comes before the multiplication; t = 1,000,000,000 gives 10^12 ms,
    		// which would overflow int arithmetic.
    		this.recordTime = new Date((long)t*1000);
    		this.status = in.readShort();
    		this.flowValue = in.readFloat();
    		this.maxValue = in.readFloat();
    		this.minValue = in.readFloat();
    		this.hoursValue = in.readFloat();
    		return 0;
    	}catch(IOException ioe){
    		// A short stream leaves the fields read before the failure already overwritten.
    		return -1;
    	}
    }   
}
