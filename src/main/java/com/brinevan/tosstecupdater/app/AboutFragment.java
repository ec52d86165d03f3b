/*
 * About screen that shows the installed app version and turns four contact and legal rows into
 * actions handed to the navigator host. Back, whether from the key or the toolbar button, leads to
 * the device home screen or the connecting screen instead of falling through to default handling.
 */
package com.brinevan.tosstecupdater.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;

public class AboutFragment extends ToolbarFragment implements View.OnClickListener {

    @Override
    public boolean onBackPressed() {
        showHomeOrConnecting();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Without a host there is nothing to dial or open, so clicks are ignored; this happens
        // when the activity does not implement MainNavigator.
        MainNavigator host = getNavigator();
        if (host == null) {
            return;
        }

        String uri;
        // The phone row dials directly and returns, the other three rows pick a URI and share a
        // single openUrl call, and unknown ids do nothing.
        switch (view.getId()) {
            case R.id.about_phone:
                host.dial("tel:+15555550100");
                return;

            case R.id.about_email:
                uri = "mailto:info@brand.example";
                break;

            case R.id.about_data_protection:
                uri = "https://www.brand.example/privacy-policy/";
                break;

            case R.id.about_impressum:
                uri = "https://www.brand.example/legal-notice/";
                break;

            default:
                return;
        }

        host.openUrl(uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.main_menu_about);
        setShowBack(true);
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        String version = "";
        try {
            Application app = getTosstecApp();
            // The version name comes from the package manager; if the lookup throws, the version
            // text is shown without a number.
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }

        ((TextView)v.findViewById(R.id.app_version)).setText(getString(R.string.about_app_vesion, version));
        v.findViewById(R.id.about_phone).setOnClickListener(this);
        v.findViewById(R.id.about_email).setOnClickListener(this);
        v.findViewById(R.id.about_impressum).setOnClickListener(this);
        v.findViewById(R.id.about_data_protection).setOnClickListener(this);
        return v;
    }
}
