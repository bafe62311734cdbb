/*
 * Static helpers shared across the app: an Otto event bus that delivers every event on the main
 * thread, one Gson instance that skips static, protected and private fields, a name-keyed object
 * map, layout inflation without attaching, and a mobile-or-Wi-Fi connectivity check. All state
 * sits in static fields, and the private constructor keeps the class from being instantiated.
 */
package com.elnorio.abcde;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class Abcde {

	public static class AndroidBus extends Bus {
	    
		public AndroidBus(ThreadEnforcer enforcer) {
			super(enforcer);
		}

		private final Handler mainThread = new Handler(Looper.getMainLooper());


	    /**
	     * A post from another thread is re-queued on the main looper; when the Runnable runs, this
	     * same override sees the main looper and hands the event to Otto, so subscribers always
	     * run on the main thread.
	     */
	    @Override public void post(final Object event) {
	        if (Looper.myLooper() == Looper.getMainLooper()) {
	            super.post(event);
	        } else {
	            mainThread.post(new Runnable() {
	                @Override public void run() {
	                    post(event);
	                }
	            });
	        }
	    }
	}
	
	protected static final Bus bus = new AndroidBus(ThreadEnforcer.ANY);
	public static Bus bus() {return bus;}

	/**
	 * This call replaces Gson's default exclusion set, so transient fields are written too, while
	 * static, protected and private ones are skipped.
	 */
	protected static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC,Modifier.PROTECTED,Modifier.PRIVATE).create();
	public static Gson gson() {return gson;}
	
	protected static final Map<String,Object> cache = new HashMap<String,Object>();

	public static void put(String name,Object o) { cache.put(name, o);}
	public static Object get(String name) { return cache.get(name);}
	
	
	public static <T> T fromJson(String json, Class<T> cl) {
		return gson.fromJson(json, cl);
	}

	public static String toJson(Object o) {
		return gson.toJson(o);
	}


	private Abcde() {
	};
	
	public static View inflate(int id,ViewGroup parent,Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(id, parent, false);
	}


	
	public static boolean hasNetwork(Context ctx) {
		boolean r=false;
		
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try {
			// A null NetworkInfo or any other failure is caught and leaves r unchanged, so a
			// network type counts only when it reports CONNECTED.
			r|= (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED);
		} catch (Exception x) {
			
		}
		
		try {
			r|= (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
		} catch (Exception x) {
			
		}
							
		
	    return r;
	}

}
