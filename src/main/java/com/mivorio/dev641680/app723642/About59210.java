/*
 * An About screen: onCreate fills optional name, title and HTML description text from string
 * resources, then shows a row of link icons (Facebook, Twitter, LinkedIn, Google+, website), each
 * opening its resource URL through openUrl. A text view or icon is only touched when it exists in
 * the layout and its string is non-empty, so blank resources leave the layout's own visibility in
 * place. A content ad is loaded into contentAdLayout both at creation and again when the base
 * class calls onDelayedAdLoad. The remaining overrides feed base-class hooks for analytics,
 * toolbar, parent navigation and layout, or simply delegate to super.
 */
package com.mivorio.dev641680.app723642;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About59210 extends MivorioActivity {

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ThemeChecker reachabilityChecker = new ThemeChecker();

    /**
     * -1 marks "not yet set"; onCreate replaces it with the app name resource id only while it
     * still holds -1.
     */
    int configId = -1;
    private int pendingState = -1;

    /**
     * Strings that IntentUtils.isIntentUri accepts go to startBrowser, and a false result there
     * shows a toast naming the URL; all other strings go to startIntent, where a missing handler
     * app becomes a toast instead of a crash.
     */
    public final void openUrl(String url) {
        if (IntentUtils.isIntentUri(url)) {
            if (!IntentUtils.startBrowser(this, url)) {
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }

            // Without this return an accepted URL would also fall through to startIntent and be
            // opened a second time.
            return;
        }

        try {
            IntentUtils.startIntent(this, url);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.About59210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "About";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base class not to apply its own window colour to this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent-class candidates come from a string-array resource, so changing navigation
        // parents needs no code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on the shared checker's answer for the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Styling runs once the base class has finished its own creation work.
        ActivityStyler.apply(this);

        if (configId == -1) {
            configId = AppInfo.getAppNameResId(this);
        }

        setToolbarTitle(R.string.About59210_activity_title);

        // Each lookup is null-checked so a layout without this view is skipped rather than
        // throwing.
        final TextView nameView = (TextView) findViewById(R.id.name);
        if (nameView != null) {
            final String name = getString(R.string.About59210_name);
            if (!name.equals("")) {
                nameView.setText(name);
                nameView.setVisibility(View.VISIBLE);
            }
        }

        final TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            final String title = getString(R.string.About59210_title);
            if (!title.equals("")) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        final TextView descriptionView = (TextView) findViewById(R.id.description);
        if (descriptionView != null) {
            final String description = getString(R.string.About59210_description);
            if (!description.equals("")) {
                // The description is treated as HTML markup, so tags in the resource render as
                // formatting instead of showing as raw text.
                descriptionView.setText(Html.fromHtml(description));
                descriptionView.setVisibility(View.VISIBLE);
            }
        }

        // The button row starts as the layout defines it and is made visible by whichever icon
        // block first finds a non-empty URL; if every URL is empty it is left unchanged.
        final RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        if (buttonLayout != null) {

            final ImageView facebookView = (ImageView) findViewById(R.id.aboutUsFacebook);
            if (facebookView != null) {
                final String url = getString(R.string.About59210_facebook);
                // The URL is read once here and captured by the listener, so a click opens the
                // value current at creation time.
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    facebookView.setVisibility(View.VISIBLE);
                    facebookView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View clickedView) {
                            openUrl(url);
                        }
                    });
                }
            }

            final ImageView twitterView = (ImageView) findViewById(R.id.aboutUsTwitter);
            if (twitterView != null) {
                final String url = getString(R.string.About59210_twitter);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    twitterView.setVisibility(View.VISIBLE);
                    twitterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View clickedView) {
                            openUrl(url);
                        }
                    });
                }
            }

            final ImageView linkedInView = (ImageView) findViewById(R.id.aboutUsLinkedIn);
            if (linkedInView != null) {
                final String url = getString(R.string.About59210_linkedin);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    linkedInView.setVisibility(View.VISIBLE);
                    linkedInView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View clickedView) {
                            openUrl(url);
                        }
                    });
                }
            }

            final ImageView googlePlusView = (ImageView) findViewById(R.id.aboutUsGooglePlus);
            if (googlePlusView != null) {
                final String url = getString(R.string.About59210_googleplus);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    googlePlusView.setVisibility(View.VISIBLE);
                    googlePlusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View clickedView) {
                            openUrl(url);
                        }
                    });
                }
            }

            final ImageView websiteView = (ImageView) findViewById(R.id.aboutUsWebsite);
            if (websiteView != null) {
                final String url = getString(R.string.About59210_website);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    websiteView.setVisibility(View.VISIBLE);
                    websiteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View clickedView) {
                            openUrl(url);
                        }
                    });
                }
            }
        }

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The layout is passed straight to AdManager even if findViewById returned null.
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the onCreate ad load when the base class signals a delayed load, looking the
        // layout up again.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Base-class hook that supplies this screen's layout resource.
        setContentView(R.layout.about_us_main);
    }
}
