/*
 * Application subclass whose onCreate fills static fields that the static helpers below read: the
 * context, display metrics, package info, a registry of Pinger objects keyed by id and a parking
 * map. The helpers resolve resources by name through getIdentifier, render HTML with an image
 * getter that loads drawables named in img tags, persist objects as JSON in the default shared
 * preferences, and shrink a TextView's text until it fits. Every helper that uses mContext depends
 * on onCreate having run first.
 */
package com.elnorio.abcde;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnorio.abcde.utils.Pinger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class AbcdeApp extends Application {

	public static Context mContext;
	public static float density;
	public static float xdpi;
	public static float ydpi;
	public static PackageInfo info;
	public static SparseArray<Pinger> pingers;
	public static boolean inverseDialogBackground=false;
	
	public static Map<String,Object> parking;
	

	private static Html.ImageGetter imageGetter;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		// xdpi and ydpi receive the display width and height in pixels.
		xdpi = dm.widthPixels;
		ydpi = dm.heightPixels;
		
		pingers = new SparseArray<Pinger>();
		
		parking = new HashMap<String,Object>();
		
		
		
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // Through reflection, sets the cached sHasPermanentMenuKey flag of this
		    // ViewConfiguration to false so it reports no hardware menu key; if the field is
		    // absent or inaccessible the exception is swallowed and nothing changes.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		}
		catch (Exception ex) {
		    // Ignore
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			inverseDialogBackground = true;
			}
		
		try {
			// info stays null if this lookup fails.
			info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


	
		// Resolves the source of an HTML img tag as a drawable resource name. An unknown name
		// yields id 0 and no drawable, which Html shows as its placeholder.
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				int id = getDrawableByName(source);
				if (id == 0) return null;
				Drawable d = AbcdeApp.getDrawableById(id);
				
				// Html draws the drawable within its bounds, so they are set to its intrinsic
				// size; without this it would take up no area.
				d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
				
				return d;
			}
		};
		
	}
	
	
	public static void park(String name, Object o) {
		parking.put(name, o);
	}
	
	/**
	 * Removes as it returns, so each parked value can be taken once; a second unpark of the same
	 * name returns null.
	 */
	public static Object unpark(String name) {
		return parking.remove(name);
		
	}

	
	public static String getText(String txt) {
		// The string resource is found by name; an unknown name gives id 0, for which getString
		// throws Resources.NotFoundException.
		return mContext.getResources().getString(getString(txt));
	}
	public static String getTextById(int id) {
		return mContext.getResources().getString(id);
	}
	
	
	public static Spanned getHtml(int id) {
		return Html.fromHtml(getTextById(id), imageGetter, null);
	}
	public static Spanned getHtml(String id) {
		return Html.fromHtml(getText(id), imageGetter, null);
	}
	
	public static Spanned toHtml(String text) {
		return Html.fromHtml(text, imageGetter, null);
	}
	
	public static int getDrawableByName(String name) {
		return getResource(name,"drawable");
	}
	
	public static Drawable getDrawableById(int id) {
		return mContext.getResources().getDrawable(id);
	}
	
	
	public static void addPinger(Pinger p) {
		// The registry lock is held across the whole replace: setup runs before getId is read, a
		// pinger already under that id is destroyed and removed through delPinger, which re-enters
		// the same lock, and create runs only after the new one is stored.
		synchronized (pingers) {
			p.setup();
			
			Pinger pp = pingers.get(p.getId());
			
			if (pp != null) delPinger(pp);
			
			pingers.put(p.getId(),p);
			p.create();
		}
	}
	
	public static void delPinger(Pinger p) {
		synchronized (pingers) {
			p.destroy();
			pingers.remove(p.getId());
		}
	}
	
	
	public static void permaSave(String name,Object o) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = prefs.edit();
		
		// The object is stored as a Gson JSON string under name, and commit writes synchronously
		// before returning.
		ed.putString(name, Abcde.gson().toJson(o));
		ed.commit();
	}
	
	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public static <T> T  permaLoad(String name, Class<T> cl) {
		T o = null;
		
		// Any exception while reading or parsing is swallowed and null is returned.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			o = Abcde.gson().fromJson(prefs.getString(name, ""), cl);
		} catch (Exception e) {
			
		}
		return o;
	}

	
	
	public static Context getContext() {
		return mContext;
	}
	
	public static int getResource(String name,String where) {
		// getIdentifier returns 0 when no resource of that name and type exists in the app
		// package, and every name-based lookup below passes that 0 on.
		return mContext.getResources().getIdentifier(name,where, mContext.getPackageName());
	}


	public static String[] getStringArray(int id) {
		return mContext.getResources().getStringArray(id);
	}

	public static int[] getIntegerArray(int id) {
		return mContext.getResources().getIntArray(id);
	}

	
	public static int getDrawable(String name) {
		return getResource(name,"drawable");
	}
	public static int getLayout(String name) {
		return getResource(name,"layout");
	}
	public static int getId(String name) {
		return getResource(name,"id");
	}
	public static int getString(String name) {
		return getResource(name,"string");
	}

	public static int getRaw(String name) {
		return getResource(name,"raw");
	}

	
	
	public static View inflate(int id,ViewGroup parent,Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(id, parent, false);
	}
	public static View inflate(String id,ViewGroup parent,Context ctx) {
		return inflate(getLayout(id),parent,ctx);
	}



	

	public static void fitText(TextView v, int px) {
		CharSequence text = v.getText();
		int targetHeight = v.getHeight() - v.getCompoundPaddingTop()
				- v.getCompoundPaddingBottom();
		int targetWidth = v.getWidth() - v.getCompoundPaddingLeft()
				- v.getCompoundPaddingRight();

		// The view is first set to px and its size read back, so the search starts at px and only
		// shrinks; empty text, a zero size or a view with no room yet, as before layout, returns
		// after that first set.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);

		float baseTextSize = v.getTextSize();

		if (text == null || text.length() == 0 || targetHeight <= 0
				|| targetWidth <= 0 || baseTextSize == 0f) {
			return;
		}

		TextPaint textPaint = v.getPaint();

		for (int textHeight = getTextHeight(text, textPaint, targetWidth,
				baseTextSize); textHeight > targetHeight;) {

			// Steps down one pixel per pass until the wrapped height fits, e.g. with targetHeight
			// 50 and heights 60 at 20px and 48 at 19px, the loop ends at 19.
			baseTextSize--;

			textHeight = getTextHeight(text, textPaint, targetWidth,
					baseTextSize);
		}

		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		v.setText(text);
	}


	private static int getTextHeight(CharSequence source, TextPaint paint,
			int width, float textSize) {
		// This is the view's own paint, so each probe changes its size; the final setTextSize puts
		// the view back in step with the chosen size.
		paint.setTextSize(textSize);

		StaticLayout layout = new StaticLayout(source, paint, width,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

		return layout.getHeight();
	}
	
	
}
