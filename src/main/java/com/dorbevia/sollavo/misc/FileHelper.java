/*
 * Static file utilities that keep no shared state. Copies go through copyFile: the String and File
 * overloads open a FileInputStream and a FileOutputStream, closing the source if the target cannot
 * be opened, and then reach the FileChannel variant, while the generic stream variant copies
 * through a 1 KB buffer. Other helpers delete directory trees, pull a file name from a URL or
 * path, decode subsampled bitmaps, and read text from assets or files.
 */
package com.dorbevia.sollavo.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileHelper {

	/**
	 * Copies until read reports end of stream, then flushes and closes out. The outer finally
	 * closes in even if closing out threw, so both streams passed in are closed whether this
	 * returns or throws.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try{
			byte[] buffer = new byte[1024];
			int read;
			try{
				while((read = in.read(buffer)) > 0){
				  out.write(buffer, 0, read);
				}	
			}
			finally{
				if(out != null){
					try{
						out.flush();
					}
					finally{
						out.close();
					}	
				}
			}
		}finally{
			if(in != null){
				in.close();
			}
		}
	}
	
	public static void copyFile(String in_source, String out_target) throws IOException{	
		FileInputStream in = new FileInputStream(in_source);
		FileOutputStream out = openTarget(new File(out_target), in);
		// Both arguments are statically a FileInputStream and a FileOutputStream, so this resolves
		// to the FileChannel overload, not the buffered stream one.
		copyFile(in, out);
	}
	
	public static void copyFile(File in_source, File out_target) throws IOException{	
		FileInputStream in = new FileInputStream(in_source);
		FileOutputStream out = openTarget(out_target, in);
		// Resolves to the FileChannel overload, as in the String version.
		copyFile(in, out);
	}
	
	/**
	 * Opens the target of a copy; if that fails, the source already opened is closed.
	 */
	private static FileOutputStream openTarget(File out_target, FileInputStream in) throws IOException{
		try{
			return new FileOutputStream(out_target);
		}catch(IOException e){
			in.close();
			throw e;
		}
	}
	
	/**
	 * Copies the source in a single transferTo call, from position 0 over the size measured at the
	 * time of the call. It then closes the input channel and, even if that throws, the output
	 * channel.
	 */
	public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException{

		  FileChannel inChannel = in.getChannel();
		  FileChannel outChannel = out.getChannel();
		  try {
		     inChannel.transferTo(0, inChannel.size(), outChannel);
		  } finally {
		     try {
		        if (inChannel != null)
		           inChannel.close();
		     } finally {
		        if (outChannel != null)
		           outChannel.close();
		     }
		  }
	}
	
	/**
	 * Deletes the contents recursively, then the directory itself. Returns true whenever the path
	 * existed as a directory and no exception was thrown, even if some delete() calls returned
	 * false. Returns false for a missing path or a plain file.
	 */
	public static boolean deleteDirectory(String dirPath){
		boolean is_deleted = false;
		try{
			File dirToDelete = new File(dirPath);
			if(dirToDelete.exists() && dirToDelete.isDirectory()){
				File[] files = dirToDelete.listFiles();
				// listFiles returns null when the directory cannot be listed; the loop then
				// throws, the exception is caught below, and the method returns false.
				for(File f : files){
					if(f.isFile()){
						f.delete();
					}else{
						deleteDirectory(f.getAbsolutePath());
					}

				}
				// Runs only after the children are removed, since File.delete cannot remove a
				// non-empty directory.
				dirToDelete.delete();
				is_deleted = true;
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return is_deleted;
	}
	
	public static String getFilenameFromUrl(String url){
		String r = null;
		if(url != null && url.length() > 0){
			// Scans backwards and stops after the first separator found, when count reaches 1.
			// Index 0 is never examined, so a lone leading separator is not seen.
			for(int i = url.length() - 1, indexOfBackSlash = 0, count = 0; i > 0 && count < 1; i--){
				
				if(url.charAt(i) == '\\' || url.charAt(i) == '/'){
					count++;
					indexOfBackSlash = i + 1;
				}
				if(count > 0){
					r = url.substring(indexOfBackSlash);
				}
			}
			
			r = cleanUrlParameter(r);
		}
		return r;
	}
	
	/**
	 * Cuts at the last '?' found while scanning back to index 1, so "a?b?c" becomes "a?b". If
	 * there is no '?', or the input is null, it comes back unchanged.
	 */
	public static String cleanUrlParameter(String url){
		String r = url;
		
		if(url != null){
			for(int i = url.length() - 1; i > 0; i--){
				if(url.charAt(i) == '?'){
					r = url.substring(0, i);
					break;
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Returns true if the path already exists, even as a plain file, or if mkdirs created it along
	 * with any missing parents.
	 */
	public static boolean checkAndCreateDir(String dir) {
		boolean isExists = true;
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			isExists = dirFile.mkdirs();
		}
		return isExists;
	}
	
	/**
	 * The first pass reads only the bounds; the result is subsampled by a whole factor, not
	 * resized to the exact target. The stream is buffered and rewound between the two passes.
	 */
	public static Bitmap decodeFile(InputStream in, int dstWidth, int dstHeight, ScalingLogic scalingLogic){
		   BitmapFactory.Options options = new BitmapFactory.Options();
		   options.inJustDecodeBounds = true;
		   in = new BufferedInputStream(in);
		   // Wrapping the stream in a BufferedInputStream gives mark/reset support. Marking with
		   // Integer.MAX_VALUE keeps everything the bounds pass reads rewindable, so the second
		   // decode starts from the beginning.
		   in.mark(Integer.MAX_VALUE);
		   BitmapFactory.decodeStream(in, null, options);
		   try {
			   in.reset();
		   } catch (IOException e) {
			   e.printStackTrace();
			   return null;
		   }
		   options.inJustDecodeBounds = false;
		   // The bounds from the first pass feed the sample size; a 4000x3000 source with an
		   // 800x800 FIT target gets 5.
		   options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
		   return BitmapFactory.decodeStream(in, null, options);
	}
	
	/**
	 * Divides source by target along one axis with integer division. FIT uses the axis where the
	 * source is relatively larger, CENTER_CROP the other one. For 4000x3000 into 800x800, FIT
	 * gives 4000/800 = 5 and CENTER_CROP gives 3000/800 = 3. A source smaller than the target
	 * yields 0. Under FIT, a zero target dimension throws ArithmeticException.
	 */
	public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		   if (scalingLogic == ScalingLogic.FIT) {
		      final float srcAspect = (float)srcWidth / srcHeight;
		      final float dstAspect = (float)dstWidth / dstHeight;
		      return srcAspect > dstAspect ? srcWidth / dstWidth : srcHeight / dstHeight;
		   } else {
		      final float srcAspect = (float)srcWidth / srcHeight;
		      final float dstAspect = (float)dstWidth / dstHeight;
		      return srcAspect > dstAspect ? srcHeight / dstHeight : srcWidth / dstWidth;
		   }
	}

	/**
	 * Opens an asset by its path inside the assets folder. Returns null for a null context or when
	 * opening fails; the caller must close the returned stream.
	 */
	public static InputStream GetStreamFromAsset(String path, Context context){
		InputStream json_stream = null;
		if(context != null){
			try {
				json_stream = context.getAssets().open(path);
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return json_stream;
	}
	
	/**
	 * Returns a FileInputStream only when the file exists; a null context or a missing file yields
	 * null.
	 */
	public static InputStream GetStream(String path, Context context){
		InputStream json_stream = null;

		if(context != null){
			try {

				File check = new File(path);
				if(check.exists()){
					json_stream = new FileInputStream(path);
				}


			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return json_stream;
	}
	
	/**
	 * Joins lines with their line breaks dropped, so "a\nb" reads as "ab". If the asset cannot be
	 * opened, the null stream makes the reader constructor throw; that exception is caught and the
	 * result is "".
	 */
	public static String ReadFileTextFromAsset(String filePath, Context context){
		String readLine = "";
		InputStream json_stream = null;
		try {

			json_stream = GetStreamFromAsset(filePath, context);

			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					json_stream));
			String line = null;
			while((line = reader.readLine()) != null){
				readLine += line;
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(json_stream != null){
				try {
					json_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readLine;
	}
	
	/**
	 * Joins lines the same way as the asset version, but reads a file-system path; a missing file
	 * gives "".
	 */
	public static String ReadFileText(String filePath){
		
		String readLine = "";
		FileInputStream json_stream = null;
		try {
			json_stream = new FileInputStream(filePath);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					json_stream));
			String line = null;
			while((line = reader.readLine()) != null){
				readLine += line;
			}
			reader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(json_stream != null){
				try {
					json_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readLine;
	}
	
	
	/**
	 * Returns the suffix from the last dot, dot included: "photo.jpg" gives ".jpg" and "a.tar.gz"
	 * gives ".gz". No dot after index 0 gives "", and a null path is caught and also gives "".
	 */
	public static String getFileExtension(String filepath){
		String fileExtension = "";
		try{
			
			int totalStringSize = filepath.length();
			if(filepath.length() > 0){
				for(int i = totalStringSize - 1; i > 0; i--){
					if(filepath.charAt(i) == '.'){
						fileExtension = filepath.substring(i, totalStringSize);
						break;
					}	
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return fileExtension;
	}

	
	/**
	 * Chooses the axis calculateSampleSize divides by: FIT makes the whole image fit inside the
	 * target, CENTER_CROP makes it cover the target.
	 */
	public static enum ScalingLogic {
		FIT, CENTER_CROP
	}	

}
