/*
 * Downloads the remote config document in the background, collects each networkPlan element's name
 * and url, and lists the names. Tapping a name opens the url at the same index in a viewer. The
 * lists are fragment fields, so they survive view recreation and are loaded only while still
 * empty.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Screen listing the network plans. They come from the app's remote config document
 * (AppConfig.RemoteConfig): its networkPlan elements, each with a name and the url of the plan,
 * which is opened in a viewer when chosen.
 */
public class NetworkPlansFragment extends Fragment
{
	/**
	 * Parallel lists: the entry at index i in names and in urls belong to the same plan.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> urls = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView message;

	public NetworkPlansFragment()
	{
	}

	public NetworkPlansFragment(Activity activity)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = Screens.titled(this, "Sidebar.NetworkPlans");

		message = new TextView(getActivity());
		layout.addView(message);

		ListView list = new ListView(getActivity());
		// The adapter reads names directly, so changes to it show after notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list holds only these rows, so the position indexes urls directly.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position))));
			}
		});
		layout.addView(list);

		// After a failed load, or a document with no plans, the list is still empty and the next
		// view loads again; a filled list is not loaded twice.
		if (names.isEmpty())
		{
			new LoadTask().execute(AppConfig.url(AppConfig.getInstance().RemoteConfig));
		}
		return layout;
	}

	/**
	 * Reads the plans (name, url pairs) from the remote config document; null when it cannot be
	 * had.
	 */
	private class LoadTask extends AsyncTask<String, Void, ArrayList<String[]>>
	{
		@Override
		protected ArrayList<String[]> doInBackground(String... params)
		{
			// Try-with-resources closes the stream whether parsing succeeds or throws.
			try (InputStream in = new URL(params[0]).openStream())
			{
				// Finds networkPlan elements at any depth, in document order.
				NodeList plans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("networkPlan");
				ArrayList<String[]> result = new ArrayList<String[]>();
				for (int i = 0; i < plans.getLength(); i++)
				{
					Element plan = (Element) plans.item(i);
					result.add(new String[] { plan.getAttribute("name"), plan.getAttribute("url") });
				}
				return result;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String[]> result)
		{
			if (result == null)
			{
				message.setText(I18n.get("NetworkPlans.LoadError"));
				return;
			}
			// Clears an error left by an earlier failed load.
			message.setText("");
			for (String[] plan : result)
			{
				// Appended, never replaced; the emptiness check in onCreateView keeps them from
				// being loaded twice.
				names.add(plan[0]);
				urls.add(plan[1]);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
