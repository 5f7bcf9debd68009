/*
 * Opens the self-care fragment whose class name arrives in the intent extras. It builds that
 * fragment by reflection through a public no-argument constructor and places it in
 * activity_content under the fragment's own tag.
 */
package com.obrivex.waridmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import java.lang.reflect.Constructor;

public class SelfCareDetailActivity  extends DefaultActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if(savedInstanceState == null)
		{		
			try
			{		
				Intent intent = getIntent();
				
				Bundle arg = intent.getExtras();
				
				if(arg != null)
				{
					// The fragment to show is passed by its class name
					String classID = arg.getString(SelfCareItem.ClASS_ID_STRING);
					
					Class<?> clazz = Class.forName(classID);

		            Constructor<?> ctor = clazz.getConstructor();
		            
		            SelfCareBaseFragment fragment = (SelfCareBaseFragment)ctor.newInstance();
				
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				
					ft.replace(R.id.activity_content, fragment, fragment.get_TAG());
				
					ft.commit();	
				}
			
			}catch(Exception e)
			{
				// Failures such as an unknown class or a missing constructor are only logged,
				// which leaves the content area empty.
				e.printStackTrace();
			}
		}	
	}

}
