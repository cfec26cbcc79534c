/*
 * Shows a page in a WebView, chosen from the launching intent. A browsable VIEW intent with the
 * dalrino scheme opens a bundled asset named by the URI's last path segment. Any other browsable
 * VIEW intent loads its URI as given. Every other launch reads url and title extras. A
 * WebViewInitializer posted to the view sets it up later, and WebViewChromeClient reports load
 * progress through setLoading. The options menu opens a feedback email, the about page or the
 * settings.
 */
package com.dalrino.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrino.android.R;

import java.util.Set;

public class WebActivity extends FragmentActivity
{
	/**
	 * True while a page is still loading; only setLoading changes it.
	 */
	private boolean loading;

	WebView webView;
	String url;
    static boolean clearCache =false;

    /**
     * Writes the field only when the value changes; it is package-visible so WebViewChromeClient
     * can call it.
     */
    final void setLoading(boolean mLoading) {
        if (loading != mLoading) {
            loading = mLoading;
        }
    }
    /**
     * A public method taking a View, the signature a layout onClick attribute needs; it reloads
     * the current page.
     */
    public void onActionBarRefreshClick(View view) {
        webView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_view);
        // Marked as loading before any page is chosen.
        setLoading(true);
        String action = getIntent().getAction();
        Set<String> categories = getIntent().getCategories();
        // The null checks send a launch that lacks an action or categories to the extras path.
        if(action != null && categories != null && action.equals(Intent.ACTION_VIEW) && categories.contains(Intent.CATEGORY_BROWSABLE) ) {
            if(getIntent().getScheme().equalsIgnoreCase("dalrino")) {
                url = "file:///android_asset/" + getIntent().getData().getLastPathSegment();
                ((TextView)findViewById(R.id.title)).setText(getIntent().getData().getFragment());
            }
            else {
                url = getIntent().getDataString();
                ((TextView)findViewById(R.id.title)).setText(getString(R.string.app_name));
            }
        }
        else {
            // Expects "title" and "url" extras, as the about menu item supplies.
            Bundle extras = getIntent().getExtras();
            setTitle((String) extras.get("title"));
            ((TextView) findViewById(R.id.title)).setText(getTitle());
            url = (String)extras.get("url");
        }
        webView = (WebView)findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // post places the initializer on the UI thread's queue, so it runs after onCreate returns.
        webView.post(new WebViewInitializer(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Ids 2, 4 and 6 must match the cases in onOptionsItemSelected and the lookup in
        // onPrepareOptionsMenu.
        MenuItem itemMenuFeeback =
                menu.add(0, 2, 0,
                        R.string.menu_send_feedback);
        itemMenuFeeback.setIcon(R.drawable.ic_menu_send);

        MenuItem itemMenuAbout =
                menu.add(0, 4, 0, R.string.menu_about);
        itemMenuAbout.setIcon(R.drawable.ic_menu_about);

        MenuItem itemMenuPrefs =
                menu.add(0, 6, 0, R.string.menu_settings);
        itemMenuPrefs.setIcon(R.drawable.ic_menu_preferences);

        return true;

    }

    /**
     * Starts the dashboard without finishing, so this page stays on the back stack.
     */
    public void onHomeClick(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case 2: {
                String subject =
                        this.getString(R.string.app_name) + " "
                                + getString(R.string.label_feedback_email_subject);

                // Addresses a send intent to the support address, and the chooser lets the user
                // pick an app to send it with.
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("plain/text");
                myIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { getString(R.string.support_email) });
                myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                startActivity(Intent.createChooser(myIntent, "Send Feedback"));
                break;
            }
            case 4: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("title", getString(R.string.title_about));
                intent.putExtra("url","file:///android_asset/%%%.html".replace("%%%", "about"));
                intent.setClassName(this, WebActivity.class.getName());
                startActivity(intent);
                break;
            }
            case 6: {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setClassName(this, DalrinoPreferencesActivity.class.getName());
                startActivity(intent);
                break;
            }
		}

		// super runs for every item, handled or not, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Hides the about item while the about page itself is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem aboutItem = menu.findItem(4);
        // url is compared with the same built string, so the item is hidden only for exactly that
        // asset URL.
        aboutItem.setVisible(!url.equals("file:///android_asset/%%%.html".replace("%%%", "about")));
        return true;
    }

    /**
     * Hands the request to the activity's standard search.
     */
    public void onSearchClick(View view) {
        onSearchRequested();
    }
    
}
