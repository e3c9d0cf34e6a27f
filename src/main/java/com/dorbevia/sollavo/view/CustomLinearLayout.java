package com.dorbevia.sollavo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The LinearLayout root of the Unity page (fragment_unity).
 */
public class CustomLinearLayout extends LinearLayout
{
	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
