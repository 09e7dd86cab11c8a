/*
 * Immutable span of long positions whose Length is fixed at construction as End minus Start, so
 * the no-argument form is the empty span from 0 to 0.
 */
package com.zalreto.utils.io;

public class Interval
{
	public Interval()
	{
		this(0,0);
	}
	
	public Interval(long start, long end)
	{
		Start = start;
		End = end;
		Length = End - Start;
	}
	
	public final long Start;
	public final long End;
	public final long Length;
	
	/**
	 * For example, start 10 and length 5 give End 15.
	 */
	public static Interval fromStartAndLength(long start, long length)
	{
		return new Interval(start, start + length);
	}
}
