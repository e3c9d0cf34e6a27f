package com.dorbevia.sollavo.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Generic class to load images from asset or internal storage
 * based on the filename given.
 */
public class ImageLoader {

	/**
	 * Filepath, with a flag telling if the file is an asset
	 */
	private java.util.ArrayList<java.util.AbstractMap.SimpleEntry<String, Boolean>> _imagesPath; 
	/**
	 * Keep a copy of Context for the file operation 
	 */
	private Context _context;

    private String rootDirectory;

	/**
	 * Constructor
	 * @param imagesPath 
	 * @param context
	 */
	public ImageLoader(java.util.ArrayList<java.util.AbstractMap.SimpleEntry<String, Boolean>> imagesPath, Context context){
		// Failures are only printed. If getDir throws, the path list is already set but
		// rootDirectory stays null.
		try{
			
			_context = context;
			
			_imagesPath = imagesPath;

            // Internal-storage keys are appended directly to this path, so they need to begin with
            // a separator to land inside it.
            rootDirectory = _context.getDir("", Context.MODE_PRIVATE).getAbsolutePath();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

    public java.util.ArrayList<java.util.AbstractMap.SimpleEntry<String, Boolean>> getFilesPath (){
        return _imagesPath;
    }

    /**
	 * Return the number of images
	 * @return
	 */
	public int getCount(){
		if (_imagesPath != null)
			return _imagesPath.size();
		
		return 0;
	}
	
	/**
	 * Return the image's path depending of the position
	 * @param groupPosition
	 * @return
	 */
	public String getImagePath(int groupPosition){
		// Returns an empty string when the list is null or empty, or the position is out of range.
		if ( (getCount() > 0) && (groupPosition >= 0) && (groupPosition < getCount()) )
            return _imagesPath.get(groupPosition).getKey();
		
		return "";
	}
	  
  /**
   * Get the filename in List , and return the position
   * @param fileName
   * @return
   */
  public int getPositionFromName(String fileName) {
    // Returns the index of the first path containing fileName as a substring, or -1 when none
    // does.
    int position = 0;
    boolean isFound = false;
    for(java.util.AbstractMap.SimpleEntry<String, Boolean> path : _imagesPath) {
      if (path.getKey().contains(fileName)) {
        isFound = true;
        break;
      }
      ++position;
    }

    if (!isFound) {
      position = -1;
    }
    return position;
  }
  
	
	
	/**
	 * Return the image depending of the position
	 * @param position
	 * @return
	 */
	public Bitmap getImage(int position){
		Bitmap image = null;
		
		// Returns null when the position is out of range, the file is absent, or decoding fails.
		if ((getCount() > 0) && (position >= 0) && (position < getCount())){
            java.util.AbstractMap.SimpleEntry<String, Boolean> item = _imagesPath.get(position);

			// A true flag means the key is an asset name. False means it is relative to
			// rootDirectory.
			if (item.getValue()){
				
				// asset file
				InputStream imageStream = null;
				try {
                    imageStream = _context.getAssets().open(item.getKey());
					image = BitmapFactory.decodeStream(imageStream);
				    imageStream.close();
				}
				catch (IOException e) {
					image = null;
					e.printStackTrace();
				}
				
			}
			else {
				// file from internal storage

                FileInputStream fin = null;

                File file = new File(rootDirectory + item.getKey());
			    try {

                    // A missing file is not an error; the image simply stays null.
                    if (file.exists()) {
                        fin = new FileInputStream(file);
                        image = BitmapFactory.decodeStream(fin);
                    }
				}
                catch (IOException e) {
                    image = null;
                    e.printStackTrace();
                }
                finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
			}		
		}
		
		return image;		
	}
}
