/*
 * Base for event-bus listeners: create() runs the subclass setup() and then registers on the bus,
 * destroy() unregisters, and done() hands a single-use instance to AbcdeApp.delPinger. Two pingers
 * are equal whenever their ids match, whatever the subclass.
 */
package com.elnorio.abcde.utils;

import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.AbcdeApp;

public abstract class Pinger
{	protected int id;
	protected boolean single_use;
	public abstract void setup ();
	public void done () { if (single_use) AbcdeApp.delPinger(this); } 
	public void create ()
	{ setup();
	  Abcde.bus().register(this);
	}
	public void destroy () { Abcde.bus().unregister(this); }
	public Pinger () { id = 0; single_use = true; }
	
	@Override
	public boolean equals(Object other)
	{	return other != null && other instanceof Pinger && id == ((Pinger)other).id;
	}
	
	public int getId () { return id; }

}
