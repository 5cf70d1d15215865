/*
 * Keeps an ordered registry of app components, each with a category, an installed flag and
 * parallel lists of permissions and their descriptions. It also keeps an index from each
 * permission to the components that request it. add builds the component, appends it and files it
 * under each of its permissions while holding a lock shared by all instances. It then posts a
 * ComponentUpdatedEvent on the default EventBus outside the lock and returns the position that get
 * accepts later.
 */
package com.valnozo.core.component;

import com.valnozo.toolcore.events.ComponentUpdatedEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class AppComponents {

	public static final int CAT_FREE = 0;
	public static final int CAT_PRO = 1;
	public static final int CAT_PREMIUM = 2;
	
	public class AppComponent {
		public final String name;
		public boolean isInstalled = false;
		public final int category;
		public final ArrayList<String> permissions = new ArrayList<String>();
		public final ArrayList<String> descriptions = new ArrayList<String>();
		
		/**
		 * Descriptions are matched to permissions by position, so the two lists always end up the
		 * same length. A missing or short description array, or a null element, yields "":
		 * permissions {a, b} with descriptions {x} give descriptions {x, ""}. With null
		 * permissions both lists stay empty.
		 */
		public AppComponent(String _name, int _category, boolean _installed, String[] _permissions, String[] _descriptins) {
			name = _name;
			isInstalled = _installed;
			category = _category;
			
			if (_permissions != null) {
				for (int i = 0; i < _permissions.length; i++) {
					permissions.add(_permissions[i]);
					String value = "";
					if (_descriptins != null && _descriptins.length > i && _descriptins[i] != null)
						value = _descriptins[i];
					descriptions.add(value);
				}
			}
		}
	}
	
	private final ArrayList<AppComponent> mComponents = new ArrayList<AppComponent>();
	private final HashMap<String, ArrayList<AppComponent>> mPermissionsMap = new HashMap<String, ArrayList<AppComponent>>();
	
	/**
	 * The lock is static, so it serializes add across every AppComponents instance, not just this
	 * one.
	 */
	private final static Object mtx = new Object();
	
	public int add(String component, int category)
	{
		return add(component, category, false);
	}
	
	public int add(String component, int category, boolean isInstalled)
	{
		return add(component, category, isInstalled, null, null);
	}
	
	public int add(String component, int category, boolean isInstalled, String[] permissions, String[] descriptions)
	{
		int index;
		synchronized (mtx) {
			
			AppComponent comp = new AppComponent(component, category, isInstalled, permissions, descriptions);
			mComponents.add(comp);
			index = mComponents.size()-1;
			
			if (permissions != null) {
				for (int i = 0; i < permissions.length; i++)
				{
					String p = permissions[i];
										
					ArrayList<AppComponent> permComponents = mPermissionsMap.get(p);
					
					// new permission
					if (permComponents == null) {
						permComponents = new ArrayList<AppComponent>();
						mPermissionsMap.put(p, permComponents);
					}
					
					// A permission listed twice in the array adds the same component twice to that
					// permission's list.
					permComponents.add(comp);
					
				}
			}
			            
        }
		
		// The event is posted after the lock is released, so subscribers do not hold up other add
		// calls. It carries the component name, not its index.
		EventBus.getDefault().post(new ComponentUpdatedEvent(component, isInstalled, category));
		
		return index;
	}
	
	public int size() {
		return mComponents.size();
	}
	
	public AppComponent get(int index) {
		// Only the upper bound is checked: an index past the end returns null, while a negative
		// index reaches ArrayList.get and throws.
		if (index >= mComponents.size())
			return null;
		
		return mComponents.get(index);
	}
}
