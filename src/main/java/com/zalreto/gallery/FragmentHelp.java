/*
 * Shows the help page from the `help_link` string in a `WebView` with JavaScript enabled.
 * `Callback` keeps every link inside the `WebView` and turns page-load errors into a toast. The
 * client is set before `showHelp` runs, so errors from the first load already reach it.
 */
package com.zalreto.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalreto.utils.ToastNotifier;
import com.zalreto360.android.R;

public class FragmentHelp extends Fragment {
	private WebView webViewPDFViewer;

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.gallery_help_fragment, container, false);

        webViewPDFViewer = (WebView) v.findViewById(R.id.webView);
        webViewPDFViewer.getSettings().setJavaScriptEnabled(true);
        webViewPDFViewer.setWebViewClient(new Callback());
        
        showHelp();
		return v;
	}
	
	private class Callback extends WebViewClient {
       @Override
       public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	   // Fallback text, kept when `getString` throws because the fragment is detached.
    	   String networkError = "Network error occurred.";
    	   
    	   try {
    		   networkError = getString(R.string.network_error);
    	   }
    	   catch (IllegalStateException err) {
    		   //from getString, when not attached to activity
    	   }
    	   
           ToastNotifier.showMessage(
        		   getActivity(), 
        		   networkError);
        }

       @Override
       public boolean shouldOverrideUrlLoading(WebView view, String url) {	
           // Returning false lets the `WebView` load the link itself instead of handing it to
           // another app.
           return false;
       }
   }
	
	/**
	 * Loads the help address from resources, so it can differ by locale or configuration.
	 */
	private void showHelp() {
		webViewPDFViewer.getSettings().setJavaScriptEnabled(true);
        
        String pageUrl = getString(R.string.help_link);
        webViewPDFViewer.loadUrl(pageUrl);
	}		

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
