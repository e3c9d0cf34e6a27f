/*
 * Shows an auto-advancing image gallery in a ViewPager whose pages are home images, read from
 * internal storage or assets, followed by downloaded news images. loadImagePath builds the ordered
 * path list into an ImageLoader, and that loader's count is the page count used by the adapter,
 * the page buttons fragment and the timer. Button taps, page swipes and timer ticks all go through
 * onClickOnButton, which keeps the selected button and the pager position together. Auto play is a
 * self-reposting Handler chain controlled by _timerBreak. Touch events and lifecycle callbacks
 * stop the chain, and startAutoPlay resumes it.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ImageLoader;
import com.dorbevia.sollavo.data.bdd.BddHomeImageNews;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.interfaces.IFragmentCommunicator;
import com.dorbevia.sollavo.interfaces.IGalleryFragmentCommunicator;
import com.dorbevia.sollavo.interfaces.IGalleryNewsCommunicator;
import com.dorbevia.sollavo.misc.GoogleAnalyticsHelper;
import com.dorbevia.sollavo.misc.LanguageHelper;
import com.dorbevia.sollavo.misc.Setting;
import com.dorbevia.sollavo.model.HomeImageNewsItem;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * <p>
 * Main fragment that manage the ViewPager which manage the slide image gallery.
 */
public class FragmentSlidePager extends Fragment implements IGalleryFragmentCommunicator, IGalleryNewsCommunicator
{
    public static final String NUM_PAGE = "numPage";

    private Activity _activity;
    private Context _context;

    private IFragmentCommunicator _communicator;

    private ViewPager _pager;

    private PagerAdapter _pagerAdapter;
    private FragmentGalleryPaging _fragmentButtons;

    /**
     * True means auto play is stopped or stopping; startAutoPlay acts only while it is true.
     */
    private boolean _timerBreak;
    /**
     * Non-null while a chain of delayed ticks is still pending; the final tick nulls it so
     * startAutoPlay knows to build a new chain.
     */
    private Handler _timerHandler;

    private BddHomeImageNews _bdd;
    /**
     * News items in the same order as the pages that follow the home images, so a page index maps
     * back to an item by subtraction.
     */
    private ArrayList<HomeImageNewsItem> _news;

    private BddVersions _bddVersion;
    /**
     * Rebuilt on each loadImagePath; its count is the number of pages.
     */
    private ImageLoader _imageLoader;

    /**
     * Stays null when the application is not a GoogleAnalyticsHelper or getTracker throws, so
     * every send checks it first.
     */
    private Tracker _tracker;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_slide_pager, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        _activity = getActivity();

        _tracker = null;
        try
        {
            _tracker = ((GoogleAnalyticsHelper) _activity.getApplication()).getTracker();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Not inside the try, so an activity that does not implement IFragmentCommunicator fails
        // here with a ClassCastException.
        _communicator = (IFragmentCommunicator) _activity;

        _timerHandler = null;

        _context = _activity.getApplicationContext();

        _news = new ArrayList<HomeImageNewsItem>();
        _bdd = new BddHomeImageNews(_context);
        _bddVersion = new BddVersions(_context);

        // Instantiate a ViewPager and a PagerAdapter.
        loadImagePath();

        _pager = (ViewPager) _activity.findViewById(R.id.viewPager_gallery);
        // Created after loadImagePath because getCount reads _imageLoader; the buttons fragment
        // below reads the same count.
        _pagerAdapter = new ScreenSlidePagerAdapter(_activity.getFragmentManager());

        loadFragmentButtons();

        _pager.setAdapter(_pagerAdapter);

        // Swipes reach onClickOnButton too, so the highlighted button follows the visible page
        // whatever moved it.
        _pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                onClickOnButton(position);
            }
        });

        // Set true first so the guard in startAutoPlay lets the first call begin the chain.
        _timerBreak = true;

        startAutoPlay();
    }

    /**
     * Refresh the list and notify adapters.
     */
    public void refresh()
    {
        loadImagePath();
        // The adapter's count now comes from the ImageLoader just rebuilt.
        _pagerAdapter.notifyDataSetChanged();

        // The tag is the one given in loadFragmentButtons, so an existing buttons fragment is
        // reused and given the new count instead of being replaced.
        Fragment fragment = _activity.getFragmentManager().findFragmentByTag("fragmentGalleryPaging");

        if (fragment != null)
        {
            ((FragmentGalleryPaging) fragment).reset();
            ((FragmentGalleryPaging) fragment).addButtons(_pagerAdapter.getCount());
        }
        else
        {
            loadFragmentButtons();
        }


        // Has no effect if auto play is already running or there is at most one page.
        startAutoPlay();

        _communicator.onFragmentLoaded();
    }

    /**
     * Instantiate, then attach the fragment buttons.
     */
    private void loadFragmentButtons()
    {
        try
        {
            // Add page paging fragment.
            _fragmentButtons = FragmentGalleryPaging.newInstance(_pagerAdapter.getCount());
            _fragmentButtons.setCommunicator(this);

            FragmentTransaction fragmentTransaction = _activity.getFragmentManager().beginTransaction();
            // The tag is what lets refresh find this fragment again.
            fragmentTransaction.replace(R.id.frame_galleryPagerContainer, _fragmentButtons, "fragmentGalleryPaging");
            // commit only schedules the transaction, so the fragment is attached later on the main
            // thread.
            fragmentTransaction.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* **************************************
     * Communicator.
     **************************************** */
    /**
     * Call when presses on a buttons. Smooth scroll the viewpager.
     *
     * @param id The button id.
     */
    public void onClickOnButton(final int id)
    {
        // Ticks and listeners both call this; runOnUiThread runs at once when already on the UI
        // thread and posts otherwise.
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Null when loadFragmentButtons threw before assigning it.
                    if (_fragmentButtons != null)
                    {
                        _fragmentButtons.selectButton(id);
                    }

                    // Ids past the last page still select the button but leave the pager alone;
                    // for example, with 3 pages id 3 is not passed on.
                    if (_pagerAdapter.getCount() > id)
                    {
                        _pager.setCurrentItem(id);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /* **************************************
     * Auto Play.
     **************************************** */
    /**
     * Go the next item. If it's the last, go to the item 0.
     */
    private void postDelayedNextItem()
    {
        // Each tick waits this resource value plus 2500 ms; a value of 500 gives 3000 ms between
        // advances.
        int delay = _context.getResources().getInteger(R.integer.gallery_side_slide_in_speed);

        _timerHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Once the break is set, this tick neither advances nor reposts, so the chain ends
                // here and the handler is dropped for startAutoPlay to start a new chain.
                if (_timerBreak == false)
                {
                    int position = 0;

                    // Wraps at the end: with 4 images and current page 3, 4 is not below 4, so
                    // position stays 0.
                    if ((_pager.getCurrentItem() + 1) < _imageLoader.getCount())
                    {
                        position = _pager.getCurrentItem() + 1;
                    }

                    // setCurrentItem here also fires onPageSelected, which calls onClickOnButton
                    // again for the same page.
                    onClickOnButton(position);

                    postDelayedNextItem();
                }
                else
                {
                    _timerHandler = null;
                }
            }
        }, delay + 2500);
    }

    /**
     * Stop the auto play. Set the break.
     */
    public void stopAutoPlay()
    {
        // Only the flag changes; the pending tick is not removed. If startAutoPlay clears the flag
        // before that tick fires, the same chain goes on.
        _timerBreak = true;
    }

    /**
     * Call to start the auto play.
     */
    public void startAutoPlay()
    {
        // With zero or one page nothing starts and the flag stays true.
        if (_timerBreak && _pagerAdapter.getCount() > 1)
        {
            _timerBreak = false;

            // An existing handler means a tick is still queued, so clearing the flag is enough to
            // continue that chain.
            if (_timerHandler == null)
            {
                _timerHandler = new Handler();

                // The first advance comes after this 3000 ms plus the full tick delay in
                // postDelayedNextItem.
                _timerHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        postDelayedNextItem();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Load Gallery item path. This methods parses data from two internal storage and assets folder
     * Internal storage contains the download item with the old.
     */
    private void loadImagePath()
    {
        ArrayList<AbstractMap.SimpleEntry<String, Boolean>> paths = new ArrayList<AbstractMap.SimpleEntry<String, Boolean>>();

        // Directory name is the storage path, a dot, and the short name of the current language.
        String pathHomeImage = String.format("%s.%s",
                _context.getString(R.string.internalStorage_homeImagesPath),
                LanguageHelper.getShortName(Setting.getInstance().getLanguage()));

        try
        {
            // Read home image filepath from the internal storage or
            // from assets if the version is 0.
            _bddVersion.open(true);
            _bddVersion.load();
            boolean loadHomeImageFromAsset;

            // A positive stored version marks downloaded home images as present in internal
            // storage.
            if (_bddVersion.getHomeImagesVersion() > 0)
            {
                loadHomeImageFromAsset = false;
            }
            else
            {
                loadHomeImageFromAsset = true;
            }

            _bddVersion.close();

            File dirHomeImages = _context.getDir(pathHomeImage, Context.MODE_PRIVATE);

            // Internal files are used only when the version is positive and the directory lists
            // entries. Otherwise the asset folder for the current language is listed.
            if ((dirHomeImages.list() != null && dirHomeImages.list().length > 0) && !loadHomeImageFromAsset)
            {
                String[] files = dirHomeImages.list();

                for (String file : files)
                {
                    String temp = String.format("%s/%s", pathHomeImage, file);
                    // Each entry pairs a path with the flag the ImageLoader receives for it.
                    paths.add(new AbstractMap.SimpleEntry<String, Boolean>(temp, loadHomeImageFromAsset));
                }
            }
            else
            {
                String temp = String.format("%s/%s",
                        _context.getString(R.string.asset_homeImagesPath), LanguageHelper.getShortName(Setting.getInstance().getLanguage()));

                // AssetManager.list can throw IOException, which the outer catch takes, leaving
                // the previous ImageLoader in place.
                String[] files = _context.getAssets().list(temp);

                for (String file : files)
                {
                    String filepathTemp = String.format("%s/%s", temp, file);
                    paths.add(new AbstractMap.SimpleEntry<String, Boolean>(filepathTemp, loadHomeImageFromAsset));
                }
            }

            // Read home image news filepath from the internal storage.
            // These are downloaded imaged from the download module.
            _bdd.open(true);
            _news = _bdd.getNews(true);
            _bdd.close();

            String pathHomeImageNews = _context.getString(R.string.internalStorage_homeImageNewsPath);

            for (HomeImageNewsItem item : _news)
            {
                // Uses each item's own language, not the current setting, so items in several
                // languages map to separate directories.
                String temp = String.format("%s.%s/%s", pathHomeImageNews, LanguageHelper.getShortName(item.getLanguage()), item.getImageName());
                paths.add(new AbstractMap.SimpleEntry<String, Boolean>(temp, false));
            }

            // Home images come first and news last; getDataForItemAtPosition depends on this
            // order.
            _imageLoader = new ImageLoader(paths, _context);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* **************************************
     * IGalleryNewsCommunicator.
     **************************************** */
    @Override
    public String getImagePathForItemAtPosition(int index)
    {
        // An index at or beyond the count gives null rather than an exception.
        if (_imageLoader != null && _imageLoader.getCount() > index)
        {
            return _imageLoader.getImagePath(index);
        }

        return null;
    }

    @Override
    public Bitmap getImageForItemAtPosition(int index)
    {
        Bitmap bitmap = null;

        if (_imageLoader != null && _imageLoader.getCount() > index)
        {
            bitmap = _imageLoader.getImage(index);
        }

        return bitmap;
    }

    @Override
    public HomeImageNewsItem getDataForItemAtPosition(int index)
    {
        // News pages follow the home images, so the page index less the home image count is the
        // news index. Negative and too-large indexes return null instead of throwing.
        index -= _imageLoader.getCount() - _news.size();
        // For example, with 5 pages and 2 news items, page 3 becomes 0, the first news item, and
        // page 1 becomes -2, giving null.
        if (_news != null && index >= 0 && _news.size() > index)
        {
            return _news.get(index);
        }

        return null;
    }

    @Override
    public void onItemSelected(int index)
    {
        // Nothing here restarts auto play; that waits for onTouchUp or refresh.
        stopAutoPlay();

        String log = getString(R.string.ga_label_slide_pager_click_on);
        // The label resource is a format string that receives the page index.
        log = String.format(log, index);

        if (_tracker != null)
        {
            _tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.ga_category_event))
                            .setLabel(log)
                            .build()
            );
        }
    }

    @Override
    public void onTouchDown()
    {
        // Fires on both down and move, so dragging keeps auto play held.
        stopAutoPlay();
    }

    @Override
    public void onTouchUp()
    {
        // Resumes the pending chain, or starts a new one when a tick ended it during the touch.
        startAutoPlay();

        if (_tracker != null)
        {
            _tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.ga_category_event))
                            .setLabel(getString(R.string.ga_label_slide_pager_drag))
                            .build()
            );
        }
    }

    /* **************************************
     * Generic activity method.
     **************************************** */
    @Override
    public void onPause()
    {
        // onResume does not restart auto play, so it stays stopped until a touch up or refresh.
        stopAutoPlay();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        stopAutoPlay();
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        stopAutoPlay();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        stopAutoPlay();
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        stopAutoPlay();
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * <p>
     * Class to handle the ViewPager and the FragmentSlidePager.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each call builds a new page fragment; FragmentStatePagerAdapter destroys far pages
            // and saves their state.
            return FragmentSlidePagerItem.create(position);
        }

        @Override
        public int getCount()
        {
            // Read live, so notifyDataSetChanged after loadImagePath picks up the new page count.
            return _imageLoader.getCount();
        }
    }
}
