/*
 * Splash screen that prepares stored data before opening the menu. onCreate loads the map JSON and
 * schedules, 1.5 seconds later, a task on the shared _handler that compares the installed app
 * version with the one saved in BddVersions. On a change, or when BddAndroidTester's reset flag is
 * set, it zeroes saved content versions and marks the map data for deletion. cleanTempFiles then
 * removes app_Temp* folders and, if marked, the map table and folder. Whether or not any of this
 * fails, the menu is opened and the splash finishes; onDestroy cancels the pending task.
 */
package com.dorbevia.sollavo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.data.bdd.BddAndroidTester;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.Helper;

import java.io.File;
import java.io.FileFilter;

public class ActivityMain extends Activity
{
    private Activity _activity;
    private BddVersions _bdd;
    /**
     * Created with the activity, so the delayed task runs on the main thread; onDestroy clears it
     * by removing all its callbacks.
     */
    private Handler _handler = new Handler();
    /**
     * L'activité est visible
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * L'activité n'est plus visible
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * L'activité est crée
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept so the anonymous Runnable can pass this activity to Helper.getAppVersion.
        _activity = this;
        loadApp();

    }

    /**
     * Leaving the splash (Back, or its recreation) drops the pending opening of the menu.
     */
    @Override
    protected void onDestroy()
    {
        _handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    private void loadApp()
    {
    	//Ouvre le json de la carte
    	JsonParserBase.Init(this.getString(R.string.asset_mapPath));
    	
    	_handler.postDelayed(new Runnable() 
    	{
            @Override
            public void run() 
            {
            	try 
            	{
            		// ------------------------------ Récupération de la version de l'application ------------------------------
	                long currentVersionApp = Long.parseLong(Helper.getAppVersion(_activity).replace(".", "").trim());
	                
	        	
	        		// ------------------------------ Récupération des versions enregistrées ------------------------------
	        		_bdd = new BddVersions(getApplicationContext());
	                _bdd.open(true);
	                _bdd.load();
	                
	                BddAndroidTester bddAndroidTester = new BddAndroidTester(getApplicationContext());
	                bddAndroidTester.open(false);
	                
	                // ------------------------------ Récupération des informations ------------------------------
	                boolean resetBdd =  bddAndroidTester.getResetBddState();
	 
	                // The current version is the version name with dots removed, e.g. "1.2.3"
	                // becomes 123, and is compared with this stored long.
	                long previousVersionApp = _bdd.getAppVersion();  
	                
	                boolean isCleanMapFolder = false;
	                // Any difference, upward or downward, counts as a change; shop versions are
	                // always zeroed then, the other content versions only on an explicit reset.
	                if(previousVersionApp != currentVersionApp || resetBdd)
	                {
	                	isCleanMapFolder = true;
	                	// On update la base de données 
	                	_bdd.setAppVersion(currentVersionApp);
	                	_bdd.setShopsBisVersion(0);
	                	_bdd.setShopsVersion(0);

	                	if(resetBdd)
	                	{
		                	_bdd.setAccessVersion(0); 
		                	_bdd.setCategoriesVersion(0); 
		                	_bdd.setHomeImagesVersion(0); 
		                	_bdd.setNewsVersion(0); 
		                	_bdd.setOpenHoursVersion(0); 
		                	_bdd.setPromotionsVersion(0);
		                	_bdd.setTopicsVersion(0); 	
	                	}
	                	// Clearing the flag makes a requested reset happen only once.
	                	bddAndroidTester.setResetBdd(false); // On désactive le reset
	                }
	                
	                // Both databases are closed before cleanTempFiles, which opens BddMap on its
	                // own.
	                _bdd.close();
	                bddAndroidTester.close();
	                
	                // ------------------------------ Nettoyage des fichiers temporaires. ------------------------------
	                cleanTempFiles(isCleanMapFolder);
            	} 
            	catch (Exception e) 
            	{
            		// Any failure, including a version name that does not parse as a number, is
            		// only printed; the menu below still opens.
            		e.printStackTrace();
				}
                // ------------------------------ Ouvre le menu. ------------------------------
                Intent intent = new Intent(ActivityMain.this, ActivityMenu.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                // Finishing removes the splash from the back stack.
                finish();
            }
        }, 1500L);

    }
    
    private void cleanTempFiles(boolean cleanMapFolder)
    {
    	try 
        {
            // ------------------------------ Suppression des repertoires app_Temp*.
        	File dir = getDir("", Context.MODE_PRIVATE).getParentFile();
        	// getDir("") resolves inside the app's private data directory, so its parent holds
        	// every app_* folder that getDir creates.
        	File[] filesFolders = dir.listFiles(new FileFilter() 
        	{
    			@Override
    			public boolean accept(File f) 
    			{
    				return f.getName().startsWith("app_Temp");
    			}
    		});
        	
        	// listFiles returns null if the directory cannot be read.
        	if(filesFolders != null)
        	{
	        	for (File folder : filesFolders) 
	        	{
	        		// Each folder has its own try so one failed deletion does not stop the rest.
	        		try 
	        		{
	        			FileHelper.deleteDirectory(folder.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
        	}
        	
        	// Map data is wiped only when loadApp saw a version change or reset, forcing it to be
        	// fetched again.
        	if(cleanMapFolder)
        	{
	        	// ------------------------------ Suppression des données de la carte ------------------------------
	        	BddMap bddMap = new BddMap(getApplicationContext());
	        	bddMap.open(false);
	        	bddMap.deleteAll();
	        	bddMap.close();
	        	
	        	// ------------------------------ Supprime le dossier de la carte ------------------------------
	        	String destinationFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + getString(R.string.mapFolderName) + File.separatorChar;
	        	// Path on external storage, ending with a separator.
	        	FileHelper.deleteDirectory(destinationFolder);
        	}
		} 
        catch (Exception e) 
		{
			// Errors are swallowed here so loadApp still goes on to open the menu.
			e.printStackTrace();
		}
    }
}
