/*
 * Lists the screen titles from the activity_000_titles array and maps a tapped row to what it
 * opens by its position in that array. Rows 0 and 1 start activities and rows 2 and 3 call
 * runIntent on new Market objects.
 */
package com.mivorio.dev492494.app700707;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and opens the tapped one.
 */
public class MainActivity extends ActionBarListDashboardActivity
{
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.dashboard_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		// The activity receives the taps itself, through onItemClick below.
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A position with no case, such as a title added to the array without a matching case
		// here, does nothing.
		switch (position)
		{
		case 0:
			startActivity(new Intent(this, Audio221899.class));
			break;
		case 1:
			startActivity(new Intent(this, Custompage523876.class));
			break;
		case 2:
			new Market153752().runIntent(this);
			break;
		case 3:
			new Market153753().runIntent(this);
			break;
		}
	}
}
