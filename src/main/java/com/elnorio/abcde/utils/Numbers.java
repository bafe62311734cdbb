/*
 * Parses text into an int or a double, returning the given default, or zero, when parsing throws
 * for any reason, null input included.
 */
package com.elnorio.abcde.utils;

public class Numbers {
	public static int atoi(String n,int d)
	{	try { d = Integer.parseInt(n); } catch (Exception e) {}
		return d;
	}
	public static int atoi(String n)
	{	return atoi (n,0);
	}
	
	public static double atod(String n,double d)
	{	try { d = Double.parseDouble(n); } catch (Exception e) {}
		return d;
	}
	public static double atod(String n)
	{	return atod (n,0.0);
	}
}
