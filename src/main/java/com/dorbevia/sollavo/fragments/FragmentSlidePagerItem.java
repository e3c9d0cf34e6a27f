package com.dorbevia.sollavo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.interfaces.IGalleryNewsCommunicator;
import com.dorbevia.sollavo.model.HomeImageNewsItem;
import com.dorbevia.sollavo.net.DownloaderHomeImageNews;

import java.util.ArrayList;

/**
 * <p>
 * Class that handle the ViewPager item in the gallery. The image of an item is
 * retrieved with the communicator.
 * <p/>
 * If the image is null or is being downloaded, a default image is taken from the application resources.
 * <p/>
 * Dynamically check if the image is loaded and if not, shows the progress bar and load new image from the interface method.
 */
public class FragmentSlidePagerItem extends Fragment
{
    public static final String ARG_PAGE = "page";

    private Activity _activity;
    private Context _context;

    private IGalleryNewsCommunicator _communicator;
    private View _rootView;

    private int _pageNumber;

    private boolean _isDownloadingImage;

    /**
     * Creates a new FragmentSlidePagerItem.
     *
     * @param pageNumber The current item position.
     * @return A new instance of FragmentSlidePagerItem.
     */
    public static FragmentSlidePagerItem create(int pageNumber)
    {
        FragmentSlidePagerItem fragment = new FragmentSlidePagerItem();

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);

        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _activity = getActivity();
        _context = _activity.getApplicationContext();

        // Looks up the gallery fragment by tag. If it was added under another tag this is null,
        // and every image request and touch callback fails.
        _communicator = (IGalleryNewsCommunicator) _activity.getFragmentManager().findFragmentByTag("fragmentGallery");
        // Read from the arguments so the page survives fragment recreation.
        _pageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = null;

        try
        {
            _rootView = inflater.inflate(R.layout.fragment_slide_pager_item, container, false);
            // Lets a page's view be found by "gallryItem_" plus its page number.
            _rootView.setTag("gallryItem_" + _pageNumber);

            final ProgressBar progressBar = (ProgressBar) _rootView.findViewById(R.id.progressBar_gallery_item);
            final ImageView imageView = (ImageView) _rootView.findViewById(R.id.imageView_gallery_item);

            _rootView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // DOWN and MOVE pause autoplay. UP, OUTSIDE and CANCEL report a release.
                    // Returning true keeps the rest of the gesture coming to this view.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        _communicator.onTouchDown();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            onTouchUp();
                        }

                        _communicator.onTouchUp();
                    }

                    return true;
                }
            });

            Bitmap bitmap = _communicator.getImageForItemAtPosition(_pageNumber);

            // Check if not in downloading and if the image is null, display a default
            // image.
            // Retrieve the news item and call a downloader with the
            // callback. Set _isDownloadingImage.
            boolean downloadImage = bitmap == null && !_isDownloadingImage;

            if (downloadImage)
            {
                _isDownloadingImage = true;
                // Placeholder shown until the download finishes.
                bitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.news_image);

                ArrayList<HomeImageNewsItem> news = new ArrayList<HomeImageNewsItem>();

                // A home image page yields null, so the downloader gets an empty list.
                HomeImageNewsItem item = _communicator.getDataForItemAtPosition(_pageNumber);

                if (item != null)
                {
                    news.add(item);
                }

                progressBar.setVisibility(View.VISIBLE);

                DownloaderHomeImageNews downloader = new DownloaderHomeImageNews(news, new IDownloaderCommunicator()
                {
                    @Override
                    public void onSuccess(String filePath, String url, String language, String error)
                    {
                        // Cleared before posting to the UI thread, so a new view created meanwhile
                        // may start another download.
                        _isDownloadingImage = false;

                        _activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Retrieve the image bitmap again now that it may be downloaded.
                                // Display the image.
                                Bitmap bitmap = _communicator.getImageForItemAtPosition(_pageNumber);

                                if (bitmap == null)
                                {
                                    bitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.news_image);
                                }

                                // Updates the page's current view, which may have replaced the one
                                // this download began with.
                                ((ImageView) _rootView.findViewById(R.id.imageView_gallery_item)).setImageBitmap(bitmap);
                                _rootView.findViewById(R.id.progressBar_gallery_item).setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onProgress(int downloadedSize, int totalSize)
                    {
                    }

                    @Override
                    public void onGetFileCount(int fileCount)
                    {
                    }

                    @Override
                    public void onFileStart(String filePath, String url, String language)
                    {
                    }

                    @Override
                    public void onFileFinish(String filePath, String url, String language)
                    {
                    }
                }, _context
                );

                downloader.start(DownloaderHomeImageNews.DownloadType.IMAGES);
            }
            else if (bitmap == null)
            {
                // A download begun for an earlier view of this page is still pending: placeholder
                // and spinner until it finishes.
                bitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.news_image);
                progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
            }

            imageView.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return _rootView;
    }

    /**
     * Return the page number. The page number is the item index.
     */
    public int getPageNumber()
    {
        return _pageNumber;
    }

    private void onTouchUp()
    {

    }

    /* **************************************
     * Generic activity method.
     **************************************** */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
