/*
 * Shows two buttons: one opens the configured online help page in a viewer, the other opens an
 * e-mail chooser addressed to the configured support addresses.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

/**
 * Info screen: online help page and support e-mail addresses.
 */
public class HelpFormFragment extends Fragment
{
	public HelpFormFragment()
	{
	}

	public HelpFormFragment(Activity activity)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = Screens.titled(this, "Sidebar.Info");

		// Final so the click listeners can use it; the config is read when they run.
		final AppConfig config = AppConfig.getInstance();
		Button onlineHelp = new Button(getActivity());
		onlineHelp.setText(I18n.get("HelpForm.OnlineHelp"));
		onlineHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The help address goes through AppConfig.url, as the app's other configured
				// server addresses do.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.url(config.HelpForm_OnlineHelpURL))));
			}
		});
		layout.addView(onlineHelp);

		Button supportEmail = new Button(getActivity());
		supportEmail.setText(I18n.get("HelpForm.SupportEmail"));
		supportEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// HelpForm_SupportEmail holds the addresses comma-separated
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				// Split only on commas, so "a@x,b@y" gives two recipients, and spaces around them
				// are kept.
				mail.putExtra(Intent.EXTRA_EMAIL, config.HelpForm_SupportEmail.split(","));
				// ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps.
				startActivity(Intent.createChooser(mail, I18n.get("HelpForm.SupportEmail")));
			}
		});
		layout.addView(supportEmail);
		return layout;
	}
}
