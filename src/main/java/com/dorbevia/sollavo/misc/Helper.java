/*
 * Static helpers for an Android app: reflection lookups of drawable ids and of the framework fast
 * scroller, text conversions such as unicode escapes to HTML entities, diacritic stripping and MD5
 * hex, device queries for window size, Wi-Fi MAC and navigation keys, and logging. isAndroidTester
 * ties several of these together: it hashes the Wi-Fi MAC with getMd5 and matches the hash against
 * a list read through FileHelper. Apart from the IsAppOnBackground flag, the class holds no
 * mutable state.
 */
package com.dorbevia.sollavo.misc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.dorbevia.sollavo.avoriaz.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

	//looks up a drawable id by its field name, -1 if not found
	public static int GetResId(String variableName) {
		int resourceId = -1;
		try {
			// Reflects on the generated R.drawable class. An empty name skips the lookup, and a
			// null name or unknown field is caught; both return -1.
			if (variableName.length() > 0) {
				resourceId = R.drawable.class.getField(variableName).getInt(
						null);
			}
		} catch (Exception e) {
			Log.e("MyTag", "Failure to get drawable id.", e);
		}
		return resourceId;
	}
	
	/**
	 * Rewrites each escape made of a backslash, u or U and four hex digits as a decimal entity;
	 * hex 00e9 is 233, giving "&#233;". The matcher runs over the unmodified input while edits go
	 * into strTemp, whose offsets shift as six-character escapes become entities of other lengths.
	 * Each escape is therefore found again by its text, searching from the previous replacement
	 * point.
	 */
	public static String unicodeToHtmlEntity(String str) {
        String regex = "(\\\\(u|U)([0-9a-fA-F]{4}))";
        
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
                
        int i = 0;
        StringBuilder strTemp = new StringBuilder(str);
        while(m.find()) 
        {
        	
        	String wholeUnicodeCharacter = m.group(1);
            String hexaUnicode = m.group(3); 
        	int intValue = Integer.parseInt(hexaUnicode,16);
        	String htmlEntity = String.format("&#%s;", intValue);       	        
        	int fromIndex = strTemp.indexOf(wholeUnicodeCharacter, i);
        	if (fromIndex != -1 && (fromIndex < strTemp.length() && fromIndex + wholeUnicodeCharacter.length() <= strTemp.length()))
        	{
        		i = fromIndex;
        		strTemp.delete(i, i + wholeUnicodeCharacter.length());
        		strTemp.insert(i, htmlEntity);
        	}
        }     
        
        return strTemp.toString();
    }
	
	public static String fromHtml(String source) {
		return Html.fromHtml(source).toString();
	}
	
	/**
	 * Returns versionName from the package manager, or "" if the package lookup fails.
	 */
	public static String getAppVersion(Activity activity){
		PackageManager manager = activity.getPackageManager();
		String packageName = activity.getPackageName();
		String packageVersion = "";
		try {
			packageVersion = manager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageVersion;
	}
	
	/**
	 * Returns -1 for null or non-numeric input, so a parsed "-1" and a failure look the same.
	 */
	public static Integer parseInt(String string){
		Integer returnValue = -1;
		try{
			returnValue = Integer.parseInt(string);
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnValue;
	}
	
	public final static boolean DISPLAY_TIME_LOGS = true;
	public final static int BUFFER_SIZE = 8192;
	public static boolean IsAppOnBackground = false;
	public static void logMe(String tag, String msg){
		Log.d(tag, msg);
	}
	
	/**
	 * While DISPLAY_TIME_LOGS is set, logs the milliseconds elapsed since startTime: a start of
	 * 1000 with a current time of 1250 logs "[load] | time: 250".
	 */
	public static void logTime(String logName, long startTime){
		
		
		if(DISPLAY_TIME_LOGS){
			
			long endTime = System.currentTimeMillis();
			String text = String.format("[%s] | time: %d", logName, (endTime - startTime));
			Log.i("LogTime", text);
		}
	}
	
	/**
	 * Unlike FileHelper's readers, keeps a newline after every line, including the last, so "a\nb"
	 * becomes "a\nb\n". The stream is closed in every case, and after an IOException the text read
	 * so far is returned.
	 */
	public static String convertStreamToString(InputStream is) {

		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}
	
	//[0] = width, [1] = height
	public static int[] getWindowSize(Context c){
		int[] dimension = new int[2];
		WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		
		dimension[0] = size.x;
		dimension[1] = size.y;
		
		return dimension;
	}
	
	/**
	 * Hex-encodes the MD5 digest of the string's bytes in the platform default charset. Each byte
	 * is masked with 0xFF so negative values are not sign-extended, then padded to two digits
	 * (0x0A gives "0a"), for 32 hex characters in all. Any exception, including one from a null
	 * src, yields "".
	 */
	public static String getMd5(String src){
		String md5_result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(src.getBytes());

			byte[] messageDigest = md.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			String h;
			for (byte aMessageDigest : messageDigest) {
				h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}

			md5_result = hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5_result;
	}

	/**
	 * Removes the colons from the reported MAC. If getMacAddress returns null, mac_addr is already
	 * null when replaceAll throws, so null is returned; earlier failures return "".
	 */
	public static String getWifiMac(Context context){
		String mac_addr = "";
		try{
			WifiManager _manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = _manager.getConnectionInfo();
			mac_addr = wifiInfo.getMacAddress();
			

			mac_addr = mac_addr.replaceAll(":", "");
		}catch(Exception e){
			e.printStackTrace();
		}
		return mac_addr;
	}
	
	/**
	 * Hashes the Wi-Fi MAC with getMd5 and compares the hash to each comma-separated entry of
	 * Extras/android_tester.txt in the assets. CR and LF are stripped first, so entries still
	 * match when the list is spread over lines. Any exception leaves the result false.
	 */
	public static boolean isAndroidTester(Context context) {
		boolean isTester = false;
		try {
			String currentUserMacAddr = Helper.getMd5(getWifiMac(context));
			String filePath = "Extras/android_tester.txt";

			String[] macAddrArray = FileHelper.ReadFileTextFromAsset(
					filePath, context).split(",");

			for (String s : macAddrArray) {
				s = s.replace("\r", "").replace("\n", "");
				if (currentUserMacAddr.contentEquals(s)) {
					isTester = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTester;
	}
	
	/**
	 * Reports an on-screen navigation bar unless the device has both a hardware back key and a
	 * hardware home key.
	 */
	public static boolean hasNavigationBar(Context context){
		boolean hasNavigation = true;
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey =  KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

		if(hasBackKey && hasHomeKey) {
			hasNavigation = false;
		} else {
			hasNavigation = true;
		}	
		
		return hasNavigation;
	}
	
	
	
	/**
	 * Uses reflection to build a new instance of the framework class FastScroller, set its private
	 * overlay and thumb drawable fields, and install it in the list's mFastScroller field. The
	 * list is written only in the last step. If the class, the constructor or any field is
	 * missing, the exception is printed and the list keeps its current scroller.
	 */
	public static void customFastScrollbar(Context context, AbsListView list, Drawable overlay, Drawable thumb){

		try{
			
			Class<?> fastScrollClass = Class.forName("android.widget.FastScroller");
			Class<?> combined[] = new Class<?>[2];
			combined[0] = Context.class;
			combined[1] = AbsListView.class;			
			Constructor<?> constructor = fastScrollClass.getConstructor(combined);
			
			Object fastScroller = constructor.newInstance(context, list); 
			
			Field fildOverlay = fastScrollClass.getDeclaredField("mOverlayDrawable");
			fildOverlay.setAccessible(true);
			fildOverlay.set(fastScroller, overlay);
			
			Field fildThumb = fastScrollClass.getDeclaredField("mThumbDrawable");
			fildThumb.setAccessible(true);
			fildThumb.set(fastScroller, thumb);
			
			Field abs = AbsListView.class.getDeclaredField("mFastScroller");
			abs.setAccessible(true);
			abs.set(list, fastScroller);

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Replaces each lowercase accented character with the letter at the same index of replacer, so
	 * "crème brûlée" becomes "creme brulee". Uppercase accented letters are left as they are.
	 */
	public static String RemoveDiacritic(String str){
		String diacritics = "àâéèêëïîôöüû";
		String replacer = "aaeeeeiioouu";
		for(int i = 0 ; i < diacritics.length() ; i++){
			str = str.replace(diacritics.charAt(i), replacer.charAt(i));
		}
		return str;
	}
	
	/**
	 * Tests prefixes rather than equality: returns true when val starts with any element, so
	 * {"ski"} with "skiing" gives true. A null or empty array gives false.
	 */
	public static boolean isThatArrayContainsThisString(String[] array, String val){
		boolean isContained = false;
		if(array != null){
			if(array.length > 0){
				for(String a : array){
					if(val.startsWith(a)){
						return true;
					}
				}
			}
		}
		return isContained;
		
	}

}
