package com.valnozo.core.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.valnozo.core.R;

/**
 * A list whose value is stored as an int, a long or a float (attribute valueType), for the keys
 * the app reads with getInt, getLong or getFloat.
 */
public class NumberListPreference extends ListPreference {

	private final int valueType;
	private String defaultValue = null;

	public NumberListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberListPreference);
		valueType = a.getInt(R.styleable.NumberListPreference_valueType, 0);
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		defaultValue = a.getString(index);
		return defaultValue;
	}

	@Override
	protected boolean persistString(String value) {
		if (valueType == 1) return persistLong(Long.parseLong(value));
		if (valueType == 2) return persistFloat(Float.parseFloat(value));
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String def = defaultReturnValue != null ? defaultReturnValue : defaultValue != null ? defaultValue : "0";
		if (valueType == 1) return String.valueOf(getPersistedLong(Long.parseLong(def)));
		if (valueType == 2) return String.valueOf(getPersistedFloat(Float.parseFloat(def)));
		return String.valueOf(getPersistedInt(Integer.parseInt(def)));
	}
}
