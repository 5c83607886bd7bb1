/*
 * Shows the application's about screen. onCreate binds every view, colours titles, labels and link
 * values from ThemeColors, and picks a background from AppVariables.theme. It then fills in the
 * version, website and two mailto links built from string resources. onClick opens the Facebook or
 * VK page in whatever app handles ACTION_VIEW, and shows a toast when none does.
 */
package com.lorronia.bxla.activity.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.theme.ThemeColors;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

/**
 * Information about application
 *
 */
public class About extends Activity implements View.OnClickListener {
    // Contains items
    public RelativeLayout rootLayout;
    /**
     * The view fields below are bound in onCreate and stay null until then. They are public, but
     * nothing in this class reads them after onCreate.
     */
    public TextView appFullNameView;
    public TextView descriptionView;
    public TextView versionView;
    public TextView versionNumberView;
    public TextView authorLabel;
    public TextView authorNameView;
    public TextView interfaceLabel;
    public TextView interfaceValueView;
    public TextView webLabel;
    public TextView webValueView;
    public TextView emailLabel;
    public TextView emailValueView;
    public TextView socialNetworkLabel;

    /**
     * These two icons are the only views given a click listener. onClick tells them apart by view
     * id.
     */
    public ImageView facebookIcon;
    public ImageView vkIcon;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activity requires super.onCreate before setContentView; findViewById below only works
        // once the layout is set.
        super.onCreate(savedInstanceState);
        // Display Activity
        setContentView(R.layout.about);

        // Change volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Join variables with resource ids
        versionNumberView = (TextView) findViewById(R.id.tvAppVersionNumber);
        // All lookups must run before the styling block, because each styling call dereferences
        // its view. A missing id gives null and then a NullPointerException.
        facebookIcon = (ImageView) findViewById(R.id.ivFB);
        vkIcon = (ImageView) findViewById(R.id.ivVK);
        webValueView = (TextView) findViewById(R.id.tvWebValue);
        rootLayout = (RelativeLayout) findViewById(R.id.rlAbout);
        appFullNameView = (TextView) findViewById(R.id.tvAppFullName);
        descriptionView = (TextView) findViewById(R.id.tvAppDescription);
        versionView = (TextView) findViewById(R.id.tvAppVersion);
        authorLabel = (TextView) findViewById(R.id.tvAuthor);
        authorNameView = (TextView) findViewById(R.id.tvAuthorName);
        interfaceLabel = (TextView) findViewById(R.id.tvInterface);
        webLabel = (TextView) findViewById(R.id.tvWeb);
        emailLabel = (TextView) findViewById(R.id.tvEmail);
        socialNetworkLabel = (TextView) findViewById(R.id.tvSocialNetwork);
        emailValueView = (TextView) findViewById(R.id.tvEmailValue);
        interfaceValueView = (TextView) findViewById(R.id.tvInterfaceValue);

        // The name and description use titleColor without a shadow. Plain labels use textColor
        // with a shadow. The three link-bearing values use linkColor and get no shadow.
        appFullNameView.setTextColor(getResources().getColor(ThemeColors.titleColor));
        descriptionView.setTextColor(getResources().getColor(ThemeColors.titleColor));
        versionView.setTextColor(getResources().getColor(ThemeColors.textColor));
        // The arguments are radius 1 and offset 1,1, so a one-pixel soft shadow falls down and to
        // the right in shadowColor.
        versionView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        versionNumberView.setTextColor(getResources().getColor(ThemeColors.textColor));
        versionNumberView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        authorLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        authorLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        authorNameView.setTextColor(getResources().getColor(ThemeColors.textColor));
        authorNameView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        interfaceLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        interfaceLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        interfaceValueView.setTextColor(getResources().getColor(ThemeColors.linkColor));
        // setLinkTextColor affects the anchor spans produced by Html.fromHtml further down, while
        // setTextColor covers any plain text around them.
        interfaceValueView.setLinkTextColor(getResources().getColor(ThemeColors.linkColor));
        webLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        webLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        webValueView.setTextColor(getResources().getColor(ThemeColors.linkColor));
        webValueView.setLinkTextColor(getResources().getColor(ThemeColors.linkColor));
        emailLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        emailLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        emailValueView.setTextColor(getResources().getColor(ThemeColors.linkColor));
        emailValueView.setLinkTextColor(getResources().getColor(ThemeColors.linkColor));
        socialNetworkLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        socialNetworkLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));

        // Theme 1 selects the grey background, 2 the blue and 3 the pink. Any other value,
        // including 0 or a negative number, falls to the default splash background.
        switch (AppVariables.theme) {
            case 1:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_grey_bg));

                break;
            case 2:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_blue_bg));

                break;
            case 3:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_pink_bg));

                break;
            default:
                // The default also catches theme values this screen does not know.
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_bg));
                break;
        }

        // Set text by placeholder
        webValueView.setText(AppVariables.defaultUrlSite);

        // Add onClick listener's
        facebookIcon.setOnClickListener(this);
        // Both icons route to this activity's onClick, which tells them apart by view id.
        vkIcon.setOnClickListener(this);

        // Version number place holder
        versionNumberView.setText(AppVariables.versionName);

        // Apply HTML text with some attributes
        emailValueView.setText(Html.fromHtml("<a href=\"mailto:" + getString(R.string.about_email_value)
                + "?cc=" + getString(R.string.about_email_copy_value)
                + "&" + "subject=" + getString(R.string.app_name) + " v" + AppVariables.versionName
                + "\" >" + getString(R.string.about_email_value) + "</a>"));
        // Without a movement method the anchor is drawn as a link but taps are not delivered to
        // it. The href built above has the form mailto:<address>?cc=<copy address>&subject=<app
        // name> v<version>; with versionName 1.2 the subject ends in v1.2.
        emailValueView.setMovementMethod(LinkMovementMethod.getInstance());

        // The interface credit builds a second mailto link to the translator address with no cc.
        // Its subject ends in v<version> Interface, and the visible anchor text is the
        // translator's name string.
        interfaceValueView.setText(Html.fromHtml("<a href=\"mailto:" + getString(R.string.about_translate_email_value)
                + "?" + "subject=" + getString(R.string.app_name) + " v" + AppVariables.versionName + " Interface"
                + "\" >" + getString(R.string.about_translate_author) + "</a>"));
        // Needed for the same reason as the email link: it makes the translator anchor respond to
        // taps.
        interfaceValueView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so only the two icon ids registered in onCreate lead anywhere.
        switch (v.getId()) {
            // If facebook icon has been pressed
            case R.id.ivFB:
                // Open web page
                try {
                    // The URI comes from a string resource, and the system chooses which installed
                    // app opens it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_fb_link))));
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app can handle the view intent. The user sees the
                    // no_browser message and the screen stays open.
                    Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_LONG).show();
                    // The stack trace only goes to the log; the click is otherwise ignored.
                    e.printStackTrace();
                }
                break;

            // If vk icon has been pressed
            case R.id.ivVK:
                // Open web page
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_vk_link))));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;

            // Any other id is ignored; no other view in this screen has this listener.
            default:
                break;
        }
    }

}
