/*
 * Shows the legal text from a string resource in a WebView, styled with CSS whose font size comes
 * from a dimension resource. onActivityCreated turns the pixel size into dip, puts it into the
 * style block, appends the text and loads the page.
 */
package com.dorbevia.sollavo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorbevia.sollavo.avoriaz.R;

public class SubFragmentAppInfoLegalMentions extends BaseFragmentPage
{
    private WebView _webview;
    
    /**
     * The charset is given in the MIME type, and the null _encoding is passed along with it to
     * loadDataWithBaseURL.
     */
    private String _mimeType = "text/html; charset=utf-8";
    private String _encoding = null;
    
    private String _data = "";
    /**
     * The %d placeholder is filled once in onActivityCreated, and the formatted CSS then replaces
     * this template in _style.
     */
    private String _style = "<style type=\"text/css\">" +
                            "body{background-color: #FFFFFF;}" +
                            "*{font-size: %dpx;color: #505050;background-color: transparent;}" +
                            "</style>";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_app_info_legal_mention, container, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        int textSize_pixel = getActivity().getResources().getDimensionPixelOffset(R.dimen.legal_mention_text_size);
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Dividing by density turns pixels into dip, and the cast truncates: 42 px at density 3.0
        // gives 14, and 40 px gives 13.33, which becomes 13.
        int textSize_dip = (int) ( textSize_pixel / density );
        
        _style = String.format(_style, textSize_dip);
        _data = String.format("<!DOCTYPE html><html><head>%s<head/><body>", _style);
        
        _webview = (WebView) getActivity().findViewById(R.id.webview_app_info);
        _webview.getSettings().setDefaultTextEncodingName("utf-8");
        
        // The CharSequence is turned into a string by concatenation, and the resource text goes
        // into the body as raw HTML.
        _data += getActivity().getText(R.string.appInfo_description) + "</body></html>";
        // loadData would read the '#' of the CSS colours as the start of a URL fragment.
        _webview.loadDataWithBaseURL(null, _data, _mimeType, _encoding, null);
    }
    
}
