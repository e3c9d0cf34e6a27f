/*
 * Extracts a zip archive into a destination folder on a background thread and reports start,
 * progress and finish to a communicator. The constructor deletes and recreates the destination at
 * once, so creating an instance already clears earlier contents; unzip then starts a thread that
 * runs decompress. Progress is counted in bytes of the archive file read so far against its
 * length. Finish is reported from a finally block, with an empty error string on success or the
 * exception text on failure.
 */
package com.dorbevia.sollavo.misc;

import android.util.Log;

import com.dorbevia.sollavo.interfaces.IZipCommunicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipManager {
	
	private final String _TAG = "UnZipManager";
	
	/**
	 * Sizes both the stream buffers and each read chunk.
	 */
	private final int BUFFER_SIZE = 1024;
	
	private String _zipFile;
	private String _destination;
	
	private IZipCommunicator _communicator;
	
	public UnZipManager (String zipFile, String destination, IZipCommunicator communicator) {
		 _zipFile = zipFile;
		 _destination = destination;
		 _communicator = communicator;
		 
		 // Deletes the destination folder before unzipping
		 FileHelper.deleteDirectory(destination);
		 // Recreates it
		 FileHelper.checkAndCreateDir(_destination);
	}
	
	public void unzip () {
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	decompress();
                } catch (IOException e) {
					e.printStackTrace();
				}
            }
		});
        thread.start();
	}

	private void decompress() throws IOException {
		String error = "";
		try {
			byte data [] = new byte[BUFFER_SIZE];
			long byteRead = 0;
			_communicator.onZipStart(_zipFile, _destination, false);
			File file = new File(_zipFile);
            // A missing archive skips extraction, and finish still reports an empty error.
            if (file.exists()) {
				// Creates the folder if it doesn't exist
				if (!_destination.endsWith("/")) {
	               	// The trailing slash lets entry names be appended directly, as in "/data/x"
	               	// plus "a/b.txt".
	               	_destination += "/";
	            }
				File f = new File(_destination);
	            if (!f.isDirectory()) {
	            	f.mkdirs();
	            }
	            // The separator is added so that a sibling such as "/data/x2" fails the prefix
	            // test against "/data/x/".
	            String destinationPath = f.getCanonicalPath() + File.separator;
	            // Zip Stream
				FileInputStream fin = new FileInputStream(_zipFile);
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin, BUFFER_SIZE));
				try {
					//Notifies the communicator the unzipping starts
					_communicator.onZipProgress(_zipFile, _destination, false, byteRead, file.length());
					ZipEntry ze = null;
					while (( ze = zin.getNextEntry()) != null) {
						
						// An entry named "../b" resolves outside the destination and is skipped by
						// the check below.
						String path = _destination + ze.getName();
						File unzipFile = new File(path);
						
						// Skips entries that would end up outside the destination folder
						if (!unzipFile.getCanonicalPath().startsWith(destinationPath)) {
							continue;
						}
						
						if (ze.isDirectory()) {
				           if (!unzipFile.isDirectory()) {
				        	   unzipFile.mkdirs();
				           }
						} else {
							
							// Checks if the Parent folder exists
							File parentFolder = unzipFile.getParentFile();
							// Parents are created here because an archive may list files without
							// separate entries for their directories.
							if (parentFolder != null && !parentFolder.isDirectory()) {
								parentFolder.mkdirs();
							}
							
							// Unzips the file
				        	FileOutputStream out = new FileOutputStream(unzipFile, false);
				        	BufferedOutputStream fout = new BufferedOutputStream(out , BUFFER_SIZE);
				        	try {
				        		int size;
				        		// The read returns -1 at the end of the current entry, not of the
				        		// whole archive.
				        		while ((size = zin.read(data, 0, BUFFER_SIZE)) != -1) {
				        			fout.write(data, 0, size);
				        			// byteRead is how far the archive itself has been read, so it ends at
				        			// its length, the total given with it.
				        			byteRead = fin.getChannel().position();
				        			_communicator.onZipProgress(_zipFile, _destination, false, byteRead, file.length());
				        		}
				        		// Closing the entry positions the stream for the next
				        		// getNextEntry.
				        		zin.closeEntry();
				        	} finally {
				        		try {
				        			// The nested finally closes the output even when the flush
				        			// fails.
				        			fout.flush();
				        		} finally {
				        			fout.close();
				        		}
				        	}
				        }
					}
				} finally {
					zin.close();
				}
			}
		} catch (Exception e) {
			Log.e(_TAG, "Unzip exception", e);
			// The exception text becomes the error passed to onZipFinish.
			error = e.toString();
		} finally {
			//Notifies the Communicator the Unzip Finished
			_communicator.onZipFinish(_zipFile, _destination, false, error);
		}
	}
}
