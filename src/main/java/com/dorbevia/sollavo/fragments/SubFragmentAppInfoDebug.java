/*
 * Shows the app, Unity and map version numbers on a debug page and lets the user start a map
 * update, with a progress bar and the check button's look showing its state. onActivityCreated
 * reads the map database to decide whether to hide the check button, fills the three version
 * labels and attaches the click listener. A click checks the database again, puts MAP alone in
 * _updateQueue and launches an UpdaterManager with this fragment as its IUpdaterCommunicator. The
 * updater's start, progress and finish callbacks forward to onDownloadStart, onDownloadProgress
 * and onDownloadFinish, which change views only on the UI thread. The click handler and these
 * callbacks share _updateQueue, _isDownloadingMap, _isNewMap and _isConnected, and
 * onDownloadFinish removes the queue head that the click added.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.interfaces.IUpdaterCommunicator;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.misc.ShowDialogHandler;
import com.dorbevia.sollavo.net.UpdaterManager;

import java.util.ArrayList;

public class SubFragmentAppInfoDebug extends BaseFragmentPage implements IUpdaterCommunicator
{
    /**
     * Application context, used for the databases, the updater and the toast.
     */
    private Context _context;
    private TextView _textViewAppVersion;
    private TextView _textViewUnityVersion;
    private TextView _textViewMapVersion;
    
    private ProgressBar _progressBarDownloadMap;
    private Button     _buttonCheckNewMap;
    
    /**
     * Set to true only by onDownloadStart. At finish it decides between hiding the button (a new
     * map came) and restoring it with an up-to-date toast.
     */
    private boolean    _isNewMap = false;
    /**
     * Busy flag that stops a second launch. The click sets it when online, or the first progress
     * callback sets it, and a finished MAP update clears it.
     */
    private boolean    _isDownloadingMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_app_info_debug, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        String text = "";
        // Kept so the anonymous listener and runnables can hand this fragment to UpdaterManager,
        // because inside them `this` is the inner object.
        _fragment = this;
        
        _context = getActivity().getApplicationContext();
        
        _isDownloadingMap = false;
        _isNewMap = false;
        // A fresh empty queue each time the activity is created, so entries from an earlier run
        // are dropped.
        _updateQueue = new ArrayList<UpdaterManager.UpdateType>();
        
        // Hide check button when the map info table is already set up
        BddMap bdd = new BddMap(_context);
        bdd.open(true);
        
        // Reset before the check, so the button stays visible unless the info table is already set
        // up.
        _dontShowCheckButton = false;
        if (bdd.isInfoTableIsSetUp() == true)
            _dontShowCheckButton = true;
        bdd.close();
        
        // build APP VERSION text
        _textViewAppVersion = (TextView) getActivity().findViewById(R.id.app_info_textView_appVersion);
        // If the version lookup throws, the label shows the title alone, because text was assigned
        // before the lookup.
        try {
            text = getActivity().getString(R.string.appInfo_appVersionTitle);
            String ver  = Helper.getAppVersion(getActivity());
            text = text + ver;
        } catch (Exception e) {
            e.printStackTrace();
        }
        _textViewAppVersion.setText(text);
        
        
        // build UNITY VERSION text
        _textViewUnityVersion = (TextView) getActivity().findViewById(R.id.app_info_textView_unityVersion);
        try {
            text = getActivity().getString(R.string.appInfo_unityVersionTitle);
            String ver   = ProxyUnityToEclispe.Instance().getUnityVersion();
            text = text + ver;
        } catch (Exception e) {
            e.printStackTrace();
        }
        _textViewUnityVersion.setText(text);
        
        
        // build MAP VERSION text
        _textViewMapVersion = (TextView) getActivity().findViewById(R.id.app_info_textView_mapVersion);
        try {
            text = getActivity().getString(R.string.appInfo_mapVersionTitle);
            BddVersions bddVer = new BddVersions(getActivity());
            bddVer.open(true);
            bddVer.load();
            // %d needs an integer, and the number shown is the shops version from BddVersions. A
            // title of "Map: " with version 12 gives "Map: 12".
            text = String.format("%s%d", text, bddVer.getShopsVersion());
            bddVer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _textViewMapVersion.setText(text);
        
        // Progress download
        _progressBarDownloadMap = (ProgressBar) getActivity().findViewById(R.id.app_info_progressBar);
        _buttonCheckNewMap = (Button) getActivity().findViewById(R.id.app_info_buttonCheckNewMap);
        // A hidden button never gets the listener, so clicks are only wired when the table is not
        // yet set up.
        if (_dontShowCheckButton == true)
            _buttonCheckNewMap.setVisibility(View.GONE);
        else
            _buttonCheckNewMap.setOnClickListener(onClick);
    }
    
    /**
     * Initialised when the fragment is constructed, so it already exists when onActivityCreated
     * attaches it.
     */
    private View.OnClickListener onClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.app_info_buttonCheckNewMap:{
                    // The database is checked again at click time because the info table may have
                    // been set up since the page was built.
                    BddMap bdd = new BddMap(_context);
                    bdd.open(true);
                    _dontShowCheckButton = false;
                    if (bdd.isInfoTableIsSetUp() == true)
                        _dontShowCheckButton = true;
                    bdd.close();
                    
                   // Don't launch a second updater while one is running
                   if (_isDownloadingMap || _dontShowCheckButton)
                       break;
                   UpdaterManager updaterMap = new UpdaterManager(_context, _fragment);
                   // Saved before launching because onDownloadFinish reads it to decide whether to
                   // show the up-to-date toast.
                   _isConnected = updaterMap.isConnectingToInternet();
                   // After clearing, MAP is the only entry, and onDownloadFinish removes it when
                   // the updater finishes.
                   _updateQueue.clear();
                   _updateQueue.add(UpdaterManager.UpdateType.MAP);
                   // The updater is launched whether online or not. Only the busy state below
                   // depends on _isConnected.
                   updaterMap.launchUpdater(_updateQueue.get(0));
                   
                   // When offline, the busy flag stays false and the button keeps its look, so the
                   // user can press it again.
                   if (_isConnected == false)
                       break;
                   _isDownloadingMap = true;
                   
                   // Grays the button and makes the bar indeterminate until onDownloadStart
                   // switches it to determinate progress.
                   getActivity().runOnUiThread(new Runnable() {
                       @Override
                       public void run()
                       {
                           if (_buttonCheckNewMap != null) {
                               _buttonCheckNewMap.setBackgroundResource(R.color.white_gray);
                               // An alpha of 128 out of 255 draws the gray background at about
                               // half opacity.
                               _buttonCheckNewMap.getBackground().setAlpha(128);
                           }
                           
                           if (_progressBarDownloadMap != null) {
                               _progressBarDownloadMap.setProgress(0);
                               _progressBarDownloadMap.setIndeterminate(true);
                           }
                       }
                   });
                   break;
                }
                default:
                    break;
            }
        }
    };

    // //////////////////////////////////// ////
    // ------------------------------------ ////
    // UpdaterManager download map
    // ------------------------------------ ////
    // //////////////////////////////////// ////
    
    @Override
    public void onUpdaterStart()
    {
        onDownloadStart();
    }
    
    /**
     * Only downloadedSize is passed on; totalSize is ignored, so the bar shows the raw byte count
     * against its own maximum.
     */
    @Override
    public void onUpdaterOnProgress(int downloadedSize, int totalSize)
    {
        onDownloadProgress(downloadedSize);
    }
   
    /**
     * Step and file counts are not shown on this page.
     */
    @Override
    public void onUpdaterStep(int currentStep, int stepCount)
    {
    }
   
    @Override
    public void onUpdaterFile(int currentFile, int fileCount)
    {
    }
    
    @Override
    public void onUpdaterFinish()
    {
        onDownloadFinish();
    }
    
    /**
     * Exceptions from the restart dialog are only printed, so this callback never throws.
     */
    @Override
    public void onUpdaterAskUser()
    {
        try {
            ShowDialogHandler.getInstance().askUserToRestart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // //////////////////////////////////// ////
    // ------------------------------------ ////
    // COMMUNICATOR MESSAGES
    // ------------------------------------ ////
    // //////////////////////////////////// ////
    
    public void onDownloadStart()
    {
        // Set directly rather than inside the runnable, so it is recorded even if the activity is
        // gone and the UI part is skipped.
        _isNewMap = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (_progressBarDownloadMap != null) {
                    _progressBarDownloadMap.setProgress(0);
                    // Switches the bar from the indeterminate state set by the click to
                    // determinate progress starting at 0.
                    _progressBarDownloadMap.setIndeterminate(false);
                }
            }
        });
    }
    
    /**
     * Runs the task on the UI thread. The updater may call back after the page has left its
     * activity; nothing is shown then.
     */
    private void runOnUiThread(Runnable task)
    {
        // getActivity returns null once the fragment is detached.
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(task);
    }
    
    public void onDownloadProgress(final int progress)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Covers progress that arrives before the busy flag was set: the first callback
                // marks the download busy and grays the button once.
                if (!_isDownloadingMap) {
                    _isDownloadingMap = true;
                    if (_buttonCheckNewMap != null) {
                        _buttonCheckNewMap.setBackgroundResource(R.color.white_gray);
                        _buttonCheckNewMap.getBackground().setAlpha(128);
                    }
                }
                if (_progressBarDownloadMap != null)
                    _progressBarDownloadMap.setProgress(progress);
            }
        });
    }
    
    public void onDownloadFinish()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // With an empty queue, a finish callback does nothing.
                if (_updateQueue.size() <= 0) {
                    return;
                }
                
                // A finished SHOPS entry is removed, and the next queued type, if any, is launched
                // with a new updater, which chains the updates in queue order.
                if (_updateQueue.get(0) ==  UpdaterManager.UpdateType.SHOPS) {
                    _updateQueue.remove(0);
                    if (_updateQueue.size() > 0) {
                        UpdaterManager updaterMap = new UpdaterManager(_context, _fragment);
                        updaterMap.launchUpdater(_updateQueue.get(0));
                    }
                }
                else if (_updateQueue.get(0) ==  UpdaterManager.UpdateType.MAP) {
                    // For MAP, the entry is removed, then the button is hidden if a download
                    // started, or restored to blue at full alpha if none did.
                    _updateQueue.remove(0);
                    if (_buttonCheckNewMap != null && _isNewMap) {
                        _buttonCheckNewMap.setVisibility(View.GONE);
                    }
                    else if (!_isNewMap) {
                        _buttonCheckNewMap.getBackground().setAlpha(255);
                        _buttonCheckNewMap.setBackgroundResource(R.color.blue);
                        
                        // The toast appears only when the click found a connection, since no check
                        // ran while offline.
                        if (_isConnected) {
                            Toast.makeText(_context, R.string.appInfo_toast_mapIsUpToDate, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (_progressBarDownloadMap != null) {
                        _progressBarDownloadMap.setProgress(0);
                        _progressBarDownloadMap.setIndeterminate(false);
                    }
                    // Clearing the flag lets the next click launch another update.
                    _isDownloadingMap = false;
                }
            }
        });
    }

    private SubFragmentAppInfoDebug _fragment;
    private boolean _dontShowCheckButton;
    private ArrayList<UpdaterManager.UpdateType> _updateQueue;
    /**
     * The connection state from the last click, read when the MAP update finishes.
     */
    private boolean _isConnected;
}
